/*
 * Tests the soft token from SecurityDeviceTestFactory against a PKCS#12 file made once for the
 * class; every test shares its keys and certificates. The checks cover the stored keys, fresh key
 * generation with its progress callback, signed and MAC-protected registration data, and CMS and
 * XML signing algorithms. They also cover which part an XML signature covers, input errors, and
 * single and batch decryption. Tests that create devices write their files into a per-test
 * directory.
 */
package de.norrivia.test.client.shared;

import static de.norrivia.test.client.shared.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import de.norrivia.client.shared.*;
import de.norrivia.client.shared.exceptions.*;

import java.io.FileInputStream;
import java.nio.file.Path;
import java.security.*;
import java.security.cert.X509Certificate;
import java.security.spec.*;
import java.util.*;

import javax.xml.crypto.dsig.*;

import org.bouncycastle.asn1.pkcs.PBKDF2Params;
import org.bouncycastle.cms.*;
import org.bouncycastle.cms.jcajce.JcePasswordAuthenticatedRecipient;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import static org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.*;

class SoftTokenTest {

    /**
     * Built once from two texts. The signing tests rely on the second selected element holding
     * zweiter and on a <Sig/> element in the text.
     */
    private static final byte[] XML = xml("erster", "zweiter");
    private static String file;
    private static SecurityDevice token;
    private static X509Certificate sign;
    private static X509Certificate encr;

    /**
     * A fresh directory for each test, separate from the class-level one that holds the shared
     * token.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void token(@TempDir Path tokenDir) throws Exception {
        file = createToken(tokenDir);
        token = SecurityDeviceTestFactory.openSecurityDevice(0, 0, 2048, false);
        token.setKeyStoreFilename(file);
        sign = cert(token.getSignCert(PIN));
        encr = cert(token.getEncrCert(PIN));
    }

    @Test
    void createdTokenHoldsStaticKeysAndOpens() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream(file), PIN.toCharArray());
        // Equality with the fixed keys shows that the created file stores them under the aliases
        // sign and encr.
        assertEquals(StaticRSAKeys.getSigKey(2048), store.getKey("sign", PIN.toCharArray()));
        assertEquals(StaticRSAKeys.getEncKey(2048), store.getKey("encr", PIN.toCharArray()));
        assertEquals(List.of(sign, encr), List.of(store.getCertificate("sign"), store.getCertificate("encr")));
        // A wrong PIN fails before any certificate is returned. The factory rejects the other
        // argument values shown here with the exceptions given.
        assertThrows(PinErrorException.class, () -> token.getSignCert("falsch"));
        assertThrows(SecurityDeviceException.class, () -> SecurityDeviceTestFactory.openSecurityDevice(7, 0, 0, false));
        assertThrows(IllegalArgumentException.class, () -> SecurityDeviceTestFactory.createSecurityDevice(0, 0, 1000, true));
    }

    @Test
    void generatedKeysDifferAndEachStepIsReported() throws Exception {
        List<String> steps = new ArrayList<>();
        Set<Object> keys = new HashSet<>();
        // Each loop creates a new device in its own file; two distinct public keys in the set show
        // that each device generated its own key.
        for (int i = 0; i < 2; i++) {
            SecurityDevice device = SecurityDeviceTestFactory.createSecurityDevice(0, 0, 2048, false);
            device.setKeyStoreFilename(dir.resolve(i + ".p12").toString());
            device.registerNorriviaMember2(PIN, steps::add);
            keys.add(cert(device.getSignCert(PIN)).getPublicKey());
        }
        assertEquals(2, keys.size());
        // Both devices report into one list; only the first three steps, and their order, are
        // checked.
        assertEquals(List.of("generateKeypair", "storeKeystore", "pkcs7Sign"), steps.subList(0, 3));
    }

    @Test
    void registrationDataIsEncryptionCertSignedWithSignatureKey() throws Exception {
        // Each of the three registration variants must yield CMS signed data that verifies and
        // embeds the encryption certificate's DER encoding as its content.
        for (byte[] data : List.of(token.registerNorriviaMember(PIN), token.registerNorriviaMember2(PIN).getData(),
            token.registerNorriviaMemberNpaDelegate(PIN, null).getData())) {
            verifiedSigner(data);
            assertArrayEquals(encr.getEncoded(), (byte[]) new CMSSignedData(data).getSignedContent().getContent());
        }
    }

    /** The MAC'd data when the password fits, else null; asserts the salt when one is given. */
    private static byte[] macContent(byte[] authenticated, String password, String salt) throws Exception {
        CMSAuthenticatedData data = new CMSAuthenticatedData(authenticated);
        // Only the first recipient is read; the cast below requires it to be a password recipient.
        RecipientInformation recipient = data.getRecipientInfos().getRecipients().iterator().next();
        if (salt != null) {
            assertEquals(salt, new String(PBKDF2Params.getInstance(((PasswordRecipientInformation) recipient)
                .getKeyDerivationAlgorithm().getParameters()).getSalt()));
        }
        // A wrong password either fails with CMSException or yields content whose recomputed MAC
        // differs; both cases return null.
        try {
            byte[] content = recipient.getContent(new JcePasswordAuthenticatedRecipient(password.toCharArray())
                .setProvider(new BouncyCastleProvider()));
            return Arrays.equals(data.getMac(), recipient.getMac()) ? content : null;
        } catch (CMSException e) {
            return null;
        }
    }

    @Test
    void activationPackagesAreMacedWithTheCode() throws Exception {
        SecurityDevice device = SecurityDeviceTestFactory.createSecurityDevice(0, 0, 2048, true);
        device.setKeyStoreFilename(dir.resolve("act.p12").toString());
        // The activation id comes back as the PBKDF2 salt, and the MAC-protected content is itself
        // signed data.
        byte[] data = device.registerNorriviaMemberActivationId2("code", "id-1", PIN, "Erika Muster", "acc-42").getData();
        verifiedSigner(macContent(data, "code", "id-1"));
        assertNull(macContent(data, "other", null));
        assertNotNull(macContent(device.authenticateCertificates("code", PIN), "code", null));
        // The device rejects an empty name, while the emulator below accepts the same call on the
        // file the device has just created.
        assertThrows(SecurityDeviceException.class,
            () -> device.registerNorriviaMemberActivationId2("code", "id-1", PIN, "", "acc-7"));

        ExternalTokenEmulator emulator = new ExternalTokenEmulator(dir.resolve("act.p12").toString());
        assertNotNull(emulator.registerNorriviaMemberActivationId2("code", "id-1", PIN, "", "acc-7"));
        assertNotNull(macContent(emulator.registerNorriviaMemberActivationIdDelegate("code", "id-3", PIN, null, null,
            null).getData(), "code", "id-3"));
    }

    @Test
    void pkcs7SignIsPssAndThePkcs1VariantSha256WithRsa() throws Exception {
        SoftTestToken testToken = new ExternalTokenEmulator(file);
        // pkcs7Sign gives RSASSA-PSS on both tokens; only the PKCS1v1_5 variant uses
        // sha256WithRSAEncryption.
        assertEquals(id_RSASSA_PSS.getId(), verifiedSigner(token.pkcs7Sign("a".getBytes(), PIN)).getEncryptionAlgOID());
        assertEquals(sha256WithRSAEncryption.getId(),
            verifiedSigner(testToken.pkcs7SignPKCS1v1_5("a".getBytes(), PIN)).getEncryptionAlgOID());
        assertEquals(id_RSASSA_PSS.getId(),
            verifiedSigner(testToken.pkcs7Sign("a".getBytes(), PIN)).getEncryptionAlgOID());
    }

    @Test
    void ofdXmlSignCoversTheChosenDatenTeilOnly() throws Exception {
        // Signs the second DatenTeil, with encr as an extra certificate and ABC as the key name.
        // The Signature's parent directly follows the node whose text is zweiter.
        String signed = new String(token.ofdXmlSign(XML, PIN, "DatenTeil", 2, new X509Certificate[] {encr}, "ABC"));
        Element signature = signature(signed.getBytes(), "Sign1");
        assertEquals("zweiter", signature.getParentNode().getPreviousSibling().getTextContent());
        assertTrue(validates(signature, sign.getPublicKey(), PSS));
        // Changing the first text keeps the signature valid, while changing the second breaks it,
        // so the reference covers only the chosen element.
        assertTrue(validates(signature(signed.replace("erster", "x").getBytes(), "Sign1"), sign.getPublicKey(), PSS));
        assertFalse(validates(signature(signed.replace("zweiter", "x").getBytes(), "Sign1"), sign.getPublicKey(), PSS));
        // The signing certificate comes first in X509Data, followed by the extra ones. The MIME
        // decoder accepts line breaks inside the Base64 text.
        var certs = signature.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate");
        assertEquals(sign, cert(Base64.getMimeDecoder().decode(certs.item(0).getTextContent())));
        assertEquals(encr, cert(Base64.getMimeDecoder().decode(certs.item(1).getTextContent())));
        assertEquals("ABC", signature.getElementsByTagNameNS(XMLSignature.XMLNS, "KeyName").item(0).getTextContent());

        // The PKCS1v1_5 variant is checked with plain RSA-SHA256.
        byte[] pkcs1 = new ExternalTokenEmulator(file).ofdXmlSignPKCS1v1_5(XML, PIN, "DatenTeil", 2, null);
        assertTrue(validates(signature(pkcs1, "Sign1"), sign.getPublicKey(), SignatureMethod.RSA_SHA256));
    }

    @Test
    void sigInfoOnlyValueVerifiesOverItsSignedInfo() throws Exception {
        DsigSignatureInfo info = token.ofdXmlSignWithSigInfoOnly(XML, PIN, "DatenTeil", 1, null);
        // Verifying the returned SignedInfo bytes directly needs matching PSS settings: SHA-256,
        // MGF1 with SHA-256, a 32-byte salt and trailer field 1.
        Signature pss = Signature.getInstance("RSASSA-PSS");
        pss.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
        pss.initVerify(sign);
        pss.update(info.getSignedInfo());
        assertTrue(pss.verify(info.getSignatureValue()));
        // The overload with a key name returns a list whose first entry carries the Id Sign1.
        assertEquals("Sign1", token.ofdXmlSignWithSigInfoOnly(XML, PIN, "DatenTeil", 1, null, "ABC").get(0)
            .getSignatureId());
    }

    @Test
    void signingErrors() {
        assertThrows(XMLDecodingException.class, () -> token.ofdXmlSign("<kaputt".getBytes(), PIN, "DatenTeil", 1, null));
        // Index 3 asks for a third DatenTeil that XML lacks. Removing <Sig/> leaves no place for
        // the signature.
        assertThrows(WrongParameterException.class, () -> token.ofdXmlSign(XML, PIN, "DatenTeil", 3, null));
        byte[] noSig = new String(XML).replace("<Sig/>", "").getBytes();
        assertThrows(WrongParameterException.class, () -> token.ofdXmlSign(noSig, PIN, "DatenTeil", 1, null));
    }

    @Test
    void decryptMessagesForThisTokenOnly() throws Exception {
        assertArrayEquals("eins".getBytes(), token.decrypt(envelope("eins", encr, true), PIN));
        assertArrayEquals("zwei".getBytes(), token.decrypt(envelope("zwei", encr, false), PIN));
        // A message addressed to the signature certificate cannot be opened with the encryption
        // key.
        assertThrows(CryptoProviderException.class, () -> token.decrypt(envelope("x", sign, true), PIN));

        // A mutable copy is needed because a map from Map.of rejects put.
        Map<String, byte[]> mailbox = new HashMap<>(Map.of("m1", envelope("eins", encr, true)));
        assertArrayEquals("eins".getBytes(), token.decrypt(mailbox, PIN).get("m1"));
        mailbox.put("fremd", envelope("x", sign, true));
        // One entry that cannot be decrypted fails the whole batch, and the exception message
        // names that entry's key.
        assertTrue(assertThrows(MassenentschluesselungException.class, () -> token.decrypt(mailbox, PIN)).getMessage()
            .contains("'fremd'"));
    }
}
