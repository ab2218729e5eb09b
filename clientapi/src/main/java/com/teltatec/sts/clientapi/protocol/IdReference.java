/*
 * Builds a reference to a token elsewhere in the same message. The reference points at the token's
 * wsu:Id through a fragment URI and is tagged with the value type given at construction.
 */
package com.teltatec.sts.clientapi.protocol;

import com.teltatec.sts.commonutils.xml.XmlNamespaces;
import com.teltatec.sts.commonutils.xml.easydom.XElement;
import com.teltatec.sts.commonutils.xml.easydom.XUtils;

import org.w3c.dom.Element;

/**
 * References a token in the same message by its wsu:Id: a wsse:SecurityTokenReference holding a
 * wsse:Reference with URI "#id".
 */
class IdReference implements SecurityTokenReference {
    
    private String valueType;
    
    IdReference(String valueType) {
        this.valueType = valueType;
    }

    public void referenceToken(XElement refElement, Element tokenElement) {
        // The Id is read as a wsu-qualified attribute, so an Id attribute without that namespace
        // is not found.
        String id = tokenElement.getAttributeNS(XmlNamespaces.WSU.uri(), "Id");
        refElement.add(XUtils.element("{" + XmlNamespaces.WSSE.uri() + "}wsse:SecurityTokenReference",
                XUtils.element("{" + XmlNamespaces.WSSE.uri() + "}wsse:Reference", 
                        XUtils.attrs(XUtils.attr("URI", "#" + id), XUtils.attr("ValueType", valueType)))));
    }

    /**
     * This reference reports no token type of its own.
     */
    public String getTokenType() {
        return null;
    }
}
