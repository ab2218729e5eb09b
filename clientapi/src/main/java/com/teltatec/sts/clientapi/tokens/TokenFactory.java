package com.teltatec.sts.clientapi.tokens;

import org.w3c.dom.Element;

public class TokenFactory
{
    /**
     * Handlers are kept in registration order. getToken asks them in this order, so the first one
     * that recognises an element wins.
     */
    private java.util.ArrayList tokenInfoList = new java.util.ArrayList();

    /**
     * SAML 1.1 and 2.0 handlers match different assertion namespaces, so at most one of them
     * accepts any element.
     */
    public TokenFactory() {
        // register
        registerTokenHandler(new com.teltatec.sts.clientapi.tokens.saml.Saml11TokenHandler());
        registerTokenHandler(new com.teltatec.sts.clientapi.tokens.saml.Saml20TokenHandler());
    }


    /**
     * Registers token handler 
     * @param info token hendler
     */
    public void registerTokenHandler(TokenHandler info)
    {
        if (info == null)
        {
            throw new IllegalArgumentException("info");
        }
        for (int i = 0; i < tokenInfoList.size(); i++)
        {
            TokenHandler _info = (TokenHandler) tokenInfoList.get(i);
            // Handlers are keyed by class name. A second instance of the same class replaces the
            // first and keeps its position.
            if (info.getClass().getName().equals(_info.getClass().getName()))
            {
                tokenInfoList.set(i, info);
                return;
            }
        }
        tokenInfoList.add(info);
    }


    /**
     * Removes token handler from factory. 
     * @param info token handler
     */
    public void unregisterTokenHandler(TokenHandler info)
    {
        if (info == null)
        {
            throw new IllegalArgumentException("info");
        }
        for (int i = 0; i < tokenInfoList.size(); i++)
        {
            TokenHandler _info = (TokenHandler) tokenInfoList.get(i);
            // Removal matches by class name, so any instance of the registered class removes it.
            // An unregistered class is ignored.
            if (info.getClass().getName().equals(_info.getClass().getName()))
            {
                tokenInfoList.remove(i);
                return;
            }
        }
    }


    /**
     * Returns token object from wrapped xml
     * 
     * @param element xml
     * @return acceptable token object or null if none acceptable info is found
     */
    public Token getToken(Element element)
            throws com.teltatec.sts.clientapi.SecurityTokenException
    {
        if (element == null)
        {
            throw new IllegalArgumentException("element");
        }
        for (int i = 0; i < tokenInfoList.size(); i++)
        {
            TokenHandler info = (TokenHandler) tokenInfoList.get(i);
            // A handler returns null for foreign formats. Exceptions from a handler that did
            // recognise the element propagate at once.
            Token token = info.getToken(element);
            if (token != null)
                return token;
        }
        return null;
    }

}
