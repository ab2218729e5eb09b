/*
 * Holds one server-side STS validation result together with the token's expiry, id and cache key.
 * It is built once per validation and has no setters, so its fields never change afterwards.
 * TokenManager stores it under the key and returns isValid. TokenCacheItemManager compares
 * notOnOrAfter with the current time to decide when to validate again.
 */
package com.teltatec.sts.interceptors.server;

import com.teltatec.sts.clientapi.tokens.saml.SamlToken;
import com.teltatec.sts.commonutils.log.LoggingHelper;
import com.teltatec.sts.commonutils.resource.MessageHelper;
import com.teltatec.sts.interceptors.utils.InterceptorsResourceBundle;

import java.util.Calendar;
import java.util.Date;

/**
 * Class-envelope for item that is put into cache.
 * Contains expiration date, validation result, token id and cache key.
 * 
 * @see com.teltatec.sts.commonutils.cache.CacheItemManager
 */
class CacheItem {
    /**
     * Stays null when the token has no NotOnOrAfter, and isStaleItem then never treats the item as
     * stale.
     */
    private Date notOnOrAfter;
    private String subjectId;
    private boolean isValid;
    private String key;
    
    /**
     * Logging helper.
     * It is used through all context of class.
     */
    private LoggingHelper loggingHelper = new LoggingHelper(getClass(), 
        new MessageHelper(InterceptorsResourceBundle.interceptorsMessages));
    
    CacheItem(SamlToken token, boolean isValidToken, String key) {
        if (token == null) {
            throw new IllegalArgumentException(
                loggingHelper.getMsgHelper().getMessage("parameter-is-null", new Object[]{"token", "CacheItem constructor"}));
        }
        Calendar notOnOrAfterCalendar = token.getNotOnOrAfter();
        if (notOnOrAfterCalendar != null) {
            // A Date is taken from the Calendar at construction, so later changes to the token's
            // Calendar do not affect this item.
            this.notOnOrAfter = notOnOrAfterCalendar.getTime();
        }
        // Filled from the token's getId, not from its name identifier.
        this.subjectId = token.getId();
        isValid = isValidToken;
        // Not checked for null, unlike the token.
        this.key = key;
    }
	public boolean isValid() {
		return isValid;
	}
	public Date getNotOnOrAfter() {
		return notOnOrAfter;
	}
	public String getSubjectId() {
		return subjectId;
	}
    public String getKey() {
        return key;
    }
}
