/*
 * Puts a WS-Security header holding a SAML token for the active subject into outgoing SOAP
 * requests. Each configuration's endpoint and requestor share one TokenManager, kept in a static
 * map and created lazily under a class-wide lock. init stores the Parameters and builds the
 * manager early. handleRequest later uses those same Parameters to find the manager again, so init
 * must run first. The token is read from the manager's cache, converted from DOM to SAAJ and added
 * under a wsse Security header element.
 */
package com.teltatec.sts.interceptors.client;

import com.teltatec.sts.clientapi.tokens.saml.SamlToken;
import com.teltatec.sts.commonutils.cache.CacheException;
import com.teltatec.sts.commonutils.cache.CacheItemManagerException;
import com.teltatec.sts.commonutils.log.LoggingHelper;
import com.teltatec.sts.commonutils.resource.MessageHelper;
import com.teltatec.sts.commonutils.xml.XmlNamespaces;
import com.teltatec.sts.interceptors.utils.InterceptorException;
import com.teltatec.sts.interceptors.utils.InterceptorsResourceBundle;
import com.teltatec.sts.interceptors.utils.Parameters;
import com.teltatec.sts.interceptors.wstrust.TokenReceiver;

import java.net.MalformedURLException;
import java.util.HashMap;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;

import org.apache.ws.util.helper.Dom2SaajConverter;

/**
 * Client SecurityHandler implementation.
 * 
 * Inserts Security with Saml Token in request.
 */
public class ClientInterceptor {
    
    /**
     * Shared by every instance in the JVM and read or written only inside the synchronized
     * getTokenManager, so instances with equal keys reuse one token cache.
     */
    private static HashMap<String, TokenManager> mapTokenManager = new HashMap<String, TokenManager>();
    private String actor;
    private Parameters parameters;

    /**
     * Logging helper.
     * It is used through all context of class.
     */
    private static LoggingHelper loggingHelper = new LoggingHelper(ClientInterceptor.class, 
            new MessageHelper(InterceptorsResourceBundle.interceptorsMessages));

    /**
     * Builds the key from the endpoint and the requestor id, for example endpoint "E" with
     * requestor "alice" gives "E_alice", and a null requestor gives "E_". A null endpoint becomes
     * the text "null".
     */
    private static String getTokenManagerKey(Parameters parameters) {
        if (parameters == null) {
            throw new IllegalArgumentException(
                    loggingHelper.getMsgHelper().getMessage("parameter-is-null", new Object[]{"parameters", "getTokenManagerKey method"}));
        }
        return parameters.getEndpoint() + "_"
                + (parameters.getRequestorId() != null ? parameters.getRequestorId() : "");            
    }
    
    /**
     * The class lock makes lookup and creation atomic, so two threads never build two managers for
     * one key. If construction throws, nothing is stored and the next call tries again.
     * Non-numeric capacity or time-frame strings throw NumberFormatException from parseInt, which
     * is not wrapped.
     */
    private static synchronized TokenManager getTokenManager(Parameters parameters) throws InterceptorException {
        String key = getTokenManagerKey(parameters);
        TokenManager tokenManager = mapTokenManager.get(key);
        if (tokenManager == null) {
            String cacheCapacityStr = parameters.getCacheCapacity();
            // A missing capacity stays 0, which makes TokenManager pick the stub cache.
            int cacheCapacity = 0;
            if (cacheCapacityStr != null) {
                cacheCapacity = Integer.parseInt(cacheCapacityStr);
            }
            String timeShiftSecStr = parameters.getTokenTimeFrame();
            // A missing time frame stays 0, so a token becomes stale exactly at its NotOnOrAfter.
            int timeShiftSec = 0;
            if (timeShiftSecStr != null) {
                timeShiftSec = Integer.parseInt(timeShiftSecStr);
            }
            TokenReceiver tokenReceiver;
            try {
                tokenReceiver = new TokenReceiver(
                    parameters.getEndpoint(), parameters.getRequestorId(), parameters.getRequestorPwd(), parameters.isHttpAuth());
            }
            catch (MalformedURLException e) {
                throw new InterceptorException("Wrong STS endpoint", e);
            }
            try {
                tokenManager = new TokenManager(tokenReceiver, cacheCapacity, timeShiftSec);
                // The manager is stored only after its cache was built successfully.
                mapTokenManager.put(key, tokenManager);
            }
            catch (CacheException e) {
                throw new InterceptorException("Can't initialize cache", e);
            }
        }
        return tokenManager;
    }
    
    /**
     * Must be called before handleRequest, which reads the stored parameters to look the manager
     * up again.
     */
    public void init(Parameters parameters) throws InterceptorException {
        this.parameters = parameters;
        getTokenManager(parameters); // create the token manager now so configuration errors surface on init
        actor = parameters.getActor();
        loggingHelper.info("client-inited");
    }

    /**
     * Method implements logic for handle request.
     * Corresponding token for the subject is taken from cache.
     * Token is added to SOAP header.
     * @param message SOAP message to add the header to
     * @param subject active subject, or null if there is none
     * @return true
     */
    public boolean handleRequest(SOAPMessage message, String subject) 
            throws SOAPException, CacheItemManagerException, CacheException, InterceptorException {
        // With no subject, the message is passed on unchanged and no Security header is added.
        if (subject == null) {
            loggingHelper.info("no-active-subject");
            return true;
        }
        Name name = message.getSOAPPart().getEnvelope().createName("Security", "wsse", 
                XmlNamespaces.WSSE.uri());
        SOAPEnvelope soapEnvelope = message.getSOAPPart().getEnvelope();
        SOAPHeader soapHeader = soapEnvelope.getHeader();
        // Some envelopes arrive without a header, so one is created before the Security element is
        // added.
        if (soapHeader == null) {
            soapHeader = soapEnvelope.addHeader();
        }
        SOAPHeaderElement headerElement = soapHeader.addHeaderElement(name);
        // A cache miss or a stale token makes the cache fetch a new token from the STS for this
        // subject.
        SamlToken token = getTokenManager(parameters).getToken(subject);
        // The token is held as a DOM element, so it is converted before it can be appended to the
        // SAAJ header element.
        SOAPElement soapToken = new Dom2SaajConverter().toSOAPElement(token.getRoot());
        headerElement.addChildElement(soapToken);
        headerElement.setActor(actor);
        loggingHelper.info("header-inserted", new Object[]{ subject });
        return true;
    }

}
