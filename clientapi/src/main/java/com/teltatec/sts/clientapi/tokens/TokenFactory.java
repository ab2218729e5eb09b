/*
 * Chooses a parser for a token XML element by asking the registered handlers in turn. The list
 * starts with the SAML 1.1 handler, then the SAML 2.0 handler. Registering a handler of an already
 * listed class replaces it in place. getToken returns the first non-null token any handler
 * produces.
 */
package com.teltatec.sts.clientapi.tokens;

import com.teltatec.sts.clientapi.SecurityTokenException;
import com.teltatec.sts.clientapi.tokens.saml.Saml11TokenHandler;
import com.teltatec.sts.clientapi.tokens.saml.Saml20TokenHandler;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class TokenFactory
{
    /**
     * Order sets priority, because getToken stops at the first handler that returns a token.
     */
    private List<TokenHandler> tokenHandlers = new ArrayList<TokenHandler>();

    public TokenFactory() {
        // register
        registerTokenHandler(new Saml11TokenHandler());
        registerTokenHandler(new Saml20TokenHandler());
    }


    /**
     * Registers token handler 
     * @param handler token handler
     */
    public void registerTokenHandler(TokenHandler handler)
    {
        if (handler == null)
        {
            throw new IllegalArgumentException("handler");
        }
        for (int i = 0; i < tokenHandlers.size(); i++)
        {
            TokenHandler registered = tokenHandlers.get(i);
            // Handlers are matched by class name, not by instance, so at most one handler per
            // class is kept. A replacement keeps its predecessor's position.
            if (handler.getClass().getName().equals(registered.getClass().getName()))
            {
                tokenHandlers.set(i, handler);
                return;
            }
        }
        tokenHandlers.add(handler);
    }


    /**
     * Removes token handler from factory. 
     * @param handler token handler
     */
    public void unregisterTokenHandler(TokenHandler handler)
    {
        if (handler == null)
        {
            throw new IllegalArgumentException("handler");
        }
        for (int i = 0; i < tokenHandlers.size(); i++)
        {
            TokenHandler registered = tokenHandlers.get(i);
            // Any instance of the same class removes the registered one. An unregistered class is
            // ignored silently.
            if (handler.getClass().getName().equals(registered.getClass().getName()))
            {
                tokenHandlers.remove(i);
                return;
            }
        }
    }


    /**
     * Returns token object from wrapped xml
     * 
     * @param element xml
     * @return acceptable token object or null if none acceptable handler is found
     */
    public Token getToken(Element element)
            throws SecurityTokenException
    {
        if (element == null)
        {
            throw new IllegalArgumentException("element");
        }
        for (int i = 0; i < tokenHandlers.size(); i++)
        {
            TokenHandler handler = tokenHandlers.get(i);
            // A SecurityTokenException from a handler is not caught, so a recognised but malformed
            // token ends the search.
            Token token = handler.getToken(element);
            if (token != null)
                return token;
        }
        // Reached when no handler accepts the element, for example an assertion with MinorVersion
        // "0".
        return null;
    }

}
