package com.teltatec.sts.clientapi.authentication;

/**
 * This is the object which is used as username and password for 
 * HTTP Authentication
 *
 */
public class HTTPAuthentication extends UsernameAuthentication
{
	/**
	 * Creates the object which represents values for HTTP basic authentication
	 * {@code requestorID} Username to authenticate
	 * {@code requestorPassword} password to authenticate
	 */
	public HTTPAuthentication(String requestorID, String requestorPassword) 
	{
		// This is not a SoapAuthentication: STSClient passes these values to WSClient.request and
		// adds nothing to the SOAP message.
		super(requestorID, requestorPassword);
	}
}
