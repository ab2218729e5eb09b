package com.teltatec.sts.interceptors.server;

import com.teltatec.sts.clientapi.STSClientException;
import com.teltatec.sts.clientapi.SecurityTokenException;
import com.teltatec.sts.clientapi.tokens.Token;
import com.teltatec.sts.clientapi.tokens.TokenFactory;
import com.teltatec.sts.clientapi.tokens.saml.SamlToken;
import com.teltatec.sts.commonutils.cache.CacheException;
import com.teltatec.sts.commonutils.cache.CacheItemManagerException;
import com.teltatec.sts.commonutils.log.LoggingHelper;
import com.teltatec.sts.commonutils.other.StringHelper;
import com.teltatec.sts.commonutils.resource.MessageHelper;
import com.teltatec.sts.commonutils.xml.XmlUtils;
import com.teltatec.sts.interceptors.utils.InterceptorException;
import com.teltatec.sts.interceptors.utils.InterceptorsResourceBundle;
import com.teltatec.sts.interceptors.wstrust.TokenValidator;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import javax.xml.soap.SOAPException;

import org.w3c.dom.Element;

/**
 * Manager class for cache items.
 * Validates tokens with the STS and builds cache keys for them.
 * @see CacheItem
 */
class TokenCacheItemManager {
    /**
     * Not a CacheItemManager here: TokenManager calls it directly to build keys and to validate on
     * a cache miss.
     */
    private TokenValidator tokenValidator = null;
    /**
     * One digest instance is reused for every key; makeKey uses it by one thread at a time and
     * resets it after each use.
     */
    private MessageDigest md = null;
    
    /**
     * Logging helper.
     * It is used through all context of class.
     */
    private LoggingHelper loggingHelper = new LoggingHelper(getClass(), 
        new MessageHelper(InterceptorsResourceBundle.interceptorsMessages));
    
    /**
     * Constructor
     * @param tokenValidator
     * @throws CacheException
     */
    public TokenCacheItemManager(TokenValidator tokenValidator) throws CacheException {
        if (tokenValidator == null) {
            throw new IllegalArgumentException(
                loggingHelper.getMsgHelper().getMessage("parameter-is-null", new Object[]{"tokenValidator", "TokenCacheItemManager constructor"}));
        }
        this.tokenValidator = tokenValidator;
        try {
            // "SHA" is the standard name for SHA-1; if it is unavailable, TokenManager
            // construction fails with CacheException.
            md = MessageDigest.getInstance("SHA");
        }
        catch (NoSuchAlgorithmException e) {
            throw new CacheException(e);
        }
    }

    /**
     * Accepts only a DOM Element that TokenFactory parses as a SAML token: null throws
     * IllegalArgumentException, other object types throw ClassCastException, and unrecognised or
     * non-SAML tokens throw CacheItemManagerException.
     */
    private SamlToken getTokenObj(Object xmlToken) throws CacheItemManagerException {
        if (xmlToken == null) {
            throw new IllegalArgumentException(
                loggingHelper.getMsgHelper().getMessage("parameter-is-null", new Object[]{"xmlToken", "getTokenObj method"}));
        }        
        loggingHelper.debug("Token object class is " + xmlToken.getClass());
        
        // we use DOM representation of SOAPElement as supported
        Element samlTokenXml = (Element) xmlToken;
        Token token;
        try {
            token = new TokenFactory().getToken(samlTokenXml);
        } catch (SecurityTokenException e) {
            throw new CacheItemManagerException(e);
        }
        if (token == null) {
            throw new CacheItemManagerException(loggingHelper.getMsgHelper().getMessage("xml-token-is-not-supported"));
        }
        else if (!(token instanceof SamlToken)) {
            throw new CacheItemManagerException(loggingHelper.getMsgHelper().getMessage("not-saml-token"));
        }
        return (SamlToken) token;
    }
    
    /**
     * Computes a cache key from an XML representation of a security token
     * @param xmlToken
     * @return cache key
     * @throws CacheItemManagerException
     */
    public String makeKey(Element xmlToken) throws CacheItemManagerException {
        SamlToken token = getTokenObj(xmlToken);
        return makeKey(token);
    }
    
    /**
     * Returns cache key for given token.
     * Cache key consists of digest hash and token id.
     * @param token
     * @return hash key for token
     */
    public String makeKey(SamlToken token) throws CacheItemManagerException {
        // The key is the hex of the 20-byte SHA-1 hash of the serialized token, then "_" and the
        // token id, so two tokens with the same id but different content get separate entries.
        Element xmlToken = token.getRoot();
        // normalize so that equivalent DOM trees serialize to the same bytes
        xmlToken.normalize();
        byte[] bytes;
        try {
            // Serialization must give the same bytes for equal tokens, or they would not share a
            // cache key.
            bytes = XmlUtils.element2bytes(xmlToken);
        }
        catch (Exception e) {
            throw new CacheItemManagerException(e);
        }
        byte[] hash;
        synchronized (md) {
            md.update(bytes);
            hash = md.digest();
            md.reset();
        }
        return StringHelper.bytesToHex(hash) + "_" + token.getId();
    }

    /**
     * Getter method for cache. Validates the token with the STS.
     * @param xmlToken SOAPElement with Saml token
     * @param tokenType type of token
     * @return CacheItem to put into cache
     */
    public Object getItem(Element xmlToken, String tokenType) throws CacheItemManagerException {
        // The token is parsed before the STS call, so a non-SAML token fails without contacting
        // the STS.
        SamlToken token = getTokenObj(xmlToken);
        boolean isValidToken;
            try {
                // A false result is an ordinary answer and is cached just like true.
                isValidToken = tokenValidator.validateToken(xmlToken, tokenType);
            } catch (InterceptorException e) {
                throw new CacheItemManagerException(e);
            } catch (IOException e) {
                throw new CacheItemManagerException(e);
            } catch (STSClientException e) {
                throw new CacheItemManagerException(e);
            } catch (SOAPException e) {
                throw new CacheItemManagerException(e);
            }
            // The key is built by the same makeKey path that TokenManager used for its lookup, so
            // it matches that key.
            return new CacheItem(token, isValidToken, makeKey(token));
    }

    /**
     * isStale method.
     * An item is stale when its token has expired.
     * @param item
     * @return true if item stale else false
     */
    public boolean isStaleItem(Object item) {
        // An item is stale once NotOnOrAfter has passed, with no early shift as on the client; an
        // item without an expiry never becomes stale.
        if (item == null) {
            throw new IllegalArgumentException(
                loggingHelper.getMsgHelper().getMessage("parameter-is-null", new Object[]{"item", "isStaleItem method"}));
        }
        if (item instanceof CacheItem) {
            CacheItem cacheItem = (CacheItem) item;
            Date notOnOrAfter = cacheItem.getNotOnOrAfter();
            if (notOnOrAfter != null) {
                Date now = new Date(System.currentTimeMillis());
                return now.after(notOnOrAfter);
            }
            return false;
        }
        throw new IllegalArgumentException(
            loggingHelper.getMsgHelper().getMessage("invalid-cast-cache-item", new Object[]{"CacheItem"}));
    }
}
