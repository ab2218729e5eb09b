package com.teltatec.sts.interceptors.client;

import com.teltatec.sts.clientapi.STSClientException;
import com.teltatec.sts.clientapi.SecurityTokenException;
import com.teltatec.sts.clientapi.tokens.saml.SamlToken;
import com.teltatec.sts.commonutils.cache.CacheItemManager;
import com.teltatec.sts.commonutils.cache.CacheItemManagerException;
import com.teltatec.sts.commonutils.log.LoggingHelper;
import com.teltatec.sts.commonutils.resource.MessageHelper;
import com.teltatec.sts.interceptors.utils.InterceptorException;
import com.teltatec.sts.interceptors.utils.InterceptorsResourceBundle;
import com.teltatec.sts.interceptors.wstrust.TokenReceiver;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

/**
 * Manager class for cache items. Used by cache to retrieve the token for given
 * subject from STS.
 */
class TokenCacheItemManager implements CacheItemManager {
    /**
     * Client-side item manager: cache keys are subject ids and cached items are SamlToken objects.
     */
    private TokenReceiver tokenReceiver = null;
    private int validTimeShiftSec = 0;
    private LoggingHelper loggingHelper = new LoggingHelper(getClass(), 
        new MessageHelper(InterceptorsResourceBundle.interceptorsMessages));

    /**
     * CacheItemManager constructor.
     * @param tokenReceiver
     */
    public TokenCacheItemManager(TokenReceiver tokenReceiver, int validTimeShiftSec) {
        if (tokenReceiver == null) {
            throw new IllegalArgumentException(
                loggingHelper.getMsgHelper().getMessage("parameter-is-null", new Object[]{"tokenReceiver", "TokenCacheItemManager constructor"}));
        }
        this.tokenReceiver = tokenReceiver;
        this.validTimeShiftSec = validTimeShiftSec;
    }

    /**
     * Returns token from STS for the given subject id.
     * 
     * @param key subject id to get the token for
     */
    public Object getItem(Object key) throws CacheItemManagerException {
        // The key must be a String subject id, otherwise a ClassCastException is thrown; every STS
        // and token error is wrapped in CacheItemManagerException.
        try {
            return tokenReceiver.getToken(((String) key));
        } catch (STSClientException e) {
            throw new CacheItemManagerException(e);
        } catch (InterceptorException e) {
            throw new CacheItemManagerException(e);
        } catch (IOException e) {
            throw new CacheItemManagerException(e);
        } catch (SecurityTokenException e) {
            throw new CacheItemManagerException(e);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.teltatec.sts.commonutils.cache.CacheItemManager#isStaleItem(java.lang.Object)
     */
    public boolean isStaleItem(Object item) {
        if (item == null) {
            throw new IllegalArgumentException(
                loggingHelper.getMsgHelper().getMessage("parameter-is-null", new Object[]{"item", "isStaleItem method"}));
        }
        if (item instanceof SamlToken) {
            SamlToken token = ((SamlToken) item);
            Calendar expiresCalendar = token.getNotOnOrAfter();
            if (expiresCalendar != null) {
                // The shift makes a token stale validTimeShiftSec seconds before NotOnOrAfter,
                // e.g. with 60 a token ending at 12:00:00 is stale from 11:59:00; a negative value
                // extends its life. It is applied to a copy, so the token's own NotOnOrAfter stays.
                expiresCalendar = (Calendar) expiresCalendar.clone();
                expiresCalendar.add(Calendar.SECOND, -validTimeShiftSec);
                Date now = new Date(System.currentTimeMillis());
                return now.after(expiresCalendar.getTime());
            }
            // A token without NotOnOrAfter never becomes stale.
            return false;
        }
        // Only SamlToken items are accepted here.
        throw new IllegalArgumentException("Cached item must be based on SamlTokenBase");
    }
}
