/*
 * Stand-in for the DOM to SAAJ converter of an outside library that no package registry serves.
 * It hands the conversion on to SAAJ.
 */
package org.apache.ws.util.helper;

import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;

import org.w3c.dom.Element;

public class Dom2SaajConverter {

    /**
     * Returns a SAAJ copy of the DOM element with its attributes and descendants.
     */
    public SOAPElement toSOAPElement(Element element) throws SOAPException {
        return SOAPFactory.newInstance().createElement(element);
    }
}
