/*
 * Holds an attribute value and a name that may be written as "{uri}local"; parse splits off the
 * braced part as the namespace, and a plain name leaves the namespace null.
 */
package com.teltatec.sts.commonutils.xml.easydom;

public class XAttribute {
    private String name;
    private final String value;
    private String ns;

    public XAttribute(String name, String value) {
        this.value = value;
        parse(name);
    }

    private void parse(String name) {
        if (name.startsWith("{")) {
            int endBracket = name.indexOf("}");
            // For example, "{urn:a}id" gives ns "urn:a" and name "id".
            ns = name.substring(1, endBracket);
            this.name = name.substring(endBracket + 1);
        } else {
            this.name = name;
        }
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getNs() {
        return ns;
    }

    public boolean hasNamespace() {
        return ns != null;
    }
}
