package com.teltatec.sts.clientapi.authentication;

import com.teltatec.sts.clientapi.STSClientException;
import com.teltatec.sts.clientapi.SecurityTokenException;
import com.teltatec.sts.clientapi.protocol.STSMessage;
import com.teltatec.sts.clientapi.tokens.wsse.X509CertificateToken;

import javax.security.auth.x500.X500PrivateCredential;

import org.w3c.dom.Element;

/**
 * Performs authentication through X509Certificate
 *
 */
public class X509Authentication implements SoapAuthentication 
{
	private X500PrivateCredential credential;

	/**
	 * Creates X509 authentication with the given credential
	 * 
	 * @param credential
	 */
	public X509Authentication(X500PrivateCredential credential) 
	{
		// A null credential is not rejected here.
		this.credential = credential;
	}
	
	public void addCredentials(STSMessage soapMessage) throws STSClientException
	{
		// The token and the signature come from the same credential.
		X509CertificateToken x509CertificateToken = new X509CertificateToken(credential);
		
		Element tokenElement;
		try 
		{
			tokenElement = x509CertificateToken.getRoot();
		}
		catch (SecurityTokenException e) 
		{
			throw new STSClientException(e);
		}
		// The token has to be in the header before sign() runs, because the signature refers to it
		// by its id.
		soapMessage.addSecurityToken(tokenElement);
		
		//sign the message with a signature referring to the certificate token
		soapMessage.sign(credential, x509CertificateToken.getTokenId());
	}
}
