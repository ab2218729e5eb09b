/*
 * Holds a SOAP envelope with a Header and a Body as easydom XElements, which STSMessage fills and
 * then turns into a DOM Document. extractBody and extractHeader work on an already built DOM
 * Document and return its single Body or Header element.
 */
package com.teltatec.sts.clientapi.protocol;

import com.teltatec.sts.clientapi.utils.ClientUtils;
import com.teltatec.sts.commonutils.xml.easydom.XElement;
import com.teltatec.sts.commonutils.xml.easydom.XUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * SOAP message within STS protocol
 *
 */
public class SoapMessage {
    
    /**
     * Header and body are kept as fields and handed to the envelope, so addHeader and
     * addBodyElement append to the same objects the envelope holds.
     */
    private XElement soapEnvelope;
    private XElement soapHeader = XUtils.element("{http://schemas.xmlsoap.org/soap/envelope/}soap:Header");
    private XElement soapBody = XUtils.element("{http://schemas.xmlsoap.org/soap/envelope/}soap:Body");
    
    public SoapMessage() {
        // The Body gets a generated wsu:Id, like the Action and Timestamp it is signed together
        // with in STSMessage.
        soapBody.add(XUtils.attr("{http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd}wsu:Id", ClientUtils.createIdentifier()));
        
        soapEnvelope = XUtils.element("{http://schemas.xmlsoap.org/soap/envelope/}soap:Envelope",
               new XElement[]{soapHeader, soapBody});
    }
    
    public XElement getSoapEnvelope() {
        return soapEnvelope;
    }
    
    public void addHeader(XElement header) {
        soapHeader.add(header);
    }
    
    public void addBodyElement(XElement rst) {
        soapBody.add(rst);
    }
    

	public Element extractBody(Document envelope) {
        // getElementsByTagNameNS searches all descendants, so a Body nested deeper also counts;
        // zero matches or several both give null.
        NodeList list = envelope.getDocumentElement().getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body");
        if(list.getLength() != 1)
            return null;
        Node node = list.item(0);
        if(node.getNodeType() != Node.ELEMENT_NODE) {
            return null;
        }
        return (Element) node;
    }


    /**
     * Same single-match rule as extractBody, applied to Header.
     */
    public Element extractHeader(Document envelope) {
        NodeList list = envelope.getDocumentElement().getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Header");
        if(list.getLength() != 1)
            return null;
        Node node = list.item(0);
        if(node.getNodeType() != Node.ELEMENT_NODE) {
            return null;
        }
        return (Element) node;
    }

}
