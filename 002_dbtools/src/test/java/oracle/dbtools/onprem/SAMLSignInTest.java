package oracle.dbtools.onprem;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jakarta.json.JsonObject;

import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.plugin.api.logging.Log;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import standin.TlsTunnelProxy;

/**
 * A SAML sign-in by the POST binding: the identity provider's response, its assertion signed by the
 * provider's key, is checked against the provider's certificate and the session's request id,
 * audience and callback.
 */
class SAMLSignInTest {
    private static final Log LOG = Log.get(SAMLSignInTest.class);
    private static final String ASSERTION_NS = "urn:oasis:names:tc:SAML:2.0:assertion";
    private static final String CALLBACK = "/ords/_/baas-services/idm/onprem/p1/callback";

    @TempDir
    static Path folder;

    /** The provider's answer to the request for the audience, its assertion signed by the key. */
    private static String response(PrivateKey key, String requestId, String audience) throws Exception {
        Instant now = Instant.now();
        String xml = """
                <samlp:Response xmlns:samlp="urn:oasis:names:tc:SAML:2.0:protocol" xmlns:saml="%6$s" ID="_r1" Version="2.0"
                    IssueInstant="%1$s" Destination="https://db.example.com%2$s" InResponseTo="%3$s">
                  <saml:Issuer>https://idp.example.com</saml:Issuer>
                  <samlp:Status><samlp:StatusCode Value="urn:oasis:names:tc:SAML:2.0:status:Success"/></samlp:Status>
                  <saml:Assertion ID="_a1" Version="2.0" IssueInstant="%1$s">
                    <saml:Issuer>https://idp.example.com</saml:Issuer>
                    <saml:Subject><saml:NameID>ann@example.com</saml:NameID>
                      <saml:SubjectConfirmation Method="urn:oasis:names:tc:SAML:2.0:cm:bearer">
                        <saml:SubjectConfirmationData InResponseTo="%3$s" NotOnOrAfter="%5$s"/></saml:SubjectConfirmation>
                    </saml:Subject>
                    <saml:Conditions NotBefore="%1$s" NotOnOrAfter="%5$s">
                      <saml:AudienceRestriction><saml:Audience>%4$s</saml:Audience></saml:AudienceRestriction>
                    </saml:Conditions>
                    <saml:AttributeStatement>
                      <saml:Attribute Name="http://schemas.xmlsoap.org/ws/2005/05/identity/claims/givenname">
                        <saml:AttributeValue>Ann</saml:AttributeValue></saml:Attribute>
                      <saml:Attribute Name="http://schemas.xmlsoap.org/ws/2005/05/identity/claims/surname">
                        <saml:AttributeValue>Lee</saml:AttributeValue></saml:Attribute>
                    </saml:AttributeStatement>
                  </saml:Assertion>
                </samlp:Response>""".formatted(now.minusSeconds(60), CALLBACK, requestId, audience, now.plusSeconds(300),
                ASSERTION_NS);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(UTF_8)));
        Element assertion = (Element) document.getElementsByTagNameNS(ASSERTION_NS, "Assertion").item(0);
        assertion.setIdAttribute("ID", true);
        XMLSignatureFactory signatures = XMLSignatureFactory.getInstance("DOM");
        var reference = signatures.newReference("#_a1", signatures.newDigestMethod(DigestMethod.SHA256, null),
                List.of(signatures.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                        signatures.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
        signatures.newXMLSignature(signatures.newSignedInfo(
                signatures.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                signatures.newSignatureMethod(SignatureMethod.RSA_SHA256, null), List.of(reference)), null)
                .sign(new DOMSignContext(key, assertion, assertion.getElementsByTagNameNS(ASSERTION_NS, "Subject").item(0)));
        StringWriter signed = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(signed));
        return signed.toString();
    }

    private static BAASAuthProvider provider(String certificate, String response) {
        return new AuthProviderBuilder("saml_corp", BAASAuthProvider.Protocol.SAML_ASSERTION, LOG, BAASHttpClients.defaults())
                .setSAMLResponse(Base64.getEncoder().encodeToString(response.getBytes(UTF_8)))
                .setCredential(new SAMLCredentials("https://idp.example.com", "https://idp.example.com/sso", certificate))
                .setSessionMap(Map.of("sessionId", "s1", "nonce", "n1", "samlRequestId", "_req1", "audience", "p1",
                        "destination", CALLBACK)).build();
    }

    private static AuthProtocolException refusal(String certificate, String response) {
        return assertThrows(AuthProtocolException.class, () -> provider(certificate, response).getUserDetails());
    }

    @Test
    void aSignedAssertionSignsTheUserInOnlyForTheSessionsRequestAndAudience() throws Exception {
        KeyStore keys = TlsTunnelProxy.selfSigned("idp", "dns:idp.example.com", folder.resolve("idp.p12"));
        PrivateKey key = (PrivateKey) keys.getKey("idp", TlsTunnelProxy.PASSWORD.toCharArray());
        String certificate = Base64.getEncoder().encodeToString(keys.getCertificate("idp").getEncoded());

        BAASAuthProvider signIn = provider(certificate, response(key, "_req1", "p1"));
        JsonObject user = signIn.getUserDetails();
        assertEquals("ann@example.com", user.getString("email"));
        assertEquals("Ann", user.getString("first_name"));
        assertEquals("Lee", user.getString("last_name"));
        assertEquals("saml_corp", user.getString("iss"));

        AuthProtocolException forged = refusal(certificate, response(key, "_req1", "p1").replace("ann@", "eve@"));
        assertEquals(403, forged.statusCode);
        assertEquals(OnPremAuthMessages.Reason.SIGNATURE_VALIDATION_FAILED, forged.reason());
        AuthProtocolException otherAudience = refusal(certificate, response(key, "_req1", "p2"));
        assertEquals(OnPremAuthMessages.Reason.INVALID_TOKEN, otherAudience.reason());
        assertEquals(403, refusal(certificate, response(key, "_req2", "p1")).statusCode);
        assertEquals(400, refusal(certificate, "<!DOCTYPE r [<!ENTITY e 'x'>]>" + response(key, "_req1", "p1")
                .replaceFirst("<\\?xml[^>]*>", "")).statusCode);
    }
}
