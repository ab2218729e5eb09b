/*
 * Holds the fields read from a WS-Trust RequestSecurityTokenResponse element: token type, the
 * issued token, the AppliesTo address and a validation status code. Setting the element, in the
 * constructor or through setRstrElement, reruns parseElement and overwrites the fields. The
 * individual setters change one field without touching the stored element.
 */
package com.teltatec.sts.clientapi.protocol;

import com.teltatec.sts.clientapi.utils.XPathEngine;

import org.w3c.dom.Element;

/**
 * RequestSecurityTokenResponse model
 *
 */
public class RequestSecurityTokenResponse {
    
    /** Status code indicating a valid token in validate response */
    public static final String VALID_STATUS_CODE = "http://docs.oasis-open.org/ws-sx/ws-trust/200512/status/valid";
    
    /** Status code indicating an invalid token in validate response */
    public static final String INVALID_STATUS_CODE = "http://docs.oasis-open.org/ws-sx/ws-trust/200512/status/invalid";

    private static final String REQUESTED_SECURITY_TOKEN_ELEMENT = "RequestedSecurityToken";
    private static final String CODE_ELEMENT = "Code";
    
    /** Status code indicating whether token is valid or not in validate response */
    private String statusCode;
    
    private String tokenType;
    
    /** Whole token */
    private Element token;
    
    /** Endpoint id */
    private String appliesTo;
    
    private Element rstrElement;
    
    public RequestSecurityTokenResponse(Element rstrElement) {
        setRstrElement(rstrElement);
    }

    public Element getRstrElement() {
        return rstrElement;
    }
    
    public void setRstrElement(Element rstrElement) {
        this.rstrElement = rstrElement;
        parseElement(rstrElement);
    }
    
    /**
     * Each field comes from an XPathEngine lookup on the given element; token is the first child
     * element of RequestedSecurityToken and is assigned only when that wrapper is found, so
     * otherwise it keeps its earlier value, which is null on a fresh instance.
     */
    private void parseElement(Element rstrElement) {
        tokenType = XPathEngine.getSubelementText(rstrElement, RequestSecurityToken.TOKEN_TYPE_ELEMENT);
        Element requestedTokenElement = XPathEngine.getFirstWstElement(rstrElement, REQUESTED_SECURITY_TOKEN_ELEMENT);
        if (requestedTokenElement != null)
            token = XPathEngine.getFirstElement(requestedTokenElement);
        Element appliesToElement = XPathEngine.getFirstElement(rstrElement, RequestSecurityToken.APPLIES_TO_ELEMENT);
        appliesTo = XPathEngine.getSubelementText(appliesToElement, RequestSecurityToken.ADDRESS_ELEMENT);
        // Code is the status of a Validate response; isValidateStatusOk compares it with
        // VALID_STATUS_CODE.
        statusCode = XPathEngine.getSubelementText(rstrElement, CODE_ELEMENT);
    }

    public String getTokenType() {
        return tokenType;
    }
    
    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public Element getToken() {
        return token;
    }

    public void setToken(Element token) {
        this.token = token;
    }

    public String getAppliesTo() {
        return appliesTo;
    }

    public void setAppliesTo(String appliesTo) {
        this.appliesTo = appliesTo;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * Returns false when no Code was found or it holds anything other than VALID_STATUS_CODE,
     * INVALID_STATUS_CODE included.
     */
    public boolean isValidateStatusOk() {
        return getStatusCode() != null && getStatusCode().equals(VALID_STATUS_CODE);
    }
}
