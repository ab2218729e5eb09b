/*
 * Recognises SAML 1.1 assertions by local name, namespace and version attributes, and parses them
 * into a Saml11Token. For any other element it returns null, so TokenFactory can try the next
 * handler.
 */
package com.teltatec.sts.clientapi.tokens.saml;

import com.teltatec.sts.clientapi.SecurityTokenException;
import com.teltatec.sts.clientapi.tokens.Token;
import com.teltatec.sts.clientapi.tokens.TokenHandler;

import org.w3c.dom.Element;

public class Saml11TokenHandler implements TokenHandler
{
    private static final String ROOT_NAME = "Assertion";
    private static final String ROOT_NAMESPACE = "urn:oasis:names:tc:SAML:1.0:assertion";
    private static final String ATTR_MINOR_VER_NAME = "MinorVersion";
    private static final String ATTR_MAJOR_VER_NAME = "MajorVersion";
    private static final String ATTR_MINOR_VER_VAL = "1";
    private static final String ATTR_MAJOR_VER_VAL = "1";


    /**
     * Determine wrapped xml is Saml11 token
     * 
     * @param element xml
     * @return true if this is Saml11 token
     */
    private boolean isParsable(Element element)
    {
        if (element == null)
            throw new IllegalArgumentException("Token element is null");
        // getLocalName and getNamespaceURI are null for elements built without namespace
        // awareness, so such elements never match.
        if ((ROOT_NAME.equals(element.getLocalName()))
                && (ROOT_NAMESPACE.equals(element.getNamespaceURI())))
        {
            String attrMinorVer = element.getAttribute(ATTR_MINOR_VER_NAME);
            String attrMajorVer = element.getAttribute(ATTR_MAJOR_VER_NAME);

            // Both attributes must be exactly "1". MajorVersion "1" with MinorVersion "0" is
            // rejected, and so is an absent attribute.
            if ((attrMinorVer != null) && (ATTR_MINOR_VER_VAL.equals(attrMinorVer))
                    && (attrMajorVer != null) && (ATTR_MAJOR_VER_VAL.equals(attrMajorVer)))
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
            // Parsing happens in the constructor, so a malformed 1.1 assertion throws here instead
            // of yielding null.
            return new Saml11Token(element);
        }
        return null;
    }
}
