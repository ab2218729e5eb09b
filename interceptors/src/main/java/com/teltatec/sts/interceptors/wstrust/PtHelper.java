/*
 * Builds the authentication object that TokenReceiver and TokenValidator pass to each STSClient
 * request, choosing HTTP or WSSE authentication from the requestor credentials.
 */
package com.teltatec.sts.interceptors.wstrust;

import com.teltatec.sts.clientapi.authentication.HTTPAuthentication;
import com.teltatec.sts.clientapi.authentication.WSSEAuthentication;

class PtHelper {

    Object createAuthMethod(String requestorId, String requestorPassword, boolean httpAuth) {
        Object authMethod;
        // A null requestor id yields null, so their requests carry no authentication object.
        if (requestorId == null) {
            return null;
        }
        if (httpAuth) {
            // The HTTP branch passes the password unchanged, so an empty string stays empty here.
            authMethod = new HTTPAuthentication(requestorId, requestorPassword);
        } else {
            // an empty password means WSSE authentication without a password
            if ((requestorPassword != null) && (requestorPassword.equals(""))) {
                requestorPassword = null;
            }
            authMethod = new WSSEAuthentication(requestorId, requestorPassword);
        }
        return authMethod;
    }
}
