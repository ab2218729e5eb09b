package com.teltatec.sts.interceptors.wstrust;

import com.teltatec.sts.clientapi.STSClient;
import com.teltatec.sts.clientapi.STSClientException;
import com.teltatec.sts.clientapi.model.RequestSecurityTokenData;
import com.teltatec.sts.clientapi.model.STSResponse;
import com.teltatec.sts.clientapi.model.SoapFault;
import com.teltatec.sts.interceptors.utils.InterceptorException;

import java.io.IOException;
import java.net.MalformedURLException;

import javax.xml.soap.SOAPException;

import org.w3c.dom.Element;

/**
 * This class is responsible for validating a token at the STSServer
 */
public class TokenValidator {

    /**
     * Endpoint and auth method are fixed at construction; the same pair is used for every
     * validation.
     */
    private STSClient client;
    private Object authMethod;

    /**
     * @param ptEndpoint  The URL in the format <protocol>://<host>:<port>/<path> to PassThrough Service
     * @throws java.net.MalformedURLException if unable to make a URL object using ptEndpoint string
     */
    public TokenValidator(String ptEndpoint,
                          String requestorId,
                          String requestorPassword,
                          boolean httpAuth) throws MalformedURLException {
        client = new STSClient(ptEndpoint);
        authMethod = new PtHelper().createAuthMethod(requestorId, requestorPassword, httpAuth);
    }

    /**
     * @param token     the token that has to be checked
     * @param tokenType type of the token  that has to be checked
     * @return true if the token is valid, false if not
     * @throws STSClientException  if STS Client throws it
     * @throws InterceptorException if unexpected error occurred
     * @throws java.io.IOException  if the request to the STS server fails
     * @throws javax.xml.soap.SOAPException if the STS client throws it
     */
    public boolean validateToken(Element token, String tokenType) throws STSClientException,
            InterceptorException, IOException, SOAPException {
        RequestSecurityTokenData requestData = client.createValidateData();
        requestData.setTokenType(tokenType);
        STSResponse responseData = client.makeRequest(requestData, token, authMethod, null, null);
        // The fault is read up front only so its text can go into the exception message below.
        SoapFault soapFault = responseData.getSoapFault();
        if (responseData.isFault()) {
            throw new InterceptorException("Can't validate token. Error during interacting with STS server: " + soapFault.toString());
        }
        String validationStatus = responseData.getRstr().getStatusCode();
        // A missing status is an error, not an invalid token; false is returned only when the STS
        // gave a status that is not OK.
        if (validationStatus == null) {
            throw new InterceptorException("Can't validate token. STS server hasn't returned the validation status.");
        }
        // Transport failures and SOAP faults throw instead of returning false.
        return responseData.getRstr().isValidateStatusOk();
    }


}
