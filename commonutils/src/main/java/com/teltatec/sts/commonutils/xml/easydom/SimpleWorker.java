/*
 * Wraps each string of the collection in an element named "string" holding that string as its
 * text, keeping iteration order, so a list of strings can become an element's children.
 */
package com.teltatec.sts.commonutils.xml.easydom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SimpleWorker implements XCollectionWorker<String> {

    @Override
    public XElement[] work(Collection<String> aCollection) {
        List<XElement> tList = new ArrayList<XElement>();
        for (String tString : aCollection) {
            tList.add(new XElement("string", tString));
        }
        return tList.toArray(EMPTY_XXELEMENT_ARRAY);
    }
}
