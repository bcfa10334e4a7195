/*
 * Declares what a token offers, each operation guarded by a PIN: CMS signing, XML signing of one
 * element in a document, decryption of CMS EnvelopedData and of its content key, reading the
 * signing and encryption certificates, and registration, which returns data for the server. In
 * SoftToken each PIN-taking operation reopens the key store first, so setKeyStoreFilename must
 * come before any of them. The abrufCode variants also place that code as a KeyName in the
 * signature's KeyInfo.
 */
package de.norrivia.client.shared;

import de.norrivia.client.shared.exceptions.MassenentschluesselungException;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;

import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

/**
 * Die oeffentlichen Operationen eines Sicherheitsgeraets (Token).
 */
public interface SecurityDevice {

    void setKeyStoreFilename(String keyStoreFilename);

    byte[] pkcs7Sign(byte[] data, String pin) throws SecurityDeviceException;

    /**
     * tagSigData names the element to sign and tagSigDataNum picks its occurrence counting from 1;
     * the signature goes into a Sig element beside it, and the signed document is returned.
     */
    byte[] ofdXmlSign(byte[] xmlDataToSign, String pin, String tagSigData, int tagSigDataNum,
            X509Certificate[] certStore) throws SecurityDeviceException;

    byte[] ofdXmlSign(byte[] xmlDataToSign, String pin, String tagSigData, int tagSigDataNum,
            X509Certificate[] certStore, String abrufCode) throws SecurityDeviceException;

    DsigSignatureInfo ofdXmlSignWithSigInfoOnly(byte[] xmlDataToSign, String pin, String tagSigData,
            int tagSigDataNum, X509Certificate[] certStore) throws SecurityDeviceException;

    List<DsigSignatureInfo> ofdXmlSignWithSigInfoOnly(byte[] xmlDataToSign, String pin, String tagSigData,
            int tagSigDataNum, X509Certificate[] certStore, String abrufCode) throws SecurityDeviceException;

    byte[] decrypt(byte[] cryptoData, String pin) throws SecurityDeviceException;

    /**
     * The result has the same keys as the input; one failing message aborts the whole call.
     */
    Map<String, byte[]> decrypt(Map<String, byte[]> postfachnachrichtMap, String pin)
            throws MassenentschluesselungException;

    /**
     * recipientInfoList is the DER encoding of a SET OF RecipientInfo.
     */
    byte[] getContentEncryptionKey(byte[] recipientInfoList, String pin)
            throws SecurityDeviceException, GeneralSecurityException;

    byte[] rsaDecrypt(byte[] cryptedData, AlgorithmID algorithmId, String pin) throws SecurityDeviceException;

    byte[] getSignCert(String pin) throws SecurityDeviceException;

    byte[] getEncrCert(String pin) throws SecurityDeviceException;

    byte[] registerNorriviaMember(String pin) throws SecurityDeviceException;

    RegistrationInfo registerNorriviaMember2(String pin) throws SecurityDeviceException;

    RegistrationInfo registerNorriviaMember2(String pin, RegistrationStepListener registrationStepListener)
            throws SecurityDeviceException;

    RegistrationInfo registerNorriviaMemberNpaDelegate(String pin) throws SecurityDeviceException;

    RegistrationInfo registerNorriviaMemberNpaDelegate(String pin, RegistrationStepListener registrationStepListener)
            throws SecurityDeviceException;

    byte[] registerNorriviaMemberActivationId(String activationCode, String activationId, String pin,
            String commonName, String accountId) throws SecurityDeviceException, IOException;

    RegistrationInfo registerNorriviaMemberActivationId2(String activationCode, String activationId, String pin,
            String commonName, String accountId) throws SecurityDeviceException, IOException;

    byte[] authenticateCertificates(String activationCode, String pin) throws SecurityDeviceException;
}
