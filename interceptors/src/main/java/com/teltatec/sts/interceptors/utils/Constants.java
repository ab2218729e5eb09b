/*
 * Holds the qualified name of the WS-Security header element, with the wsse prefix.
 */
package com.teltatec.sts.interceptors.utils;

import javax.xml.namespace.QName;

public class Constants {
	/**
	 * The wsse:Security header.
	 */
	public static final QName SECURITY_HEADER_NAME = new QName(
			"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "Security", "wsse");
}
