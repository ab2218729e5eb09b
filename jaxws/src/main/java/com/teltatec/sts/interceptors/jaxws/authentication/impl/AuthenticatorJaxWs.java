package com.teltatec.sts.interceptors.jaxws.authentication.impl;

import com.teltatec.sts.interceptors.authentication.Authenticator;
import com.teltatec.sts.interceptors.utils.InterceptorException;
import com.teltatec.sts.interceptors.utils.Parameters;

import javax.servlet.http.HttpServletRequest;
import javax.xml.ws.handler.MessageContext;

/**
 * Class implements the way of obtaining the {@code Principal} from the {@code MessageContext}
 */
public class AuthenticatorJaxWs implements Authenticator {

    /**
     * No parameters are read; this authenticator needs no configuration.
     */
    @Override public void init(Parameters parameters) throws InterceptorException { /* Nothing to do */}

    /**
     * The current principal (subject) is read from the servlet request placed into the {@code MessageContext} as a
     * property with a key {@code MessageContext.SERVLET_REQUEST}.
     * @param context In the JAX-WS it should be an instance of {@code javax.xml.ws.handler.MessageContext} class.
     * @return The current principal as a {@code String}.
     * @throws InterceptorException thrown if the context is not a {@link MessageContext} or the {@link HttpServletRequest}
     * is not present in the {@code MessageContext}.
     */
    @Override
    public String getActiveSubject(Object context) throws InterceptorException {
        // A null context fails this check too, so it ends in the exception below.
        if (context instanceof MessageContext) {
            MessageContext messageContext = ((MessageContext) context);
            HttpServletRequest req = (HttpServletRequest)messageContext.get(MessageContext.SERVLET_REQUEST);
            if (req != null) {
                // The servlet API returns null when the request was not authenticated, so callers
                // can receive null as the subject.
                return req.getRemoteUser();
            } else {
                throw new InterceptorException("No HttpServletRequest in the MessageContext.");
            }
        }
        throw new InterceptorException("Context is not a JAX-WS MessageContext.");
    }
}
