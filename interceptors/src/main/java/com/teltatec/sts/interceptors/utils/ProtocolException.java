package com.teltatec.sts.interceptors.utils;

/**
 * A request that must be answered with a SOAP fault. The message is the fault string and the
 * fault code is a WS-Security fault code, such as FailedAuthentication.
 */
public class ProtocolException extends Exception {
	private String faultCode;

	public ProtocolException(String faultString, String faultCode) {
		super(faultString);
		this.faultCode = faultCode;
	}

	public String getFaultCode() {
		return faultCode;
	}
}
