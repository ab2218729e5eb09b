/*
 * Turns DOM elements into text or bytes with a JAXP identity transformer. prettyPrint indents by
 * two spaces and drops the XML declaration. The String overload parses the text namespace-aware,
 * then prints its root element. element2bytes writes the element as UTF-8 bytes, without a
 * declaration or added indentation.
 */
package com.teltatec.sts.commonutils.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * Serializes DOM elements, indented for reading or plain for hashing.
 */
public class XmlUtils {

	/**
	 * Returns the element as indented text.
	 */
	public static String prettyPrint(Element element) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// This property is read by Xalan-based transformers; other transformers may ignore it
			// and keep their default indent.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(element), new StreamResult(writer));
			return writer.toString();
		} catch (TransformerException e) {
			// Transform failures become an unchecked exception, so callers need no throws clause.
			throw new IllegalArgumentException("Unable to print the element.", e);
		}
	}

	/**
	 * Parses the XML text and returns it indented.
	 */
	public static String prettyPrint(String xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// The string is handed to the parser as UTF-8 bytes, and only the document element is
			// printed.
			return prettyPrint(factory.newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement());
		} catch (Exception e) {
			// Any failure is rewrapped with this message, including an IllegalArgumentException
			// raised by the element overload.
			throw new IllegalArgumentException("Unable to parse the xml.", e);
		}
	}

	/**
	 * Returns the element serialized as UTF-8, so equal trees give equal bytes.
	 */
	public static byte[] element2bytes(Element element) throws TransformerException {
		// Unlike prettyPrint, a failure here reaches the caller as a TransformerException. No
		// indentation is added, so any whitespace in the bytes comes from the tree itself.
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		transformer.transform(new DOMSource(element), new StreamResult(bytes));
		return bytes.toByteArray();
	}
}
