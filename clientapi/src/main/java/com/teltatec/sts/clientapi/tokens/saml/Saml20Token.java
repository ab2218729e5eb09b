/*
 * Holds a SAML 2.0 assertion read from a DOM element. Constructing it with an element goes through
 * SamlToken.parse, which calls doParse here. doParse fills the shared fields plus audience,
 * authentication context class reference and subject locality address, using XPath queries
 * relative to the assertion. It then calls loadAttributes for each AttributeStatement/Attribute,
 * and parse finally stores the element as root.
 */
package com.teltatec.sts.clientapi.tokens.saml;

import com.teltatec.sts.clientapi.SecurityTokenException;
import com.teltatec.sts.clientapi.utils.XPathEngine;

import java.util.List;

import org.w3c.dom.Element;

public class Saml20Token extends SamlToken
{
    /**
     * Set by doParse during the superclass constructor. These fields must stay without
     * initialisers, or the parsed values would be reset after super() returns.
     */
    private String audience;
    private String subjLocalityAddr;

    private String authnContextClassRef;

    /**
     * Audience
     */
    public String getAudience()
    {
        return audience;
    }

    protected void setAudience(String audience)
    {
        this.audience = audience;
    }

    /**
     * Gets authentication context class reference
     * @return authentication context class reference
     */
    public String getAuthnContextClassRef()
    {
        return authnContextClassRef;
    }

    protected void setAuthnContextClassRef(String authnContextClassRef)
    {
        this.authnContextClassRef = authnContextClassRef;
    }

    /**
     * Gets subject locality address
     * @return subject locality address
     */
    public String getSubjLocalityAddr()
    {
        return subjLocalityAddr;
    }

    protected void setSubjLocalityAddr(String value)
    {
        subjLocalityAddr = value;
    }

    /**
     * Saml token uri
     */
    public static final String TOKEN_TYPE = "http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV2.0";

    // XML parsing
    private static final String XPATH_EXPR_ID = "@ID";
    /**
     * In 2.0 the issuer is a child element, while the 1.1 form reads an attribute.
     */
    private static final String XPATH_EXPR_ISSUER = "saml:Issuer";
    private static final String XPATH_EXPR_ISSUE_INSTANT = "@IssueInstant";
    private static final String XPATH_EXPR_NOT_BEFORE = "saml:Conditions/@NotBefore";
    private static final String XPATH_EXPR_NOT_ON_OR_AFTER = "saml:Conditions/@NotOnOrAfter";

    private static final String XPATH_EXPR_AUTH_INSTANT = "saml:AuthnStatement/@AuthnInstant";
    /**
     * The subject sits directly under the assertion here, not inside the authentication statement
     * as in the 1.1 form.
     */
    private static final String XPATH_EXPR_ATTRIBUTE_NAME_IDENTIFIER = "saml:Subject/saml:NameID";
    private static final String XPATH_EXPR_ATTRIBUTE_NAME_QUALIFIER = "saml:Subject/saml:NameID/@NameQualifier";
    private static final String XPATH_EXPR_ATTRIBUTE_GROUP = "saml:AttributeStatement/saml:Attribute";

    private static final String XPATH_EXPR_ATTRIBUTE_AUDIENCE = "saml:Conditions/saml:AudienceRestriction/saml:Audience";
    private static final String XPATH_EXPR_ATTRIBUTE_AUTHN_CONTEXT_CLASS_REF = "saml:AuthnStatement/saml:AuthnContext/saml:AuthnContextClassRef";
    /**
     * Only the Address attribute of SubjectLocality is kept.
     */
    private static final String XPATH_EXPR_ATTRIBUTE_SUBJECT_LOCALITY_ADDRESS = "saml:AuthnStatement/saml:SubjectLocality/@Address";

    private static final String XPATH_EXPR_ATTR_NAME = "@Name";
    private static final String XPATH_EXPR_ATTR_VALUE = "saml:AttributeValue";
    private static final String XPATH_EXPR_ATTR_VALUE_TYPE = "saml:AttributeValue/@type";

    /**
     * Constructs Saml20Token from xml node containing it
     * 
     * @param xmlToken token xml
     * @throws SecurityTokenException SecurityToken
     */
    public Saml20Token(Element xmlToken)
            throws SecurityTokenException
    {
        // The superclass constructor performs the whole parse before this body runs.
        super(xmlToken);
    }

    public Saml20Token()
    {
        // Leaves every field unset until parse is called.
        super();
    }

    public String getTokenType()
    {
        // Returns the fixed 2.0 profile URI, whatever content was parsed.
        return TOKEN_TYPE;
    }

    /**
     * Loads xml nodes into attribute collection
     * 
     * @param attributes attribute nodes
     * @throws SecurityTokenException parsing error
     */
    protected void loadAttributes(List<Element> attributes)
            throws SecurityTokenException
    {
        // A null or empty list adds nothing.
        if ((attributes != null) && (attributes.size() != 0))
        {
            for (Element attribute : attributes)
            {
                SamlAttribute attr = new SamlAttribute();
                // Only Name is read; setNameSpace is never called for 2.0 attributes.
                attr.setName(attribute.getAttribute("Name"));
                Element value = XPathEngine.firstElement(attribute);
                // An Attribute with no value element is still added, carrying only its name.
                if (value != null)
                {
                    // Unlike the 1.1 parser, the text is not trimmed, so " admin " stays " admin
                    // ".
                    attr.setValue(XPathEngine.textContent(value));
                    attr.setValueType(value.getAttribute("type"));
                }
                addAttributes(attr);
            }
        }
    }

    /**
     * Parses xml token
     * 
     * @param xmlToken xml token
     */
    protected void doParse(Element xmlToken)
            throws SecurityTokenException
    {
        // A null element passed through the SamlToken constructor reaches this check and becomes a
        // SecurityTokenException.
        if (xmlToken == null)
        {
            throw new SecurityTokenException("Token is not found");
        }

        // Id
        setId(XPathEngine.getString(xmlToken, XPATH_EXPR_ID, true, "AssertionID"));
        // Issuer
        setIssuer(XPathEngine.getString(xmlToken, XPATH_EXPR_ISSUER, true, "Issuer"));
        // IssueInstant
        setIssueInstant(XPathEngine.getCalendar(xmlToken, XPATH_EXPR_ISSUE_INSTANT,
                "IssueInstant"));
        // NotBefore
        setNotBefore(XPathEngine.getCalendar(xmlToken, XPATH_EXPR_NOT_BEFORE,
                "NotBefore"));
        // NotOnOrAfter
        setNotOnOrAfter(XPathEngine.getCalendar(xmlToken, XPATH_EXPR_NOT_ON_OR_AFTER,
                "NotOnOrAfter"));
        // AuthenticationInstant
        setAuthenticationInstant(XPathEngine.getCalendar(xmlToken,
                XPATH_EXPR_AUTH_INSTANT,
                "AuthenticationInstant"));

        // NameIdentifier
        setNameIdentifier(XPathEngine.getString(xmlToken, XPATH_EXPR_ATTRIBUTE_NAME_IDENTIFIER,
                true, "NameIdentifier"));
        // NameQalifier
        setNameQalifier(XPathEngine.getString(xmlToken, XPATH_EXPR_ATTRIBUTE_NAME_QUALIFIER, false,
                "NameQualifier"));

        // Audience
        setAudience(XPathEngine.getString(xmlToken, XPATH_EXPR_ATTRIBUTE_AUDIENCE, false, "Audience"));

        // AuthnContextClassRef
        setAuthnContextClassRef(XPathEngine.getString(xmlToken,
                XPATH_EXPR_ATTRIBUTE_AUTHN_CONTEXT_CLASS_REF, true, "AuthnContextClassRef"));

        // SubjectLocality
        setSubjLocalityAddr(XPathEngine.getString(xmlToken, XPATH_EXPR_ATTRIBUTE_SUBJECT_LOCALITY_ADDRESS,
                false,
                "Address"));

        //
        // Attributes
        List<Element> attributes = XPathEngine.getNodes(xmlToken,
                XPATH_EXPR_ATTRIBUTE_GROUP, "Attribute");
        // Attributes are read last. Because parse assigns root only after doParse returns, any
        // exception in this method leaves root unchanged.
        loadAttributes(attributes);
    }

}
