/*
 * Checks the JAX-WS authenticators without a web service runtime. AuthenticatorJaxWs takes the
 * subject from the remote user of the servlet request held in a MessageContext, and it fails with
 * distinct messages when that request is absent or the context is not a MessageContext.
 * FakeAuthenticator returns a fixed subject for any context. The client handler's init is expected
 * to wrap a ClassNotFoundException in a WebServiceException, because its configuration names an
 * authenticator class that cannot be loaded.
 */
package com.teltatec.sts.interceptors.jaxws;

import com.teltatec.sts.interceptors.jaxws.authentication.impl.AuthenticatorJaxWs;
import com.teltatec.sts.interceptors.jaxws.authentication.impl.FakeAuthenticator;
import com.teltatec.sts.interceptors.jaxws.client.JaxWsClientHandler;
import com.teltatec.sts.interceptors.utils.InterceptorException;

import java.lang.reflect.Proxy;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.MessageContext;

import junit.framework.TestCase;

/**
 * The authenticators, and the client handler whose init cannot create its authenticator.
 */
public class HandlersAndAuthenticatorsTest extends TestCase {

	/** A message context outside a runtime. */
	private static class Context extends HashMap<String, Object> implements MessageContext {
		/**
		 * setScope ignores its arguments, and getScope reports APPLICATION for every name.
		 */
		public void setScope(String name, Scope scope) {
		}

		public Scope getScope(String name) {
			return Scope.APPLICATION;
		}
	}

	private static HttpServletRequest requestOf(String remoteUser) {
		// A dynamic proxy answers getRemoteUser with the given name and every other method with
		// null, so no full servlet request is needed.
		return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> method.getName().equals("getRemoteUser") ? remoteUser : null);
	}

	public void testAuthenticatorJaxWsNamesRemoteUser() throws Exception {
		Context context = new Context();
		context.put(MessageContext.SERVLET_REQUEST, requestOf("alice"));
		assertEquals("alice", new AuthenticatorJaxWs().getActiveSubject(context));
	}

	public void testAuthenticatorJaxWsNeedsServletRequestInMessageContext() {
		try {
			new AuthenticatorJaxWs().getActiveSubject(new Context());
			fail("no servlet request");
		} catch (InterceptorException e) {
			assertEquals("No HttpServletRequest in the MessageContext.", e.getMessage());
		}
		try {
			// A plain map fails earlier, on the MessageContext type check, so a different message
			// is expected.
			new AuthenticatorJaxWs().getActiveSubject(new HashMap<String, Object>());
			fail("not a MessageContext");
		} catch (InterceptorException e) {
			assertEquals("Context is not a JAX-WS MessageContext.", e.getMessage());
		}
	}

	public void testFakeAuthenticatorNamesFixedSubject() throws Exception {
		assertEquals("Current Active Subject", new FakeAuthenticator().getActiveSubject(null));
	}

	public void testClientHandlerInitFailsForAuthenticatorThatCannotBeCreated() {
		try {
			new JaxWsClientHandler().init();
			fail("init passed with com.example.NoSuchAuthenticator");
		} catch (WebServiceException e) {
			assertTrue(e.getCause() instanceof ClassNotFoundException);
		}
	}
}
