/*
 * Serves whoAmI by taking the Principal that the request's message context holds under the
 * interceptors' subject key and returning its name; requests reach it only through the
 * server-handlers.xml chain.
 */
package com.teltatec.sts.example;

import java.security.Principal;

import javax.annotation.Resource;
import javax.jws.HandlerChain;
import javax.jws.WebService;
import javax.xml.ws.WebServiceContext;

/**
 * The endpoint; JaxWsServerHandler validates each request before it gets here.
 */
@WebService(endpointInterface = "com.teltatec.sts.example.Greeter", targetNamespace = Greeter.NAMESPACE,
        serviceName = "GreeterService", portName = "GreeterPort")
@HandlerChain(file = "server-handlers.xml")
public class GreeterService implements Greeter {

    /**
     * The runtime injects this, so getMessageContext refers to the request being served.
     */
    @Resource
    private WebServiceContext context;

    public String whoAmI() {
        Principal principal = (Principal) context.getMessageContext().get("com.teltatec.sts.interceptors.subject");
        return principal.getName();
    }
}
