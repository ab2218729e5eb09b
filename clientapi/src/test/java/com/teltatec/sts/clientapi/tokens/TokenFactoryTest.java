/*
 * Checks that TokenFactory picks the token class from the assertion's namespace and version, and
 * fills its fields from the XML. A SAML 1.1 assertion gives a Saml11Token. A 2.0 assertion gives a
 * Saml20Token that keeps the given element as its root. An unknown element or a 1.0 assertion
 * gives null. A missing required element raises SecurityTokenException naming the item.
 */
package com.teltatec.sts.clientapi.tokens;

import com.teltatec.sts.clientapi.SecurityTokenException;
import com.teltatec.sts.clientapi.tokens.saml.Saml11Token;
import com.teltatec.sts.clientapi.tokens.saml.Saml20Token;
import com.teltatec.sts.clientapi.tokens.saml.SamlAttribute;
import com.teltatec.sts.commonutils.test.XmlTestCase;

import org.w3c.dom.Element;

/**
 * SAML 1.1 and 2.0 assertions parsed through TokenFactory and its handlers.
 */
public class TokenFactoryTest extends XmlTestCase {

	public void testParsesSaml11Assertion() throws Exception {
		Token token = new TokenFactory().getToken(loadXml("saml/saml11-assertion.xml"));

		assertTrue(token instanceof Saml11Token);
		Saml11Token saml = (Saml11Token) token;
		assertEquals("_a11", saml.getId());
		assertEquals("test-sts", saml.getIssuer());
		// Times are compared as epoch milliseconds built in UTC, so the parsed instants must match
		// exactly whatever the local time zone is.
		assertEquals(utcDateTime(2026, 12, 1, 10, 0, 0, 0).getTime(), saml.getNotBefore().getTime());
		assertEquals(utcDateTime(2026, 12, 1, 10, 5, 0, 0).getTime(), saml.getNotOnOrAfter().getTime());
		assertEquals(utcDateTime(2026, 12, 1, 9, 59, 0, 0).getTime(), saml.getAuthenticationInstant().getTime());
		assertEquals("alice@example.com", saml.getSubjectId());
		assertEquals("urn:oasis:names:tc:SAML:1.0:am:password", saml.getAuthenticationMethod());
		assertEquals("urn:oasis:names:tc:SAML:1.0:cm:sender-vouches", saml.getConfirmationMethod());
		assertEquals(1, saml.getAttributes().size());
		SamlAttribute attribute = (SamlAttribute) saml.getAttributes().get(0);
		assertEquals("role", attribute.getName());
		assertEquals("urn:example:attributes", attribute.getNameSpace());
		assertEquals("admin", attribute.getValue());
		assertEquals("string", attribute.getValueType());
	}

	public void testParsesSaml20Assertion() throws Exception {
		Element xml = loadXml("saml/saml20-assertion.xml");
		Token token = new TokenFactory().getToken(xml);

		assertTrue(token instanceof Saml20Token);
		Saml20Token saml = (Saml20Token) token;
		// assertSame proves the token keeps the very element passed in, not a copy of it.
		assertSame(xml, saml.getRoot());
		assertEquals("_a20", saml.getId());
		assertEquals("test-sts", saml.getIssuer());
		assertEquals(utcDateTime(2026, 12, 1, 10, 5, 0, 0).getTime(), saml.getNotOnOrAfter().getTime());
		assertEquals("bob@example.com", saml.getSubjectId());
		assertEquals("http://localhost/service", saml.getAudience());
		assertEquals("urn:oasis:names:tc:SAML:2.0:ac:classes:Password", saml.getAuthnContextClassRef());
		assertEquals("127.0.0.1", saml.getSubjLocalityAddr());
		assertEquals(2, saml.getAttributes().size());
		SamlAttribute department = (SamlAttribute) saml.getAttributes().get(0);
		assertEquals("department", department.getName());
		assertEquals("sales", department.getValue());
		// An attribute without a value is still listed, in document order, and its value is null
		// rather than text.
		SamlAttribute empty = (SamlAttribute) saml.getAttributes().get(1);
		assertEquals("empty", empty.getName());
		assertNull(empty.getValue());
	}

	public void testUnrecognisedElementsGiveNoToken() throws Exception {
		TokenFactory factory = new TokenFactory();
		// The local name matches a SAML assertion but the namespace does not, so the factory
		// returns null instead of throwing.
		assertNull(factory.getToken(asElement("<Assertion xmlns='urn:example'/>")));
		// SAML 1.0 shares the 1.1 namespace but is not parsed
		Element saml10 = loadXml("saml/saml11-assertion.xml");
		// Only MinorVersion is changed on an otherwise valid 1.1 assertion, so the version alone
		// explains the null result.
		saml10.setAttribute("MinorVersion", "0");
		assertNull(factory.getToken(saml10));
	}

	public void testMissingRequiredFieldFails() throws Exception {
		Element xml = loadXml("saml/saml20-assertion.xml");
		// Issuer is removed from a valid 2.0 assertion, so the failure can come only from that
		// missing element.
		xml.removeChild(getElement(xml.getOwnerDocument(), "urn:oasis:names:tc:SAML:2.0:assertion", "Issuer"));
		try {
			new TokenFactory().getToken(xml);
			fail("an assertion without Issuer was parsed");
		} catch (SecurityTokenException e) {
			// The message quotes the name of the missing item.
			assertEquals("Item \"Issuer\" is not found.", e.getMessage());
		}
	}
}
