package com.teltatec.sts.clientapi.protocol;

import com.teltatec.sts.commonutils.xml.XmlNamespaces;
import com.teltatec.sts.commonutils.xml.easydom.XElement;
import com.teltatec.sts.commonutils.xml.easydom.XUtils;

import org.w3c.dom.Element;

/**
 * References a token by the value of its id attribute: a wsse:SecurityTokenReference holding a
 * wsse:KeyIdentifier, as the SAML token profile does for assertions.
 */
class KeyIdentifierReference implements SecurityTokenReference {
    
    private String idAttribute;
    private String valueType;
    
    KeyIdentifierReference(String idAttribute, String valueType) {
        this.idAttribute = idAttribute;
        this.valueType = valueType;
    }

    public void referenceToken(XElement refElement, Element tokenElement) {
        refElement.add(XUtils.element("{" + XmlNamespaces.WSSE.uri() + "}wsse:SecurityTokenReference",
                XUtils.element("{" + XmlNamespaces.WSSE.uri() + "}wsse:KeyIdentifier", 
                        tokenElement.getAttribute(idAttribute), XUtils.attr("ValueType", valueType))));
    }

    public String getTokenType() {
        return null;
    }
}
