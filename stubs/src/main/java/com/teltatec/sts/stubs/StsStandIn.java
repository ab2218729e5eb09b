/*
 * Stand-in for the STS (security token service), which cannot be had here. A plain HTTP server on
 * localhost that lets the project's code run: it answers WS-Trust 1.3 Issue and Validate requests
 * over SOAP 1.1 with responses computed from each request. It is no security token service.
 */
package com.teltatec.sts.stubs;

import com.teltatec.sts.clientapi.utils.ClientUtils;
import com.teltatec.sts.clientapi.utils.DigitalSigner;
import com.teltatec.sts.commonutils.xml.XmlNamespaces;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Started in-process with {@link #start()} on the port given (0 takes a free one), or alone with
 * {@link #main(String[])}. Requestor credentials and a signing key are optional.
 */
public class StsStandIn {

    private static final String WST = XmlNamespaces.WST3.uri();
    private static final String SAML2 = "urn:oasis:names:tc:SAML:2.0:assertion";
    private static final String SAML1 = "urn:oasis:names:tc:SAML:1.0:assertion";
    private static final String SAML11_TOKEN_TYPE = "http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV1.1";
    private static final String SAML20_TOKEN_TYPE = "http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV2.0";
    private static final String VALID = "http://docs.oasis-open.org/ws-sx/ws-trust/200512/status/valid";
    private static final String INVALID = "http://docs.oasis-open.org/ws-sx/ws-trust/200512/status/invalid";
    private static final String ISSUER = "sts-stand-in";
    private static final String PATH = "/sts";

    private final int port;
    private String requestorId;
    private String requestorPassword;
    private PrivateKey signingKey;
    private int tokenLifetimeSec = 300;
    private HttpServer server;
    /** Ids of the assertions issued, with the end of their lifetime. */
    private final Map<String, Date> issued = new ConcurrentHashMap<String, Date>();

    public StsStandIn(int port) {
        this.port = port;
    }

    /**
     * Requests must then authenticate with this id and password, by HTTP Basic or a
     * wsse:UsernameToken, unless they are signed.
     */
    public void setRequestorCredentials(String id, String password) {
        this.requestorId = id;
        this.requestorPassword = password;
    }

    /** Responses are then signed with this key. */
    public void setSigningKey(PrivateKey key) {
        this.signingKey = key;
    }

    public void setTokenLifetimeSec(int seconds) {
        this.tokenLifetimeSec = seconds;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getEndpoint() {
        return "http://localhost:" + server.getAddress().getPort() + PATH;
    }

    /** Starts the stand-in alone: StsStandIn PORT */
    public static void main(String[] args) throws IOException {
        StsStandIn sts = new StsStandIn(Integer.parseInt(args[0]));
        sts.start();
        System.out.println("STS stand-in at " + sts.getEndpoint());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Document response;
        int status = HttpURLConnection.HTTP_OK;
        try {
            response = answer(parse(exchange.getRequestBody().readAllBytes()),
                    exchange.getRequestHeaders().getFirst("Authorization"));
        } catch (Fault fault) {
            response = fault(fault);
            status = HttpURLConnection.HTTP_INTERNAL_ERROR;
        } catch (Exception e) {
            // Any other failure, such as malformed XML or a request with no RequestType, is
            // answered as a soap:Client fault whose fault string is the exception's toString.
            response = fault(new Fault("soap:Client", e.toString()));
            status = HttpURLConnection.HTTP_INTERNAL_ERROR;
        }
        byte[] bytes = serialize(response);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Document answer(Document request, String authorization) throws Exception {
        Element security = child(child(request.getDocumentElement(), "Header"), "Security");
        String requestor = authenticate(request, security, authorization);
        Element rst = first(child(request.getDocumentElement(), "Body"), "RequestSecurityToken");
        if (rst == null) {
            throw new Fault("soap:Client", "No RequestSecurityToken in the request");
        }
        String requestType = text(first(rst, "RequestType"));
        Document response = newDocument();
        // The RSTR is sent bare, without the wst:RequestSecurityTokenResponseCollection that
        // WS-Trust 1.3 puts around a final response.
        Element rstr = response.createElementNS(WST, "wst:RequestSecurityTokenResponse");
        if (requestType.endsWith("/Validate")) {
            String id = text(first(first(rst, "ValidateTarget"), "KeyIdentifier"));
            Date end = issued.get(id);
            // A token counts as valid only if its KeyIdentifier is an id this instance issued and
            // its lifetime has not ended. The token's content and signature are never read, and
            // the ids live only in this object's memory.
            boolean valid = end != null && end.after(new Date());
            Element code = append(append(rstr, WST, "wst:Status"), WST, "wst:Code");
            code.setTextContent(valid ? VALID : INVALID);
        } else if (requestType.endsWith("/Issue")) {
            String subject = onBehalfOf(request, rst);
            // Any token type other than SAML 1.1, including none or an unknown one, yields a SAML
            // 2.0 assertion.
            String tokenType = SAML11_TOKEN_TYPE.equals(text(first(rst, "TokenType"))) ? SAML11_TOKEN_TYPE : SAML20_TOKEN_TYPE;
            append(rstr, WST, "wst:TokenType").setTextContent(tokenType);
            Element requested = append(rstr, WST, "wst:RequestedSecurityToken");
            issue(requested, tokenType, subject != null ? subject : requestor, rst);
        } else {
            throw new Fault("soap:Client", "Unsupported request type " + requestType);
        }
        return envelope(response, rstr);
    }

    /**
     * Checks the requestor and returns its name, or null when the stand-in has no requestor
     * credentials and the request is not signed.
     */
    private String authenticate(Document request, Element security, String authorization) throws Fault {
        Element signature = first(security, "Signature");
        if (signature != null) {
            Element reference = first(first(signature, "SecurityTokenReference"), "Reference");
            // The certificate comes from the token that the signature references by wsu:Id in the
            // same request and is not checked against any trusted issuer, so a signature that
            // verifies with it is enough to authenticate its subject DN.
            Element token = reference == null ? null : byId(request, reference.getAttribute("URI").replaceFirst("^#", ""));
            try {
                X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(text(token))));
                if (new DigitalSigner().verifyX509Signature(signature, certificate.getPublicKey())) {
                    return certificate.getSubjectX500Principal().getName();
                }
            } catch (Exception e) {
                // not a certificate: the signature cannot be checked
            }
            throw new Fault("wsse:FailedAuthentication", "The signature of the request is not valid");
        }
        // With no requestor credentials set, unsigned requests pass with a null requestor, so an
        // Issue then needs a subject from OnBehalfOf.
        if (requestorId == null) {
            return null;
        }
        String basic = "Basic " + Base64.getEncoder().encodeToString(
                (requestorId + ":" + requestorPassword).getBytes(StandardCharsets.UTF_8));
        if (basic.equals(authorization)) {
            return requestorId;
        }
        for (Element usernameToken : all(security, "UsernameToken")) {
            if (requestorId.equals(text(first(usernameToken, "Username")))
                    && requestorPassword.equals(text(first(usernameToken, "Password")))) {
                return requestorId;
            }
        }
        throw new Fault("wsse:FailedAuthentication", "The requestor could not be authenticated");
    }

    /** The username of the UsernameToken that OnBehalfOf references, or null. */
    private String onBehalfOf(Document request, Element rst) {
        Element reference = first(first(rst, "OnBehalfOf"), "Reference");
        Element token = reference == null ? null : byId(request, reference.getAttribute("URI").replaceFirst("^#", ""));
        return token == null ? null : text(first(token, "Username"));
    }

    private void issue(Element parent, String tokenType, String subject, Element rst) throws Fault {
        if (subject == null) {
            throw new Fault("wsse:FailedAuthentication", "No subject to issue a token for");
        }
        String id = ClientUtils.createIdentifier();
        Date now = new Date();
        Date end = new Date(now.getTime() + tokenLifetimeSec * 1000L);
        // The assertion gets no signature of its own; only the response envelope is signed, and
        // only when a signing key is set.
        issued.put(id, end);
        // Claims are read from any descendants of Claims named claim, each becoming an attribute
        // named by its name attribute with its trimmed-free text content as the value.
        List<Element> claims = all(first(rst, "Claims"), "claim");
        if (tokenType.equals(SAML11_TOKEN_TYPE)) {
            Element assertion = append(parent, SAML1, "saml1:Assertion");
            assertion.setAttribute("MajorVersion", "1");
            assertion.setAttribute("MinorVersion", "1");
            assertion.setAttribute("AssertionID", id);
            assertion.setAttribute("Issuer", ISSUER);
            assertion.setAttribute("IssueInstant", utc(now));
            Element conditions = append(assertion, SAML1, "saml1:Conditions");
            conditions.setAttribute("NotBefore", utc(now));
            conditions.setAttribute("NotOnOrAfter", utc(end));
            Element statement = append(assertion, SAML1, "saml1:AuthenticationStatement");
            statement.setAttribute("AuthenticationMethod", "urn:oasis:names:tc:SAML:1.0:am:unspecified");
            statement.setAttribute("AuthenticationInstant", utc(now));
            Element subjectElement = append(statement, SAML1, "saml1:Subject");
            append(subjectElement, SAML1, "saml1:NameIdentifier").setTextContent(subject);
            append(append(subjectElement, SAML1, "saml1:SubjectConfirmation"), SAML1, "saml1:ConfirmationMethod")
                    .setTextContent("urn:oasis:names:tc:SAML:1.0:cm:sender-vouches");
            if (!claims.isEmpty()) {
                Element attributes = append(assertion, SAML1, "saml1:AttributeStatement");
                for (Element claim : claims) {
                    Element attribute = append(attributes, SAML1, "saml1:Attribute");
                    attribute.setAttribute("AttributeName", claim.getAttribute("name"));
                    attribute.setAttribute("AttributeNamespace", ISSUER);
                    append(attribute, SAML1, "saml1:AttributeValue").setTextContent(claim.getTextContent());
                }
            }
        } else {
            Element assertion = append(parent, SAML2, "saml:Assertion");
            assertion.setAttribute("Version", "2.0");
            assertion.setAttribute("ID", id);
            assertion.setAttribute("IssueInstant", utc(now));
            append(assertion, SAML2, "saml:Issuer").setTextContent(ISSUER);
            append(append(assertion, SAML2, "saml:Subject"), SAML2, "saml:NameID").setTextContent(subject);
            Element conditions = append(assertion, SAML2, "saml:Conditions");
            conditions.setAttribute("NotBefore", utc(now));
            conditions.setAttribute("NotOnOrAfter", utc(end));
            // Only SAML 2.0 assertions carry AppliesTo, as an audience restriction; SAML 1.1
            // assertions get none.
            String appliesTo = text(first(first(rst, "AppliesTo"), "Address"));
            if (appliesTo != null) {
                append(append(conditions, SAML2, "saml:AudienceRestriction"), SAML2, "saml:Audience").setTextContent(appliesTo);
            }
            Element statement = append(assertion, SAML2, "saml:AuthnStatement");
            statement.setAttribute("AuthnInstant", utc(now));
            append(append(statement, SAML2, "saml:AuthnContext"), SAML2, "saml:AuthnContextClassRef")
                    .setTextContent("urn:oasis:names:tc:SAML:2.0:ac:classes:unspecified");
            if (!claims.isEmpty()) {
                Element attributes = append(assertion, SAML2, "saml:AttributeStatement");
                for (Element claim : claims) {
                    Element attribute = append(attributes, SAML2, "saml:Attribute");
                    attribute.setAttribute("Name", claim.getAttribute("name"));
                    append(attribute, SAML2, "saml:AttributeValue").setTextContent(claim.getTextContent());
                }
            }
        }
    }

    /** Wraps the body content into a SOAP envelope with a timestamp, signed when a key is set. */
    private Document envelope(Document document, Element content) throws Exception {
        String soap = XmlNamespaces.SOAP.uri();
        String wsu = XmlNamespaces.WSU.uri();
        Element envelope = document.createElementNS(soap, "soap:Envelope");
        document.appendChild(envelope);
        Element security = append(append(envelope, soap, "soap:Header"), XmlNamespaces.WSSE.uri(), "wsse:Security");
        Element timestamp = append(security, wsu, "wsu:Timestamp");
        timestamp.setAttributeNS(wsu, "wsu:Id", ClientUtils.createIdentifier());
        Date now = new Date();
        append(timestamp, wsu, "wsu:Created").setTextContent(utc(now));
        // The response Timestamp always expires five minutes after Created, whatever
        // tokenLifetimeSec is.
        append(timestamp, wsu, "wsu:Expires").setTextContent(utc(new Date(now.getTime() + 5 * 60 * 1000L)));
        Element body = append(envelope, soap, "soap:Body");
        body.setAttributeNS(wsu, "wsu:Id", ClientUtils.createIdentifier());
        body.appendChild(content);
        if (signingKey == null) {
            return document;
        }
        // parsed again so that the namespace declarations are in the tree that is signed
        Document signed = parse(serialize(document));
        Element root = signed.getDocumentElement();
        new DigitalSigner().sign(first(root, "Security"), Arrays.asList(child(root, "Body"), first(root, "Timestamp")),
                signingKey, null);
        return signed;
    }

    private Document fault(Fault fault) {
        try {
            Document document = newDocument();
            String soap = XmlNamespaces.SOAP.uri();
            Element envelope = document.createElementNS(soap, "soap:Envelope");
            envelope.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wsse", XmlNamespaces.WSSE.uri());
            document.appendChild(envelope);
            Element faultElement = append(append(envelope, soap, "soap:Body"), soap, "soap:Fault");
            append(faultElement, null, "faultcode").setTextContent(fault.code);
            append(faultElement, null, "faultstring").setTextContent(fault.getMessage());
            return document;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String utc(Date date) {
        SimpleDateFormat zulu = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        zulu.setTimeZone(TimeZone.getTimeZone("UTC"));
        return zulu.format(date);
    }

    private static Document newDocument() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().newDocument();
    }

    private static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    private static byte[] serialize(Document document) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
            return out.toByteArray();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static Element append(Element parent, String namespace, String qualifiedName) {
        Element element = parent.getOwnerDocument().createElementNS(namespace, qualifiedName);
        parent.appendChild(element);
        return element;
    }

    /** The first direct child with the local name, or null. */
    private static Element child(Element parent, String localName) {
        for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && localName.equals(node.getLocalName())) {
                return (Element) node;
            }
        }
        return null;
    }

    /** The first descendant with the local name in any namespace, or null. */
    private static Element first(Element parent, String localName) {
        List<Element> found = all(parent, localName);
        return found.isEmpty() ? null : found.get(0);
    }

    private static List<Element> all(Element parent, String localName) {
        List<Element> result = new ArrayList<Element>();
        if (parent != null) {
            NodeList nodes = parent.getElementsByTagNameNS("*", localName);
            for (int i = 0; i < nodes.getLength(); i++) {
                result.add((Element) nodes.item(i));
            }
        }
        return result;
    }

    private static Element byId(Document document, String id) {
        for (Element element : all(document.getDocumentElement(), "*")) {
            if (id.equals(element.getAttributeNS(XmlNamespaces.WSU.uri(), "Id"))) {
                return element;
            }
        }
        return null;
    }

    private static String text(Element element) {
        return element == null ? null : element.getTextContent().trim();
    }

    /** A SOAP fault to answer with. */
    private static class Fault extends Exception {
        private final String code;

        Fault(String code, String message) {
            super(message);
            this.code = code;
        }
    }
}
