/*
 * Drives ClientInterceptor and ServerInterceptor directly, outside any JAX-WS runtime, against a
 * StsStandIn that each test starts through start with its own cache capacity. outgoing builds a
 * message and gives it a token, transmit turns it into a freshly parsed copy, and
 * ServerInterceptor.handleRequest checks it, returning the token's principal or throwing
 * ProtocolException with a WS-Security fault code. Cache tests tell a cache hit from an STS call
 * by comparing assertion IDs on the client and by stopping the STS on the server.
 */
package com.teltatec.sts.interceptors;

import com.teltatec.sts.clientapi.STSClient;
import com.teltatec.sts.clientapi.model.RequestSecurityTokenData;
import com.teltatec.sts.clientapi.tokens.saml.Saml11Token;
import com.teltatec.sts.clientapi.tokens.wsse.UsernameToken;
import com.teltatec.sts.commonutils.test.XmlTestCase;
import com.teltatec.sts.interceptors.client.ClientInterceptor;
import com.teltatec.sts.interceptors.server.ServerInterceptor;
import com.teltatec.sts.interceptors.utils.Parameters;
import com.teltatec.sts.interceptors.utils.ProtocolException;
import com.teltatec.sts.interceptors.utils.RuntimeInterceptorException;
import com.teltatec.sts.stubs.StsStandIn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;

/**
 * The client interceptor on an outgoing message and the server interceptor on that
 * message as it arrives, both talking to the STS stand-in.
 */
public class InterceptorsTest extends XmlTestCase {
	private static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	/**
	 * Empty actor list for handleRequest; with it the tests expect a header that has no actor to
	 * be accepted.
	 */
	private static final Collection<String> NO_ACTORS = Collections.emptyList();

	private StsStandIn sts;
	private Map<String, String> settings = new HashMap<String, String>();

	protected void setUp() throws Exception {
		// Port 0 lets the StsStandIn pick a free port; start later reads the real address through
		// getEndpoint.
		sts = new StsStandIn(0);
	}

	protected void tearDown() throws Exception {
		sts.stop();
	}

	/** Starts the stand-in and names it in the settings; the test name keeps each cache apart. */
	private Parameters start(String cacheCapacity) throws Exception {
		sts.start();
		settings.put("com.teltatec.sts.client.ptendpoint", sts.getEndpoint());
		settings.put("com.teltatec.sts.interceptors.cache.capacity", cacheCapacity);
		// putIfAbsent keeps a requestor id that a test set before calling start.
		settings.putIfAbsent("com.teltatec.sts.client.requestorid", getName());
		// testActorRules changes the settings map after this call and expects this same Parameters
		// to carry the new actor.
		return new Parameters(settings);
	}

	private SOAPMessage newMessage() throws Exception {
		SOAPMessage message = MessageFactory.newInstance().createMessage();
		message.getSOAPBody().addChildElement("echo", "ex", "urn:example").addTextNode("hello");
		return message;
	}

	private SOAPMessage outgoing(Parameters parameters, String subject) throws Exception {
		// A new interceptor is made for each message; the cache tests still get the same token
		// across calls, so cached tokens outlive this instance.
		ClientInterceptor client = new ClientInterceptor();
		client.init(parameters);
		SOAPMessage message = newMessage();
		// A null subject leaves the message with no header, as
		// testClientInterceptorInsertsTokenOfSubject checks.
		client.handleRequest(message, subject);
		return message;
	}

	/** The message as the server reads it from the wire. */
	private SOAPMessage transmit(SOAPMessage message) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		message.writeTo(bytes);
		// Reparsing gives the server its own DOM, so each copy must yield its cache key from its
		// own bytes, and edits to one copy leave the others alone.
		return MessageFactory.newInstance().createMessage(new MimeHeaders(), new ByteArrayInputStream(bytes.toByteArray()));
	}

	private String assertionId(SOAPMessage message) throws Exception {
		// The assertion ID tells two issued tokens apart, so equal IDs mean that the cached token
		// was reused.
		return xpath.evaluate("/soap:Envelope/soap:Header/wsse:Security/saml:Assertion/@ID", message.getSOAPPart());
	}

	/**
	 * Only ProtocolException is caught; any other exception escapes and fails the test.
	 */
	private void assertFault(String faultCode, ServerInterceptor server, SOAPMessage message, Collection<String> actors) {
		try {
			server.handleRequest(message, actors);
			fail("no fault");
		} catch (ProtocolException e) {
			assertEquals(faultCode, e.getFaultCode());
		}
	}

	public void testClientInterceptorInsertsTokenOfSubject() throws Exception {
		// Set before start, so the client puts this actor on its Security header.
		settings.put("com.teltatec.sts.interceptors.actor", "http://example.com/service");
		SOAPMessage message = outgoing(start("10"), "alice");

		assertXPathExists("/soap:Envelope/soap:Header/wsse:Security[@soap:actor='http://example.com/service']", message.getSOAPPart());
		assertEquals("alice", xpath.evaluate("/soap:Envelope/soap:Header/wsse:Security/saml:Assertion/saml:Subject/saml:NameID",
				message.getSOAPPart()));

		// Same settings but no subject: the message must get no header at all, not even an empty
		// Security element.
		SOAPMessage noSubject = outgoing(new Parameters(settings), null);
		assertNoXPathExists("/soap:Envelope/soap:Header/*", noSubject.getSOAPPart());
	}

	public void testClientCachesTokenPerSubjectUntilTimeShiftBeforeExpiry() throws Exception {
		// Worked timing: an 8-second token with a 6-second shift turns stale 2 seconds after
		// issue, so the five reads below reuse it and the read after sleeping 2.1 seconds gets a
		// new one.
		sts.setTokenLifetimeSec(8);
		settings.put("com.teltatec.sts.interceptors.cache.timeShiftSec", "6");
		Parameters parameters = start("10");
		String first = assertionId(outgoing(parameters, "alice"));
		// many reads within the token's life keep the cached token
		for (int i = 0; i < 5; i++) {
			assertEquals(first, assertionId(outgoing(parameters, "alice")));
		}
		// Another subject has its own cache entry and so gets a different token.
		assertFalse(first.equals(assertionId(outgoing(parameters, "bob"))));
		Thread.sleep(2100);
		assertFalse(first.equals(assertionId(outgoing(parameters, "alice"))));
	}

	public void testClientWithoutCacheAsksStsEachTime() throws Exception {
		// Capacity 0 turns the cache off, so two requests for the same subject give two different
		// tokens.
		Parameters parameters = start("0");
		assertFalse(assertionId(outgoing(parameters, "alice")).equals(assertionId(outgoing(parameters, "alice"))));
	}

	public void testRequestorCredentialsByWsseAndHttp() throws Exception {
		// The StsStandIn now accepts only these credentials, and the settings below send them
		// first by wsse and then by HTTP.
		sts.setRequestorCredentials("requestor", "secret");
		settings.put("com.teltatec.sts.client.requestorid", "requestor");
		settings.put("com.teltatec.sts.client.requestorpwd", "secret");
		settings.put("com.teltatec.sts.client.authtype", "wsse");
		Parameters wsse = start("0");
		ServerInterceptor server = new ServerInterceptor();
		server.init(wsse);
		assertEquals("alice", server.handleRequest(transmit(outgoing(wsse, "alice")), NO_ACTORS).getName());

		// other paths to the same stand-in, so that the interceptor makes a new token manager
		Map<String, String> http = new HashMap<String, String>(settings);
		http.put("com.teltatec.sts.client.authtype", "HTTP");
		http.put("com.teltatec.sts.client.ptendpoint", sts.getEndpoint() + "/http");
		assertNotNull(assertionId(outgoing(new Parameters(http), "alice")));

		http.put("com.teltatec.sts.client.ptendpoint", sts.getEndpoint() + "/wrong");
		http.put("com.teltatec.sts.client.requestorpwd", "wrong");
		try {
			outgoing(new Parameters(http), "alice");
			fail("the STS took a wrong password");
		} catch (Exception e) {
			// fail throws an Error, not an Exception, so this catch cannot swallow it; the STS
			// refusal must reach the caller with FailedAuthentication in its message.
			assertTrue(e.getMessage(), e.getMessage().contains("FailedAuthentication"));
		}
	}

	public void testServerInterceptorReturnsSubjectOfValidToken() throws Exception {
		Parameters parameters = start("0");
		ServerInterceptor server = new ServerInterceptor();
		server.init(parameters);
		assertEquals("alice", server.handleRequest(transmit(outgoing(parameters, "alice")), NO_ACTORS).getName());

		// a SAML 1.1 token, from the STS through the client API
		STSClient client = new STSClient(sts.getEndpoint());
		RequestSecurityTokenData data = client.createIssueData();
		data.setTokenType(Saml11Token.TOKEN_TYPE);
		UsernameToken subject = new UsernameToken();
		subject.setUsername("bob");
		Element saml11 = client.makeRequest(data, subject.getRoot(), null, null).getRstr().getToken();
		SOAPMessage message = newMessage();
		SOAPHeaderElement security = message.getSOAPHeader().addHeaderElement(
				message.getSOAPPart().getEnvelope().createName("Security", "wsse", WSSE));
		// importNode copies the assertion into the message's document, since DOM does not let a
		// node from another document be appended.
		security.appendChild(message.getSOAPPart().importNode(saml11, true));
		assertEquals("bob", server.handleRequest(transmit(message), NO_ACTORS).getName());
	}

	public void testServerInterceptorFaults() throws Exception {
		Parameters parameters = start("0");
		ServerInterceptor server = new ServerInterceptor();
		server.init(parameters);

		SOAPMessage noHeader = newMessage();
		// A message with no SOAP header gives SecurityTokenUnavailable, while an empty Security
		// header below gives UnsupportedSecurityToken.
		noHeader.getSOAPHeader().detachNode();
		assertFault("SecurityTokenUnavailable", server, noHeader, NO_ACTORS);

		SOAPMessage noToken = newMessage();
		noToken.getSOAPHeader().addHeaderElement(noToken.getSOAPPart().getEnvelope().createName("Security", "wsse", WSSE));
		assertFault("UnsupportedSecurityToken", server, noToken, NO_ACTORS);

		SOAPMessage notIssued = transmit(outgoing(parameters, "alice"));
		Element assertion = (Element) notIssued.getSOAPHeader().getElementsByTagNameNS("*", "Assertion").item(0);
		// With an ID that the STS never issued, validation fails with FailedAuthentication.
		assertion.setAttribute("ID", "not-issued");
		assertFault("FailedAuthentication", server, notIssued, NO_ACTORS);
	}

	public void testActorRules() throws Exception {
		Parameters parameters = start("0");
		ServerInterceptor server = new ServerInterceptor();
		server.init(parameters);
		// This receiver claims only this actor, not the ultimate-receiver role.
		Collection<String> actors = Arrays.asList("http://example.com/me");

		// a header without actor is for the ultimate receiver only
		assertFault("UnsupportedSecurityToken", server, transmit(outgoing(parameters, "alice")), actors);
		assertEquals("alice", server.handleRequest(transmit(outgoing(parameters, "alice")),
				Arrays.asList("http://www.w3.org/2003/05/soap-envelope/role/ultimateReceiver")).getName());

		// The settings change reaches parameters, so later tokens carry this actor; a header for
		// another actor is not for this receiver.
		settings.put("com.teltatec.sts.interceptors.actor", "http://example.com/other");
		assertFault("UnsupportedSecurityToken", server, transmit(outgoing(parameters, "alice")), actors);

		settings.put("com.teltatec.sts.interceptors.actor", "http://example.com/me");
		assertEquals("alice", server.handleRequest(transmit(outgoing(parameters, "alice")), actors).getName());

		settings.put("com.teltatec.sts.interceptors.actor", "http://schemas.xmlsoap.org/soap/actor/next");
		assertEquals("alice", server.handleRequest(transmit(outgoing(parameters, "alice")), actors).getName());
	}

	public void testServerCachesValidityUntilTheTokenExpires() throws Exception {
		Parameters parameters = start("10");
		ServerInterceptor server = new ServerInterceptor();
		server.init(parameters);
		// Two wire copies of alice's token: one is validated while the STS runs, the other is
		// checked after the STS is stopped.
		SOAPMessage message = transmit(outgoing(parameters, "alice"));
		SOAPMessage again = transmit(message);
		// Set after alice's token is issued, so only bob's token lives 2 seconds.
		sts.setTokenLifetimeSec(2);
		SOAPMessage shortLived = transmit(outgoing(parameters, "bob"));
		SOAPMessage expired = transmit(shortLived);
		assertEquals("alice", server.handleRequest(message, NO_ACTORS).getName());
		assertEquals("bob", server.handleRequest(shortLived, NO_ACTORS).getName());

		// an expired token is validated anew, and the STS refuses it
		Thread.sleep(2100);
		// The server cache uses the entry's own NotOnOrAfter with no shift, so 2.1 seconds is
		// enough to make bob's entry stale.
		assertFault("FailedAuthentication", server, expired, NO_ACTORS);

		sts.stop();
		// With the STS stopped, only a cache hit can return alice, which shows that a separately
		// parsed copy yields the same key.
		assertEquals("alice", server.handleRequest(again, NO_ACTORS).getName());
		sts.start();
	}

	public void testConcurrentRequestsHitTheirCachedValidity() throws Exception {
		Parameters parameters = start("10");
		final ServerInterceptor server = new ServerInterceptor();
		server.init(parameters);
		List<FutureTask<Void>> threads = new ArrayList<FutureTask<Void>>();
		for (String subject : Arrays.asList("alice", "bob")) {
			final List<SOAPMessage> copies = new ArrayList<SOAPMessage>();
			SOAPMessage message = outgoing(parameters, subject);
			// Each subject gets 400 separately parsed copies of one message, all of which must map
			// to one cache key.
			for (int i = 0; i < 400; i++) {
				copies.add(transmit(message));
			}
			// Validated once while the STS still runs, so the later copies can be served from the
			// cache.
			assertEquals(subject, server.handleRequest(transmit(message), NO_ACTORS).getName());
			// The task checks every copy against its own subject; an assertion failure inside it
			// is rethrown by get.
			threads.add(new FutureTask<Void>(() -> {
				for (SOAPMessage copy : copies) {
					assertEquals(subject, server.handleRequest(copy, NO_ACTORS).getName());
				}
				return null;
			}));
		}
		// with the STS gone, a request whose cache key came out wrong fails
		sts.stop();
		for (FutureTask<Void> thread : threads) {
			// The two tasks run at once on their own threads, so both build keys through the
			// shared server at the same time.
			new Thread(thread).start();
		}
		try {
			for (FutureTask<Void> thread : threads) {
				// get waits for the task and rethrows any failure as ExecutionException, which
				// fails the test.
				thread.get();
			}
		} finally {
			sts.start();
		}
	}

	public void testServerWithoutCacheValidatesEachTime() throws Exception {
		Parameters parameters = start("0");
		ServerInterceptor server = new ServerInterceptor();
		server.init(parameters);
		SOAPMessage message = transmit(outgoing(parameters, "alice"));
		SOAPMessage again = transmit(message);
		assertEquals("alice", server.handleRequest(message, NO_ACTORS).getName());

		sts.stop();
		try {
			// With the STS unreachable and no cache, the failure is a RuntimeInterceptorException
			// rather than a ProtocolException fault.
			server.handleRequest(again, NO_ACTORS);
			fail("validated without the STS");
		} catch (RuntimeInterceptorException e) {
			// the STS is not reachable
		}
		sts.start();
	}
}
