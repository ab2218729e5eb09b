package com.teltatec.sts.example;

import javax.jws.WebService;

/**
 * The example web service: it names the subject that its caller's token carries.
 */
@WebService(targetNamespace = Greeter.NAMESPACE)
public interface Greeter {
    String NAMESPACE = "urn:teltatec:sts:example";

    String whoAmI();
}
