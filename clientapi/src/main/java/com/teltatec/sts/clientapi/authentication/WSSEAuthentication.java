package com.teltatec.sts.clientapi.authentication;

import com.teltatec.sts.clientapi.STSClientException;
import com.teltatec.sts.clientapi.SecurityTokenException;
import com.teltatec.sts.clientapi.protocol.STSMessage;
import com.teltatec.sts.clientapi.tokens.wsse.UsernameToken;

import org.w3c.dom.Element;

/**
 * Object which is used as username and password for 
 * WSSE Authentication
 *
 */
public class WSSEAuthentication extends UsernameAuthentication implements SoapAuthentication 
{
	/**
	 * Creates the object which represents values for WSSE authentication
	 * {@code requestorID} Username to authenticate
	 * {@code requestorPassword} password to authenticate
	 */
	public WSSEAuthentication(String requestorID, String requestorPassword) 
	{
		super(requestorID, requestorPassword);
	}
	
	/**
	 * Adds {@link UsernameToken} to the soap message header
	 */
	public void addCredentials(STSMessage soapMessage) throws STSClientException 
	{
		// A new token is built on each call, so name and password changes made after construction
		// are picked up.
		UsernameToken usernameToken = new UsernameToken();
		
		usernameToken.setUsername(this.getName());
		usernameToken.setPassword(this.getPassword());
		
		Element tokenElement;
		try {
			tokenElement = usernameToken.getRoot();
		}
		catch (SecurityTokenException e) {
			// Wrapped because the SoapAuthentication signature declares only STSClientException.
			throw new STSClientException(e);
		}
		
		// Unlike X509Authentication, this adds the token without signing the message.
		soapMessage.addSecurityToken(tokenElement);
	}	
}
