/*
 * Resolves XPath prefixes to namespace URIs from a table filled in the constructor. Mapping a URI
 * back to its prefix is done by a linear search of the same table.
 */
package com.teltatec.sts.commonutils.xml;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * Namespace context for XPath expressions. It binds the prefixes the project's expressions use:
 * soap, wsse, wsu, ds, saml (SAML 2.0 assertion), saml1 (SAML 1.x assertion) and wst (WS-Trust 1.3).
 */
public class MutableNSContext implements NamespaceContext {
	private Map<String, String> prefixToUri = new HashMap<String, String>();

	public MutableNSContext() {
		prefixToUri.put("soap", XmlNamespaces.SOAP.uri());
		prefixToUri.put("wsse", XmlNamespaces.WSSE.uri());
		prefixToUri.put("wsu", XmlNamespaces.WSU.uri());
		prefixToUri.put("wst", XmlNamespaces.WST3.uri());
		prefixToUri.put("ds", "http://www.w3.org/2000/09/xmldsig#");
		prefixToUri.put("saml", "urn:oasis:names:tc:SAML:2.0:assertion");
		prefixToUri.put("saml1", "urn:oasis:names:tc:SAML:1.0:assertion");
	}

	public String getNamespaceURI(String prefix) {
		String uri = prefixToUri.get(prefix);
		// An unbound prefix gives XMLConstants.NULL_NS_URI, the empty namespace, instead of null.
		return uri != null ? uri : XMLConstants.NULL_NS_URI;
	}

	public String getPrefix(String namespaceURI) {
		// Each URI in the table is bound to exactly one prefix, so the first match is the only
		// one; an unknown URI gives null.
		for (Map.Entry<String, String> entry : prefixToUri.entrySet()) {
			if (entry.getValue().equals(namespaceURI)) {
				return entry.getKey();
			}
		}
		return null;
	}

	public Iterator<String> getPrefixes(String namespaceURI) {
		String prefix = getPrefix(namespaceURI);
		// Yields at most one prefix, the same one that getPrefix finds.
		return prefix == null ? Collections.<String>emptyIterator() : Collections.singletonList(prefix).iterator();
	}
}
