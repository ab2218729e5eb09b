/*
 * Secures outbound client SOAP messages for JAX-WS by handing each one, with the name of the
 * current subject, to a ClientInterceptor. init must run first: it loads the client properties,
 * creates the configured Authenticator and initializes the interceptor. Any init failure becomes a
 * WebServiceException. handleMessage skips inbound messages. For outbound ones it asks the
 * Authenticator for the subject and passes the SOAP message and that name to the interceptor.
 */
package com.teltatec.sts.interceptors.jaxws.client;

import com.teltatec.sts.commonutils.log.LoggingHelper;
import com.teltatec.sts.commonutils.resource.MessageHelper;
import com.teltatec.sts.interceptors.authentication.Authenticator;
import com.teltatec.sts.interceptors.client.ClientInterceptor;
import com.teltatec.sts.interceptors.utils.Constants;
import com.teltatec.sts.interceptors.utils.InterceptorException;
import com.teltatec.sts.interceptors.utils.InterceptorsResourceBundle;
import com.teltatec.sts.interceptors.utils.Parameters;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.xml.namespace.QName;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

/**
 * Contains the JAX-WS SoapHandler code for securing the client
 * SOAP messages on outbound.
 */
public class JaxWsClientHandler
                implements SOAPHandler<SOAPMessageContext> {
    /**
     * Set only by init, and reset to null if instantiation fails; handleMessage checks for null
     * before each outbound message.
     */
    private Authenticator authenticator;

    private static LoggingHelper loggingHelper = new LoggingHelper(JaxWsClientHandler.class,
                                                        new MessageHelper(InterceptorsResourceBundle.interceptorsMessages));

    private ClientInterceptor interceptor;

    private static final String INTERCEPTORS_PROPERTIES =
            "/com.teltatec.sts.interceptors.client.properties";

    /**
     * Method intended to be called from JAX-WS implementation.
     * It does the interceptor initialization.
     */
    @PostConstruct
    public void init() {
        loggingHelper.info("client-initing");
        Parameters parameters;
        // One Parameters object supplies both the authenticator class name and the interceptor
        // settings.
        parameters = Parameters.loadParameters(INTERCEPTORS_PROPERTIES);
        try {
            authenticator = parameters.instantiateAuthenticator();
        } catch (Exception e) {
            authenticator = null;
            loggingHelper.error("unable-instantiate-authenticator", e, parameters.getAuthenticatorName());
            // Aborts handler setup, so a handler without an authenticator is not used silently.
            throw new WebServiceException("Can't initialize client handler", e);
        }

        interceptor = new ClientInterceptor();
        try {
            interceptor.init(parameters);
        } catch (InterceptorException e) {
            // Rewraps the checked InterceptorException as the unchecked exception type that the
            // JAX-WS runtime reports.
            throw new WebServiceException("Can't initialize client handler", e);
        }
    }

    /**
     * Method intended to be called from JAX-WS implementation.
     * It passes the outbound message and the active subject to the client interceptor.
     * {@inheritDoc}
     */
    @Override
    public boolean handleMessage(SOAPMessageContext context) {
        Object outProp = context.get(SOAPMessageContext.MESSAGE_OUTBOUND_PROPERTY);
        // Inbound messages pass through untouched; returning true lets the rest of the handler
        // chain run.
        if (!outProp.equals(Boolean.TRUE)) {
            return true;
        }

        if (authenticator == null) {
            loggingHelper.error("no-instantiated-authenticator");
            throw new WebServiceException("There is no instantiated authenticator.");
        }
        try {
            // The SOAPMessageContext is passed as is; AuthenticatorJaxWs accepts it because it is
            // a MessageContext and reads the remote user of its servlet request.
            String username = authenticator.getActiveSubject(context);
            interceptor.handleRequest(context.getMessage(), username);
            return true;
        } catch (Exception e) {
            loggingHelper.error("exception-occured", e);
            // Every failure from the authenticator or the interceptor is logged and rethrown as a
            // WebServiceException, which stops the outbound call.
            throw new WebServiceException(e);
        }
    }

    /**
     * Does nothing.
     *
     * {@inheritDoc}
     */
    @Override
    public boolean handleFault(SOAPMessageContext soapMessageContext) {
        // Returning true lets fault processing continue through the other handlers.
        return true;
    }

    /**
     * Does nothing.
     *
     * {@inheritDoc}
     */
    @Override
    public void close(MessageContext messageContext) {

    }

    /**
     * Declares the security header as one this handler processes, so the runtime treats it as
     * understood.
     */
    public Set<QName> getHeaders() {
        return new HashSet<>(
                Arrays.asList(Constants.SECURITY_HEADER_NAME));
    }
}
