/*
 * Exercises XUtils and XElement in both directions. One test builds a tree from nested element
 * calls with {uri} names and compares it with a reference string. Another parses that string back
 * and queries it by prefixed XPath. The last wraps or imports DOM elements into other documents.
 */
package com.teltatec.sts.commonutils.xml.easydom;

import static com.teltatec.sts.commonutils.xml.easydom.XUtils.attr;
import static com.teltatec.sts.commonutils.xml.easydom.XUtils.attrs;
import static com.teltatec.sts.commonutils.xml.easydom.XUtils.element;
import static com.teltatec.sts.commonutils.xml.easydom.XUtils.xmlns;

import com.teltatec.sts.commonutils.test.XmlTestCase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XML built with XUtils in Clark notation, and read back with XPath.
 */
public class EasydomTest extends XmlTestCase {
	/**
	 * Reference document shared by all tests. Its prefixes a and b match namespaces(), which the
	 * XPath queries need.
	 */
	private static final String XML = "<a:root xmlns:a='urn:a' xmlns:b='urn:b' id='7'>"
			+ "<a:item>one</a:item><a:item>two</a:item><b:other b:flag='yes'>3</b:other></a:root>";

	private Map<String, String> namespaces() {
		Map<String, String> namespaces = new HashMap<String, String>();
		namespaces.put("a", "urn:a");
		namespaces.put("b", "urn:b");
		return namespaces;
	}

	public void testBuildsNamespaceAwareDom() throws Exception {
		// xmlns declares both prefixes on the root, so the serialized text carries them as the
		// reference string does.
		XElement tree = element("{urn:a}a:root", attrs(xmlns("a", "urn:a"), xmlns("b", "urn:b"), attr("id", "7")),
				element("a:item", "one"),
				element("a:item", "two"),
				element("{urn:b}b:other", "3", attr("{urn:b}b:flag", "yes")));

		Element root = tree.toElement();
		assertEquals("urn:a", root.getNamespaceURI());
		// a child without namespace takes its parent's when their prefixes match
		assertEquals("urn:a", root.getFirstChild().getNamespaceURI());
		assertXMLEqual(XML, tree.toString());
		assertXMLEqual(XML, tree.toDocument());
	}

	public void testReadsWithXPath() throws Exception {
		XElement root = XUtils.fromString(XML, namespaces());
		assertEquals("one", root.valueof("a:item"));
		// intValueOf turns the element text 3 into the number 3.
		assertEquals(3, root.intValueOf("b:other"));
		assertEquals(2, root.selectList("a:item").size());
		assertEquals("7", root.attr("id"));
		XElement other = root.select("b:other");
		assertEquals("yes", other.attr("b:flag"));
		// The attribute is found either by its prefixed name or by {uri}localName, and both give
		// the same value.
		assertEquals("yes", other.attr("{urn:b}flag"));
		// A query that matches nothing yields null rather than throwing.
		assertNull(root.select("a:missing"));

		final List<String> texts = new ArrayList<String>();
		root.foreach("a:item", new XAction() {
			public void apply(XElement item) {
				texts.add(item.text());
			}
		});
		assertEquals("[one, two]", texts.toString());
	}

	public void testDomBackedElementImportsIntoAnotherDocument() throws Exception {
		Element other = XUtils.fromString(XML, namespaces()).select("b:other").getBackedDom();
		// element(other) wraps an existing DOM element; building the wrapper brings it, with its
		// namespace declaration, into the new document.
		Document wrapped = element("{urn:c}c:wrap", element(other)).toDocument();
		assertXMLEqual("<c:wrap xmlns:c='urn:c'><b:other xmlns:b='urn:b' b:flag='yes'>3</b:other></c:wrap>", wrapped);

		// children added to a DOM-backed element are written once, however often it is built
		XElement extended = element(other, element("{urn:b}b:more", "4"));
		extended.toString();
		extended.toString();
		// Counts b:more in the original DOM, showing that building twice did not append it twice.
		assertEquals(1, other.getElementsByTagNameNS("urn:b", "more").getLength());

		Document target = newDocument();
		// importTo builds the element directly in the given document and keeps its namespace.
		Element imported = element("{urn:c}c:single", "x").importTo(target);
		assertSame(target, imported.getOwnerDocument());
		assertEquals("urn:c", imported.getNamespaceURI());
	}
}
