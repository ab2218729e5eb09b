/*
 * Builds a WS-Trust RequestSecurityToken element from a RequestSecurityTokenData and appends it to
 * the body of a SoapMessage. putRstElement writes the children in a fixed order. For Validate
 * requests, and for Issue requests that carry a token, it passes the token to referenceToken.
 * referenceToken asks a SecurityTokenReferenceFactory for a matching SecurityTokenReference and
 * lets it write the reference. RequestSecurityTokenResponse also reads the element-name constants
 * when it parses replies.
 */
package com.teltatec.sts.clientapi.protocol;

import com.teltatec.sts.clientapi.STSClientException;
import com.teltatec.sts.clientapi.model.RequestSecurityTokenData;
import com.teltatec.sts.commonutils.xml.easydom.XAttribute;
import com.teltatec.sts.commonutils.xml.easydom.XElement;
import com.teltatec.sts.commonutils.xml.easydom.XUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Request security token
 */
class RequestSecurityToken {
    /**
     * These are local names only; each build site prepends the namespace and prefix, and
     * RequestSecurityTokenResponse reuses TOKEN_TYPE_ELEMENT, APPLIES_TO_ELEMENT and
     * ADDRESS_ELEMENT to find the same names in responses.
     */
    public final static String ADDRESS_ELEMENT = "Address";
    public final static String REQUEST_SECURITY_TOKEN = "RequestSecurityToken";
    public final static String REQUEST_TYPE_ELEMENT = "RequestType";
    public final static String VALIDATE_TARGET_ELEMENT = "ValidateTarget";
    public final static String ON_BEHALF_OF_ELEMENT = "OnBehalfOf";
    public final static String TOKEN_TYPE_ELEMENT = "TokenType";
    public final static String APPLIES_TO_ELEMENT = "AppliesTo";
    public final static String ENDPOINT_REFERENCE = "EndpointReference";
    
    /**
     * Supplies token type, request type, AppliesTo address and claims; the request type must be
     * non-null because putRstElement calls equals on it.
     */
    private RequestSecurityTokenData data;
    
    public RequestSecurityToken(RequestSecurityTokenData data) {
        this.data = data;
    }
    
    /**
     * Adds RequestSecurityToken element into soapMessage body
     */
    public Element putRstElement(
                           SoapMessage soapMessage, 
                           Element token, 
                           SecurityTokenReferenceFactory referenceFactory,
                           String tokenType) 
        throws STSClientException {
        
        // The element is attached to the body before it is filled, so an exception thrown further
        // down leaves a partly built RequestSecurityToken in the message.
        XElement rst = XUtils.element("{http://docs.oasis-open.org/ws-sx/ws-trust/200512/}wst:"+REQUEST_SECURITY_TOKEN);
        soapMessage.addBodyElement(rst);
    
        // Token type
        if (data.getTokenType() != null) {
            rst.add(XUtils.element("{http://docs.oasis-open.org/ws-sx/ws-trust/200512/}wst:"+TOKEN_TYPE_ELEMENT, data.getTokenType()));
        }
        
        // Request Type
        rst.add(XUtils.element("{http://docs.oasis-open.org/ws-sx/ws-trust/200512/}wst:"+REQUEST_TYPE_ELEMENT, data.getRequestType()));
        
        // Validation target
        if (data.getRequestType().equals("http://docs.oasis-open.org/ws-sx/ws-trust/200512/Validate")) {
            // A Validate request must carry the token it asks about; it is wrapped in
            // ValidateTarget through the same reference lookup that OnBehalfOf uses.
            if (token == null) {
                throw new IllegalArgumentException("Token mustn't be null for validation request");
            }
            XElement validateTarget = XUtils.element("{http://docs.oasis-open.org/ws-sx/ws-trust/200512/}wst:"+VALIDATE_TARGET_ELEMENT);
            rst.add(validateTarget);
            // Insert SecurityTokenReference
            referenceToken(token, referenceFactory, validateTarget, tokenType);
        }
        
        // Applies to
        if (data.getAppliesTo() != null) {
            // The address is nested as wsp:AppliesTo/wsa:EndpointReference/wsa:Address;
            // RequestSecurityTokenResponse reads it back by looking up AppliesTo and then Address.
            rst.add(
                XUtils.element("{http://schemas.xmlsoap.org/ws/2004/09/policy}wsp:"+APPLIES_TO_ELEMENT,
                    XUtils.element("{http://www.w3.org/2005/08/addressing}wsa:"+ENDPOINT_REFERENCE,
                        XUtils.element("{http://www.w3.org/2005/08/addressing}wsa:"+ADDRESS_ELEMENT, data.getAppliesTo())
                    )
                )
            );
        }
        
        // Ping Federate claims
        if (data.getClaims() != null) {
            XElement claims = XUtils.element("{http://docs.oasis-open.org/ws-sx/ws-trust/200512/}wst:Claims");
            rst.add(claims);
            
            // Each map entry becomes one claim element, named by key.toString() with
            // value.toString() as text, in the map's iteration order; for example an entry
            // role=admin yields a claim named role with text admin, and a null key or value throws
            // NullPointerException here.
            Set<? extends Map.Entry<?, ?>> entries = data.getClaims().entrySet();
            for (Iterator<? extends Map.Entry<?, ?>> it = entries.iterator(); it.hasNext();) {
                Map.Entry<?, ?> entry = it.next();
                XElement claim = XUtils.element("{http://teltatec.com/sts/schema/claim}claim:claim",  
                        new XAttribute[]{XUtils.attr("name", entry.getKey().toString())});
                claim.text(entry.getValue().toString());
                claims.add(claim);
            }
        }
        
        // On behalf of
        if (data.getRequestType().equals("http://docs.oasis-open.org/ws-sx/ws-trust/200512/Issue") && token != null) {
            // Only Issue requests with a token get OnBehalfOf; for request types other than Issue
            // and Validate a supplied token is not written at all.
            XElement onBehalfOf = XUtils.element("{http://docs.oasis-open.org/ws-sx/ws-trust/200512/}wst:"+ON_BEHALF_OF_ELEMENT);
            rst.add(onBehalfOf);
            referenceToken(token, referenceFactory, onBehalfOf, tokenType);
        }
        return rst.toElement();
    }

    /**
     * Tries a reference registered for the given token type, then one registered with a null type;
     * with tokenType null only the second lookup runs, and if both return null the exception names
     * the token's namespace, local name and the requested type.
     */
    private void referenceToken(Element token, SecurityTokenReferenceFactory referenceFactory, XElement refElement, String tokenType) throws STSClientException {
        SecurityTokenReference securityTokenReference = null;
        if (tokenType != null)
            securityTokenReference = referenceFactory.referenceFor(token, tokenType);
        
        // Fall back to a reference registered without token type
        if (securityTokenReference == null)
            securityTokenReference = referenceFactory.referenceFor(token, null);
        if (securityTokenReference == null) {
            throw new STSClientException("No appropriate SecurityTokenReference "
                        + "registered for {"+token.getNamespaceURI()+"}"+token.getLocalName()+" and tokenType " + tokenType);
        }
        // Insert reference
        securityTokenReference.referenceToken(refElement, token);
    }
}
