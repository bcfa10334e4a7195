/*
 * Tests AdHocToken's static signing and decryption with a fixed signature key and certificates
 * read from a token file created once for the class. XML signing results come back gzip-compressed
 * and are unpacked before the numbered signature Ids are checked. XML signing also runs
 * concurrently with two keys. CMS signing is checked for RSASSA-PSS, embedded content and signed
 * attributes. Decryption is checked for two envelope kinds and for rejecting data that is not
 * enveloped.
 */
package de.norrivia.test.client.shared;

import static de.norrivia.test.client.shared.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import de.norrivia.client.shared.exceptions.CryptoProviderException;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.*;
import java.util.concurrent.*;
import java.util.zip.GZIPInputStream;

import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class AdHocTokenTest {

    /**
     * Validation against cert only succeeds if the token stored the public half of this fixed key.
     */
    private static final PrivateKey KEY = StaticRSAKeys.getSigKey(2048);
    private static X509Certificate cert;
    private static X509Certificate encCert;

    @BeforeAll
    static void certificate(@TempDir Path dir) throws Exception {
        ExternalTokenEmulator token = new ExternalTokenEmulator(createToken(dir));
        cert = cert(token.getSignCert(PIN));
        encCert = cert(token.getEncrCert(PIN));
    }

    /**
     * adhocSign returns gzip data; unpacking it lets the tests search the XML and feed it back for
     * a second signature.
     */
    private static byte[] adhocSign(byte[] xml, PrivateKey key, X509Certificate cert) throws Exception {
        return new GZIPInputStream(new ByteArrayInputStream(AdHocToken.adhocSign(xml, key, cert))).readAllBytes();
    }

    @Test
    void adhocSignAddsOneValidSignaturePerCall() throws Exception {
        byte[] once = adhocSign(xml("a"), KEY, cert);
        // Two parts after splitting mean the marker occurs exactly once inside the text: for
        // example, a Id="Sign1" b splits into two parts.
        assertEquals(2, new String(once).split("Id=\"Sign1\"").length);
        assertTrue(validates(signature(once, "Sign1"), cert.getPublicKey(), PSS));
        // Signing the signed document again must add Sign2 without breaking Sign1.
        byte[] twice = adhocSign(once, KEY, cert);
        assertTrue(validates(signature(twice, "Sign1"), cert.getPublicKey(), PSS));
        assertTrue(validates(signature(twice, "Sign2"), cert.getPublicKey(), PSS));

        byte[] noSig = new String(xml("a")).replace("<Sig/>", "").getBytes();
        assertTrue(assertThrows(RuntimeException.class, () -> adhocSign(noSig, KEY, cert)).getMessage().contains("'Sig'"));
    }

    @Test
    void adhocSignInParallelSignsWithEachCallersKey() throws Exception {
        List<Callable<Boolean>> calls = new ArrayList<>();
        // Twenty rounds queue forty tasks that alternate key and certificate pairs on different
        // documents. Two threads run them at once, and any signature made with the other task's
        // key would fail to validate.
        for (int i = 0; i < 20; i++) {
            calls.add(() -> validates(signature(adhocSign(xml("a"), KEY, cert), "Sign1"), cert.getPublicKey(), PSS));
            calls.add(() -> validates(signature(adhocSign(xml("b"), StaticRSAKeys.getEncKey(2048), encCert), "Sign1"),
                encCert.getPublicKey(), PSS));
        }
        for (Future<Boolean> signed : Executors.newFixedThreadPool(2).invokeAll(calls)) {
            assertTrue(signed.get());
        }
    }

    @Test
    void pkcs7SignIsPssWithContentAndSignedAttributes() throws Exception {
        byte[] signed = AdHocToken.pkcs7Sign("Antrag".getBytes(), KEY, cert);
        SignerInformation signer = verifiedSigner(signed);
        assertEquals(PKCSObjectIdentifiers.id_RSASSA_PSS.getId(), signer.getEncryptionAlgOID());
        assertEquals(3, signer.getSignedAttributes().size());
        assertNotNull(signer.getSignedAttributes().get(CMSAttributes.signingTime));
        assertArrayEquals("Antrag".getBytes(), (byte[]) new CMSSignedData(signed).getSignedContent().getContent());
    }

    @Test
    void decryptOaepAndPkcs1ButNoSignedData() throws Exception {
        assertArrayEquals("eins".getBytes(), AdHocToken.decrypt(envelope("eins", cert, true), KEY));
        assertArrayEquals("zwei".getBytes(), AdHocToken.decrypt(envelope("zwei", cert, false), KEY));
        byte[] signedData = AdHocToken.pkcs7Sign("x".getBytes(), KEY, cert);
        // CMS signed data is not an enveloped message, so decrypt must reject it.
        assertThrows(CryptoProviderException.class, () -> AdHocToken.decrypt(signedData, KEY));
    }
}
