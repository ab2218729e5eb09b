package com.teltatec.sts.clientapi.authentication;

import com.teltatec.sts.clientapi.STSClientException;
import com.teltatec.sts.clientapi.protocol.STSMessage;

/**
 * This object represents authentication in STS message
 *
 */
public interface SoapAuthentication 
{
	/**
	 * Authenticate <code>STSMessage</code> with appropriate credentials
	 * 
	 * @param soapMessage
	 * @throws STSClientException when security exception occurred in implementation
	 */
	void addCredentials(STSMessage soapMessage) throws STSClientException;
}
