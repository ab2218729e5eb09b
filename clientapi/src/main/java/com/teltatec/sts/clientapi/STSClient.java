package com.teltatec.sts.clientapi;

import com.teltatec.sts.clientapi.authentication.HTTPAuthentication;
import com.teltatec.sts.clientapi.authentication.SoapAuthentication;
import com.teltatec.sts.clientapi.model.RequestSecurityTokenData;
import com.teltatec.sts.clientapi.model.STSResponse;
import com.teltatec.sts.clientapi.protocol.RequestSecurityTokenResponse;
import com.teltatec.sts.clientapi.protocol.STSMessage;
import com.teltatec.sts.clientapi.protocol.STSResponseParser;
import com.teltatec.sts.clientapi.protocol.SecurityTokenReference;
import com.teltatec.sts.clientapi.protocol.SecurityTokenReferenceFactory;
import com.teltatec.sts.clientapi.utils.StringUtils;
import com.teltatec.sts.clientapi.utils.WSClient;
import com.teltatec.sts.commonutils.log.LoggingHelper;
import com.teltatec.sts.commonutils.xml.XmlNamespaces;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500PrivateCredential;
import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The class implements basic functionality of web service client. This
 * Object represents WS client and communicates with Server.
 *
 */
public class STSClient 
{
	/**
	 * Log messages are looked up by key in MSG_RES_FILE_PATH, for example show-rst-request in
	 * makeRequest.
	 */
	private static LoggingHelper log = new LoggingHelper(STSClient.class, Constants.MSG_RES_FILE_PATH);
	
	/**
	 * Web service client for the STS end point
	 */
	private WSClient wsClient;

	/**
	 * Factory to obtain SecurityTokenReference items
	 */
	private SecurityTokenReferenceFactory referenceFactory;

	/**
	 * STS certificate
	 */
	private X509Certificate stsCertificate;

	/**
	 * Creates STSClient object
	 * 
	 * @param service
	 *            STS web service end point uri
	 * @throws MalformedURLException when url of {@code service} is not correct
	 */
	public STSClient(String service) throws MalformedURLException 
	{
		// Only this call can raise the MalformedURLException declared by the constructor.
		this.wsClient = new WSClient(service);
		this.referenceFactory = new SecurityTokenReferenceFactory();
	}

	/**
	 * Sets STS certificate which will be used to verify signature in response
	 * 
	 * @param certificate
	 */
	public void setStsCertificate(X509Certificate certificate) 
	{
		// A null certificate is not rejected here; it is passed as-is to the response parser.
		this.stsCertificate = certificate;
	}

	/**
	 * Performs an RST/RSTR operation against the Server.
	 * If {@code requestorCredentials} is type of SoapAuthentication it is added to 
	 * the request message.
	 * If {@code credential} is not null it is used to sign the 
	 * outgoing message.<br/>
	 * If SOAP Fault is send by Server, then {@link STSResponse#soapFault} 
	 * object is created and returned. Otherwise {@link RequestSecurityTokenResponse}
	 *  object will be set in {@link STSResponse#rstr}
	 * 
	 * @param rstData
	 *            data to include in the request
	 * @param securityTokenElement
	 *            security token element to include in the request. If it is
	 *            needed {@code requestorCredentials} will be added 
	 *            when it will be UsernameAuthentication
	 * @param requestorCredentials
	 *            side object which is not included to the request but it could 
	 *            be added to existing request if it is SoapAuthentication object or
	 *            it may gave base authentication credentials <code>HTTPAuthentication</code>
	 * @param endpointType
	 *            token type of request
	 * @param credential Private credential with which the outgoing message 
	 *                   will be signed. It can be null.
	 * @return the STS response
	 * @throws STSClientException
	 *             when security token can not be returned
	 * @throws IOException
	 *             when communication with web service endpoint unexpectedly
	 *             failed
	 */
	public STSResponse makeRequest(RequestSecurityTokenData rstData, Element securityTokenElement,
			Object requestorCredentials, String endpointType, X500PrivateCredential credential) throws STSClientException, IOException 
	{
		// The order matters: the token, the RST element and any SOAP credentials are all added
		// before sign() runs, so they are in the message when it is signed.
		STSMessage soapMessage = new STSMessage(rstData.getWsaAction());
		// With no token element, nothing is added to the header, and createRstElement receives
		// null.
		if (securityTokenElement != null) 
		{
			soapMessage.addSecurityToken(securityTokenElement);
		}
		//create RST element
		soapMessage.createRstElement(rstData, securityTokenElement, endpointType, referenceFactory);
		
		//user requestor credentials to request
		String username = null;
		// username and password stay null unless an HTTPAuthentication is given, and they are
		// passed to WSClient either way.
		String password = null;
		//Authenticate request in SOAP Message
		if (requestorCredentials != null) 
		{
			// The two type checks are independent, so an object that is both an HTTPAuthentication
			// and a SoapAuthentication supplies HTTP credentials and SOAP credentials.
			boolean processed = false;
			
			//any security token that uses security header can use also HTTP authentcation
			if (requestorCredentials instanceof HTTPAuthentication)
			{
				HTTPAuthentication httpAuthentication= (HTTPAuthentication) requestorCredentials;
				username = httpAuthentication.getName();
				password = httpAuthentication.getPassword();
				processed = true;
			}
			
			//security token itself contains credentials (username, or credential)
			if (requestorCredentials instanceof SoapAuthentication) 
			{
				SoapAuthentication soapAuthentication = (SoapAuthentication) requestorCredentials;
				soapAuthentication.addCredentials(soapMessage);
				processed = true;
			}
			
			//throw error when credential not supported
			if (!processed) {
				// Any other type, including a plain UsernameAuthentication, is rejected before
				// anything is sent.
				throw new STSClientException("Unsupported RequestorCredentials " + requestorCredentials.toString());
			}
		}

		//sign request message
		if(credential != null)
		{
			// securityTokenId stays null when no token element was passed.
			String securityTokenId = null;
			if(securityTokenElement != null)
			{
				securityTokenId = securityTokenElement.getAttributeNS(XmlNamespaces.WSU.uri(), "Id");
			}
			// With X509Authentication as requestorCredentials, addCredentials has already called
			// sign() once, and a non-null credential calls it a second time here.
			soapMessage.sign(credential, securityTokenId);
		}
		
		StringUtils utils = new StringUtils();
		Document soapDocument = soapMessage.toDocument();
		Element message = soapDocument.getDocumentElement();
		// The pretty-printed copy is only logged; the element itself is what is sent.
		String prettyRequest = utils.prettyPrint(message);
		
		log.info("show-rst-request", new Object[] {prettyRequest});
		InputStream response = wsClient.request(message, username, password);

		//parse response
		STSResponseParser parser = new STSResponseParser();
		// A null token is treated as a fault response, and the fault must be read from this same
		// parser instance.
		Element securityToken = parser.parse(response, stsCertificate);
		if (securityToken == null)
		{
			// If getSoapFault() also returns null, the response holds neither rstr nor fault, and
			// isFault() is false.
			return new STSResponse(parser.getSoapFault(), soapMessage);
		}
	
		//initialize RSTR object
		RequestSecurityTokenResponse rstr = new RequestSecurityTokenResponse(securityToken);
		// Both kinds of response carry the sent soapMessage, so callers can inspect the request.
		return new STSResponse(rstr, soapMessage);
	}

	/**
	 * Performs an RST/RSTR operation against the Server.
	 * It will be same as {@link STSClient#makeRequest(RequestSecurityTokenData, Element, Object, String, X500PrivateCredential) makeRequest}
	 * with credential set to null.
	 * 
	 * @param rstData
	 *            data to include in the request
	 * @param securityTokenElement
	 *            security token element to include in the request. If it is
	 *            needed {@code requestorCredentials} will be added
	 *            when it will be UsernameAuthentication
	 * @param requestorCredentials
	 *            side object which is not included to the request but it could
	 *            be added to existing request if it is SoapAuthentication object or
	 *            it may gave base authentication credentials <code>HTTPAuthentication</code>
	 * @param endpointType
	 *            token type of request
	 * @return the STS response
	 * @throws STSClientException
	 *             when security token can not be returned
	 * @throws IOException
	 *             when communication with web service endpoint unexpectedly
	 *             failed
	 */
	public STSResponse makeRequest(RequestSecurityTokenData rstData, Element securityTokenElement,
			Object requestorCredentials, String endpointType) throws STSClientException, IOException 
	{
		return this.makeRequest(rstData, securityTokenElement, requestorCredentials, endpointType, null);
	}

	/**
	 * Adds {@link SecurityTokenReference} to the {@link SecurityTokenReferenceFactory}.
	 * 
	 * @param requestedTokenElement
	 *            element name as key to appropriate {@link SecurityTokenReference}
	 * @param endpointType
	 *            token type name
	 * @param securityTokenReference
	 *            security token reference object
	 * @see SecurityTokenReferenceFactory#registerSecurityTokenReference(QName, String, SecurityTokenReference)
	 */
	public void registerSecurityTokenReference(QName requestedTokenElement, String endpointType, 
			SecurityTokenReference securityTokenReference) 
	{
		// The factory is shared and passed to every later createRstElement call, so a registration
		// affects all following requests made by this client.
		this.referenceFactory.registerSecurityTokenReference(requestedTokenElement, endpointType,
					securityTokenReference);
	}

	/**
	 * Prepares request data object for Issue operation
	 * 
	 * @return the request data object for Issue operation
	 */
	public RequestSecurityTokenData createIssueData() 
	{
		// Each call returns a new object with only the request type set.
		RequestSecurityTokenData data = new RequestSecurityTokenData();
		data.setRequestType("http://docs.oasis-open.org/ws-sx/ws-trust/200512/Issue");
		return data;
	}

	/**
	 * Prepares request data object for Validate operation
	 * 
	 * @return the request data object for Validate operation
	 */
	public RequestSecurityTokenData createValidateData() 
	{
		// Each call returns a new object with only the request type set.
		RequestSecurityTokenData data = new RequestSecurityTokenData();
		data.setRequestType("http://docs.oasis-open.org/ws-sx/ws-trust/200512/Validate");
		return data;
	}
}
