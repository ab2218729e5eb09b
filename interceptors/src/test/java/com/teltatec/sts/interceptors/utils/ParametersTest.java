/*
 * Tests Parameters: loading settings from a properties resource on the class path, reading them
 * through getters, deciding HTTP authentication from the auth type setting, and creating the
 * configured authenticator, which must receive the same Parameters object through init. Failures
 * are checked by exception type and exact message: a missing authenticator class setting gives
 * InterceptorException, and an absent resource gives RuntimeInterceptorException.
 */
package com.teltatec.sts.interceptors.utils;

import com.teltatec.sts.interceptors.authentication.Authenticator;

import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

/**
 * Settings from a class-path properties file, and the authenticator they name.
 */
public class ParametersTest extends TestCase {

	public void testReadsSettingsFromClassPath() {
		Parameters parameters = Parameters.loadParameters("/interceptors-test.properties");
		assertEquals("http://localhost:9090/sts", parameters.getEndpoint());
		assertEquals("requestor", parameters.getRequestorId());
		assertNull("an empty value counts as unset", parameters.getRequestorPwd());
		assertTrue(parameters.isHttpAuth());
		// Numeric settings come back as strings, so the capacity and the time frame are compared
		// as text.
		assertEquals("100", parameters.getCacheCapacity());
		assertEquals("30", parameters.getTokenTimeFrame());
		assertEquals("http://example.com/service", parameters.getActor());
	}

	public void testAuthTypeOtherThanHttpIsNotHttp() {
		// The same map is used twice, first with no auth type at all, then with a value other than
		// HTTP, and both must give false.
		Map<String, String> settings = new HashMap<String, String>();
		assertFalse(new Parameters(settings).isHttpAuth());
		settings.put("com.teltatec.sts.client.authtype", "wsse");
		assertFalse(new Parameters(settings).isHttpAuth());
	}

	public void testInstantiatesAndInitialisesAuthenticator() throws Exception {
		Parameters parameters = Parameters.loadParameters("/interceptors-test.properties");
		Authenticator authenticator = parameters.instantiateAuthenticator();
		// The test resource must name RecordingAuthenticator, so this type check shows that the
		// class was created from the setting.
		assertTrue(authenticator instanceof RecordingAuthenticator);
		assertSame(parameters, ((RecordingAuthenticator) authenticator).parameters);
	}

	public void testNoAuthenticatorConfigured() throws Exception {
		try {
			new Parameters(new HashMap<String, String>()).instantiateAuthenticator();
			fail("no authenticator is configured");
		} catch (InterceptorException e) {
			assertEquals("Authenticator class is not configured.", e.getMessage());
		}
	}

	public void testMissingResource() {
		try {
			Parameters.loadParameters("/no-such.properties");
			fail("a missing resource was loaded");
		} catch (RuntimeInterceptorException e) {
			assertEquals("No /no-such.properties in the class path.", e.getMessage());
		}
	}

	/** Keeps the parameters it was initialised with. */
	public static class RecordingAuthenticator implements Authenticator {
		/**
		 * Set only by init; the test reads it directly to confirm that init received the
		 * Parameters that created the authenticator.
		 */
		private Parameters parameters;

		public void init(Parameters parameters) {
			this.parameters = parameters;
		}

		public String getActiveSubject(Object messageContext) {
			return null;
		}
	}
}
