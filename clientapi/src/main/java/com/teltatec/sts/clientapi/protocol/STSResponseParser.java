/*
 * Turns the STS response stream into its RequestSecurityTokenResponse element. parse reads the XML
 * and, when the Body holds a SOAP Fault, keeps it as a SoapFault and returns null. Otherwise it
 * checks the Timestamp window, then the XML signature if an STS certificate is given, and that the
 * Timestamp and Body are among the signed elements. Finally it returns the first
 * RequestSecurityTokenResponse in the Body, so callers must consult getSoapFault when null comes
 * back.
 */
package com.teltatec.sts.clientapi.protocol;

import com.teltatec.sts.clientapi.STSClientException;
import com.teltatec.sts.clientapi.model.SoapFault;
import com.teltatec.sts.clientapi.model.Timestamp;
import com.teltatec.sts.clientapi.utils.DigitalSigner;
import com.teltatec.sts.clientapi.utils.XPathEngine;
import com.teltatec.sts.commonutils.xml.XmlNamespaces;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class verifies the signature of the RSTR received from STS and parses the 
 * embedded RSTR element from the Body of SOAP message.
 */
public class STSResponseParser {
    
    private static final String REQUESTED_SECURITY_TOKEN_RESPONSE_ELEMENT = "RequestSecurityTokenResponse";
    private static final String SOAP_FAULT_ELEMENT = "Fault";
    private static final String FAULTCODE_ELEMENT = "faultcode";
    
    /**
     * Assigned only when parse meets a Fault and never cleared by later calls.
     */
    private SoapFault soapFault;

    public Element parse(InputStream respStream, X509Certificate stsCertificate) throws STSClientException {
        // The reference time is taken before the stream is read.
        Date now = new Date();
        Element soapResponseElement = readResponse(respStream);
        
        // Check if a SOAP Fault is returned
        Element soapFaultElement = XPathEngine.getElement(soapResponseElement, "soap:Body/soap:"+SOAP_FAULT_ELEMENT, false, "");
        // A Fault ends parsing before any timestamp or signature check.
        if (soapFaultElement != null) {
            soapFault = new SoapFault(soapFaultElement);
            return null;
        }            
        
        // Verify timestamp
        Element ts = XPathEngine.getElement(soapResponseElement, "soap:Header/wsse:Security/wsu:Timestamp", true, "Timestamp");
        Timestamp timestamp = new Timestamp();
        timestamp.setXml(ts);
        // No clock skew is allowed: with now at 12:00:00, a Created of 12:00:01 or an Expires of
        // 11:59:59 is rejected.
        if (timestamp.getCreated().after(now)) {
            throw new STSClientException("Creation date in future. Timestamp validation failed.");
        }
        if (timestamp.getExpires().before(now)) {
            throw new STSClientException("Message already expired. Timestamp validation failed.");
        }

        // Verify signature
        List<Element> signedElements = null;
        // Without a certificate no signature is checked and signedElements stays null, which also
        // turns off both signed-element checks below.
        if (stsCertificate != null) {
            // Signature verification
            DigitalSigner digitalSigner = new DigitalSigner();
            Element signature = XPathEngine.getElement(soapResponseElement, "soap:Header/wsse:Security/ds:Signature", true, "Xml Signature");
            boolean signatureValid = digitalSigner.verifyX509Signature(signature, stsCertificate.getPublicKey());

            if(!signatureValid) {
              throw new STSClientException("Signature in RSTR is not valid");
            }
            // Read from the same DigitalSigner right after verifyX509Signature, so the list
            // belongs to the signature just verified.
            signedElements = digitalSigner.getSignedElements();
        }

        // Requiring the Timestamp in the signed set ties the verified signature to the time window
        // checked above.
        if (signedElements != null && !signedElements.contains(ts)) {
            throw new STSClientException("Timestamp is not signed");
        }
        
        Element body = XPathEngine.getSubElement(soapResponseElement, XmlNamespaces.SOAP.uri(), "Body");
        if (body == null) {
            throw new STSClientException("Wrong STS response");
        }
        if (signedElements != null && !signedElements.contains(body)) {
            throw new STSClientException("Body is not signed");
        }

        // Only the first RequestSecurityTokenResponse in the Body is returned; a Body without one
        // is reported as a wrong response.
        Element elementRSTR = XPathEngine.getFirstWstElement(body, REQUESTED_SECURITY_TOKEN_RESPONSE_ELEMENT);
        if (elementRSTR == null) {
            throw new STSClientException("Wrong STS response");
        }
        return elementRSTR;
    }

    /**
     * Parses the whole stream into a namespace-aware DOM; each of the three checked exceptions,
     * including one from setFeature, is rewrapped as STSClientException.
     */
    private Element readResponse(InputStream respStream) throws STSClientException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc;
        try {
            // SOAP messages carry no DTD; reject it to prevent external entity resolution
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = dbf.newDocumentBuilder();
            doc = builder.parse(new InputSource(respStream));
        }
        catch (ParserConfigurationException e) {
            throw new STSClientException(e);
        }
        catch (SAXException e) {
            throw new STSClientException(e);
        }
        catch (IOException e) {
            throw new STSClientException(e);
        }
        return doc.getDocumentElement();
    }

    public SoapFault getSoapFault() {
        return soapFault;
    }
}
