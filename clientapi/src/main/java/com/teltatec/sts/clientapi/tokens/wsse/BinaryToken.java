/*
 * Builds and reads a WS-Security BinarySecurityToken element. The constructors that take data
 * create a fresh identifier through ClientUtils.createIdentifier. getRoot turns tokenData, the
 * identifier and the value type into a new namespaced DOM element. parse goes the other way: it
 * overwrites the identifier and value type only when the element carries those attributes, and it
 * always replaces the data with the element's text. getTokenType reports the value-type URI.
 */
package com.teltatec.sts.clientapi.tokens.wsse;

import com.teltatec.sts.clientapi.SecurityTokenException;
import com.teltatec.sts.clientapi.tokens.Token;
import com.teltatec.sts.clientapi.utils.ClientUtils;
import com.teltatec.sts.clientapi.utils.XPathEngine;
import com.teltatec.sts.commonutils.xml.XmlNamespaces;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BinaryToken implements Token {

	// constants...
	protected static final String BINARY_SECURITY_TOKEN_QNAME = "wsse:BinarySecurityToken";
	protected static final String WSU_ID_QNAME = "wsu:Id";
	protected static final String ID = "Id";
	protected static final String VALUE_TYPE = "ValueType";
	protected static final String ENCODING_TYPE = "EncodingType";
	protected static final String ENCODING_TYPE_URI = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary";
	
	// members...
	private String valueTypeUri;
	private String identifier;
	/**
	 * Protected so subclasses can set the data that getRoot encodes into the element text.
	 */
	protected String tokenData;

	/**
	 * Leaves identifier, value type and data null until parse or the setter fills them.
	 */
	public BinaryToken() {
	}
	
	public BinaryToken (String tokenData) {
		this.tokenData = tokenData;
		this.identifier = ClientUtils.createIdentifier();
	}
	
	public BinaryToken (String tokenData, String valueTypeUri) {
		this(tokenData);
		this.valueTypeUri = valueTypeUri;
	}

	public Element getRoot() throws SecurityTokenException {
		// Each call creates a new Document, so the returned element must be imported or adopted
		// before it can be inserted into another document.
		return createToken(tokenData);
	}

	public String getSubjectId() {
		throw new UnsupportedOperationException("Not implemented");
	}
	
	public void parse(Element root) throws SecurityTokenException {
		
		// wsu:Id is read namespace-qualified, while ValueType is read unqualified, matching how
		// createToken writes each attribute.
		if (root.hasAttributeNS(XmlNamespaces.WSU.uri(), ID)) {
			this.identifier = root.getAttributeNS(XmlNamespaces.WSU.uri(), ID);
		}
		
		if (root.hasAttribute(VALUE_TYPE)) {
			this.valueTypeUri = root.getAttribute(VALUE_TYPE);
		}
		
		// set the token data
		tokenData = XPathEngine.textContent(root);
	}

	public String getValueTypeUri() {
		return valueTypeUri;
	}

	public void setValueTypeUri(String valueTypeUri) {
		this.valueTypeUri = valueTypeUri;
	}

	protected Element createToken(String encodedData) throws SecurityTokenException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness lets createElementNS and setAttributeNS keep the wsse and wsu
        // prefixes bound to their URIs.
        dbf.setNamespaceAware(true);
        DocumentBuilder builder;
		try {
			builder = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new SecurityTokenException(e);
		}
		Document doc = builder.newDocument();
		
		Element token = doc.createElementNS(XmlNamespaces.WSSE.uri(), BINARY_SECURITY_TOKEN_QNAME);
		token.setAttributeNS(XmlNamespaces.WSU.uri(), WSU_ID_QNAME, getTokenId());
		
		// Written with no namespace so the attribute stays unqualified, which is how parse reads
		// it back with getAttribute.
		token.setAttributeNS(null, VALUE_TYPE, getValueTypeUri());
		token.setAttributeNS(null, ENCODING_TYPE, ENCODING_TYPE_URI);
		token.appendChild(doc.createTextNode(encodedData));
		return token;
	}

	public String getTokenId() {
		return this.identifier;
	}

	public String getTokenType() {
		return valueTypeUri;
	}
}
