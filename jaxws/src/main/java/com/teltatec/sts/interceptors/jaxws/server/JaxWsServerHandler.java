/*
 * Checks incoming SOAP messages on a JAX-WS endpoint by handing them to a ServerInterceptor, which
 * init builds from the server properties. On success, the Principal the interceptor returns is
 * stored in the message context under an application-scoped key for the endpoint code to read. If
 * the interceptor throws its ProtocolException, the body is replaced with a SOAP fault in the wsse
 * namespace. A JAX-WS ProtocolException is then thrown so the runtime sends the fault back.
 * Outbound messages pass through unchanged.
 */
package com.teltatec.sts.interceptors.jaxws.server;

import com.teltatec.sts.commonutils.log.LoggingHelper;
import com.teltatec.sts.commonutils.resource.MessageHelper;
import com.teltatec.sts.commonutils.xml.XmlNamespaces;
import com.teltatec.sts.interceptors.server.ServerInterceptor;
import com.teltatec.sts.interceptors.utils.Constants;
import com.teltatec.sts.interceptors.utils.InterceptorsResourceBundle;
import com.teltatec.sts.interceptors.utils.Parameters;
import com.teltatec.sts.interceptors.utils.ProtocolException;
import com.teltatec.sts.interceptors.utils.RuntimeInterceptorException;

import java.security.Principal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.xml.namespace.QName;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

/**
 * Contains the JAX-WS SoapHandler code for validating the
 * incoming SOAP messages.
 */
public class JaxWsServerHandler
                implements SOAPHandler<SOAPMessageContext> {

    private static LoggingHelper loggingHelper = new LoggingHelper(JaxWsServerHandler.class,
                                                        new MessageHelper(InterceptorsResourceBundle.interceptorsMessages));

    private ServerInterceptor interceptor;

    private static final String INTERCEPTORS_PROPERTIES =
            "/com.teltatec.sts.interceptors.server.properties";

    /**
     * Method intended to be called from JAX-WS implementation.
     * It does the interceptor initialization.
     */
    @PostConstruct
    public void init() {
        loggingHelper.info("server-initing");
        Parameters parameters = Parameters.loadParameters(INTERCEPTORS_PROPERTIES);
        interceptor = new ServerInterceptor();
        // Not wrapped in a try, so any unchecked exception from init propagates to the container.
        interceptor.init(parameters);
    }

    /**
     * Method intended to be called from JAX-WS implementation.
     * It does the validating of the incoming SOAP messages.
     * {@inheritDoc}
     */
    @Override
    public boolean handleMessage(SOAPMessageContext soapContext) {

        // Only inbound requests are validated; outbound responses continue down the chain.
        if (soapContext.get(SOAPMessageContext.MESSAGE_OUTBOUND_PROPERTY).equals(Boolean.TRUE)) {
            return true;
        }
        // The roles this handler's runtime acts in, which the interceptor receives along with the
        // message.
        Set<String> rolesSet = soapContext.getRoles();
        SOAPMessage message = soapContext.getMessage();
        try {
            Principal principal = interceptor.handleRequest(message, rolesSet);
            soapContext.put("com.teltatec.sts.interceptors.subject", principal);
            // The default scope for properties set by a handler is HANDLER; APPLICATION scope
            // makes the principal visible to the endpoint implementation.
            soapContext.setScope("com.teltatec.sts.interceptors.subject", MessageContext.Scope.APPLICATION);
            return true;
        } catch (ProtocolException e) {        // replace the body with a fault
            try {
                SOAPBody soapBody = message.getSOAPBody();
                soapBody.removeContents();
                // The fault code from the interceptor becomes the local name of a wsse-prefixed
                // fault code QName.
                Name faultName = message.getSOAPPart().getEnvelope().createName(e.getFaultCode(),
                                                                                "wsse",
                                                                                XmlNamespaces.WSSE.uri());
                soapBody.addFault(faultName, e.getMessage());
                // This is not a SOAPException, so it escapes the inner catch; the runtime then
                // switches to fault processing and returns the rewritten message.
                throw new javax.xml.ws.ProtocolException(e.getMessage());
            } catch (SOAPException e1) {
                // Wraps the original protocol error, not the SOAPException raised while building
                // the fault.
                throw new RuntimeInterceptorException("Exception during convering the message to fault message", e);
            }
        }
    }

    /**
     * Does nothing.
     * {@inheritDoc}
     */
    @Override
    public boolean handleFault(SOAPMessageContext context) {
        // Returning true lets the fault continue through the other handlers.
        return true;
    }

    /**
     * Does nothing.
     * {@inheritDoc}
     */
    @Override
    public void close(MessageContext messageContext) {
    }

    /**
     * Lets the runtime treat the security header as understood by this handler.
     */
    public Set<QName> getHeaders() {
        return new HashSet<>(
                Arrays.asList(Constants.SECURITY_HEADER_NAME));
    }
}
