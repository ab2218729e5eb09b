/*
 * Checks that two message bundles resolve each listed key. A key counts as missing when the lookup
 * gives back the key upper-cased in square brackets instead of a message, and one interceptor
 * message is also checked with its arguments filled in.
 */
package com.teltatec.sts.interceptors.utils;

import com.teltatec.sts.clientapi.Constants;
import com.teltatec.sts.commonutils.resource.MessageHelper;

import junit.framework.TestCase;

/**
 * The bundles of the interceptors and of the client API hold every key their code logs.
 */
public class BundlesTest extends TestCase {

	private void assertKeys(MessageHelper messages, String... keys) {
		for (String key : keys) {
			String message = messages.getMessage(key, new Object[] { "A", "B" });
			assertFalse(key + " is missing", message.equals("[" + key.toUpperCase() + "]"));
		}
	}

	public void testInterceptorsBundleHoldsEveryKey() {
		MessageHelper messages = new MessageHelper(InterceptorsResourceBundle.interceptorsMessages);
		assertKeys(messages, "parameter-is-null", "client-initing", "client-inited", "no-active-subject",
				"header-inserted", "server-initing", "server-inited", "exception-occured", "no-token-in-request",
				"token-valid", "token-not-valid", "xml-token-is-not-supported", "not-saml-token",
				"invalid-cast-cache-item", "unable-instantiate-authenticator", "no-instantiated-authenticator");
		// The two arguments fill the message in order: "item" follows "Parameter" and "init
		// method" follows "of".
		assertEquals("Parameter item of init method is null",
				messages.getMessage("parameter-is-null", new Object[] { "item", "init method" }));
	}

	public void testClientApiBundleHoldsEveryKey() {
		assertKeys(new MessageHelper(Constants.MSG_RES_FILE_PATH), "show-rst-request");
	}
}
