/*
 * Reads values out of DOM trees, partly through XPath expressions and partly by walking nodes
 * directly. The three methods that evaluate XPath share one XPath object whose namespace context
 * is set once at class load, and they are synchronized on the class for that reason; a missing
 * required item or a bad expression ends in an exception carrying msg's "not found" text.
 * getCalendar chains getString and parseUtc to read timestamps in the pattern ClientUtils writes.
 * The remaining helpers look at children or descendants directly and return null or "" instead of
 * throwing.
 */
package com.teltatec.sts.clientapi.utils;

import com.teltatec.sts.clientapi.STSClientException;
import com.teltatec.sts.clientapi.SecurityTokenException;
import com.teltatec.sts.commonutils.xml.MutableNSContext;
import com.teltatec.sts.commonutils.xml.XmlNamespaces;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utility class which provides convenient methods to evaluate XML documents for specific content and values using XPath expressions.
 * 
 *
 */
public class XPathEngine {

    /**
     * One instance shared by every method and every caller; XPath objects are not thread-safe, so
     * the methods that evaluate with it are synchronized.
     */
    private static XPath xpath = XPathFactory.newInstance().newXPath();

    static {
        // Without a namespace context, prefixed steps such as the wsu:Id in DigitalSigner's lookup
        // query could not be resolved.
        xpath.setNamespaceContext(new MutableNSContext());
    }

    private static final String UTC_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    
    public static synchronized String getString(Element root, String xpathExpr, boolean isRequired, String friendlyName) throws SecurityTokenException {
        try {
            // Yields the string value of the first match; an expression matching nothing yields an
            // empty string, and trim turns that or any blank value into null. Example: "  abc "
            // gives "abc", while "   " gives null, or an exception when isRequired.
            String value = trim(xpath.evaluate(xpathExpr, root));
            if (value == null && isRequired) {
                throw new SecurityTokenException(msg(friendlyName));
            }
            return value;
        } catch (XPathExpressionException e) {
            // A malformed expression is reported with the same "not found" message as a missing
            // value.
            throw new SecurityTokenException(msg(friendlyName));
        }
    }

    public static synchronized Element getElement(Element root, String xpathExpr, boolean isRequired, String friendlyName) throws STSClientException {
        try {
            // NODE yields the first matching node in document order, or null; a match that is not
            // an Element fails the cast with ClassCastException. Unlike getString, failures here
            // are STSClientException.
            Element value = (Element) xpath.evaluate(xpathExpr, root, XPathConstants.NODE);
            if (value == null && isRequired) {
                throw new STSClientException(msg(friendlyName));
            }
            return value;
        } catch (XPathExpressionException e) {
            throw new STSClientException(msg(friendlyName));
        }
    }

    private static String msg(String friendlyName) {
        // Example: friendlyName "Expires" gives: Item "Expires" is not found.
        return "Item \"" + friendlyName + "\" is not found.";
    }

    public static Calendar getCalendar(Element root, String xpathExpr, String friendlyName)
            throws SecurityTokenException {
        // isRequired is true, so an absent or blank value throws before any parsing; the method
        // needs no lock of its own since getString holds it and parseUtc uses only local objects.
        return parseUtc(getString(root, xpathExpr, true, friendlyName));
    }

    private static Calendar parseUtc(String value) {
        Calendar cal = new GregorianCalendar();
        cal.setTimeZone(ClientUtils.getUtcTimeZone());
        // A new formatter per call, as SimpleDateFormat is not thread-safe; the pattern needs
        // milliseconds and a literal Z, so a timestamp whose seconds are followed directly by Z
        // fails to parse.
        SimpleDateFormat zulu = new SimpleDateFormat(UTC_FORMAT);
        zulu.setTimeZone(ClientUtils.getUtcTimeZone());
        try {
            Date dateTime = zulu.parse(value);
            cal.setTime(dateTime);
            return cal;
        } catch (ParseException e) {
            // Unparseable text surfaces as the unchecked java.lang.SecurityException, not as
            // SecurityTokenException.
            throw new SecurityException("Unable to parse UTC date.", e);
        }
    }

    private static String trim(String str) {
        if (str == null || str.trim().length() == 0) {
            return null;
        }
        return str.trim();
    }

    
    public static synchronized List<Element> getNodes(Element root, String xpathExpr, String friendlyName) throws SecurityTokenException  {
        try {
            List<Element> result = new LinkedList<Element>();
            // An expression matching nothing yields an empty list.
            NodeList list = (NodeList) xpath.evaluate(xpathExpr, root, XPathConstants.NODESET);
            for (int i = 0; i < list.getLength(); i++) {
                Node item = list.item(i);
                // A single non-element match, such as an attribute or a text node, fails the whole
                // call rather than being skipped.
                if (Node.ELEMENT_NODE != item.getNodeType()) {
                    throw new SecurityTokenException(msg(friendlyName));
                }
                result.add((Element) item);
            }
            return result;
        } catch (XPathExpressionException e) {
            throw new SecurityTokenException(msg(friendlyName));
        }

    }

    /**
     * Returns only the first child's node value: text split across several child nodes yields just
     * its first part, and an element as first child gives null, since DOM elements have no node
     * value.
     */
    public static String textContent(Element value) {
        NodeList children = value.getChildNodes();
        if (children.getLength() == 0) {
            return "";
        }
        return children.item(0).getNodeValue();
    }

    /**
     * Looks at direct children only, in order; the result is null when there is no element child.
     */
    public static Element firstElement(Element attribute) {
        NodeList list = attribute.getChildNodes();
        Element value = null;
        for (int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);
            if (Node.ELEMENT_NODE == node.getNodeType()) {
                value = (Element) node;
                break;
            }
        }
        return value;
    }

    /*
     Returns the first element with the given name among the given element's descendants in the WST3 namespace.  
     If no such element exists then null is returned.
     */
    public static Element getFirstWstElement(Element element, String elementName) {
        // A null element yields null instead of an exception.
        if (element == null) {
            return null;
        }
        NodeList nodes = element.getElementsByTagNameNS(XmlNamespaces.WST3.uri(), elementName);
        if (nodes.getLength() > 0) {
            return (Element) nodes.item(0);
        }
        return null;
    }
    
    /*
     Returns the first element with the given name among the given element's descendants, in any namespace.  
     If no such element exists then null is returned.
     */
    public static Element getFirstElement(Element element, String elementName) {
        if (element == null) {
            return null;
        }
        NodeList nodes = element.getElementsByTagNameNS("*", elementName);
        if (nodes.getLength() > 0) {
            return (Element) nodes.item(0);
        }
        return null;
    }
    
    /**
     * Looks only at direct children and needs both the local name and the namespace URI to match;
     * with a null namespace nothing matches, so the result is null.
     */
    public static Element getSubElement(Element element, String namespace, String localName) {
        if (element == null) {
            return null;
        }
        NodeList nodes = element.getChildNodes();
        for (int i=0; i<nodes.getLength(); i++) {
           Node sub = nodes.item(i);
           if (sub instanceof Element) {
               Element subEl = (Element)sub;
               if (subEl.getLocalName().equals(localName)) {
                   if (namespace != null && namespace.equals(subEl.getNamespaceURI())) {
                       return subEl;
                   }
               }
          }
       }
       return null;
    }
    
    
    public static String getSubelementText(Element element, String subelement) {
        // The subelement is searched among all descendants in any namespace, not only among direct
        // children.
        Element subEl = getFirstElement(element, subelement);
        if (subEl == null) {
            return null;
        }
        Node textNode = subEl.getFirstChild();
        // Only a first child that is CharacterData (text, CDATA or comment) gives a value, and
        // that value is trimmed; whitespace-only text returns "" rather than null, and an element
        // as first child gives null.
        if (textNode instanceof CharacterData) {
            CharacterData characterData = (CharacterData)textNode;
            String text = characterData.getData();
            return text.trim();
        }
        return null;
    }

    
   /** 
    * Given token Element the method will bring up its first Element child.
    */
    public static Element getFirstElement(Element tokenElement) {
        // There is no null check, so a null tokenElement throws NullPointerException.
        Element retEl = null;
        NodeList childNodes = tokenElement.getChildNodes();
        for(int i=0; i<childNodes.getLength(); i++) {
            Node node = childNodes.item(i);
            if (node instanceof Element) {
                retEl = (Element)node;
                break;
            }
        }
        return retEl;
    }

    
}
