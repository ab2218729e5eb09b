package com.teltatec.sts.clientapi.utils;

import com.teltatec.sts.clientapi.STSClientException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Element;

/**
 * WSClient class represents a Web services client, that is a configurable HTTP(S) client which performs request and text based SOAP messages to and from the service endpoint URL.
 * 
 *
 */
public class WSClient {

	private static final String 	REQUEST_METHOD_POST = "POST";
	private static final String 	REQUEST_PROP_CONTENT_TYPE = "Content-type";				// SOAP 1.1 only
	private static final String 	REQUEST_PROP_SOAP_ACTION = "SOAPAction"; 				// SOAP 1.1 only
	private static final String 	REQUEST_PROP_ACCEPT = "Accept";
	private static final String 	REQUEST_PROP_CACHE_CONTROL = "Cache-control";
	private static final String 	REQUEST_PROP_PRAGMA = "Pragma";
	
	private static final String		REQUEST_PROP_AUTHORIZATION = "Authorization";

	
	private URL						url;

	
	/**
	 * Constructs a Web services client, with the specified URL of a service endpoint.  
	 * 
	 * @param endpoint
	 * @throws MalformedURLException
	 */
	public WSClient(String endpoint) throws MalformedURLException {
		url = new URL(endpoint);
		
	}
	
	/**
	 * POSTs the envelope as SOAP 1.1. The whole response is read into memory so the connection can
	 * be closed before returning. A SOAP fault comes back with status 500 and is read from the error
	 * stream; any other error status makes getInputStream throw IOException.
	 */
	public InputStream request(Element soapEnvelope, String userName, String password) throws IOException, STSClientException {
		
		HttpURLConnection huconn = (HttpURLConnection)url.openConnection();
		// SOAP 1.1 requires the SOAPAction header; a quoted empty string is its empty value.
		String soapAction = "\"\"";
		huconn.setRequestMethod(REQUEST_METHOD_POST);
		huconn.setRequestProperty(REQUEST_PROP_CONTENT_TYPE, "text/xml; charset=utf-8");
		huconn.setRequestProperty(REQUEST_PROP_SOAP_ACTION, soapAction);
		huconn.setRequestProperty(REQUEST_PROP_ACCEPT, "appication/soap+xml, application/dime, multipart/related, text/*");
		huconn.setRequestProperty(REQUEST_PROP_CACHE_CONTROL, "no-cache");
		huconn.setRequestProperty(REQUEST_PROP_PRAGMA, "no-cache");
		
		// Basic authentication is sent only when both name and password are non-null.
		if (userName != null && password != null) {
			// Base64-encoded HTTP Basic authentication credentials
			String authentication = userName + ":" + password;
			// getBytes() uses the platform default charset, so non-ASCII credentials encode
			// differently across platforms.
			byte[] encodedArr = Base64.encodeBase64(authentication.getBytes());
			String encoded = new String(encodedArr);
			
			huconn.setRequestProperty(REQUEST_PROP_AUTHORIZATION, "Basic " + encoded);
		}
		
		// Must be set before connect, or getOutputStream fails.
		huconn.setDoOutput(true);
		huconn.setDoInput(true);
		
		huconn.connect();
		
		OutputStream os = huconn.getOutputStream();
		serializeToStream(soapEnvelope, os);
		os.close();
		
		InputStream resp = huconn.getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR
				? huconn.getErrorStream() : huconn.getInputStream();
		byte[] bytes = new byte[1024];
		ByteArrayOutputStream buff = new ByteArrayOutputStream(1024);
		int len;
		
		// read returns -1 at end of stream; with a non-empty buffer it never returns 0.
		while ((len = resp.read(bytes)) > 0) {
			buff.write(bytes, 0, len);
		}
		
		huconn.disconnect();
		
		return new ByteArrayInputStream(buff.toByteArray());
	}

	/**
	 * The identity transformer copies the element as-is; its default UTF-8 output matches the
	 * declared Content-type.
	 */
	private void serializeToStream(Element element, OutputStream outputStream) throws STSClientException {
		Source source = new DOMSource(element);
		Result result = new StreamResult(outputStream);
		
		Transformer xformer;
		
		try {
			xformer = TransformerFactory.newInstance().newTransformer();
			xformer.transform(source, result);
		} catch (TransformerException e) {
			throw new STSClientException(e);
		}

	}	

}
