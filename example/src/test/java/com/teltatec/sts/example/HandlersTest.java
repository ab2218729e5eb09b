/*
 * Runs the greeter endpoint and its clients through the JAX-WS handler chains, against a
 * StsStandIn started once for the class on the port named in the server properties. Setup
 * publishes the endpoint on a free port, and each test then makes a client: the GreeterClient port
 * carries handlers and must see a subject, while a plain Service port carries none and must get a
 * WS-Security fault.
 */
package com.teltatec.sts.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.teltatec.sts.interceptors.utils.Parameters;
import com.teltatec.sts.stubs.StsStandIn;

import java.net.ServerSocket;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Service;
import javax.xml.ws.soap.SOAPFaultException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The handlers in the JAX-WS runtime, with the shipped settings.
 */
public class HandlersTest {
    private static StsStandIn sts;
    private static Endpoint endpoint;
    private static URL wsdl;

    @BeforeClass
    public static void start() throws Exception {
        URL stsUrl = new URL(Parameters.loadParameters("/com.teltatec.sts.interceptors.server.properties").getEndpoint());
        sts = new StsStandIn(stsUrl.getPort());
        sts.start();
        int port;
        // Port 0 asks the system for a free port; the socket is closed at once so that
        // Endpoint.publish can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String address = "http://localhost:" + port + "/greeter";
        endpoint = Endpoint.publish(address, new GreeterService());
        wsdl = new URL(address + "?wsdl");
    }

    @AfterClass
    public static void stop() {
        endpoint.stop();
        sts.stop();
    }

    @Test
    public void endpointSeesPrincipalOfTokenThatClientHandlerInserted() {
        Greeter greeter = new GreeterClient(wsdl).getGreeterPort();
        assertEquals("Current Active Subject", greeter.whoAmI());
        // A second call on the same proxy must see the same subject again.
        assertEquals("Current Active Subject", greeter.whoAmI());
    }

    @Test
    public void requestWithoutTokenGetsWsseFault() {
        // Built by Service.create, so the client-handlers.xml chain on GreeterClient is not
        // applied.
        Greeter withoutHandlers = Service.create(wsdl, GreeterClient.SERVICE).getPort(GreeterClient.PORT, Greeter.class);
        try {
            withoutHandlers.whoAmI();
            fail("the endpoint answered a request without a token");
        } catch (SOAPFaultException e) {
            assertEquals(new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
                    "UnsupportedSecurityToken"), e.getFault().getFaultCodeAsQName());
            assertEquals("Unsupported security token or no security token", e.getFault().getFaultString());
        }
    }
}
