package com.teltatec.sts.interceptors.server;

import com.teltatec.sts.clientapi.SecurityTokenException;
import com.teltatec.sts.clientapi.tokens.Token;
import com.teltatec.sts.clientapi.tokens.TokenFactory;
import com.teltatec.sts.clientapi.tokens.saml.SamlToken;
import com.teltatec.sts.commonutils.cache.CacheException;
import com.teltatec.sts.commonutils.log.LoggingHelper;
import com.teltatec.sts.commonutils.resource.MessageHelper;
import com.teltatec.sts.interceptors.utils.InterceptorsResourceBundle;
import com.teltatec.sts.interceptors.utils.Parameters;
import com.teltatec.sts.interceptors.utils.ProtocolException;
import com.teltatec.sts.interceptors.utils.RuntimeInterceptorException;
import com.teltatec.sts.interceptors.utils.UserNamePrincipal;
import com.teltatec.sts.interceptors.wstrust.TokenValidator;

import java.net.MalformedURLException;
import java.security.Principal;
import java.util.Collection;
import java.util.HashMap;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;

/**
 * Server implementation of Interceptor.
 * Validates client tokens using STS.
 * Token managers are kept in a static map so that all instances with the same
 * endpoint and requestor share the same cache.
 * 
 * Note: a real cache is used for a positive cache capacity and a stub otherwise.
 * The latter makes validation of a token on each request.
 */
public class ServerInterceptor {

    /**
     * FaultCode inserted into SOAP in case of problems with credentials.
     */
    private static final String FAULTCODE_FAILED_AUTHENTICATION = "FailedAuthentication";

    /**
     * Logging helper.
     * It is used through all context of class.
     */
    private static LoggingHelper loggingHelper = new LoggingHelper(ServerInterceptor.class, 
            new MessageHelper(InterceptorsResourceBundle.interceptorsMessages));
    
    /**
     * Shared by every instance and keyed as in getTokenManagerKey, so interceptors with the same
     * STS endpoint and requestor use one validation cache.
     */
    private static HashMap<String, TokenManager> mapTokenManager =
            new HashMap<String, TokenManager>();
    private Parameters parameters;

    /**
     * The key is the endpoint and requestor id joined by "_", e.g. "E" and "R" give "E_R"; a null
     * requestor gives "E_".
     */
    private static String getTokenManagerKey(Parameters parameters) {
        if (parameters == null) {
            throw new IllegalArgumentException(
                    loggingHelper.getMsgHelper().getMessage("parameter-is-null", new Object[]{"parameters", "getTokenManagerKey method"}));
        }
        return parameters.getEndpoint() + "_"
                + (parameters.getRequestorId() != null ? parameters.getRequestorId() : "");            
    }
    
    private static TokenManager makeTokenManager(Parameters parameters) {
        return getTokenManager(parameters);
    }
        
    /**
     * A manager is created only on the first call for a key, and later parameters for that key are
     * ignored; failures are thrown as RuntimeInterceptorException, which the callers do not
     * declare.
     */
    private static synchronized TokenManager getTokenManager(Parameters parameters) {
        String key = getTokenManagerKey(parameters);
        TokenManager tokenManager = mapTokenManager.get(key);
        if (tokenManager == null) {
            String cacheCapacityStr = parameters.getCacheCapacity();
            // A missing capacity means 0, which selects the stub cache, so every request is
            // validated with the STS; a non-numeric value throws NumberFormatException.
            int cacheCapacity = 0;
            if (cacheCapacityStr != null) {
                cacheCapacity = Integer.parseInt(cacheCapacityStr);
            }
            TokenValidator tokenValidator;
            try {
                tokenValidator = new TokenValidator(
                    parameters.getEndpoint(), parameters.getRequestorId(), parameters.getRequestorPwd(), parameters.isHttpAuth());
            }
            catch (MalformedURLException e) {
                throw new RuntimeInterceptorException("Wrong STS endpoint", e);
            }
            try {
                tokenManager = new TokenManager(tokenValidator, cacheCapacity);
                // The manager is stored only after its cache was created, so a failed construction
                // is tried again on the next call.
                mapTokenManager.put(key, tokenManager);
            }
            catch (CacheException e) {
                throw new RuntimeInterceptorException("Can't initialize cache", e);
            }
        }
        return tokenManager;
    }

    /**
     * Configuration method.
     * Makes the shared TokenManager to have single cache instance.
     * @param parameters map of properties for server interceptor
     */
    public void init(Parameters parameters) {
        this.parameters = parameters;
        makeTokenManager(parameters); // create the token manager now so configuration errors surface on init
        loggingHelper.info("server-inited");
    }

    /**
     * Implementation of validation method.
     * Validates the SAML token from the message and returns its subject.
     * 
     * @param message SOAP message with the security header containing the token
     * @param actorNames collection of actor names passed by container
     * @return principal for the token subject
     * @throws ProtocolException if there is no token or the token is not valid
     * 
     * @see com.teltatec.sts.interceptors.utils.UserNamePrincipal
     * @see com.teltatec.sts.interceptors.utils.ProtocolException
     */
    public Principal handleRequest(SOAPMessage message, Collection<String> actorNames) throws ProtocolException {
        WssProcessor wssProcessor = new WssProcessor(message, actorNames);
        Element samlAssertion;
        try {
            samlAssertion = wssProcessor.getSamlToken();
        } catch (SOAPException e) {
            loggingHelper.error("exception-occured", e);
            throw new RuntimeInterceptorException(e);
        }
        // When no token is found, the fault string and code come from WssProcessor, so the fault
        // carries its reason.
        if (samlAssertion == null) {
            loggingHelper.error("no-token-in-request");                    
            throw new ProtocolException(wssProcessor.getFaultString(), wssProcessor.getFaultCode());
        }
           
        String tokenType = wssProcessor.getTokenType();
        boolean tokenValid;
        try {
            // Any validation error, including STS call failures, becomes
            // RuntimeInterceptorException rather than a FailedAuthentication fault.
            tokenValid = getTokenManager(parameters).getTokenValidity(samlAssertion, tokenType);
        } catch (Exception e) {
            loggingHelper.error("exception-occured", e);
            throw new RuntimeInterceptorException(e);
        }

        if (tokenValid) {
            loggingHelper.info("token-valid");
            Token token;
            try {
                // Only the validity is cached; the token is parsed again on every valid request to
                // read its subject.
                token = new TokenFactory().getToken(samlAssertion);
            } catch (SecurityTokenException e) {
                    loggingHelper.error("exception-occured", e);
                throw new RuntimeInterceptorException(e);
            }
            String subject;
            // SAML tokens yield their NameIdentifier; other token types use getSubjectId.
            if (token instanceof SamlToken) {
                subject = ((SamlToken) token).getNameIdentifier();
            }
            else {
                subject = token.getSubjectId();
            }
            return new UserNamePrincipal(subject);
        }
        else {
            loggingHelper.error("token-not-valid");
            throw new ProtocolException("The security token could not be authenticated or authorized", FAULTCODE_FAILED_AUTHENTICATION);
        }
    }

}
