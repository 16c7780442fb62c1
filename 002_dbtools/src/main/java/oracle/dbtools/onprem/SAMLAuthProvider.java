/*
 * Verifies a posted SAML response and turns its one assertion into the user object.
 * PostBinding.getUserDetails first decodes the response and parses it with doctype declarations
 * refused. It then checks the document's shape and verifies an XML signature on the response or
 * the assertion against the certificate in SAMLCredentials. Next it checks status, destination,
 * request id, issuer, audience and time windows against the session map, and only then reads the
 * email and names. Every refusal is logged through refusal, and any other exception becomes a 400.
 * getToken returns the raw response only after a verification has succeeded.
 */
package oracle.dbtools.onprem;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * SAML 2.0 sign-in through a project's SAML identity provider ("saml_" methods), by the HTTP POST
 * binding.
 */
public class SAMLAuthProvider extends BAASAuthProvider {
    private static final String PROTOCOL_NS = "urn:oasis:names:tc:SAML:2.0:protocol";
    private static final String ASSERTION_NS = "urn:oasis:names:tc:SAML:2.0:assertion";
    /**
     * The only accepted status value, compared with the first top-level StatusCode alone.
     */
    private static final String SUCCESS = "urn:oasis:names:tc:SAML:2.0:status:Success";

    /**
     * Reads the base64 SAMLResponse of the POST binding. The response or its one assertion is
     * signed by the provider's certificate, each signature covering the element that holds it. The
     * response names this callback as its Destination and answers the session's request
     * (samlRequestId); the assertion comes from the provider's entity id, is meant for the session's
     * audience and is within its validity window. The user is the assertion's emailaddress
     * attribute, else its NameID, with the givenname and surname attributes (by the last segment of
     * their names).
     */
    static class PostBinding implements AuthProtocol {
        private final String method;
        private final String samlResponse;
        private final Map<String, String> sessionMap;
        private final Log log;
        /**
         * Set only at the very end of a successful getUserDetails and never reset.
         */
        private boolean verified;

        PostBinding(String method, String samlResponse, Map<String, String> sessionMap, Log log) {
            this.method = method;
            this.samlResponse = samlResponse;
            this.sessionMap = sessionMap;
            this.log = log;
        }

        /**
         * The SAMLResponse, once getUserDetails has verified it.
         */
        @Override
        public String getToken() {
            if (!verified) {
                throw new AuthProtocolException(503, "Invalid control flow", Protocol.SAML_ASSERTION,
                        OnPremAuthMessages.Reason.INVALID_CONTROL_FLOW);
            }
            return samlResponse;
        }

        @Override
        public JsonObject getUserDetails(BAASSecretHandler secrets) throws AuthProtocolException {
            SAMLCredentials credentials = (SAMLCredentials) secrets;
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                // Parsing fails on any DOCTYPE, so no entity declarations from the posted XML are
                // processed.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
                factory.setExpandEntityReferences(false);
                DocumentBuilder builder = factory.newDocumentBuilder();
                // A DefaultHandler ignores recoverable parse errors instead of printing them.
                // Fatal errors still throw and end in the generic 400 below.
                builder.setErrorHandler(new DefaultHandler());
                // The MIME decoder skips line breaks and other characters outside the alphabet, so
                // a wrapped base64 form value still decodes.
                Element response = builder
                        .parse(new ByteArrayInputStream(Base64.getMimeDecoder().decode(samlResponse))).getDocumentElement();
                // Only direct Assertion children of the Response count. A response with none, with
                // two, or with only an EncryptedAssertion fails the size check.
                List<Element> assertions = elements(response, ASSERTION_NS, "Assertion");
                if (!PROTOCOL_NS.equals(response.getNamespaceURI()) || !"Response".equals(response.getLocalName())
                        || assertions.size() != 1) {
                    throw refusal(400, "Invalid SAML response", OnPremAuthMessages.Reason.INVALID_PROVIDER_RESPONSE);
                }
                Element assertion = assertions.get(0);
                // The stored certificate may be PEM with armor lines or bare base64. The armor is
                // removed and the rest is MIME-decoded.
                PublicKey key = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(
                        Base64.getMimeDecoder().decode(credentials.getCertificate().replaceAll("-----[A-Z ]+-----", ""))))
                        .getPublicKey();
                // The response is checked first and always. A present but invalid response
                // signature therefore refuses even when the assertion's signature is good.
                boolean responseSigned = signed(response, key);
                // Either valid signature is enough. With neither present, signed returns false
                // twice and the sign-in is refused with 403.
                if (!signed(assertion, key) && !responseSigned) {
                    throw refusal(403, "Invalid token", OnPremAuthMessages.Reason.SIGNATURE_VALIDATION_FAILED);
                }

                // The session map is read for samlRequestId, destination and audience. A missing
                // destination throws here and ends as a 400 through the generic catch.
                String requestId = sessionMap.get("samlRequestId");
                List<Element> status = elements(response, PROTOCOL_NS, "Status", "StatusCode");
                boolean answersRequest = !status.isEmpty() && SUCCESS.equals(status.get(0).getAttribute("Value"))
                        && sessionMap.get("destination").equals(URI.create(response.getAttribute("Destination")).getPath())
                        && requestId != null && !requestId.isBlank() && requestId.equals(response.getAttribute("InResponseTo"));
                // Issuer and Audience match on trimmed text. One matching Audience in any
                // AudienceRestriction is enough.
                boolean meantForAudience = hasText(elements(assertion, ASSERTION_NS, "Issuer"), credentials.getEntityID())
                        && hasText(elements(assertion, ASSERTION_NS, "Conditions", "AudienceRestriction", "Audience"),
                                sessionMap.get("audience"));
                // The windows are the assertion's Conditions and every SubjectConfirmationData.
                // elements returns a new ArrayList for a non-empty path, so adding to it works.
                List<Element> windows = elements(assertion, ASSERTION_NS, "Conditions");
                windows.addAll(elements(assertion, ASSERTION_NS, "Subject", "SubjectConfirmation", "SubjectConfirmationData"));
                Instant now = Instant.now();
                // Each window must pass every attribute it has: an InResponseTo equal to the
                // request id, NotBefore at or before now, and now before NotOnOrAfter. Absent
                // attributes pass, and no windows at all counts as current. A time value that
                // Instant.parse rejects throws and ends as a 400.
                boolean current = windows.stream().allMatch(window -> (!window.hasAttribute("InResponseTo")
                        || requestId.equals(window.getAttribute("InResponseTo")))
                        && (!window.hasAttribute("NotBefore") || !now.isBefore(Instant.parse(window.getAttribute("NotBefore"))))
                        && (!window.hasAttribute("NotOnOrAfter") || now.isBefore(Instant.parse(window.getAttribute("NotOnOrAfter")))));
                // All three checks are computed before any is reported, and they share one reason
                // and message.
                if (!answersRequest || !meantForAudience || !current) {
                    throw refusal(403, "Invalid token", OnPremAuthMessages.Reason.INVALID_TOKEN);
                }

                JsonObjectBuilder profile = Json.createObjectBuilder();
                // NameID supplies the email first. An emailaddress attribute found later uses the
                // same key, and JsonObjectBuilder.add replaces the earlier value.
                elements(assertion, ASSERTION_NS, "Subject", "NameID")
                        .forEach(nameId -> profile.add("email", nameId.getTextContent().trim()));
                for (Element attribute : elements(assertion, ASSERTION_NS, "AttributeStatement", "Attribute")) {
                    String name = attribute.getAttribute("Name");
                    // Attribute names match on the text after the last slash, so "a/b/givenname"
                    // maps to given_name and a name without a slash is used whole. Only the first
                    // AttributeValue is taken, and a later repeat of the same claim replaces an
                    // earlier one.
                    String claim = Map.of("emailaddress", "email", "givenname", "given_name", "surname", "family_name")
                            .get(name.substring(name.lastIndexOf('/') + 1));
                    List<Element> values = elements(attribute, ASSERTION_NS, "AttributeValue");
                    if (claim != null && !values.isEmpty()) {
                        profile.add(claim, values.get(0).getTextContent().trim());
                    }
                }
                JsonObject user = profile.build();
                // Runs before verified is set, so a response with no email leaves getToken
                // refusing.
                String email = OIDCAuthProvider.requireEmail(user, Protocol.SAML_ASSERTION);
                verified = true;
                return OIDCAuthProvider.generateUserObject(method, user, email);
            } catch (AuthProtocolException e) {
                // Refusals are rethrown unchanged because refusal has already logged them. Every
                // other exception becomes one logged 400.
                throw e;
            } catch (Exception e) {
                throw refusal(400, "Invalid SAML response", OnPremAuthMessages.Reason.INVALID_PROVIDER_RESPONSE);
            }
        }

        /**
         * Whether the element holds a signature of itself by the key. A signature that does not
         * validate, or that signs anything else, is refused.
         */
        private boolean signed(Element element, PublicKey key) throws Exception {
            // Only a Signature that is a direct child counts, so the assertion's signature is
            // never taken for the response's.
            List<Element> signatures = elements(element, XMLSignature.XMLNS, "Signature");
            if (signatures.isEmpty()) {
                return false;
            }
            // The key selector always yields the stored key, whatever KeyInfo the signature
            // carries.
            DOMValidateContext context = new DOMValidateContext(KeySelector.singletonKeySelector(key), signatures.get(0));
            // Turns on the JDK signature implementation's secure validation mode while this
            // signature is validated.
            context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.TRUE);
            // Marks the element's ID attribute as an XML id, so that a reference of the form "#id"
            // resolves to this element.
            context.setIdAttributeNS(element, null, "ID");
            XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
            List<Reference> references = signature.getSignedInfo().getReferences();
            // Requires exactly one Signature child, a non-blank ID, and exactly one reference,
            // whose URI is "#" plus that ID; ID "_a1" needs "#_a1". The cryptographic check runs
            // last.
            if (signatures.size() != 1 || element.getAttribute("ID").isBlank() || references.size() != 1
                    || !references.get(0).getURI().equals("#" + element.getAttribute("ID")) || !signature.validate(context)) {
                throw refusal(403, "Invalid token", OnPremAuthMessages.Reason.SIGNATURE_VALIDATION_FAILED);
            }
            return true;
        }

        /**
         * Logs under the fixed provider name "saml", not the method, and returns the exception for
         * the caller to throw.
         */
        private AuthProtocolException refusal(int status, String message, OnPremAuthMessages.Reason reason) {
            log.warning(OnPremAuthMessages.authFailure("saml", Protocol.SAML_ASSERTION, status, reason));
            return new AuthProtocolException(status, message, Protocol.SAML_ASSERTION, reason);
        }
    }

    SAMLAuthProvider(SAMLCredentials credentials, AuthProtocol protocol) {
        super(credentials, protocol);
    }

    /**
     * Compares trimmed text exactly. A null text never matches, so a missing audience in the
     * session map refuses the sign-in.
     */
    private static boolean hasText(List<Element> elements, String text) {
        return elements.stream().anyMatch(element -> element.getTextContent().trim().equals(text));
    }

    /**
     * The elements that the path of child names leads to from the element.
     */
    private static List<Element> elements(Element from, String namespace, String... path) {
        // Descends one level of direct children for each name in the path, for example Conditions,
        // then AudienceRestriction, then Audience. An empty path returns the start element alone
        // in an immutable list; otherwise the result is a new mutable list.
        List<Element> found = List.of(from);
        for (String name : path) {
            List<Element> next = new ArrayList<>();
            for (Element parent : found) {
                for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
                    if (node instanceof Element child && namespace.equals(child.getNamespaceURI())
                            && name.equals(child.getLocalName())) {
                        next.add(child);
                    }
                }
            }
            found = next;
        }
        return found;
    }
}
