/*
 * Callback that fills a parent element from one item, called by XElement.foreach with an Iterable.
 */
package com.teltatec.sts.commonutils.xml.easydom;

public interface XRule<E> {
    void apply(XElement parent, E element);
}
