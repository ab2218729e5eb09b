/*
 * Runs STSClient end to end against an StsStandIn on a free local port. setUp builds the server
 * with port 0, and start() launches it and points a new client at its endpoint. Tests that need
 * requestor credentials, a signing key or a short token lifetime set them before start(), and
 * tearDown stops the server. The tests issue SAML 2.0 and 1.1 tokens; authenticate by WS-Security
 * username, HTTP Basic or X.509 signature; validate issued, altered, expired and custom tokens;
 * check signed responses; and read SOAP faults back as responses.
 */
package com.teltatec.sts.clientapi;

import com.teltatec.sts.clientapi.authentication.HTTPAuthentication;
import com.teltatec.sts.clientapi.authentication.WSSEAuthentication;
import com.teltatec.sts.clientapi.authentication.X509Authentication;
import com.teltatec.sts.clientapi.model.RequestSecurityTokenData;
import com.teltatec.sts.clientapi.model.STSResponse;
import com.teltatec.sts.clientapi.model.SoapFault;
import com.teltatec.sts.clientapi.protocol.SecurityTokenReference;
import com.teltatec.sts.clientapi.tokens.Token;
import com.teltatec.sts.clientapi.tokens.TokenFactory;
import com.teltatec.sts.clientapi.tokens.saml.Saml11Token;
import com.teltatec.sts.clientapi.tokens.saml.Saml20Token;
import com.teltatec.sts.clientapi.tokens.saml.SamlAttribute;
import com.teltatec.sts.clientapi.tokens.wsse.UsernameToken;
import com.teltatec.sts.clientapi.tokens.wsse.X509CertificateToken;
import com.teltatec.sts.commonutils.test.CryptoTestCase;
import com.teltatec.sts.commonutils.xml.easydom.XElement;
import com.teltatec.sts.commonutils.xml.easydom.XUtils;
import com.teltatec.sts.stubs.StsStandIn;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.security.auth.x500.X500PrivateCredential;
import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * STSClient against the STS stand-in, as a caller uses it.
 */
public class STSClientTest extends CryptoTestCase {
	private static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

	private StsStandIn sts;
	private STSClient client;

	protected String[] getWorkFiles() {
		return noFiles();
	}

	protected void setUp() throws Exception {
		super.setUp();
		sts = new StsStandIn(0);
	}

	protected void tearDown() throws Exception {
		sts.stop();
		super.tearDown();
	}

	private void start() throws Exception {
		sts.start();
		client = new STSClient(sts.getEndpoint());
	}

	private X500PrivateCredential credential(String certAlias, String keyAlias) throws Exception {
		X509Certificate cert = loadCertFromPKCS12("keys.p12", "changeit", certAlias);
		KeyPair keys = loadKeysFromPKSC12("keys.p12", "changeit", keyAlias, "changeit");
		return new X500PrivateCredential(cert, keys.getPrivate());
	}

	private Element subject(String name) throws Exception {
		UsernameToken token = new UsernameToken();
		token.setUsername(name);
		return token.getRoot();
	}

	private Token tokenOf(STSResponse response) throws Exception {
		assertFalse("fault: " + response.getSoapFault(), response.isFault());
		return new TokenFactory().getToken(response.getRstr().getToken());
	}

	public void testIssuesSaml20AndSaml11TokensForSubject() throws Exception {
		start();
		Token saml20 = tokenOf(client.makeRequest(client.createIssueData(), subject("alice"), null, null));
		assertTrue(saml20 instanceof Saml20Token);
		assertEquals("alice", ((Saml20Token) saml20).getNameIdentifier());

		RequestSecurityTokenData data = client.createIssueData();
		data.setTokenType(Saml11Token.TOKEN_TYPE);
		STSResponse response = client.makeRequest(data, subject("bob"), null, null);
		assertEquals(Saml11Token.TOKEN_TYPE, response.getRstr().getTokenType());
		Token saml11 = tokenOf(response);
		assertTrue(saml11 instanceof Saml11Token);
		assertEquals("bob", ((Saml11Token) saml11).getNameIdentifier());
	}

	public void testWsseAuthentication() throws Exception {
		sts.setRequestorCredentials("requestor", "secret");
		start();
		assertNotNull(tokenOf(client.makeRequest(client.createIssueData(), subject("alice"),
				new WSSEAuthentication("requestor", "secret"), null)));
		assertTrue(client.makeRequest(client.createIssueData(), subject("alice"),
				new WSSEAuthentication("requestor", "wrong"), null).isFault());
	}

	public void testHttpAuthentication() throws Exception {
		sts.setRequestorCredentials("requestor", "secret");
		start();
		assertNotNull(tokenOf(client.makeRequest(client.createIssueData(), subject("alice"),
				new HTTPAuthentication("requestor", "secret"), null)));
		assertTrue(client.makeRequest(client.createIssueData(), subject("alice"),
				new HTTPAuthentication("requestor", "wrong"), null).isFault());
	}

	public void testUnsupportedRequestorCredentials() throws Exception {
		start();
		try {
			client.makeRequest(client.createIssueData(), subject("alice"), "requestor", null);
			fail("a String was taken as requestor credentials");
		} catch (STSClientException e) {
			assertTrue(e.getMessage().startsWith("Unsupported RequestorCredentials"));
		}
	}

	public void testX509Authentication() throws Exception {
		sts.setRequestorCredentials("requestor", "secret");
		start();
		Token token = tokenOf(client.makeRequest(client.createIssueData(), subject("alice"),
				new X509Authentication(credential("client", "client")), null));
		assertEquals("alice", ((Saml20Token) token).getNameIdentifier());

		STSResponse mismatched = client.makeRequest(client.createIssueData(), subject("alice"),
				new X509Authentication(credential("client", "sts")), null);
		assertEquals("wsse:FailedAuthentication", mismatched.getSoapFault().getFaultCode());
	}

	public void testCredentialArgumentSignsRequest() throws Exception {
		sts.setRequestorCredentials("requestor", "secret");
		start();
		X500PrivateCredential credential = credential("client", "client");
		client.registerSecurityTokenReference(new QName(WSSE, "BinarySecurityToken"), null, new IdReference());
		Element certificateToken = new X509CertificateToken(credential).getRoot();
		// unqualified, as WS-Security has them
		assertEquals("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3",
				certificateToken.getAttributeNS(null, "ValueType"));
		assertTrue(certificateToken.hasAttributeNS(null, "EncodingType"));

		Token token = tokenOf(client.makeRequest(client.createIssueData(), certificateToken, null, null, credential));
		assertEquals("CN=client", ((Saml20Token) token).getNameIdentifier());
	}

	public void testValidatesIssuedTokensOnly() throws Exception {
		start();
		Element token = client.makeRequest(client.createIssueData(), subject("alice"), null, null).getRstr().getToken();
		assertTrue(client.makeRequest(client.createValidateData(), token, null, null).getRstr().isValidateStatusOk());

		token.setAttribute("ID", "not-issued");
		STSResponse response = client.makeRequest(client.createValidateData(), token, null, null);
		assertFalse(response.getRstr().isValidateStatusOk());
		assertEquals("http://docs.oasis-open.org/ws-sx/ws-trust/200512/status/invalid", response.getRstr().getStatusCode());
	}

	public void testValidatesSaml11Token() throws Exception {
		start();
		RequestSecurityTokenData data = client.createIssueData();
		data.setTokenType(Saml11Token.TOKEN_TYPE);
		Element token = client.makeRequest(data, subject("alice"), null, null).getRstr().getToken();
		assertTrue(client.makeRequest(client.createValidateData(), token, null, null).getRstr().isValidateStatusOk());
	}

	public void testExpiredTokenIsNotValid() throws Exception {
		sts.setTokenLifetimeSec(1);
		start();
		Element token = client.makeRequest(client.createIssueData(), subject("alice"), null, null).getRstr().getToken();
		Thread.sleep(1100);
		assertFalse(client.makeRequest(client.createValidateData(), token, null, null).getRstr().isValidateStatusOk());
	}

	public void testRegisteredReferenceEnablesValidationOfOtherTokens() throws Exception {
		start();
		Element custom = XUtils.fromString("<ex:Token xmlns:ex='urn:example' Id='t-1'/>").getBackedDom();
		try {
			client.makeRequest(client.createValidateData(), custom, null, null);
			fail("no reference is registered for ex:Token");
		} catch (STSClientException e) {
			assertEquals("No appropriate SecurityTokenReference registered for {urn:example}Token and tokenType null", e.getMessage());
		}
		client.registerSecurityTokenReference(new QName("urn:example", "Token"), null, new SecurityTokenReference() {
			public void referenceToken(XElement refElement, Element tokenElement) {
				refElement.add(XUtils.element("{" + WSSE + "}wsse:SecurityTokenReference",
						XUtils.element("{" + WSSE + "}wsse:KeyIdentifier", tokenElement.getAttribute("Id"))));
			}

			public String getTokenType() {
				return null;
			}
		});
		STSResponse response = client.makeRequest(client.createValidateData(), custom, null, null);
		assertFalse(response.isFault());
		assertFalse(response.getRstr().isValidateStatusOk());
	}

	public void testVerifiesSignedResponse() throws Exception {
		sts.setSigningKey(loadKeysFromPKSC12("keys.p12", "changeit", "sts", "changeit").getPrivate());
		start();
		client.setStsCertificate(loadCertFromPKCS12("keys.p12", "changeit", "sts"));
		assertNotNull(tokenOf(client.makeRequest(client.createIssueData(), subject("alice"), null, null)));

		client.setStsCertificate(loadCertFromPKCS12("keys.p12", "changeit", "client"));
		try {
			client.makeRequest(client.createIssueData(), subject("alice"), null, null);
			fail("a response signed by another key was accepted");
		} catch (STSClientException e) {
			assertEquals("Signature in RSTR is not valid", e.getMessage());
		}
	}

	public void testUnsignedResponseFailsWhenCertificateIsSet() throws Exception {
		start();
		client.setStsCertificate(loadCertFromPKCS12("keys.p12", "changeit", "sts"));
		try {
			client.makeRequest(client.createIssueData(), subject("alice"), null, null);
			fail("an unsigned response was accepted");
		} catch (STSClientException e) {
			assertEquals("Item \"Xml Signature\" is not found.", e.getMessage());
		}
	}

	public void testSoapFaultComesBackAsResponse() throws Exception {
		sts.setRequestorCredentials("requestor", "secret");
		start();
		STSResponse response = client.makeRequest(client.createIssueData(), subject("alice"), null, null);
		assertTrue(response.isFault());
		assertNull(response.getRstr());
		SoapFault fault = response.getSoapFault();
		assertEquals("wsse:FailedAuthentication", fault.getFaultCode());
		assertEquals("The requestor could not be authenticated", fault.getFaultString());
		assertEquals("SOAP Fault ( faultcode: wsse:FailedAuthentication faultstring: The requestor could not be authenticated)",
				fault.toString());
	}

	public void testAppliesToAndClaimsReachTheAssertion() throws Exception {
		start();
		RequestSecurityTokenData data = client.createIssueData();
		data.setAppliesTo("http://localhost/service");
		Map<String, String> claims = new LinkedHashMap<String, String>();
		claims.put("role", "admin");
		claims.put("department", "sales");
		data.setClaims(claims);

		Saml20Token token = (Saml20Token) tokenOf(client.makeRequest(data, subject("alice"), null, null));
		assertEquals("http://localhost/service", token.getAudience());
		assertEquals(2, token.getAttributes().size());
		SamlAttribute role = (SamlAttribute) token.getAttributes().get(0);
		assertEquals("role", role.getName());
		assertEquals("admin", role.getValue());
		assertEquals("sales", ((SamlAttribute) token.getAttributes().get(1)).getValue());
	}

	/** References a token of the same message by its wsu:Id. */
	private static class IdReference implements SecurityTokenReference {
		public void referenceToken(XElement refElement, Element tokenElement) {
			refElement.add(XUtils.element("{" + WSSE + "}wsse:SecurityTokenReference",
					XUtils.element("{" + WSSE + "}wsse:Reference", XUtils.attrs(XUtils.attr("URI",
							"#" + tokenElement.getAttributeNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", "Id"))))));
		}

		public String getTokenType() {
			return null;
		}
	}
}
