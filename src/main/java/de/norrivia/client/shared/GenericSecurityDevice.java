package de.norrivia.client.shared;

import de.norrivia.client.shared.exceptions.CryptoProviderException;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.cms.CMSException;
import iaik.cms.ContentInfo;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignedData;
import iaik.cms.SignerInfo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSAuthenticatedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSMacCalculatorBuilder;
import org.bouncycastle.cms.jcajce.JcePasswordRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basis der Sicherheitsgeraete, mit den Signatur- und CMS-Funktionen, die alle Tokens nutzen.
 */
public abstract class GenericSecurityDevice implements SecurityDevice {

    private static final Logger LOG = LoggerFactory.getLogger(GenericSecurityDevice.class);

    static final Provider BC = new BouncyCastleProvider();

    /**
     * EMSA-PSS-Kodierung (RFC 8017, 9.1.1) von data mit digest fuer Hash und MGF1 und einem Salt
     * von Hash-Laenge; das Ergebnis ist so lang wie der Modulus von key.
     */
    public static byte[] padPSS(byte[] data, MessageDigest digest, RSAKey key) {
        final int hLen = digest.getDigestLength();
        final int emBits = key.getModulus().bitLength() - 1;
        final int emLen = (emBits + 7) / 8;
        final int dbLen = emLen - hLen - 1;
        final byte[] salt = new byte[hLen];
        new SecureRandom().nextBytes(salt);

        final byte[] mHash = digest.digest(data);
        digest.update(new byte[8]);
        digest.update(mHash);
        final byte[] h = digest.digest(salt);

        // EM = maskedDB || H || 0xbc, DB = PS || 0x01 || salt
        final byte[] em = new byte[emLen];
        em[dbLen - hLen - 1] = 1;
        System.arraycopy(salt, 0, em, dbLen - hLen, hLen);
        for (int counter = 0, off = 0; off < dbLen; counter++) {
            digest.update(h);
            final byte[] mask = digest.digest(new byte[] {(byte) (counter >>> 24), (byte) (counter >>> 16),
                (byte) (counter >>> 8), (byte) counter});
            for (int i = 0; i < hLen && off < dbLen; i++, off++) {
                em[off] ^= mask[i];
            }
        }
        em[0] &= (byte) (0xFF >>> (8 * emLen - emBits));
        System.arraycopy(h, 0, em, dbLen, hLen);
        em[emLen - 1] = (byte) 0xbc;
        return em;
    }

    /**
     * CMS SignedData ueber data, mit dem Inhalt, dem Zertifikat und den signierten Attributen
     * content type, signing time und message digest; RSASSA-PSS, sonst PKCS#1 v1.5.
     */
    public static byte[] pkcs7Sign(byte[] data, PrivateKey rsaPrivateKey, X509Certificate certificate, boolean pss)
            throws GeneralSecurityException, CodingException, CMSException, SecurityDeviceException {
        // calculate hash over data:
        final MessageDigest digestEngine =
                MessageDigest.getInstance(Constants.HASH_ALGORITHM.getImplementationName());
        // calculate digest of data ...
        final byte baHash4data[] = digestEngine.digest(data);
        LOG.debug("contentHash:");
        LOG.debug(Util.toString(baHash4data));

        // IMPLICIT embeds the data in the SignedData, so the result carries its content.
        SignedData signedData = new SignedData(data, SignedData.IMPLICIT);
        // we want to include the certificate:
        iaik.x509.X509Certificate signerCert = new iaik.x509.X509Certificate(certificate.getEncoded());
        signedData.setCertificates(new iaik.x509.X509Certificate[] { signerCert });

        // this is the signAlgo we'll use for sign the data:
        AlgorithmID signAlgo = Constants.RSA_PKCS1_SIG_ALGORITHM;
        if (pss) {
            signAlgo = (AlgorithmID)Constants.RSA_SIG_ALGORITHM.clone();
            signAlgo.setParameter(DerCoder.decode(Constants.pssParams));
        }
        SignerInfo signerInfo = new SignerInfo(
                new IssuerAndSerialNumber(signerCert), // signer identification
                Constants.HASH_ALGORITHM, // digest algorithm for pkcs#7 authenticated attributes
                signAlgo,    // signature algorithm
                null);  // no private key, the signature value is set manually

        // create some authenticatedAttributes ...
        Attribute contentTypeAttribute = new Attribute(
                ObjectID.contentType,
                new ASN1Object[] {ObjectID.pkcs7_data} );
        // Holds the current time, so two calls with the same input give different output.
        Attribute signingTimeAttribute =
                new Attribute(ObjectID.signingTime,
                        new ASN1Object[] { new ChoiceOfTime().toASN1Object() });
        // This digest must be computed over exactly the bytes passed as content, or the
        // attribute will not match the embedded data.
        Attribute contentHashAttribute =
                new Attribute(ObjectID.messageDigest,
                        new ASN1Object[] { new OCTET_STRING(baHash4data) });

        Attribute[] authenticatedAttributes =
            new Attribute[] { contentTypeAttribute, signingTimeAttribute, contentHashAttribute };
        signerInfo.setSignedAttributes(authenticatedAttributes);

        // sign the DER-encoded authenticated attributes:
        byte[] toBeSigned = DerCoder.encode(ASN.createSetOf(authenticatedAttributes, true));
        byte[] signatureValue;
        if (pss) {
            signatureValue = sign(toBeSigned, rsaPrivateKey);
        } else {
            final Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(rsaPrivateKey);
            signer.update(toBeSigned);
            signatureValue = signer.sign();
        }
        LOG.debug("signatureValue:");
        LOG.debug(Util.toString(signatureValue));
        signerInfo.setSignatureValue(signatureValue);

        // ready, add it to the pkcs#7 SignedData object:
        signedData.addSignerInfo(signerInfo);

        // get the signed request as byte data:
        ContentInfo contentInfo = new ContentInfo(signedData);
        return contentInfo.toByteArray();
    }

    /**
     * RSASSA-PSS-Signatur (SHA-256, MGF1-SHA-256, Salt 32) ueber data: padPSS, dann RSA roh.
     */
    public static byte[] sign(byte[] data, PrivateKey privKey) throws SecurityDeviceException{
        LOG.info("+++sign()");
        byte[] result = null;
        try{
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The PSS encoding uses a fresh SHA-256 digest regardless of Constants.HASH_ALGORITHM,
            // which the signed messageDigest attribute is computed with.
            byte[] dataToEncrypt = GenericSecurityDevice.padPSS(data, digest, (RSAKey)privKey);

            // raw RSA operation with the private key on the PSS-padded data
            Cipher cipher = Cipher.getInstance("RSA/ECB/NOPADDING");
            // With NOPADDING, a private-key "decryption" is the bare RSA private-key operation, so
            // applied to the PSS-encoded block it yields the signature value, as long as the
            // modulus length.
            cipher.init(Cipher.DECRYPT_MODE, privKey);
            result = cipher.doFinal(dataToEncrypt);
        }catch(Exception ex){
            LOG.error(ex.toString());
            throw new CryptoProviderException("", ex);
        }

        LOG.info("---sign()");
        return result;
    }

    /**
     * CMS AuthenticatedData (MAC) ueber data mit einem Passwort-Empfaenger, dessen Schluessel per
     * PBKDF2 aus activationCode abgeleitet wird; die activationId ist, wenn gegeben, der Salt.
     */
    public static byte[] generateCMSAuthenticatedData(byte[] data, String activationCode, String activationId)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidParameterSpecException,
            CodingException, CMSException {
        LOG.info("+++generateCMSAuthenticatedData()");
        try {
            final JcePasswordRecipientInfoGenerator recipient =
                new JcePasswordRecipientInfoGenerator(CMSAlgorithm.AES256_CBC, activationCode.toCharArray());
            recipient.setProvider(BC);
            if (activationId != null) {
                recipient.setSaltAndIterationCount(activationId.getBytes(StandardCharsets.UTF_8), 10000);
            }
            final CMSAuthenticatedDataGenerator generator = new CMSAuthenticatedDataGenerator();
            generator.addRecipientInfoGenerator(recipient);
            final byte[] result = generator.generate(new CMSProcessableByteArray(data),
                new JceCMSMacCalculatorBuilder(PKCSObjectIdentifiers.id_hmacWithSHA256).setProvider(BC).build()).getEncoded();
            LOG.info("---generateCMSAuthenticatedData()");
            return result;
        } catch (org.bouncycastle.cms.CMSException | IOException e) {
            LOG.error(e.toString());
            throw new CMSException("generateCMSAuthenticatedData failed: " + e.getMessage());
        }
    }
}
