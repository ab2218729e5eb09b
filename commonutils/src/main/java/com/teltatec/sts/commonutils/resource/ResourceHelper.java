package com.teltatec.sts.commonutils.resource;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class ResourceHelper {

	/**
	 * Loads a resource as a string.
	 * 
	 * @param fileUri -
	 *            the path of the resource as an URI
	 * @return string as loaded from the resource file
	 * @throws IOException
	 * @throws URISyntaxException
	 */
	public static String getText(URI fileUri) throws IOException,
			URISyntaxException {
		// FileReader decodes with the platform default charset. File(URI) accepts only an absolute
		// hierarchical "file:" URI and throws IllegalArgumentException otherwise.
		FileReader reader = new FileReader(new File(fileUri));
		StringBuffer sb = new StringBuffer();
		char[] buff = new char[256];
		int len = 0;
		// read returns -1 only at end of stream, and a zero-length read appends nothing.
		while ((len = reader.read(buff)) > -1) {
			sb.append(buff, 0, len);
		}
		String content = sb.toString();
		reader.close();
		return content;
	}

	/**
	 * Loads a resource as an XML element.
	 * 
	 * @param fileUri -
	 *            the path of the XML resource file.
	 * @return the main element of the XML resource
	 * @throws Exception
	 */
	public static Element getXml(URI fileUri) throws Exception {
		Document xmlDoc = getDocument(fileUri);
		return xmlDoc.getDocumentElement();
	}

	/**
	 * Loads an XML resource as a DOM document.
	 * 
	 * @param fileUri -
	 *            the path of the XML resource file.
	 * @return a valid DOM document object of the XML resource "fileUri"
	 * @throws SAXException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 */
	public static Document getDocument(URI fileUri) throws SAXException,
			IOException, ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness makes namespace URIs and local names available on the parsed nodes.
		factory.setNamespaceAware(true);
		// Do not resolve external entities or DTDs
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// This is a parser-specific feature name. A parser that does not recognize it makes
		// setFeature throw ParserConfigurationException.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// Entity references are left as EntityReference nodes in the DOM instead of being replaced
		// by their text.
		factory.setExpandEntityReferences(false);
		Document document = factory.newDocumentBuilder()
				.parse(new File(fileUri));
		return document;
	}
}
