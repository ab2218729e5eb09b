/*
 * Recognises SAML 2.0 assertions and parses them into a Saml20Token. A match needs local name
 * Assertion in the 2.0 assertion namespace with Version "2.0"; anything else returns null so the
 * factory moves on.
 */
package com.teltatec.sts.clientapi.tokens.saml;

import com.teltatec.sts.clientapi.SecurityTokenException;
import com.teltatec.sts.clientapi.tokens.Token;
import com.teltatec.sts.clientapi.tokens.TokenHandler;

import org.w3c.dom.Element;

public class Saml20TokenHandler
        implements TokenHandler
{
    private static final String ROOT_NAME = "Assertion";
    private static final String ROOT_NAMESPACE = "urn:oasis:names:tc:SAML:2.0:assertion";
    private static final String ATTR_VER_NAME = "Version";
    private static final String ATTR_VER_VALUE = "2.0";


    /**
     * Determine wrapped xml is Saml20 token 
     * @param element xml
     * @return true iff this is Saml20 token
     */
    private boolean isParsable(Element element)
    {
        // TokenFactory already rejects null, so only direct callers reach this.
        if (element == null)
        {
            throw new IllegalArgumentException("element");
        }

        if ((ROOT_NAME.equals(element.getLocalName()))
                && (ROOT_NAMESPACE.equals(element.getNamespaceURI())))
        {
            String attrVer = element.getAttribute(ATTR_VER_NAME);
            // The match is an exact string comparison: "2.0" passes, "2" or "2.00" do not.
            if (attrVer != null && ATTR_VER_VALUE.equals(attrVer))
            {
                return true;
            }
        }
        return false;
    }

    public Token getToken(Element element)
            throws SecurityTokenException
    {
        if (isParsable(element))
        {
            // Parsing runs in the constructor, so a malformed assertion throws
            // SecurityTokenException instead of yielding null.
            return new Saml20Token(element);
        }
        return null;
    }

}
