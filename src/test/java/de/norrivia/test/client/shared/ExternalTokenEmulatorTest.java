/*
 * Checks how the emulator's tag chooses between the PIN passed to a call and the one from the
 * callback, for signing, decryption and certificate reads. It also checks how callback failures
 * are reported.
 */
package de.norrivia.test.client.shared;

import static de.norrivia.test.client.shared.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import de.norrivia.client.shared.exceptions.PinErrorException;
import de.norrivia.client.shared.exceptions.UnsupportedOperationException;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** needsPinDialog names the tag (1 signature, 2 encryption) that keeps the PIN passed; the other asks the callback. */
class ExternalTokenEmulatorTest {

    @Test
    void pinDialogsByTag(@TempDir Path dir) throws Exception {
        String file = createToken(dir);
        ExternalTokenEmulator plain = new ExternalTokenEmulator(file);
        byte[] message = envelope("post", cert(plain.getEncrCert(PIN)), true);
        // Without a tag, the passed PIN serves both the certificate read and the decryption of the
        // map.
        assertArrayEquals("post".getBytes(), plain.decrypt(Map.of("m", message), PIN).get("m"));
        assertEquals(3, plain.needsPinDialog());
        assertThrows(UnsupportedOperationException.class, () -> plain.generateCertRequests(PIN));

        ExternalTokenEmulator one = new ExternalTokenEmulator(file, 1, PIN::toCharArray);
        // With tag 1, the wrong PIN is ignored for decryption and for the encryption certificate,
        // while both signing calls use it and fail.
        assertArrayEquals("post".getBytes(), one.decrypt(message, "falsch"));
        assertNotNull(one.getEncrCert("falsch"));
        assertNotNull(one.pkcs7Sign("a".getBytes(), PIN));
        assertThrows(PinErrorException.class, () -> one.pkcs7Sign("a".getBytes(), "falsch"));
        assertThrows(PinErrorException.class, () -> one.ofdXmlSign(xml("a"), "falsch", "DatenTeil", 1, null));

        ExternalTokenEmulator two = new ExternalTokenEmulator(file, 2, PIN::toCharArray);
        // Tag 2 reverses this: signing takes the callback's PIN, while decryption and the
        // encryption certificate use the wrong one and fail.
        assertNotNull(two.ofdXmlSign(xml("a"), "falsch", "DatenTeil", 1, null));
        assertThrows(PinErrorException.class, () -> two.decrypt(message, "falsch"));
        assertThrows(PinErrorException.class, () -> two.getEncrCert("falsch"));

        ExternalTokenEmulator failing = new ExternalTokenEmulator(file, 1, () -> {
            throw new IllegalStateException("Dialog abgebrochen");
        });
        // A throwing callback becomes PinErrorException on single calls. Batch decryption wraps it
        // in an unchecked exception whose cause is PinErrorException.
        assertThrows(PinErrorException.class, () -> failing.getEncrCert(PIN));
        assertInstanceOf(PinErrorException.class,
            assertThrows(RuntimeException.class, () -> failing.decrypt(Map.of("m", message), PIN)).getCause());
    }
}
