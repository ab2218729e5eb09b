/*
 * Holds a SAML 1.1 assertion read from a DOM element. Constructing it with an element runs
 * SamlToken.parse, which calls doParse here. doParse fills the shared fields by XPath queries
 * relative to the assertion, then calls loadAttributes to turn each AttributeStatement/Attribute
 * into a SamlAttribute. Only after that does parse store the element as root. The authentication
 * method and confirmation method are kept only by this 1.1 form.
 */
package com.teltatec.sts.clientapi.tokens.saml;

import com.teltatec.sts.clientapi.SecurityTokenException;
import com.teltatec.sts.clientapi.utils.XPathEngine;

import java.util.List;

import org.w3c.dom.Element;

public class Saml11Token extends SamlToken
{
    /**
     * These fields are set by doParse while the SamlToken constructor is still running. They have
     * no initialisers, so nothing resets them once super() returns; adding "= null" here would
     * wipe the parsed values.
     */
    private String authenticationMethod;
    private String confirmationMethod;

    /**
     * Gets authentication method
     * @return authentication method
     */
    public String getAuthenticationMethod()
    {
        return authenticationMethod;
    }

    protected void setAuthenticationMethod(String value)
    {
        authenticationMethod = value;
    }

    /**
     * Gets confirmation method
     * @return confirmation method
     */
    public String getConfirmationMethod()
    {
        return confirmationMethod;
    }

    protected void setConfirmationMethod(String value)
    {
        confirmationMethod = value;
    }

    /**
     * Saml token uri
     */
    public static final String TOKEN_TYPE = "http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV1.1";

    // XML parsing
    private static final String XPATH_EXPR_ID = "@AssertionID";
    /**
     * In SAML 1.1 the issuer is an attribute of the assertion itself, whereas the 2.0 form reads a
     * child element.
     */
    private static final String XPATH_EXPR_ISSUER = "@Issuer";
    private static final String XPATH_EXPR_ISSUE_INSTANT = "@IssueInstant";
    private static final String XPATH_EXPR_NOT_BEFORE = "saml1:Conditions/@NotBefore";
    private static final String XPATH_EXPR_NOT_ON_OR_AFTER = "saml1:Conditions/@NotOnOrAfter";

    private static final String XPATH_EXPR_AUTH_INSTANT = "saml1:AuthenticationStatement/@AuthenticationInstant";
    private static final String XPATH_EXPR_ATTRIBUTE_GROUP = "saml1:AttributeStatement/saml1:Attribute";

    private static final String XPATH_EXPR_ATTRIBUTE_NAME_QUALIFIER = "saml1:AuthenticationStatement/saml1:Subject/saml1:NameIdentifier/@NameQualifier";
    private static final String XPATH_EXPR_ATTRIBUTE_CONFIRMATION_METHOD = "saml1:AuthenticationStatement/saml1:Subject/saml1:SubjectConfirmation/saml1:ConfirmationMethod";
    private static final String XPATH_EXPR_ATTRIBUTE_AUTH_METHOD = "saml1:AuthenticationStatement/@AuthenticationMethod";
    /**
     * Subject data is looked up inside AuthenticationStatement, not at assertion level.
     */
    private static final String XPATH_EXPR_ATTRIBUTE_NAME_IDENTIFIER = "saml1:AuthenticationStatement/saml1:Subject/saml1:NameIdentifier";

    private static final String XPATH_EXPR_ATTR_NAME = "@AttributeName";
    private static final String XPATH_EXPR_ATTR_NAMESPACE = "@AttributeNamespace";
    private static final String XPATH_EXPR_ATTR_VALUE = "saml1:AttributeValue";
    private static final String XPATH_EXPR_ATTR_VALUE_TYPE = "saml1:AttributeValue/@type";

    /**
     * Constructs Saml11Token from xml node containing it
     * @param xmlToken xml
     * @throws SecurityTokenException parsing error
     */
    public Saml11Token(Element xmlToken)
            throws SecurityTokenException
    {
        // The superclass constructor performs the whole parse before this constructor body runs.
        super(xmlToken);
    }

    public Saml11Token()
    {
        // Leaves every field unset until parse is called.
        super();
    }

    public String getTokenType()
    {
        // Returns the fixed 1.1 profile URI, whatever content was parsed.
        return TOKEN_TYPE;
    }

    /**
     * Loads xml nodes into attribute collection
     * @param attributes attribute nodes 
     * @throws SecurityTokenException parsing error
     */
    protected void loadAttributes(List<Element> attributes)
            throws SecurityTokenException
    {
        // A null or empty list adds nothing, leaving the attribute list empty.
        if ((attributes != null) && (attributes.size() != 0))
        {
            for (Element attribute : attributes)
            {
                SamlAttribute attr = new SamlAttribute();
                attr.setName(attribute.getAttribute("AttributeName"));
                attr.setNameSpace(attribute.getAttribute("AttributeNamespace"));

                // One SamlAttribute with a single value is created per Attribute element, taken
                // from whatever firstElement returns.
                Element value = XPathEngine.firstElement(attribute);
                // Surrounding whitespace is trimmed, so text " admin " is stored as "admin".
                attr.setValue(XPathEngine.textContent(value).trim());
                attr.setValueType(value.getAttribute("type"));
                // Attributes are appended in the order of the list from getNodes.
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
        // The SamlToken constructor passes its argument straight to parse. A null element
        // therefore surfaces here as a SecurityTokenException, not an IllegalArgumentException.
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
                "@IssueInstant"));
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
        // AuthenticationMethod
        setAuthenticationMethod(XPathEngine.getString(xmlToken, XPATH_EXPR_ATTRIBUTE_AUTH_METHOD,
                true, "@AuthenticationMethod"));
        // NameIdentifier
        setNameIdentifier(XPathEngine.getString(xmlToken, XPATH_EXPR_ATTRIBUTE_NAME_IDENTIFIER,
                true, "NameIdentifier"));
        // NameQalifier
        setNameQalifier(XPathEngine.getString(xmlToken, XPATH_EXPR_ATTRIBUTE_NAME_QUALIFIER, false,
                "NameQualifier"));

        // ConfirmationMethod
        setConfirmationMethod(XPathEngine.getString(xmlToken, XPATH_EXPR_ATTRIBUTE_CONFIRMATION_METHOD,
                true, "ConfirmationMethod"));

        //
        // Attributes
        List<Element> attributes = XPathEngine.getNodes(xmlToken,
                XPATH_EXPR_ATTRIBUTE_GROUP, "Attribute");
        // Attributes are read last. parse sets root only after doParse returns, so an exception
        // anywhere in this method leaves root unchanged.
        loadAttributes(attributes);
    }

}
