/*
 * Tests the encryption and signing service acquired through dependency injection. Each helper call
 * writes the two key settings into a settings file in a fresh configuration folder and starts
 * services from that folder. Different key pairs therefore give independent services. The tests
 * check the encoded form and round trips, rebuilding from a decoded message, rejection of altered
 * text and of a different signing key, and the encryption key's length check.
 */
package oracle.dbtools.auth.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import oracle.dbtools.entrypoint.Entrypoint;
import oracle.dbtools.plugin.api.types.TypeReflections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CryptoMessagesProviderTest {
    @TempDir
    Path config;

    private CryptoMessages crypto(String encryptionKey, String macKey) throws Exception {
        // The folder name joins both keys, so every distinct pair gets its own configuration. The
        // settings file goes in the global subfolder, and services start from that subfolder's
        // parent.
        Path folder = Files.createDirectories(config.resolve(encryptionKey + macKey).resolve("global"));
        Properties settings = new Properties();
        settings.setProperty("security.crypto.encryption.key", encryptionKey);
        settings.setProperty("security.crypto.mac.key", macKey);
        try (OutputStream out = Files.newOutputStream(folder.resolve("settings.xml"))) {
            settings.storeToXML(out, null);
        }
        return Entrypoint.services(TypeReflections.discover(getClass().getClassLoader()), folder.getParent())
                .acquire(CryptoMessages.class);
    }

    @Test
    void aMessageIsEncryptedSignedAndDecoded() throws Exception {
        CryptoMessages crypto = crypto("an encryption key of some length", "a mac key of some length");
        String text = crypto.builder().add("p", "alice").add("p", "Admin").build().toString();

        // The expected form is two URL-safe base64 parts joined by one tilde.
        assertTrue(text.matches("[A-Za-z0-9_-]+~[A-Za-z0-9_-]+"), text);
        assertEquals(List.of("alice", "Admin"), crypto.decode(text).payload().values("p"));
        // A builder seeded from a decoded message keeps its payload through a fresh encode and
        // decode.
        assertEquals("alice", crypto.decode(crypto.builder(crypto.decode(text)).build().toString()).payload().get("p"));

        // Replaces only the first character with a different one, so the text differs in exactly
        // one place.
        String tampered = (text.charAt(0) == 'A' ? 'B' : 'A') + text.substring(1);
        assertNull(crypto.decode(tampered));
        assertNull(crypto.decode(text + "~"));
        // Same encryption key but another signing key, so the signature check alone decides the
        // rejection.
        assertNull(crypto("an encryption key of some length", "another mac key of some length").decode(text));
    }

    @Test
    void aShortKeyIsRefused() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> crypto("short", "a mac key of some length"));
        assertEquals("The setting security.crypto.encryption.key must be at least 16 characters long.", e.getMessage());
    }
}
