/*
 * Holds one attribute read from a SAML assertion as plain strings set through setters; nothing
 * here checks or converts the values.
 */
package com.teltatec.sts.clientapi.tokens.saml;

/**
 * One attribute of a SAML assertion's attribute statement.
 */
public class SamlAttribute {

    private String name;
    /**
     * The attribute's namespace, for example urn:example:attributes in a SAML 1.1 assertion.
     */
    private String nameSpace;
    /**
     * May stay null, as for an attribute that has no value.
     */
    private String value;
    private String valueType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameSpace() {
        return nameSpace;
    }

    public void setNameSpace(String nameSpace) {
        this.nameSpace = nameSpace;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }
}
