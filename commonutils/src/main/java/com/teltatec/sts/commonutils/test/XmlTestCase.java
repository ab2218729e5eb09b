package com.teltatec.sts.commonutils.test;

import com.teltatec.sts.commonutils.resource.TestResourceHelper;
import com.teltatec.sts.commonutils.xml.MutableNSContext;
import com.teltatec.sts.commonutils.xml.XmlUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import junit.framework.Assert;

import org.custommonkey.xmlunit.XMLTestCase;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Base class for tests dealing with XML.
 */
public abstract class XmlTestCase extends XMLTestCase {
	/**
	 * Shared by all instances and set up by the first test constructed. It carries a
	 * MutableNSContext so that prefixed expressions can resolve.
	 */
	protected static XPath xpath;

	public XmlTestCase() {
		super();
		// Only the first instance builds the engine; later instances reuse it.
		if (xpath == null) {
			initXPathEngine();
		}
	}

	/**
	 * Returns a utc date time.
	 * 
	 * @param year the year
	 * @param month the month
	 * @param date the date
	 * @param hour the hour
	 * @param minute the minute
	 * @param second the second
	 * @param msecond the millisecond
	 * @return the date
	 */
	protected Calendar utcDateTime(int year, int month, int date, int hour, int minute, int second, int msecond) {
		final Calendar instant = new GregorianCalendar();
		// The fields set below are interpreted in UTC.
		instant.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Month is 1-based here and shifted to Calendar's 0-based index, so month 12 becomes index
		// 11.
		instant.set(year, month - 1, date, hour, minute, second);
		// The six-field set leaves the milliseconds taken from the current time, so they are
		// overwritten explicitly.
		instant.set(Calendar.MILLISECOND, msecond);
		return instant;
	}

	/**
	 * Parses a document & returns the resulting XML document.
	 * 
	 * @param document
	 *            The document to parse
	 * 
	 * @return The resulting XML document
	 * 
	 * @throws SAXException
	 */
	protected Document parseDocument(String document) throws SAXException, IOException, ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for getElementsByTagNameNS and for prefixed XPath against
		// the result.
		factory.setNamespaceAware(true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		// getBytes uses the platform default charset, so non-ASCII text parses correctly only when
		// that charset agrees with the declared encoding.
		return builder.parse(new ByteArrayInputStream(document.getBytes()));

	}

	public String file(URL fileUri) throws IOException, URISyntaxException {
		// File(URI) accepts only file: URIs, so resources packed inside a jar cannot be read this
		// way. FileReader decodes with the platform default charset.
		FileReader f = new FileReader(new File(fileUri.toURI()));
		StringBuffer sb = new StringBuffer();
		char[] buff = new char[256];
		int len;
		while ((len = f.read(buff)) > -1) {
			sb.append(buff, 0, len);
		}

		String content = sb.toString();
		f.close();
		return content;
	}

	protected URL url(String resourcePath) throws MalformedURLException, URISyntaxException {
		return TestResourceHelper.makeResourceUri(getClass(), resourcePath).toURL();
	}

	@Override
	public void assertXMLEqual(String expected, String was) throws SAXException, IOException,
			ParserConfigurationException {
		super.assertXMLEqual(this.assertionMessage(expected, was), expected, was);
	}

	public void assertXMLEqual(String expected, Document was) throws Exception {
		// The expected text is parsed first so that the failure message pretty-prints two
		// documents.
		Document expectedDoc = asDocument(expected);
		String msg = this.assertionMessage(expectedDoc, was);
		super.assertXMLEqual(msg, expectedDoc, was);
	}

	@Override
	public void assertXMLEqual(Document expected, Document was) {
		super.assertXMLEqual(this.assertionMessage(expected, was), expected, was);
	}

	private String assertionMessage(Document expected, Document was) {
	    return new StringBuilder("Expected:\n")
	      .append(prettyPrint(expected)).append("\n")
	      .append("but was:\n")
	      .append(prettyPrint(was))
	      .toString();
	}

	protected String prettyPrint(Document xml) {
	    return XmlUtils.prettyPrint(xml.getDocumentElement());
	  }

	protected String prettyPrint(Element xml) {
	    // Prints the whole owner document, not only this element.
	    return prettyPrint(xml.getOwnerDocument());
	  }

	protected String assertionMessage(String expected, String test) {
    return new StringBuilder("Expected:\n")
      .append(prettyPrint(expected)).append("\n")
      .append("but was:\n ")
      .append(prettyPrint(test))
      .toString();
  }

	protected String prettyPrint(String xml) {
    return XmlUtils.prettyPrint(xml);
  }

	/**
	 * Extracts the document element of a given XML document.
	 * 
	 * @param xml
	 *            the XML document
	 * 
	 * @return the document element
	 * 
	 * @throws Exception
	 */
	protected Element asElement(String xml) throws Exception {
		return asDocument(xml).getDocumentElement();
	}

	/**
	 * Returns a Document containing the given node.
	 * 
	 * @param xml
	 *            The node to be inserted
	 * 
	 * @return The document
	 * 
	 * @throws Exception
	 */
	protected Document asDocument(Node xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document result = factory.newDocumentBuilder().newDocument();
		// The deep import copies the node into the new document, leaving the source node and its
		// document unchanged.
		Node clone = result.importNode(xml, true);
		result.appendChild(clone);
		return result;
	}

	/**
	 * Returns an XML document originating from the given XML document text.
	 * 
	 * @param xml
	 *            the XML document text
	 * 
	 * @return The XML document
	 * 
	 * @throws Exception
	 */
	protected Document asDocument(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes()));
	}

	protected void initXPathEngine() {
		XPathFactory xpfactory = XPathFactory.newInstance();
		xpath = xpfactory.newXPath();
		xpath.setNamespaceContext(new MutableNSContext());
	}

	/**
	 * Loads a trusted certificate from a keystore.
	 * 
	 * @param keyStore
	 *            The keystore
	 * @param alias
	 *            The keystore alias
	 * 
	 * @return The certificate
	 * 
	 * @throws Exception
	 */
	protected Certificate certificate(KeyStore keyStore, String alias) throws Exception {
		return keyStore.getCertificate(alias);
	}

	/**
	 * Loads a private key from a keystore.
	 * 
	 * @param alias
	 *            The keystore alias
	 * @param privateKeyPassword
	 *            The private key password
	 * 
	 * @return The private key
	 * 
	 * @throws Exception
	 */
	protected PrivateKey privateKey(KeyStore keyStore, String alias, String privateKeyPassword) throws Exception {
		// getKey returns null when the alias is missing or holds no key, and a non-private key
		// entry makes this cast fail. A null password throws here.
		return (PrivateKey) keyStore.getKey(alias, privateKeyPassword.toCharArray());
	}

	/**
	 * Loads the keyStore
	 * 
	 * @param keyStorePassword
	 *            The keyStorePassword
	 * @param keyStoreFile
	 *            The keyStoreFile
	 * 
	 * @return The keystore
	 * 
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 * @throws CertificateException
	 * @throws URISyntaxException
	 */
	protected KeyStore loadKeyStore(String keyStorePassword, String keyStoreFile) throws KeyStoreException,
			NoSuchAlgorithmException, IOException, CertificateException, URISyntaxException {

		// Uses the JVM default keystore type, so the file must be in that format.
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

		// The path is resolved through TestResourceHelper against the concrete test class.
		FileInputStream keystoreIS = new FileInputStream(new File(TestResourceHelper.makeResourceUri(getClass(),
				keyStoreFile)));
		BufferedInputStream ksbufin = new BufferedInputStream(keystoreIS);
		keyStore.load(ksbufin, keyStorePassword.toCharArray());
		ksbufin.close();
		keystoreIS.close();
		return keyStore;
	}

	/**
	 * Asserts the node resolved by the given XPath expression in the provided
	 * <code>Node</code> is not null.
	 * 
	 * @param xpath
	 *            The XPath expression.
	 * @param rootNode
	 *            The root node.
	 * 
	 * @throws Exception
	 */
	protected void assertXPathExists(String xpath, Node rootNode) throws Exception {
		// The parameter shadows the static field, hence the qualified name.
		Node node = (Node) XmlTestCase.xpath.evaluate(xpath, rootNode, XPathConstants.NODE);
		Assert.assertNotNull(node);
	}

	/**
	 * Asserts the String content resolved by the given XPath expression in the
	 * provided <code>Node</code> matches the provided int.
	 * 
	 * @param xpathExpression
	 *            The XPath expression. Also used when the expression does not
	 *            resolve.
	 * @param root
	 *            The root node.
	 * @param mustBe
	 *            The expected value, as an int
	 * 
	 * @throws Exception
	 */
	protected void assertXPathValue(String xpathExpression, Node root, int mustBe) throws Exception {
		// The comparison is on string form, so "07" or "7.0" do not match 7. An expression that
		// matches nothing yields the empty string.
		String actual = (String) xpath.evaluate(xpathExpression, root, XPathConstants.STRING);
		Assert.assertEquals("Expected:" + mustBe + "\nfor:" + xpathExpression + "\nbut was:" + actual + "\n", actual,
				String.valueOf(mustBe));
	}

	/**
	 * Asserts the String content resolved by the given XPath expression in the
	 * provided <code>Document</code> matches the provided String.
	 * 
	 * @param xpathExpression
	 *            The XPath expression. Also used when the expression does not
	 *            resolve.
	 * @param root
	 *            The root node.
	 * @param mustBe
	 *            The expected value, as a String
	 * 
	 * @throws XPathExpressionException
	 */
	protected void assertXPathValue(String xpathExpression, Document root, String mustBe) throws XPathExpressionException {
		// An expression matching nothing yields "", so a mustBe of "" also passes when the node is
		// absent.
		String actual = (String) xpath.evaluate(xpathExpression, root, XPathConstants.STRING);
		Assert.assertEquals("Expected:" + mustBe + "\nfor:" + xpathExpression + "\nbut was:" + actual + "\n", actual,
				String.valueOf(mustBe));
	}

	/**
	 * Asserts the node resolved by the given XPath expression in the provided
	 * <code>Node</code> is null.
	 * 
	 * @param xpath
	 *            The XPath expression. Also used when the expression does
	 *            resolve.
	 * @param root
	 *            The root node.
	 * 
	 * @throws Exception
	 */
	protected void assertNoXPathExists(String xpath, Node root) throws Exception {
		Node node = (Node) XmlTestCase.xpath.evaluate(xpath, root, XPathConstants.NODE);
		Assert.assertNull("Expected no:" + xpath + ", but was: " + node, node);
	}

	/**
	 * Loads a reference XML document from the given resource path.
	 * 
	 * @param filename
	 *            the filename
	 * 
	 * @return the XML element
	 * 
	 * @throws Exception in case of error
	 */
	protected Element loadXml(String filename) throws Exception {
		// Reads through file(), so the resource must be a plain file on disk.
		return asDocument(file(url(filename))).getDocumentElement();
	}

	protected Element getElement(Document document, String namespaceURI, String localName) {
		NodeList nameNS = document.getElementsByTagNameNS(namespaceURI, localName);
		// item(0) is the first match in document order, or null when nothing matches.
		return (Element) nameNS.item(0);
	}

	/**
	 * Obtains a new document instance, configured to perform no validation &
	 * be namespace aware.
	 * 
	 * @return the document
	 * 
	 * @throws ParserConfigurationException in case of parser configuration error
	 */
	protected Document newDocument() throws ParserConfigurationException {
		DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
		fact.setNamespaceAware(true);
		fact.setValidating(false);
		return fact.newDocumentBuilder().newDocument();
	}

	/**
	 * Parses a string, yielding an element owned by the specified
	 * <code>Document</code>.
	 * 
	 * @param header
	 *            the String to be parsed into an <code>Element</code>
	 * @param owner
	 *            the owner <code>Document</code>
	 * 
	 * @return the <code>Element</code>
	 * 
	 * @throws Exception in case of error
	 */
	protected Element asElement(String header, Document owner) throws Exception {
		// The result is owned by owner but not attached to its tree; the caller must insert it.
		return (Element)owner.importNode(asElement(header), true);
	}

	protected PrintStream standard;
	protected ByteArrayOutputStream baos;
	protected String standardOut;

	/**
	 * Must be paired with restoreStandardOut. The replacement stream stays in place if a test
	 * fails before that call.
	 */
	protected void captureStandardOut() {
		standard = System.out;
		baos = new ByteArrayOutputStream();
		System.setOut(new PrintStream(baos));
	}

	protected void restoreStandardOut() throws Exception {
		System.setOut(standard);
		// The captured bytes are decoded with the default charset and echoed to the real stdout so
		// the output still shows.
		standardOut = new String(baos.toByteArray());
		System.out.println(standardOut);
	}

	protected void assertStandardOutDoesntContain(String str) {
		// Reads the text saved by restoreStandardOut, so that method must run first.
		assertFalse(standardOut.contains(str));
	}

}
