/*
 * Helpers for the client tests, with no state shared between calls. xml builds namespaced test
 * documents. createToken writes a registered token key store into a directory. signature finds an
 * XML signature by its Id, and validates checks it with the JDK XML signature API. verifiedSigner
 * checks a CMS SignedData against the certificate it carries. envelope builds CMS EnvelopedData
 * for a certificate, using either the default key transport or RSA-OAEP.
 */
package de.norrivia.test.client.shared;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norrivia.client.shared.*;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.security.PublicKey;
import java.security.cert.*;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.spec.*;
import javax.xml.crypto.dsig.*;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.*;
import org.bouncycastle.cms.jcajce.*;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaAlgorithmParametersConverter;
import org.w3c.dom.*;

/** Tokens, documents and checks for the tests. */
final class TestSupport {

    /**
     * Password that createToken registers the token with.
     */
    static final String PIN = "pin";
    /**
     * Signature-method URI for RSASSA-PSS with SHA-256; callers pass it to validates to require
     * that method.
     */
    static final String PSS = "http://www.w3.org/2007/05/xmldsig-more#sha256-rsa-MGF1";
    /**
     * OAEP with SHA-256 as both the digest and the MGF1 digest, and the default (empty) label;
     * envelope uses it when oaep is true.
     */
    static final OAEPParameterSpec OAEP_SHA256 =
        new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT);

    /** A document in a default namespace with a DatenTeil and a Sig beside it for each text. */
    static byte[] xml(String... datenTeile) {
        StringBuilder xml = new StringBuilder("<Nachricht xmlns=\"urn:norrivia:test\">");
        for (String daten : datenTeile) {
            // Each text is inserted as is, without escaping, so it may itself contain markup; an
            // empty argument list gives just the root element.
            xml.append("<Teil><DatenTeil>").append(daten).append("</DatenTeil><Sig/></Teil>");
        }
        return xml.append("</Nachricht>").toString().getBytes();
    }

    /** Registers a new token with the static keys in dir and returns its file name. */
    static String createToken(Path dir) throws Exception {
        String file = dir.resolve("token.p12").toString();
        SecurityDevice device = SecurityDeviceTestFactory.createSecurityDevice(0, 0, 2048, true);
        device.setKeyStoreFilename(file);
        device.registerNorriviaMember2(PIN);
        return file;
    }

    /**
     * Parses one certificate from its encoding; CertificateFactory throws CertificateException on
     * input it cannot read.
     */
    static X509Certificate cert(byte[] encoded) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(encoded));
    }

    static Element signature(byte[] xml, String id) throws Exception {
        // Searches the whole parsed document for Signature elements in the XML signature
        // namespace, in document order.
        NodeList signatures = Util.byte2doc(xml).getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        for (int i = 0; i < signatures.getLength(); i++) {
            // The first element whose Id attribute equals id wins; a null id throws
            // NullPointerException here, and no match returns null.
            if (id.equals(((Element) signatures.item(i)).getAttribute("Id"))) {
                return (Element) signatures.item(i);
            }
        }
        return null;
    }

    /** Validates the JDK's way, with the given signature method. */
    static boolean validates(Element signature, PublicKey key, String method) throws Exception {
        DOMValidateContext context = new DOMValidateContext(key, signature);
        XMLSignature xmlSignature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
        // The method check comes first, so a signature made with another method gives false
        // without being validated at all.
        return method.equals(xmlSignature.getSignedInfo().getSignatureMethod().getAlgorithm())
            && xmlSignature.validate(context);
    }

    /** The signer of a CMS SignedData, verified with the certificate it carries. */
    static SignerInformation verifiedSigner(byte[] cms) throws Exception {
        CMSSignedData signedData = new CMSSignedData(cms);
        // Takes only the first embedded certificate and the first signer; a message without either
        // throws NoSuchElementException.
        X509CertificateHolder cert = (X509CertificateHolder) signedData.getCertificates().getMatches(null)
            .iterator().next();
        SignerInformation signer = signedData.getSignerInfos().getSigners().iterator().next();
        // A signature that does not verify fails the calling test through the assertion instead of
        // returning.
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(new BouncyCastleProvider())
            .build(cert)));
        return signer;
    }

    static byte[] envelope(String content, X509Certificate cert, boolean oaep) throws Exception {
        CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
        // Encrypts the content with AES-128-CBC for this one recipient; the key is wrapped with
        // RSA-OAEP using OAEP_SHA256 when oaep is true, else with the generator's default for the
        // certificate.
        generator.addRecipientInfoGenerator(oaep ? new JceKeyTransRecipientInfoGenerator(cert,
            new JcaAlgorithmParametersConverter().getAlgorithmIdentifier(PKCSObjectIdentifiers.id_RSAES_OAEP,
                OAEP_SHA256)) : new JceKeyTransRecipientInfoGenerator(cert));
        return generator.generate(new CMSProcessableByteArray(content.getBytes()),
            new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build()).getEncoded();
    }
}
