/*
 * Static shorthands over the XElement and XAttribute constructors for building trees inline, plus
 * helpers for braced namespaced names and for parsing XML text into a DOM-backed XElement. The
 * overloads are chosen by the compile-time argument types, and some calls use casts to force a
 * particular one.
 */
package com.teltatec.sts.commonutils.xml.easydom;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class XUtils {

    public static XElement element(String name) {
        return new XElement(name);
    }

    public static XElement element(String name, XElement... xElements) {
        return new XElement(name, xElements);
    }

    public static XElement element(String name, XAttribute[] xAttributes, XElement... xElements) {
        return new XElement(name, xAttributes, xElements);
    }

    public static XElement element(String name, XAttribute xAttribute, XElement... xElements) {
        return new XElement(name, attrs(xAttribute), xElements);
    }

    public static XAttribute[] attrs(XAttribute... xAttributes) {
        // Returns the varargs array unchanged, so a single attribute can fill an array parameter
        // ahead of the child elements.
        return xAttributes;
    }

    public static XElement element(String name, Object text, XAttribute... xAttributes) {
        return new XElement(name, text, xAttributes);
    }

    public static XElement element(String name, Element child) {
        // The DOM child is wrapped as DOM-backed and gets imported into the new document when the
        // tree is built.
        return new XElement(name, element(child));
    }

    public static XElement element(String name, XElement xElement, Element element) {
        return new XElement(name, xElement, element(element));
    }

    public static XElement element(Element dom) {
        return new XElement(dom);
    }

    public static XElement element(Element dom, XElement... xElements) {
        return new XElement(dom, xElements);
    }

    public static XElement element(String name, Object text) {
        // The cast selects the text constructor with no attributes; a null text still becomes
        // "null".
        return new XElement(name, text, (XAttribute[]) null);
    }

    public static XElement element(String name, XAttribute... attributes) {
        // The cast selects the array constructor with no children.
        return new XElement(name, attributes, (XElement[]) null);
    }

    public static XElement element(String name, XElement child) {
        return new XElement(name, child);
    }

    public static XAttribute xmlns(String prefix, String ns) {
        // Builds a namespace declaration in the standard xmlns namespace. For example, xmlns("p",
        // "urn:a") yields an attribute named "xmlns:p" with the value "urn:a", which is set
        // through setAttributeNS.
        return attr("{http://www.w3.org/2000/xmlns/}xmlns:" + prefix, ns);
    }

    public static XAttribute attr(String name, String value) {
        return new XAttribute(name, value);
    }

    public static String xqn(String ns, String name) {
        // For example, xqn("urn:a", "item") gives "{urn:a}item", the form that XElement,
        // XAttribute and XName parse.
        return String.format("{%s}%s", ns, name);
    }

    public static XElement fromString(String xml) throws IllegalArgumentException {
        // Passing a null mapping leaves prefixed XPath expressions unresolvable.
        return fromString(xml, null);
    }

    public static XElement fromString(String xml, Map<String, String> nsMapping) throws IllegalArgumentException {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed for getAttributeNS and for prefixed XPath to match the
            // parsed nodes.
            dbf.setNamespaceAware(true);
            // do not resolve external entities or DTDs
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            // getBytes uses the platform default charset to encode the text before parsing.
            Document doc = db.parse(new ByteArrayInputStream(xml.getBytes()));
            return new XElement(doc, nsMapping);
        } catch (ParserConfigurationException e) {
            // Each of the three failure types is wrapped in an IllegalArgumentException with the
            // same message.
            throw new IllegalArgumentException("Unable to parse argument xml.", e);
        } catch (SAXException e) {
            throw new IllegalArgumentException("Unable to parse argument xml.", e);
        } catch (IOException e) {
            throw new IllegalArgumentException("Unable to parse argument xml.", e);
        }
    }

}
