package com.teltatec.sts.clientapi.utils;

import com.teltatec.sts.commonutils.xml.XmlUtils;

import org.w3c.dom.Element;

public class StringUtils {

    /**
     * Returns the element as indented text.
     */
    public String prettyPrint(Element element) {
        return XmlUtils.prettyPrint(element);
    }
}
