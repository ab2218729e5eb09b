/*
 * Callback that XElement.foreach runs on each element its XPath expression selects.
 */
package com.teltatec.sts.commonutils.xml.easydom;

public interface XAction {
    void apply(XElement ele);
}
