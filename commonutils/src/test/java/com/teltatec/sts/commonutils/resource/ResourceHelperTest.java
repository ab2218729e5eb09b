/*
 * Reads a sample XML resource through ResourceHelper from a file URI: as text, as a root element
 * and as a document. It also checks that the copy in the test's temp folder reads back the same as
 * the original.
 */
package com.teltatec.sts.commonutils.resource;

import com.teltatec.sts.commonutils.test.CryptoTestCase;

import java.io.File;
import java.net.URI;

import org.w3c.dom.Element;

/**
 * Text and XML from a file URI.
 */
public class ResourceHelperTest extends CryptoTestCase {

	/**
	 * Lists the resource expected in the temp folder, where testReadsWorkCopy reads it.
	 */
	protected String[] getWorkFiles() {
		return new String[] { "resource/sample.xml" };
	}

	public void testReadsTextAndXmlFromFileUri() throws Exception {
		URI uri = TestResourceHelper.makeResourceUri(getClass(), "resource/sample.xml");
		assertTrue(ResourceHelper.getText(uri).contains("<ex:item>one</ex:item>"));
		Element xml = ResourceHelper.getXml(uri);
		assertEquals("urn:example", xml.getNamespaceURI());
		assertEquals("sample", xml.getLocalName());
		assertEquals("one", ResourceHelper.getDocument(uri).getElementsByTagNameNS("urn:example", "item").item(0).getTextContent());
	}

	public void testReadsWorkCopy() throws Exception {
		File copy = new File(getTempFolder(), "resource/sample.xml");
		// The copy must match the original file character for character.
		assertEquals(loadFile("resource/sample.xml"), ResourceHelper.getText(copy.toURI()));
	}
}
