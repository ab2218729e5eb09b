package com.teltatec.sts.interceptors.wstrust;

import com.teltatec.sts.clientapi.STSClient;
import com.teltatec.sts.clientapi.STSClientException;
import com.teltatec.sts.clientapi.SecurityTokenException;
import com.teltatec.sts.clientapi.model.RequestSecurityTokenData;
import com.teltatec.sts.clientapi.model.STSResponse;
import com.teltatec.sts.clientapi.model.SoapFault;
import com.teltatec.sts.clientapi.tokens.Token;
import com.teltatec.sts.clientapi.tokens.TokenFactory;
import com.teltatec.sts.clientapi.tokens.saml.SamlToken;
import com.teltatec.sts.clientapi.tokens.wsse.UsernameToken;
import com.teltatec.sts.interceptors.utils.InterceptorException;

import java.io.IOException;
import java.net.MalformedURLException;

import org.w3c.dom.Element;

/**
 * This class is responsible for obtaining a user SAML token from the STSServer
 * The token containting only user's login in the Subject tag
 */
public class TokenReceiver {


    /**
     * The token type requested from the PassThrough Service
     */
    private String requestedTokenType;


    private STSClient client;
    private Object authMethod;

    /**
     * @param ptEndpoint        The URL in the format <protocol>://<host>:<port>/<path> to PassThrough Service
     * @param requestorId       Defines the attribute that will be used to authenticate to the PassThrough Service
     * @param requestorPassword Defines the attribute that will be used to authenticate to the PassThrough Service
     * @param httpAuth          Defines whether to use HTTP basic authentication
     * @throws MalformedURLException If can't create an instance of a PassThrough Service
     */
    public TokenReceiver(String ptEndpoint,
                         String requestorId,
                         String requestorPassword,
                         boolean httpAuth) throws MalformedURLException {
        client = new STSClient(ptEndpoint);
        authMethod = new PtHelper().createAuthMethod(requestorId, requestorPassword, httpAuth);
    }

    public String getRequestedTokenType() {
        return requestedTokenType;
    }

    public void setRequestedTokenType(String requestedTokenType) {
        this.requestedTokenType = requestedTokenType;
    }

    /**
     * Asks the PassThrough Service to issue a token for the given subject, sent as the username of
     * a UsernameToken with no password set. The result is always a SamlToken or an exception.
     */
    public SamlToken getToken(String subject) throws STSClientException,
            InterceptorException, IOException, SecurityTokenException {
        Element elemToken;

        RequestSecurityTokenData requestData = client.createIssueData();
        // The type stays null until setRequestedTokenType is called, and is passed as is.
        requestData.setTokenType(getRequestedTokenType());
        UsernameToken userToken = new UsernameToken();
        userToken.setUsername(subject);
        STSResponse responseData = client.makeRequest(requestData, userToken.getRoot(), authMethod, null, null);
        SoapFault soapFault = responseData.getSoapFault();
        // The fault is checked before the RSTR is read, since a faulted response carries no usable
        // token.
        if (soapFault != null) {
            throw new InterceptorException("Can't get user token. SOAP fault is " + soapFault.toString());
        }
        elemToken = responseData.getRstr().getToken();
        if (elemToken == null) {
            throw new InterceptorException("Token from the STS server is null");
        }
        Token tokenObject = new TokenFactory().getToken(elemToken);
        // Only a SamlToken is returned; an unrecognised element (null) or any other token type is
        // an error rather than a null result.
        if ((tokenObject == null) || !(tokenObject instanceof SamlToken)) {
            throw new InterceptorException("Only SAML1.1 of SAML2.0 tokens can be parsed");
        }
        return (SamlToken) tokenObject;
    }
}
