package com.teltatec.sts.interceptors.jaxws.authentication.impl;

import com.teltatec.sts.interceptors.authentication.Authenticator;
import com.teltatec.sts.interceptors.utils.InterceptorException;
import com.teltatec.sts.interceptors.utils.Parameters;

/**
 * The fake implement of an {@link Authenticator}.
 */
public class FakeAuthenticator implements Authenticator {

    /**
     * No parameters are read; any configuration is ignored.
     */
    public void init(Parameters parameters) throws InterceptorException {
        /* Nothing to do. */
    }

    /**
     * The current "subject" is a fixed string {@code "Current Active Subject"}
     * @param context The context could be of any type, not used.
     * @return The fixed string {@code "Current Active Subject"}.
     * @throws InterceptorException not thrown.
     */
    public String getActiveSubject(Object context) throws InterceptorException {
        // The same value is returned for every call, whatever the context, null included.
        return "Current Active Subject";
    }
}
