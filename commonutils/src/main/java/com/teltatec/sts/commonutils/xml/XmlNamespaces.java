/*
 * Namespace URIs used when building and querying SOAP, WS-Security and WS-Trust XML, each read
 * through uri().
 */
package com.teltatec.sts.commonutils.xml;

/**
 * Namespaces of the SOAP, WS-Security and WS-Trust messages.
 */
public enum XmlNamespaces {
	/**
	 * The SOAP 1.1 envelope namespace.
	 */
	SOAP("http://schemas.xmlsoap.org/soap/envelope/"),
	WSSE("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd"),
	WSU("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd"),
	/** WS-Trust 1.3 */
	WST3("http://docs.oasis-open.org/ws-sx/ws-trust/200512");

	private final String uri;

	XmlNamespaces(String uri) {
		this.uri = uri;
	}

	/**
	 * Returns the URI exactly as listed, with no trailing slash added.
	 */
	public String uri() {
		return uri;
	}
}
