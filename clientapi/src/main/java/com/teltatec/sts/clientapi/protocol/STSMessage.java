package com.teltatec.sts.clientapi.protocol;

import com.teltatec.sts.clientapi.STSClientException;
import com.teltatec.sts.clientapi.model.RequestSecurityTokenData;
import com.teltatec.sts.clientapi.utils.ClientUtils;
import com.teltatec.sts.clientapi.utils.DigitalSigner;
import com.teltatec.sts.commonutils.xml.XmlNamespaces;
import com.teltatec.sts.commonutils.xml.easydom.XElement;
import com.teltatec.sts.commonutils.xml.easydom.XUtils;

import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.x500.X500PrivateCredential;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Request Security Token Message
 *
 */
public class STSMessage {
    
    /**
     * soapMessage is the editable builder form; message is the DOM built from it, set by
     * createRstElement or sign, and is where tokens and signatures are written afterwards.
     */
    private SoapMessage soapMessage;
    /**
     * Tokens waiting to be copied into the Security header when a Document is built; null until
     * the first addSecurityToken.
     */
    private List<Element> securityTokens;
    private Document message;

    public STSMessage(String wsaAction) throws STSClientException {
        soapMessage = new SoapMessage();
        String created = ClientUtils.nowUtc();
        // Created and Expires are both computed once, when this object is built, with Expires from
        // ClientUtils.nowUtcPlus(5).
        String expires = ClientUtils.nowUtcPlus(5);
        // Action
        XElement action = XUtils.element("{http://www.w3.org/2005/08/addressing}wsa:Action", wsaAction);
        // The Action gets its own wsu:Id, as do the Timestamp and the Body, all three being the
        // elements sign signs.
        action.add(XUtils.attr("{http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd}wsu:Id", ClientUtils.createIdentifier()));
        soapMessage.addHeader(action);
        // Security header
        XElement securityHeader = XUtils.element("{http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd}wsse:Security",
                XUtils.attr("{http://schemas.xmlsoap.org/soap/envelope/}soap:mustUnderstand", "1"),
                XUtils.element("{http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd}wsu:Timestamp",
                    XUtils.attr("{http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd}wsu:Id", ClientUtils.createIdentifier()),
                    XUtils.element("{http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd}wsu:Created", created),
                    XUtils.element("{http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd}wsu:Expires", expires)
                )
        );
        soapMessage.addHeader(securityHeader);
    }
    
    
    /**
     * Set security token
     * @param token
     * @throws STSClientException
     */
    public void addSecurityToken(Element token) throws STSClientException {
        if (token == null) {
            throw new IllegalArgumentException("Token mustn't be null");
        }
        if (securityTokens == null) {
            securityTokens = new ArrayList<Element>();
        }
        securityTokens.add(token);
        if (message != null) {
            Element securityElement = getSecurityElement(message);
            addToken(securityElement, token);
        }
    }
    
    /**
     * Sign message
     * @param credential
     * @param certTokenId ID of the certificate token which will be used for signing
     * @throws STSClientException
     */
    public void sign(X500PrivateCredential credential, String certTokenId) throws STSClientException {
        // A null credential leaves the message unsigned without any error.
        if (credential == null) {
            return;
        }
        // When called before createRstElement, sign builds and stores the Document itself, which
        // then has no RequestSecurityToken in its Body and blocks a later createRstElement.
        if (message == null) {
            message = this.toDocument();
        }
        
        DigitalSigner digitalSigner = new DigitalSigner();
        Element securityHeaderElement = getSecurityElement(message);
        // Create list of elements to be signed
        List<Element> toSign = new ArrayList<Element>();
        // getElement returns the first matching element in document order, or null when none
        // exists.
        toSign.add(getElement(message, XmlNamespaces.SOAP.uri(), "Body"));
        Element action = getElement(message, "http://www.w3.org/2005/08/addressing", "Action");
        toSign.add(action);
        toSign.add(getElement(message, 
                      XmlNamespaces.WSU.uri(),
                      "Timestamp"));
        // Only XMLSecurityException is caught and rewrapped as STSClientException.
        try {
            // Sign message
            digitalSigner.sign(securityHeaderElement, toSign, credential.getPrivateKey(), certTokenId);
        }
        catch(XMLSecurityException e) {
            throw new STSClientException("XML Signature exception", e);
        }
    }

    SoapMessage getSoapMessage() {
        return soapMessage;
    }
    
    /**
     * 
     * Transform this STSMessage instance into org.w3c.dom.Document. The whole 
     * message serialized and parsed again to correctly assign proper namespaces
     * to the elements. Parsed document serves as basis for calculating XML signatures.
     * 
     * @throws STSClientException 
     */
    public Document toDocument() throws STSClientException {
        // Before message is set, each call builds a new Document from soapMessage; after that the
        // stored Document is returned as is, so later additions to soapMessage never reach it.
        if (message != null)
            return message; 
        
        Document result = soapMessage.getSoapEnvelope().toDocument();
        
        // Insert security tokens into header
        if (securityTokens != null) {
            // Tokens are inserted into this intermediate Document, so they pass through the same
            // serialize-and-reparse step as the rest of the envelope.
            Element securityElement = getSecurityElement(result);
            for (Element securityToken : securityTokens) {
                addToken(securityElement, securityToken);
            }
        }
        return serialize(result.getDocumentElement());
    }
    
    /**
     * Writes the element through an identity Transformer into a char buffer and parses it back
     * with a namespace-aware DocumentBuilder, yielding a fresh Document whose nodes are not those
     * of the input; any failure in either step becomes an STSClientException.
     */
    private Document serialize(Element element) throws STSClientException {
        Source source = new DOMSource(element);
        CharArrayWriter writer = new CharArrayWriter();
        Result result = new StreamResult(writer);
        try {
            Transformer xformer = TransformerFactory.newInstance().newTransformer();
            xformer.transform(source, result);
            // parsing
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            return builder.parse(new InputSource(new CharArrayReader(writer.toCharArray())));
        }
        catch (Exception e) {
            throw new STSClientException(e);
        }
    }
    
    private void addToken(Element securityElement, Element securityToken) {
        // importNode with deep set to true copies the token and its subtree into the target
        // Document, since a node owned by another Document cannot be appended directly.
        Node node = securityElement.getOwnerDocument().importNode(securityToken, true);
        securityElement.appendChild(node);
    }
    
    private Element getSecurityElement(Document document) {
        return getElement(document, 
              XmlNamespaces.WSSE.uri(),
              "Security");
    }
    
    /**
     * getElementsByTagNameNS searches the whole document in document order; item(0) gives null
     * when nothing matches.
     */
    private Element getElement(Document document, String namespaceURI, String localName) {
        NodeList nameNS = document.getElementsByTagNameNS(namespaceURI, localName);
        return (Element)nameNS.item(0);
    }
    
    /**
     * Creates RequestSecurityToken element for issue token request or for token validation
     * @param rstData
     * @param token
     * @param tokenType
     * @throws STSClientException
     */
    public void createRstElement(RequestSecurityTokenData rstData, Element token, String tokenType, SecurityTokenReferenceFactory referenceFactory) throws STSClientException {
        // The RST can be created only once and only before sign has stored a Document.
        if (message != null) {
            throw new IllegalStateException("RST is already created.");
        }
        RequestSecurityToken rst = new RequestSecurityToken(rstData);
        rst.putRstElement(soapMessage, token, referenceFactory, tokenType);
        // From here on message is the working copy that addSecurityToken and sign edit.
        message = this.toDocument();
    }
}
