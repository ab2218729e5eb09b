/*
 * Creates XML signatures over elements of a DOM document and checks existing ones with Apache XML
 * Security. sign gives each target element a wsu:Id if it lacks one, adds a "#id" reference per
 * element, optionally points KeyInfo at a security token, signs with RSA-SHA1 and appends the
 * Signature to the given security element. While references are digested, the inner resolver finds
 * each target by Id or wsu:Id and records it in signedElements, during both signing and
 * verification.
 */
package com.teltatec.sts.clientapi.utils;

import com.teltatec.sts.clientapi.Constants;
import com.teltatec.sts.clientapi.SecurityTokenException;
import com.teltatec.sts.commonutils.log.LoggingHelper;
import com.teltatec.sts.commonutils.xml.XmlNamespaces;
import com.teltatec.sts.commonutils.xml.easydom.XAttribute;
import com.teltatec.sts.commonutils.xml.easydom.XUtils;

import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DigitalSigner {
    
    private static LoggingHelper    log = new LoggingHelper(DigitalSigner.class, Constants.MSG_RES_FILE_PATH);
    
    /**
     * Filled by XmlResolver whenever a reference resolves; nothing clears it, so entries from
     * every sign and verify on this instance accumulate.
     */
    private List<Element>   signedElements = new ArrayList<Element>(3);
    
    //	Initialize the library. 
    //	Call this method before any other method in the library!
    static {
        // Runs once when the class loads, so it completes before any instance can build an
        // XMLSignature.
        Init.init();
    }
    
    public void sign(Element security, Collection<Element> toSign, PrivateKey key, String idref) throws XMLSecurityException {
        // The private key must be an RSA key to match the algorithm createSignature fixes.
        security.appendChild(createSignature(security.getOwnerDocument(), toSign, key, idref));
    }

    private Element createSignature(Document doc, Collection<Element> toSign, Key key, String idref) throws XMLSecurityException {
        XMLSignature sig = new XMLSignature(doc, null, XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA1,
        Canonicalizer.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
        sig.addResourceResolver(new XmlResolver());
        for (Element e: toSign) {
            
            // DOM gives an empty string for an absent attribute, and null is checked as well; an
            // element without an Id gets a fresh one written into the caller's document before
            // signing.
            String id = e.getAttributeNS(XmlNamespaces.WSU.uri(), "Id");
            if (id == null || id.length() == 0) {
                id = ClientUtils.createIdentifier();
                e.setAttributeNS(XmlNamespaces.WSU.uri(), "wsu:Id", id);
            }
            Transforms transforms = new Transforms(doc); 
            transforms.addTransform(Transforms.TRANSFORM_C14N_EXCL_OMIT_COMMENTS); 
            // Each reference digests its element after exclusive canonicalization without
            // comments; XmlResolver strips the leading '#' before looking the element up.
            sig.addDocument("#" + id, transforms);
        }
        
        if (idref != null) {
            sig.getKeyInfo().addUnknownElement(createKeyInfo(doc, idref));
        }
        // Signing digests every reference, which calls XmlResolver.engineResolve and so adds each
        // target to signedElements.
        sig.sign(key);
        
        return sig.getElement();
    }
    
    private Element createKeyInfo(Document doc, String idref) {
        // Produces a wsse:SecurityTokenReference holding one wsse:Reference whose URI is idref and
        // whose ValueType names an X.509 v3 token, then imports it into doc so it can be attached
        // to the KeyInfo.
        return XUtils
            .element(
                "{http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd}wsse:SecurityTokenReference",
                XUtils.element("{http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd}wsse:Reference", XUtils.attrs(new XAttribute[] {
                    XUtils.attr("ValueType",
                        "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3"),
                    XUtils.attr("URI", idref)}))).importTo(doc);
    }

    public boolean verifyX509Signature(Element signature, PublicKey key) {
        try {
            XMLSignature xmlSignature = new XMLSignature(signature, "");
            // Registered so that "#id" references in the signature are found by Id or wsu:Id and
            // recorded in signedElements.
            xmlSignature.addResourceResolver(new XmlResolver());
            return xmlSignature.checkSignatureValue(key);
        } catch (XMLSecurityException e) {
            log.error("Exception occured during signature validation", e);
            return false;
        }
    }
    
    /**
     * Returns the list of elements resolved as signature references by this signer.
     * 
     * @return  a list of resolved Elements
     */
    public List<Element> getSignedElements() {
        return signedElements;
    }
    
    /**
     * An inner, non-static class so that resolved elements can be recorded on the enclosing
     * signer.
     */
    class XmlResolver extends ResourceResolverSpi {

        @Override
        public XMLSignatureInput engineResolve(Attr uri, String BaseURI) throws ResourceResolverException {
            Element element = getById(uri.getOwnerDocument(), uri.getValue());
            if (element != null) {
                DigitalSigner.this.signedElements.add(element);
            }
            return new XMLSignatureInput(element);
        }

        @Override
        public boolean engineCanResolve(Attr uri, String BaseURI) {
            Element element = getById(uri.getOwnerDocument(), uri.getValue());
            return element != null;
        }
        
        public Element getById(Document doc, String wsuRef) {
            // Example: "#i3Xk" becomes "i3Xk"; a value without a leading '#' is used as is.
            String id = wsuRef.replaceFirst("^#", "");
            // an id containing a quote would break out of the XPath literal
            if (id.indexOf('\'') >= 0) {
                return null;
            }
            // Matches an unprefixed Id or a wsu:Id, relying on XPathEngine's namespace context to
            // resolve the wsu prefix; the first match in document order wins.
            String query = String.format("//*[@Id='%1$s']|//*[@wsu:Id='%1$s']", id);
            List<Element> nodes;
            try {
                nodes = XPathEngine.getNodes(doc.getDocumentElement(), query, "Element");
            } catch (SecurityTokenException e) {
                // engineCanResolve declares no checked exception, so the failure is wrapped in an
                // unchecked one.
                throw new RuntimeException(e);
            }
            return nodes.size() > 0 ? nodes.get(0) : null;
        }
        
    }
}
