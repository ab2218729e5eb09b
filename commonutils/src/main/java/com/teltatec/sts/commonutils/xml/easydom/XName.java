/*
 * Parsed form of a "{uri}prefix:local" name, used by XElement.attr. Unlike XAttribute and
 * XElement, it keeps only the local part as the name and stores the prefix separately.
 */
package com.teltatec.sts.commonutils.xml.easydom;

public class XName {

    private String prefix;
    private String nsUri;
    private String name;

    public XName(String name) {
        this.name = name;
    }

    public XName(String prefix, String nsUri, String name) {
        this.prefix = prefix;
        this.nsUri = nsUri;
        this.name = name;
    }

    /**
     * Splits at the first colon after the braces. For example, "{urn:a}p:id" gives prefix "p",
     * nsUri "urn:a" and name "id", while "id" gives just the name.
     */
    public static XName parse(String name) {
        String nsUri = null;
        String restOfName = name;
        if (name.startsWith("{")) {
            int endBracket = name.indexOf("}");
            nsUri = name.substring(1, endBracket);
            restOfName = name.substring(endBracket + 1);
        }
        if (restOfName.contains(":")) {
            int colon = restOfName.indexOf(":");
            String prefix = restOfName.substring(0, colon);
            String lName = restOfName.substring(colon + 1);
            return new XName(prefix, nsUri, lName);
        }
        // Without a colon the prefix stays null, so hasPrefix is false.
        return new XName(null, nsUri, restOfName);
    }

    public boolean hasNamespace() {
        return nsUri != null;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getNsUri() {
        return nsUri;
    }

    public String getName() {
        return name;
    }

    public boolean hasPrefix() {
        return prefix != null;
    }

    @Override
    public String toString() {
        return "XName{" +
                "prefix='" + prefix + '\'' +
                ", nsUri='" + nsUri + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
