package com.teltatec.sts.clientapi.protocol;

import com.teltatec.sts.clientapi.STSClientException;
import com.teltatec.sts.commonutils.xml.easydom.XElement;

import org.w3c.dom.Element;

/**
 * Creates reference to particular SecurityToken in RequestSecurityToken message.
 */
public interface SecurityTokenReference {
    
    /**
     * Insert reference to security token 
     * @param refElement
     * @param tokenElement
     * @throws STSClientException
     */
    void referenceToken(XElement refElement, Element tokenElement) throws STSClientException;
    
    /**
     * The token type this reference serves. Lookup tries the request's token type first, then a
     * null type.
     */
    public String getTokenType();
}
