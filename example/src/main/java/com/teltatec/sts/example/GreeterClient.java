/*
 * Creates JAX-WS proxies for the greeter port; the handler chain file applies to ports obtained
 * through this class, and the SERVICE and PORT names also let callers build a plain Service
 * without those handlers.
 */
package com.teltatec.sts.example;

import java.net.URL;

import javax.jws.HandlerChain;
import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceClient;

/**
 * Client of the example service; JaxWsClientHandler puts the token into each request.
 */
@WebServiceClient(name = "GreeterService", targetNamespace = Greeter.NAMESPACE)
@HandlerChain(file = "client-handlers.xml")
public class GreeterClient extends Service {
    public static final QName SERVICE = new QName(Greeter.NAMESPACE, "GreeterService");
    public static final QName PORT = new QName(Greeter.NAMESPACE, "GreeterPort");

    public GreeterClient(URL wsdl) {
        super(wsdl, SERVICE);
    }

    public Greeter getGreeterPort() {
        return getPort(PORT, Greeter.class);
    }
}
