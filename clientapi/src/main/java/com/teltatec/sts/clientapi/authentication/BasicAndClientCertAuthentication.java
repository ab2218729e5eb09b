package com.teltatec.sts.clientapi.authentication;

/**
 * Container object for HTTPAuthentication and ClientCertificateAuthentication
 * Client Authentication object for APIs needing basic authentication 
 * with mandatory client certificates
 *
 */
public class BasicAndClientCertAuthentication {

    private HTTPAuthentication httpAuthentication;
    private ClientCertificateAuthentication clientCertificateAuthentication;

    /**
     * Builds the Basic Authentication and Client Certificate authentication objects
     */
    public BasicAndClientCertAuthentication(String requestorID, String requestorPassword,
        String clientCertificateKeystore, String clientCertificateKeystorePassword) {
        // Both credential objects are built here and never replaced afterwards, so repeated getter
        // calls hand back the same instances.
        this.httpAuthentication =
                new HTTPAuthentication(requestorID, requestorPassword);
                this.clientCertificateAuthentication =
                new ClientCertificateAuthentication(clientCertificateKeystore, 
                clientCertificateKeystorePassword);
    }
    
    /**
     * Returns the basic-authentication half, which callers pair with the client certificate from
     * the other getter.
     */
    public HTTPAuthentication getHTTPAuthentication() {
        return httpAuthentication;
    }
    
    public ClientCertificateAuthentication getClientCertificateAuthentication() {
        return clientCertificateAuthentication;
    }    
}
