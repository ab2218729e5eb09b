package com.teltatec.sts.clientapi.tokens;

import com.teltatec.sts.clientapi.SecurityTokenException;

import org.w3c.dom.Element;

/**
 * Recognises one token format and returns null for elements of any other format.
 */
public interface TokenHandler
{

    /**
     * Returns token from wrapped xml
     * 
     * @param element xml containing token definition
     * @return recognized xml or null if none handler recognized it
     */
    public Token getToken(Element element)
            throws SecurityTokenException;
}
