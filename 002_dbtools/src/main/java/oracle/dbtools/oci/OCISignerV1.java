/*
 * Builds an RSA signer once from a PEM private key and a key id, then signs each request by
 * setting headers on it. The headers are the date, the body digest for POST, and last the
 * Authorization header carrying the signature. All key parsing happens in the constructor, so sign
 * only reads the final key and id. sign reads the request's URI, method, body and content-type
 * into the signed text, so it must run after those are set.
 */
package oracle.dbtools.oci;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * Version 1 of the object store's request signature: an RSA-SHA256 signature over the date, the
 * request target and the host (and for POST also the body's length, type and SHA-256), sent in the
 * Authorization header under the key id "tenancy/user/fingerprint".
 */
public class OCISignerV1 implements OCISigner {
    private final String keyId;
    private final PrivateKey privateKey;
    private final Log log;

    public OCISignerV1(String tenancyId, String userId, String fingerprint, String privateKeyPem, Log log)
            throws InvalidKeySpecException, NoSuchAlgorithmException {
        this.keyId = tenancyId + "/" + userId + "/" + fingerprint;
        this.log = log;
        // Strips only the PKCS#8 armor lines and all whitespace. Any other armor leaves dashes in
        // the text, and decoding below fails.
        String base64 = privateKeyPem.replaceAll("-----(BEGIN|END) PRIVATE KEY-----", "").replaceAll("\\s", "");
        try {
            this.privateKey = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)));
        } catch (IllegalArgumentException e) {
            throw new InvalidKeySpecException("Not a PKCS#8 PEM key", e);
        }
    }

    @Override
    public void sign(OCIRequestBuilder request) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        // Uses the raw, still-encoded path and query as they appear in the URI. For example, path
        // /n/x/o with query limit=5 gives "/n/x/o?limit=5"; with no query the target is the path
        // alone.
        String target = request.uri().getRawPath()
                + (request.uri().getRawQuery() == null ? "" : "?" + request.uri().getRawQuery());
        // The date is set on the request first and then read back for its line, so the header sent
        // and the signed line hold the same string.
        request.header("date", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)));
        // names and lines grow in step, so the header named at each position is the one signed at
        // that position.
        List<String> names = new ArrayList<>(List.of("date", "(request-target)", "host"));
        List<String> lines = new ArrayList<>(List.of("date: " + request.header("date"),
                "(request-target): " + request.method().toLowerCase() + " " + target,
                "host: " + request.uri().getHost()));
        // Only POST covers the body; any other method is signed on date, target and host alone.
        if ("POST".equals(request.method())) {
            byte[] body = request.body();
            request.header("x-content-sha256",
                    Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(body)));
            names.addAll(List.of("content-length", "content-type", "x-content-sha256"));
            // content-length comes from the body array, not from a header.
            lines.add("content-length: " + body.length);
            lines.add("content-type: " + request.header("content-type"));
            lines.add("x-content-sha256: " + request.header("x-content-sha256"));
        }
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(privateKey);
        // Lines are joined with single newlines and no trailing one, for example "date:
        // …\n(request-target): get /n/x/o\nhost: h".
        signature.update(String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        // headers lists the names space-separated in signing order, for example "date
        // (request-target) host" for a GET.
        request.header("Authorization", String.format(
                "Signature version=\"1\",keyId=\"%s\",algorithm=\"rsa-sha256\",headers=\"%s\",signature=\"%s\"",
                keyId, String.join(" ", names), Base64.getEncoder().encodeToString(signature.sign())));
        log.finest("OCISignerV1: request signed");
    }
}
