/*
 * Answers XPath prefix lookups from a caller-supplied prefix-to-URI map, with a reverse map built
 * once at construction for URI-to-prefix lookups.
 */
package com.teltatec.sts.commonutils.xml.easydom;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;

public class XNamespaceContext implements NamespaceContext {

    private Map<String, String> prefixToUri = new HashMap<String, String>();
    private Map<String, String> uriToPrefix = new HashMap<String, String>();

    public XNamespaceContext(Map<String, String> nsMapping) {

        // The caller's map is kept as it is, not copied, so later changes reach getNamespaceURI
        // but not the reverse map built here.
        prefixToUri = nsMapping;
        uriToPrefix = invert(prefixToUri);
    }

    public String getNamespaceURI(String prefix) {
        return prefixToUri.get(prefix);
    }

    public String getPrefix(String uri) {
        return uriToPrefix.get(uri);
    }

    public Iterator getPrefixes(String uri) {
        // Always yields exactly one entry, which is null when the URI has no prefix.
        return Collections.singletonList(uriToPrefix.get(uri)).iterator();
    }

    /**
     * When two prefixes share a URI, the one iterated last wins. A null mapping leaves the reverse
     * map null too.
     */
    private Map<String, String> invert(Map<String, String> map) {
        if (map == null) return null;
        Map<String, String> inverted = new HashMap<String, String>(map.size());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            inverted.put(entry.getValue(), entry.getKey());
        }
        return inverted;
    }

}
