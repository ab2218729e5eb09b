/*
 * Pulls a SAML assertion out of the WS-Security header of a SOAP message for the actors this node
 * plays, and records a fault code and fault string when it cannot. getSamlToken scans the header
 * elements, keeps Security headers that isItSecurityHeader accepts and that shouldWeProcess
 * targets at this node, then tries a SAML 1.0 assertion before a SAML 2.0 one. A header that
 * yields an assertion is detached from the message, and a deep copy of the assertion is returned.
 * Callers read getFaultCode, getFaultString and getTokenType after calling getSamlToken.
 */
package com.teltatec.sts.interceptors.server;

import com.teltatec.sts.commonutils.other.ArrayHelper;
import com.teltatec.sts.commonutils.other.StringHelper;
import com.teltatec.sts.interceptors.utils.Constants;

import java.util.Collection;
import java.util.Iterator;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;

public class WssProcessor {
    /**
     * Namespace URIs that tell the two assertion versions apart when building the Assertion names
     * searched for.
     */
    private static final String SAML_2_0_ASSERTION = "urn:oasis:names:tc:SAML:2.0:assertion";
    private static final String SAML_1_0_ASSERTION = "urn:oasis:names:tc:SAML:1.0:assertion";
    private static final String FAULTCODE_TOKEN_UNAVAILABLE = "SecurityTokenUnavailable";
	private static final String FAULTCODE_INVALID_SECURITY = "InvalidSecurity";
	private static final String FAULTCODE_UNSUPPORTED_TOKEN = "UnsupportedSecurityToken";
	/**
	 * Token type URIs exposed through getTokenType, so callers can tell which SAML version was
	 * found.
	 */
	public static final String SAML11_TOKEN_TYPE = "http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV1.1";
    public static final String SAML20_TOKEN_TYPE = "http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV2.0";
	private SOAPMessage message;
    private Collection<String> actorNames;
    /**
     * Fault details stay null until getSamlToken meets a failure case; they are not reset on a
     * later success.
     */
    private String faultCode;
    private String faultString;
	private String tokenType;
    

	public WssProcessor(SOAPMessage message, Collection<String> actorNames) 
	{
		super();
		this.message = message;
		this.actorNames = actorNames;
	}
	
    
    /**
     * Returns a copy of the assertion, or null after setting a fault. If several matching Security
     * headers exist, each one is searched in turn and samlAssertion is overwritten, so the
     * returned value comes from the last matching header.
     */
    public Element getSamlToken() throws SOAPException
    {
    	// No header at all is reported as an unavailable token rather than as an unsupported one.
    	SOAPHeader header = message.getSOAPHeader();
    	if (header==null)
    	{
    		faultCode = FAULTCODE_TOKEN_UNAVAILABLE;
    		faultString = "There is no Security header in the SOAP message";
    		return null;
    	}
    	boolean alreadyGotSecurityHeader = false;
    	Element samlAssertion = null;
    	for (@SuppressWarnings("unchecked") Iterator<SOAPHeaderElement> it = header.examineAllHeaderElements(); it.hasNext();)
    	{
    		SOAPHeaderElement headerElement = it.next();
    		if (isItSecurityHeader(headerElement) && shouldWeProcess(headerElement, actorNames))
    		{
    			// A second matching Security header records InvalidSecurity, but the loop still
    			// searches this header and keeps going.
    			if (alreadyGotSecurityHeader)
    			{
    				faultCode = FAULTCODE_INVALID_SECURITY;
    				faultString = "Too many Security headers";
    			}
    			alreadyGotSecurityHeader = true;
    	    	// SAML 1.0 is tried first, so a header holding both versions reports the 1.0
    	    	// assertion and SAML11_TOKEN_TYPE.
    	    	Name samlName = createSamlName(message);
    	    	samlAssertion = getSamlToken(headerElement, samlName);
    	    	if (samlAssertion!=null)
    	    	{
    	    		tokenType = SAML11_TOKEN_TYPE;
    	    	}
    	    	else
    	    	{
        	    	Name saml2Name = createSaml2Name(message);
        	    	samlAssertion = getSamlToken(headerElement, saml2Name);
        	    	if (samlAssertion!=null)
        	    	{
        	    		tokenType = SAML20_TOKEN_TYPE;
        	    	}
    	    	}
    	    	if (samlAssertion!=null)
    	    	{
    	    		// Removes the whole Security header from the message tree once its assertion
    	    		// is found.
    	    		headerElement.detachNode();
    	    	}
    		}
    	}
    	if (samlAssertion==null)
    	{
    		faultCode = FAULTCODE_UNSUPPORTED_TOKEN;
    		faultString = "Unsupported security token or no security token";
    	}
    	else
    	{
    		// The assertion still belongs to the detached header, so a deep clone gives the caller
    		// its own copy of the full subtree.
    		samlAssertion = (Element) samlAssertion.cloneNode(true);
    	}
    	return samlAssertion;
    }

    /**
     * Example: with no actor on the header and an empty actor list the header is processed; with
     * actor null and actorNames {"urn:a"} it is skipped; with actor "urn:a" it matches in the
     * loop; the SOAP 1.1 "next" actor is always processed.
     */
    private boolean shouldWeProcess(SOAPHeaderElement headerElement, Collection<String> actorNames) 
    {
    	String actor = headerElement.getActor();
    	if (StringHelper.isEmpty(actor) && ArrayHelper.isEmpty(actorNames))
    	{
    		return true;
    	}
    	if (StringHelper.isEmpty(actor) && actorNames.contains(SOAPConstants.URI_SOAP_1_2_ROLE_ULTIMATE_RECEIVER))
    	{
    		return true;
    	}
    	// a header without actor is only for the ultimate receiver
    	if (actor == null)
    	{
    		return false;
    	}
    	if (actor.equals(SOAPConstants.URI_SOAP_ACTOR_NEXT))
    	{
    		return true;
    	}
    	for (String actorToProcess : actorNames)
    	{
    		if (actor.equals(actorToProcess))
    		{
    			return true;
    		}
    	}
    	return false;
	}


	/**
	 * Matches by local name and namespace URI only, so any prefix is accepted; the null check
	 * keeps an unqualified element from reaching equals.
	 */
	private boolean isItSecurityHeader(SOAPHeaderElement headerElement) 
	{
		Name name = headerElement.getElementName();
		return name.getLocalName().equals(Constants.SECURITY_HEADER_NAME.getLocalPart()) && name.getURI()!=null && name.getURI().equals(Constants.SECURITY_HEADER_NAME.getNamespaceURI());
	}


	private Name createSamlName(SOAPMessage message) throws SOAPException 
    {
    	return message.getSOAPPart().getEnvelope().createName("Assertion", "saml", SAML_1_0_ASSERTION);
	}

	private Name createSaml2Name(SOAPMessage message) throws SOAPException 
    {
    	return message.getSOAPPart().getEnvelope().createName("Assertion", "saml", SAML_2_0_ASSERTION);
	}

	/**
	 * Only the first child matching samlName is returned; any further assertions in the same
	 * header are ignored.
	 */
	private SOAPElement getSamlToken(SOAPHeaderElement headerElement, Name samlName) 
    {
    	for (@SuppressWarnings("unchecked") Iterator<SOAPElement> samlIt = (Iterator) headerElement.getChildElements(samlName); samlIt.hasNext();)
    	{
    		return samlIt.next();
    	}
		return null;
	}


	public String getFaultCode()
    {
    	return faultCode;
    }
    public String getFaultString()
    {
    	return faultString;
    }

	public String getTokenType() 
    {
    	return tokenType;
	}
}
