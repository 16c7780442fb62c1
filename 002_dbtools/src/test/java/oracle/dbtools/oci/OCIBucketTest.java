package oracle.dbtools.oci;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Map;

import oracle.dbtools.plugin.api.logging.Log;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.objectstore.ObjectStoreServer;

import standin.StandInRoute;

/**
 * A bucket of the object storage, reached at its fixed https host through the JVM's proxy settings
 * and the stand-in's certificate: signed put, list, metadata, download, pre-authenticated
 * requests, multipart upload, rename and delete.
 */
class OCIBucketTest {
    @TempDir
    Path folder;

    @Test
    void storesListsReadsSharesAndDeletesObjects() throws Exception {
        try (ObjectStoreServer store = new ObjectStoreServer(0, folder, "us-ashburn-1")) {
            StandInRoute.use(store.proxyPort(), store.trustStore());
            String key = Base64.getEncoder().encodeToString(
                    KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate().getEncoded());
            OCIBucket bucket = OCIBucket.getInstance(Json.createObjectBuilder().add("namespace", "demo")
                    .add("bucket_name", "files").add("region", "us-ashburn-1").add("user_ocid", "user")
                    .add("tenancy_ocid", "tenancy").add("fingerprint", "aa:bb")
                    .add("private_key", "-----BEGIN PRIVATE KEY-----\n" + key + "\n-----END PRIVATE KEY-----").build(),
                    Log.get(OCIBucketTest.class));

            bucket.putObject("docs/a b.txt", new ByteArrayInputStream("hello".getBytes(UTF_8)), "text/plain",
                    Map.of("opc-meta-owner", "me"));
            bucket.putObject("top.txt", new ByteArrayInputStream(new byte[1]), null, null);
            JsonObject listing = bucket.listObjects("", false, 10, null);
            assertEquals("top.txt", listing.getJsonArray("objects").getJsonObject(0).getString("name"));
            assertEquals("docs/", listing.getJsonArray("prefixes").getString(0));
            assertEquals(5, bucket.getMetadata("docs/a b.txt").getInt("size"));
            try (InputStream data = bucket.downloadObject("docs/a b.txt").data) {
                assertEquals("hello", new String(data.readAllBytes(), UTF_8));
            }

            JsonObject par = bucket.genPreAuthenticatedRequest(Json.createObjectBuilder()
                    .add("access_type", "ObjectRead").add("path", "top.txt").build());
            assertTrue(par.getString("URL").startsWith("https://demo.objectstorage.us-ashburn-1.oci.customer-oci.com/p/"));
            assertEquals(1, bucket.listPreAuthenticatedRequests("top", null, null).getJsonArray("items").size());
            bucket.revokePreAuthenticatedRequest(par.getString("PAR_ID"));

            String uploadId = bucket.startMultipartUploadNoPAR(Json.createObjectBuilder().add("path", "big.bin").build())
                    .getString("uploadId");
            JsonObject part = bucket.uploadMultipartPart("big.bin", uploadId, 1, "abc".getBytes(UTF_8), null);
            bucket.commitMultipartUpload("big.bin", uploadId, Json.createArrayBuilder().add(part).build());
            bucket.renameObject("big.bin", "moved.bin");
            assertEquals(3, bucket.getMetadata("moved.bin").getInt("size"));

            bucket.deleteObject("moved.bin");
            OCIException missing = assertThrows(OCIException.class, () -> bucket.deleteObject("moved.bin"));
            assertEquals(404, missing.getStatusCode());
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }
}
