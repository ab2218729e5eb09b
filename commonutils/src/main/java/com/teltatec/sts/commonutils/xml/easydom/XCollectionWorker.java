/*
 * Turns a collection into the array of child elements that XElement's collection constructor
 * attaches.
 */
package com.teltatec.sts.commonutils.xml.easydom;

import java.util.Collection;

public interface XCollectionWorker<T> {
    XElement[] EMPTY_XXELEMENT_ARRAY = new XElement[0];

    XElement[] work(Collection<T> aCollection);
}
