/*
 * Reads the STS endpoint from the client properties and starts a StsStandIn on its port before
 * publishing the endpoint, so the client handler can reach the STS on the first call. Both are
 * stopped in finally, even when a call throws.
 */
package com.teltatec.sts.example;

import com.teltatec.sts.interceptors.utils.Parameters;
import com.teltatec.sts.stubs.StsStandIn;

import java.net.URL;

import javax.xml.ws.Endpoint;
import javax.xml.ws.Service;
import javax.xml.ws.soap.SOAPFaultException;

/**
 * Starts the STS stand-in where the shipped settings name it, publishes the example service on
 * localhost and calls it once with a token and once without.
 */
public class Main {
    public static final String ADDRESS = "http://localhost:8088/greeter";

    public static void main(String[] args) throws Exception {
        URL sts = new URL(Parameters.loadParameters("/com.teltatec.sts.interceptors.client.properties").getEndpoint());
        StsStandIn stsStandIn = new StsStandIn(sts.getPort());
        stsStandIn.start();
        Endpoint endpoint = Endpoint.publish(ADDRESS, new GreeterService());
        try {
            URL wsdl = new URL(ADDRESS + "?wsdl");
            System.out.println("The service saw: " + new GreeterClient(wsdl).getGreeterPort().whoAmI());
            try {
                // Service.create does not apply GreeterClient's handler chain, so this request
                // goes out without a token and the endpoint replies with a fault.
                Service.create(wsdl, GreeterClient.SERVICE).getPort(GreeterClient.PORT, Greeter.class).whoAmI();
            } catch (SOAPFaultException e) {
                System.out.println("Without a token: " + e.getFault().getFaultCodeAsQName() + " " + e.getFault().getFaultString());
            }
        } finally {
            endpoint.stop();
            stsStandIn.stop();
        }
    }
}
