/*
 * Models an XML element in one of two modes: built in memory from a name, attributes, text and
 * children, or backed by an existing DOM element, optionally with a prefix-to-URI mapping. build
 * and buildElement turn either mode into DOM nodes, recursing over children; a DOM-backed node is
 * reused or imported, and receives any children added in memory. The read methods (attr, text,
 * valueof, intValueOf, select, selectList, foreach) read from the backing DOM. The XPath evaluator
 * is created only by the constructors that take a namespace mapping, and nodes returned by select
 * and selectList carry the same mapping on. toString serialises the built document as UTF-8 text.
 */
package com.teltatec.sts.commonutils.xml.easydom;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XElement {

    /**
     * Children are appended in insertion order by attachChildren, and only when the element has no
     * text.
     */
    private final List<XElement> children = new ArrayList<XElement>();
    private final List<XAttribute> attributes = new ArrayList<XAttribute>();
    private String name;
    /**
     * Namespace URI taken from a leading "{uri}" in the name, or inherited from the parent in add
     * when the prefixes match.
     */
    private String ns;
    /**
     * Part of the name before the first colon; the name keeps the prefix, because createElementNS
     * takes the qualified name.
     */
    private String prefix;
    /**
     * When non-null, build writes this text and skips the children.
     */
    private String text;
    /**
     * Non-null marks the instance as DOM-backed; importToDocument replaces it with the imported
     * copy.
     */
    private Element domElement;
    /**
     * Null unless a namespace-mapping constructor ran, so the XPath methods need one of those
     * constructors.
     */
    private XPath xpath;
    private Map<String, String> nsMapping;

    /**
     * An empty name is rejected here; a null name fails on the equals call with a
     * NullPointerException.
     */
    public XElement(String name) {
        if (name.equals("")) {
            throw new IllegalArgumentException("Empty name forbidden");
        }
        parse(name);
    }

    public XElement(String name, XAttribute[] xAttributes, XElement[] xElements) {
        this(name);
        addAttributes(xAttributes);
        addChildren(xElements);
    }

    /**
     * A DOM-backed instance leaves name, ns and text null and gets no XPath evaluator.
     */
    public XElement(Element domElement) {
        this.domElement = domElement;
    }

    public XElement(Element domElement, Map<String, String> nsMapping) {
        this(domElement);
        this.nsMapping = nsMapping;
        // Each instance gets its own evaluator, which resolves prefixes in expressions through
        // nsMapping.
        this.xpath = XPathFactory.newInstance().newXPath();
        xpath.setNamespaceContext(new XNamespaceContext(nsMapping));
    }

    public XElement(Document document) {
        this(document.getDocumentElement());
    }

    public XElement(Document document, Map<String, String> nsMapping) {
        this(document.getDocumentElement(), nsMapping);
    }

    public XElement(Element dom, XElement[] xElements) {
        this(dom);
        addChildren(xElements);
    }

    /**
     * For example, "{urn:x}p:item" gives ns "urn:x", name "p:item" and prefix "p".
     */
    private void parse(String name) {
        if (name.startsWith("{")) {
            int endBracket = name.indexOf("}");
            ns = name.substring(1, endBracket);
            this.name = name.substring(endBracket + 1);
        } else {
            this.name = name;
        }
        parseForPrefix(this.name);
    }

    private void parseForPrefix(String name) {
        if (name.contains(":")) {
            int colon = name.indexOf(":");
            prefix = name.substring(0, colon);
        }
    }

    public XElement(String name, Object text, XAttribute... xAttributes) {
        this(name);
        // Any object is stored through toString; a null text becomes the string "null", so
        // hasTextContent is true and the built element contains the text "null".
        this.text = text == null ? "null" : text.toString();
        addAttributes(xAttributes);
    }

    private void addAttributes(XAttribute... xAttributes) {
        if (xAttributes != null) {
            attributes.addAll(Arrays.asList(xAttributes));
        }
    }

    /**
     * A null varargs array is ignored by addChildren.
     */
    public XElement(String name, XElement... xElements) {
        this(name);
        addChildren(xElements);
    }

    public XElement(String name, XElement child) {
        this(name);
        add(child);
    }

    private void addChildren(XElement... xElements) {
        if (xElements == null) {
            return;
        }
        for (XElement xElement : xElements) {
            add(xElement);
        }
    }

    /**
     * The worker produces the children; with SimpleWorker and ["a", "b"] the element gets two
     * "string" children holding "a" and "b".
     */
    public <T> XElement(String aName, Collection<T> aCollection, XCollectionWorker<T> worker) {
        this(aName, worker.work(aCollection));
    }

    public boolean hasTextContent() {
        return text != null;
    }

    public boolean hasNamespace() {
        return ns != null;
    }

    public Document toDocument() {
        return build(this);
    }

    public Element toElement() {
        return build(this).getDocumentElement();
    }

    /**
     * A DOM-backed element is built into its own owner document and returns that document, whose
     * root need not be this element. Any other element gets a fresh namespace-aware document with
     * the built element as its root.
     */
    public static Document build(XElement xElement) {
        Document tDoc;
        if (xElement.isDomBacked()) {
            tDoc = xElement.getBackedDom().getOwnerDocument();
            buildElement(tDoc, xElement);
        } else {
            DocumentBuilderFactory tDbf = DocumentBuilderFactory.newInstance();
            tDbf.setNamespaceAware(true);
            try {
                DocumentBuilder tDb = tDbf.newDocumentBuilder();
                tDoc = tDb.newDocument();
            } catch (ParserConfigurationException e) {
                // A parser configuration failure is rethrown unchecked, so callers of build and
                // toString see no checked exception.
                throw new RuntimeException(e);
            }
            Element tElement = buildElement(tDoc, xElement);
            if (tElement != null) {
                tDoc.appendChild(tElement);
            }
        }
        return tDoc;
    }

    /**
     * Returns null for a null input. A DOM-backed element is used in place when it already belongs
     * to the document; otherwise a deep copy is imported and becomes the new backing node.
     * In-memory children are then appended to it, and any other element is created from scratch.
     */
    public static Element buildElement(Document document, XElement xElement) {
        if (xElement == null) {
            return null;
        }
        Element element;
        if (xElement.isDomBacked()) {
            if (xElement.isBackedBySameDocument(document)) {
                element = xElement.getBackedDom();
            } else {
                element = xElement.importToDocument(document);
            }
            attachChildren(xElement, element);
            // The added children now stand in the backing node, so a later build does not append
            // them again.
            xElement.children.clear();
        } else {
            element = createElement(document, xElement);
            attachAttributes(xElement, element);
            // Text and children are exclusive: an element with text drops any children added to
            // it.
            if (xElement.hasTextContent()) {
                attachText(xElement, element);
            } else {
                attachChildren(xElement, element);
            }
        }
        return element;
    }

    private boolean isBackedBySameDocument(Document document) {
        return domElement.getOwnerDocument().equals(document);
    }

    private Element importToDocument(Document document) {
        // importNode makes a deep copy owned by the target document; the original node is left
        // untouched, and later builds use the copy.
        domElement = (Element) document.importNode(domElement, true);
        return domElement;
    }

    public boolean isDomBacked() {
        return domElement != null;
    }

    private static void attachText(XElement xElement, Element element) {
        // The text node must come from the element's own document, or appendChild would reject it.
        element.appendChild(element.getOwnerDocument().createTextNode(xElement.text));
    }

    private static void attachChildren(XElement xElement, Element element) {
        for (XElement childElement : xElement.children) {
            if (childElement != null) {
                // Each child is built into the parent's owner document, so DOM-backed children
                // from another document are imported first.
                element.appendChild(buildElement(element.getOwnerDocument(), childElement));
            }
        }
    }

    private static Element createElement(Document document, XElement xElement) {
        // With a namespace the node is created through createElementNS with the qualified name,
        // for example "p:item" in "urn:x"; without one it is a node that has no namespace.
        return xElement.hasNamespace()
                ? document.createElementNS(xElement.ns, xElement.name)
                : document.createElement(xElement.name);
    }

    private static void attachAttributes(XElement xElement, Element element) {
        for (XAttribute attribute : xElement.attributes) {
            // Namespaced attributes, including the declarations made by XUtils.xmlns, go through
            // setAttributeNS; all others go through setAttribute.
            if (attribute.hasNamespace()) {
                element.setAttributeNS(
                        attribute.getNs(),
                        attribute.getName(),
                        attribute.getValue());
            } else {
                element.setAttribute(attribute.getName(), attribute.getValue());
            }
        }
    }

    @Override
    public String toString() {
        // Building has side effects on a DOM-backed element: pending children are appended to the
        // DOM, and the whole owner document is serialised.
        Document tDocument = toDocument();
        TransformerFactory tTransformerFactory = TransformerFactory.newInstance();
        try {
            DOMSource source = new DOMSource(tDocument);
            Transformer transformer = tTransformerFactory.newTransformer();
            ByteArrayOutputStream tByteArrayOutputStream = new ByteArrayOutputStream();
            OutputStreamWriter tWriter = new OutputStreamWriter(tByteArrayOutputStream, "UTF-8");
            StreamResult result = new StreamResult(tWriter);
            transformer.transform(source, result);
            // Flushing before reading the buffer makes sure that all encoded bytes have reached
            // it.
            tWriter.flush();
            tWriter.close();
            // The bytes are decoded with the same UTF-8 charset that the writer used.
            return tByteArrayOutputStream.toString("UTF-8");
        } catch (IOException e) {
            //the String won't be xml, but rather a java default method result
            return super.toString();
        } catch (TransformerException e) {
            // A transformation failure also falls back to the default Object string.
            return super.toString();
        }
    }

    public String valueof(String xpathExpr) {
        notNull(domElement, "The XElement is not backed by DOM node. XPath evaluation is impossible.");
        try {
            // An expression matching nothing yields an empty string, while an invalid expression
            // yields null.
            return String.valueOf(xpath.evaluate(xpathExpr, domElement, XPathConstants.STRING));
        } catch (XPathExpressionException e) {
            return null;
        }
    }

    public int intValueOf(String xpathExpr) {
        notNull(domElement, "The XElement is not backed by DOM node. XPath evaluation is impossible.");
        try {
            // A NUMBER result is a Double; intValue truncates it (for example 3.9 becomes 3), and
            // NaN becomes 0. Unlike valueof, an invalid expression throws here.
            return ((Number) xpath.evaluate(xpathExpr, domElement, XPathConstants.NUMBER)).intValue();
        } catch (XPathExpressionException e) {
            throw new IllegalArgumentException("Unable to evaluate XPath.", e);
        }
    }

    public XElement select(String xpathExpr) {
        try {
            // NODE evaluation returns the first match in document order. A match that is not an
            // element, such as an attribute or a text node, gives null.
            Object node = xpath.evaluate(xpathExpr, domElement, XPathConstants.NODE);
            return node instanceof Element ? new XElement((Element) node, nsMapping) : null;
        } catch (XPathExpressionException e) {
            // an invalid expression selects nothing
        }
        return null;
    }

    private void notNull(Object parameter, String msg) {
        if (parameter == null) {
            throw new IllegalStateException(msg);
        }
    }

    public Element getBackedDom() {
        return domElement;
    }

    public List<XElement> selectList(String xpathExpr) {
        try {
            // Each item is cast to Element, so the expression must select only elements.
            NodeList list = (NodeList) xpath.evaluate(xpathExpr, domElement, XPathConstants.NODESET);
            List<XElement> xlist = new LinkedList<XElement>();
            for (int i = 0; i < list.getLength(); i++) {
                xlist.add(new XElement((Element) list.item(i), nsMapping));
            }
            return xlist;
        } catch (XPathExpressionException e) {
            // An invalid expression gives an empty, immutable list.
            return Collections.emptyList();
        }
    }

    /**
     * Reads an attribute of the backing DOM by name. "{uri}local" is looked up by namespace.
     * "p:local" is resolved through the namespace mapping when there is one; otherwise only the
     * local part is passed to getAttribute. An element that is not DOM-backed returns null, even
     * if attributes were added to it.
     */
    public String attr(String name) {
        if (isDomBacked()) {
            XName xName = XName.parse(name);
            if (xName.hasNamespace()) {
                return domElement.getAttributeNS(xName.getNsUri(), xName.getName());
            } else if (xName.hasPrefix() && hasNsContext()) {
                return domElement.getAttributeNS(
                        xpath.getNamespaceContext().getNamespaceURI(xName.getPrefix()),
                        xName.getName());
            } else {
                return domElement.getAttribute(xName.getName());
            }
        }
        return null;
    }

    private boolean hasNsContext() {
        return xpath != null && xpath.getNamespaceContext() != null;
    }

    public String text() {
        if (isDomBacked()) {
            // Returns the concatenated text of the whole backing subtree, not only this element's
            // direct text.
            return domElement.getTextContent();
        }
        return text;
    }

    /**
     * Changes only the in-memory text, so text() on a DOM-backed element still reads the DOM. A
     * non-null value makes build skip the children.
     */
    public void text(String content) {
        text = content;
    }

    public void foreach(String xpathExpr, XAction action) {
        List<XElement> xlist = selectList(xpathExpr);
        for (XElement element : xlist) {
            action.apply(element);
        }
    }

    /**
     * Passes this element as the parent to the rule, once for each item, so the rule can add
     * children or attributes.
     */
    public <E> void foreach(Iterable<E> elements, XRule<? super E> rule) {
        for (E element : elements) {
            rule.apply(this, element);
        }
    }

    /**
     * A child without a namespace inherits the parent's namespace when their prefixes match, or
     * when both have none. For example, "p:item" added under "{urn:a}p:root" gets ns "urn:a". A
     * null child throws a NullPointerException.
     */
    public void add(XElement xElement) {
        if (!xElement.hasNamespace() && xElement.hasSamePrefix(this)) {
            xElement.updateNsToParent(this);
        }
        children.add(xElement);
    }

    private void updateNsToParent(XElement xParent) {
        // Copies a null namespace as well when the parent has none.
        ns = xParent.ns;
    }

    private boolean hasSamePrefix(XElement xElement) {
        return (prefix == null && xElement.prefix == null) || (prefix != null && prefix.equals(xElement.prefix));
    }

    public void add(XAttribute xAttribute) {
        attributes.add(xAttribute);
    }

    public Element importTo(Document doc) {
        // For a DOM-backed element this builds into its own document first; the copy is owned by
        // doc but is not appended to it.
        Element res = toElement();
        return (Element) doc.importNode(res, true);
    }
}
