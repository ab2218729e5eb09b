package com.teltatec.sts.clientapi.tokens;

import com.teltatec.sts.clientapi.SecurityTokenException;

import org.w3c.dom.Element;

/**
 * A parsed security token that keeps the XML element it was read from and can name its subject.
 */
public interface Token
{
    /**
     * returns subject identifier
     * @return subject id
     */
    public String getSubjectId();


    /**
     * Returns wrapped xml node
     * @return wrapped xml node
     */
    public Element getRoot() throws SecurityTokenException;


    /**
     * Parses token from given xml
     * @param xmlToken source xml token
     */
    public void parse(Element xmlToken)
            throws SecurityTokenException;
    
}
