/*
 * Builds the DOM of a username token from a username and an optional password set beforehand. Each
 * getRoot call makes a fresh document and a new element tree. Every call reuses the same wsu:Id,
 * because the identifier is fixed when the object is created.
 */
package com.teltatec.sts.clientapi.tokens.wsse;

import com.teltatec.sts.clientapi.SecurityTokenException;
import com.teltatec.sts.clientapi.utils.ClientUtils;
import com.teltatec.sts.commonutils.xml.XmlNamespaces;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Models a wsse:UsernameToken. The password element is written only when a password is set, and
 * it is sent as text.
 */
public class UsernameToken {

	protected static final String USERNAME_TOKEN_QNAME = "wsse:UsernameToken";
	protected static final String USERNAME_QNAME = "wsse:Username";
	protected static final String PASSWORD_QNAME = "wsse:Password";
	protected static final String WSU_ID_QNAME = "wsu:Id";
	protected static final String TYPE = "Type";
	protected static final String PASSWORD_TEXT_URI = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText";

	/**
	 * Created once per instance, so repeated getRoot calls give elements with equal Id values.
	 */
	private String identifier = ClientUtils.createIdentifier();
	private String username;
	private String password;

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * The returned element is owned by a new Document but not appended to it.
	 */
	public Element getRoot() throws SecurityTokenException {
		Document doc;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			doc = dbf.newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			// A parser configuration failure is wrapped in the token's own checked exception.
			throw new SecurityTokenException(e);
		}
		Element token = doc.createElementNS(XmlNamespaces.WSSE.uri(), USERNAME_TOKEN_QNAME);
		// Set in the wsu namespace so that namespace-qualified lookups, such as the getAttributeNS
		// call in IdReference, can find it.
		token.setAttributeNS(XmlNamespaces.WSU.uri(), WSU_ID_QNAME, identifier);
		Element usernameElement = doc.createElementNS(XmlNamespaces.WSSE.uri(), USERNAME_QNAME);
		usernameElement.appendChild(doc.createTextNode(username));
		token.appendChild(usernameElement);
		// Without a password the token holds only the username element.
		if (password != null) {
			Element passwordElement = doc.createElementNS(XmlNamespaces.WSSE.uri(), PASSWORD_QNAME);
			// Type is set as an unqualified attribute, without a namespace.
			passwordElement.setAttribute(TYPE, PASSWORD_TEXT_URI);
			passwordElement.appendChild(doc.createTextNode(password));
			token.appendChild(passwordElement);
		}
		return token;
	}
}
