package com.teltatec.sts.clientapi.protocol;

import com.teltatec.sts.commonutils.xml.XmlNamespaces;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * Holds the SecurityTokenReference for each token element name and token type. References for
 * the wsse:UsernameToken and the SAML 1.1 and 2.0 assertions are registered under a null type.
 */
public class SecurityTokenReferenceFactory {

    private Map<QName, Map<String, SecurityTokenReference>> references = 
            new HashMap<QName, Map<String, SecurityTokenReference>>();
    
    public SecurityTokenReferenceFactory() {
        registerSecurityTokenReference(new QName(XmlNamespaces.WSSE.uri(), "UsernameToken"), null, new IdReference(
                "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#UsernameToken"));
        registerSecurityTokenReference(new QName("urn:oasis:names:tc:SAML:1.0:assertion", "Assertion"), null,
                new KeyIdentifierReference("AssertionID",
                        "http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.0#SAMLAssertionID"));
        registerSecurityTokenReference(new QName("urn:oasis:names:tc:SAML:2.0:assertion", "Assertion"), null,
                new KeyIdentifierReference("ID", "http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLID"));
    }
    
    /**
     * Registers the reference for tokens of the given element name and token type; a later
     * registration for the same pair replaces the earlier one.
     */
    public void registerSecurityTokenReference(QName tokenElement, String tokenType, 
            SecurityTokenReference securityTokenReference) {
        Map<String, SecurityTokenReference> byType = references.get(tokenElement);
        if (byType == null) {
            byType = new HashMap<String, SecurityTokenReference>();
            references.put(tokenElement, byType);
        }
        byType.put(tokenType, securityTokenReference);
    }
    
    /**
     * Returns the reference registered for the token element's qualified name and the token type,
     * or null.
     */
    public SecurityTokenReference referenceFor(Element token, String tokenType) {
        Map<String, SecurityTokenReference> byType = 
                references.get(new QName(token.getNamespaceURI(), token.getLocalName()));
        return byType != null ? byType.get(tokenType) : null;
    }
}
