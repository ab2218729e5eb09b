package com.teltatec.sts.clientapi.tokens.saml;

import com.teltatec.sts.clientapi.SecurityTokenException;
import com.teltatec.sts.clientapi.tokens.Token;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Fields shared by SAML assertions. Subclasses fill them in doParse.
 */
public abstract class SamlToken implements Token {

    private Element root;
    private String id;
    private String issuer;
    private Calendar issueInstant;
    private Calendar notBefore;
    private Calendar notOnOrAfter;
    private Calendar authenticationInstant;
    private String nameIdentifier;
    private String nameQalifier;
    /**
     * Never null. Attributes are only appended and never cleared, so repeated parse calls
     * accumulate them.
     */
    private List attributes = new LinkedList();

    /**
     * Returns saml attributes
     * @return attribute collection
     */
    public List getAttributes() {
        // Returns the live list, not a copy, so changes made by the caller show up in the token.
        return attributes;
    }

    /**
     * Adds saml attribute; null is ignored
     * @param attribute attribute to add
     */
    protected void addAttributes(SamlAttribute attribute) {
        if (attribute != null) {
            attributes.add(attribute);
        }
    }

    /**
     * Returns authentication instant
     * @return authentication instant
     */
    public Calendar getAuthenticationInstant() {
        return authenticationInstant;
    }

    protected void setAuthenticationInstant(Calendar value) {
        authenticationInstant = value;
    }

    /**
     * Gets Assertion Id
     */
    public String getId() {
        return id;
    }

    protected void setId(String value) {
        id = value;
    }

    /**
     * Gets issue instant
     */
    public Calendar getIssueInstant() {
        return issueInstant;
    }

    protected void setIssueInstant(Calendar value) {
        issueInstant = value;
    }

    /**
     * Gets Issuer
     */
    public String getIssuer() {
        return issuer;
    }

    protected void setIssuer(String value) {
        issuer = value;
    }

    /**
     * Gets Not Before
     */
    public Calendar getNotBefore() {
        return notBefore;
    }

    protected void setNotBefore(Calendar value) {
        notBefore = value;
    }

    /**
     * Gets Not On Or After
     */
    public Calendar getNotOnOrAfter() {
        return notOnOrAfter;
    }

    protected void setNotOnOrAfter(Calendar value) {
        notOnOrAfter = value;
    }

    protected void setNameIdentifier(String value) {
        nameIdentifier = value;
    }

    protected void setNameQalifier(String value) {
        nameQalifier = value;
    }

    public String getNameIdentifier() {
        return nameIdentifier;
    }

    public String getNameQalifier() {
        return nameQalifier;
    }

    /**
     * Returns subject id
     *
     * @return name identifier and name qualifier joined by "@"
     */
    public String getSubjectId() {
        // Null parts print as "null": with a name identifier of "user1" and no qualifier, the
        // result is "user1@null".
        return getNameIdentifier() + "@" + getNameQalifier();
    }

    public SamlToken() {
    }

    /**
     * Constructs SAML token from xml node containing it
     *
     * @param xmlToken token xml
     * @throws SecurityTokenException token parsing error
     */
    public SamlToken(Element xmlToken)
            throws SecurityTokenException {
        // Runs the subclass doParse before subclass field initializers run. Subclass fields set in
        // doParse must have no initializers, or those initializers would overwrite the parsed
        // values.
        parse(xmlToken);
    }

    public abstract String getTokenType();

    public Element getRoot() {
        return root;
    }

    /**
     * Parses xml token
     *
     * @param xmlToken xml token
     */
    protected abstract void doParse(Element xmlToken)
            throws SecurityTokenException;

    /**
     * Parse given xml and populate all properties
     *
     * @param xmlToken source xml token
     */
    public void parse(Element xmlToken)
            throws SecurityTokenException {

        // root is set only after doParse returns. A failed parse keeps the previous root, which is
        // null for a new token.
        doParse(xmlToken);
        root = xmlToken;
    }
}
