/*
 * Keeps a software token in a PKCS#12 file: a signing key pair under alias "sign" (type 0) and an
 * encryption key pair under "encr" (type 1), each with a self-signed certificate, all protected by
 * the PIN. Each public operation first reopens the key store with the PIN through openStore, then
 * reads the key or certificate for its type through alias. A token made in create mode starts with
 * an empty store; register generates both pairs, writes the file and clears the flag, so later
 * calls read that file. CMS and XML signatures use RSASSA-PSS when raw RSA is available, and
 * decryption unwraps a CMS content key with the encryption key.
 */
package de.norrivia.client.shared;

import de.norrivia.client.shared.exceptions.CryptoProviderException;
import de.norrivia.client.shared.exceptions.MassenentschluesselungException;
import de.norrivia.client.shared.exceptions.PinErrorException;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;
import de.norrivia.client.shared.exceptions.WrongParameterException;
import de.norrivia.client.shared.exceptions.XMLDecodingException;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Soft-Token: Signatur- (Typ 0, key 1) und Verschluesselungsschluessel (Typ 1, key 2) liegen mit
 * Zertifikat unter "sign" und "encr" in einer PKCS#12-Datei mit der PIN als Passwort. Im
 * Erzeugungsmodus legt die Registrierung Schluessel und Datei an.
 */
public class SoftToken extends GenericSecurityDevice {

    private static final Logger log = LoggerFactory.getLogger(SoftToken.class);

    private static final String DEFAULT_COMMON_NAME = "Norrivia SoftToken";

    /** true, wenn die JCE RSA roh anbietet: dann RSASSA-PSS, sonst PKCS#1 v1.5. */
    protected boolean bFoundRsaRaw;

    /**
     * True until register has written the key store; while it is true, loadKeystore hands out an
     * empty store without reading the file or checking the PIN.
     */
    private boolean create;
    /**
     * File read by loadKeystore outside create mode and overwritten by register; it must be set
     * before the first PIN operation.
     */
    private String keyStoreFilename;
    /**
     * Replaced by each successful openStore; all key and certificate lookups read from it, not
     * from the key fields below.
     */
    private KeyStore store;
    /**
     * Key 1 is the signing pair and key 2 the encryption pair; generateKeypair fills them and
     * register writes them into the store, after which signing and decryption take their keys from
     * the store.
     */
    private PrivateKey key1Priv;
    private PublicKey key1Pub;
    private PrivateKey key2Priv;
    private PublicKey key2Pub;

    protected SoftToken(boolean create) {
        this.create = create;
        try {
            // Only availability matters and the cipher is discarded. Without raw RSA, bFoundRsaRaw
            // stays false, pkcs7Sign uses SHA256withRSA and XML signatures are not re-signed with
            // PSS.
            Cipher.getInstance("RSA/ECB/NoPadding");
            bFoundRsaRaw = true;
        } catch (GeneralSecurityException e) {
            log.info("SoftToken: no raw RSA, signing with PKCS#1 v1.5");
        }
    }

    public void setKeyStoreFilename(String keyStoreFilename) {
        this.keyStoreFilename = keyStoreFilename;
    }

    /**
     * Im Erzeugungsmodus ein leerer PKCS#12-Keystore, sonst die Datei; false, wenn die PIN falsch
     * oder die Datei nicht lesbar ist.
     */
    protected boolean loadKeystore(String pin) {
        try {
            final KeyStore keyStore = KeyStore.getInstance("PKCS12");
            // Create mode starts from an empty store, so any PIN is accepted here.
            if (create) {
                keyStore.load(null, null);
            } else {
                try (InputStream in = new FileInputStream(keyStoreFilename)) {
                    // A wrong PIN makes load fail, which ends in false just like a missing file.
                    keyStore.load(in, pin.toCharArray());
                }
            }
            // Assigned only after a successful load, so a failed attempt leaves the previous store
            // in place.
            store = keyStore;
            return true;
        } catch (GeneralSecurityException | IOException e) {
            log.error("SoftToken-Exception: Cannot read data from keystore: " + e);
            return false;
        }
    }

    protected KeyStore getStore() {
        return store;
    }

    protected PrivateKey getKey1Priv() {
        return key1Priv;
    }

    protected void setKey1Priv(PrivateKey key1Priv) {
        this.key1Priv = key1Priv;
    }

    protected void setKey1Pub(PublicKey key1Pub) {
        this.key1Pub = key1Pub;
    }

    protected PrivateKey getKey2Priv() {
        return key2Priv;
    }

    protected void setKey2Priv(PrivateKey key2Priv) {
        this.key2Priv = key2Priv;
    }

    protected void setKey2Pub(PublicKey key2Pub) {
        this.key2Pub = key2Pub;
    }

    /** Erzeugt zwei RSA-2048-Schluesselpaare als key 1 und key 2. */
    protected String generateKeypair(String strPin, String activationCode,
            RegistrationStepListener registrationStepListener) throws SecurityDeviceException {
        log.debug("+++generateKeypair()");
        try {
            final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // Both pairs get a 2048-bit modulus, so signatures and keys encrypted to key 2 are 256
            // bytes long.
            generator.initialize(2048);
            final KeyPair key1 = generator.generateKeyPair();
            final KeyPair key2 = generator.generateKeyPair();
            // The fields are set only after both pairs exist, so a failed generation leaves any
            // earlier keys untouched.
            setKey1Priv(key1.getPrivate());
            setKey1Pub(key1.getPublic());
            setKey2Priv(key2.getPrivate());
            setKey2Pub(key2.getPublic());
        } catch (GeneralSecurityException e) {
            throw new CryptoProviderException("SoftToken-Exception: Cannot generate keys", e);
        }
        log.debug("---generateKeypair()");
        // No keypair to be returned for SOFT
        return null;
    }

    /** Liest den Schluessel des Typs mit der PIN aus dem geladenen Keystore. */
    protected Vector<PrivateKey> getPrivateKeys(int iKeyType, String pin) throws SecurityDeviceException {
        log.trace("+++getPrivateKeys()");
        final Vector<PrivateKey> vecPrivKeys = new Vector<PrivateKey>();
        try {
            // getKey yields null when the alias has no entry, for example on a created token
            // before register has stored keys; the vector then stays empty and getPrivateKey
            // reports that.
            final PrivateKey privKey = (PrivateKey) store.getKey(alias(iKeyType), pin.toCharArray());
            if (privKey != null) {
                vecPrivKeys.add(privKey);
            }
        } catch (GeneralSecurityException e) {
            throw new CryptoProviderException("SoftToken-Exception: Cannot read key " + iKeyType, e);
        }
        log.trace("---getPrivateKeys()");
        return vecPrivKeys;
    }

    /** Das Zertifikat des Typs aus dem geladenen Keystore. */
    protected X509Certificate getCertificate(int iType) throws SecurityDeviceException {
        try {
            return (X509Certificate) store.getCertificate(alias(iType));
        } catch (GeneralSecurityException e) {
            throw new CryptoProviderException("SoftToken-Exception: Cannot read certificate " + iType, e);
        }
    }

    /** Das Zertifikat des Typs, DER-kodiert; laedt den Keystore mit der PIN. */
    protected byte[] getCertificate(final String pin, final int iType) throws SecurityDeviceException {
        openStore(pin);
        return encodedCertificate(iType);
    }

    private byte[] encodedCertificate(int iType) throws SecurityDeviceException {
        try {
            return getCertificate(iType).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new CryptoProviderException("SoftToken-Exception: Cannot encode certificate " + iType, e);
        }
    }

    public byte[] getSignCert(String pin) throws SecurityDeviceException {
        return getCertificate(pin, 0);
    }

    public byte[] getEncrCert(String pin) throws SecurityDeviceException {
        return getCertificate(pin, 1);
    }

    /** Das Subject des Signaturzertifikats muss die Account-ID enthalten. */
    protected void checkCertsMatchToAccountID(String accountId) throws SecurityDeviceException {
        // A substring test on the subject's string form: with accountId "A1", a certificate that
        // register wrote with OU=A1 passes.
        if (!getCertificate(0).getSubjectX500Principal().getName().contains(accountId)) {
            throw new SecurityDeviceException("SoftToken: certificate does not match account ID " + accountId);
        }
    }

    /**
     * Raw registration data: in create mode keys are generated and stored first, and in every case
     * the result is the encryption certificate signed as CMS SignedData.
     */
    public byte[] registerNorriviaMember(String pin) throws SecurityDeviceException {
        return register(pin, null, null, null, null);
    }

    public RegistrationInfo registerNorriviaMember2(String pin) throws SecurityDeviceException {
        return new RegistrationInfo(register(pin, null, null, null, null));
    }

    public RegistrationInfo registerNorriviaMember2(String pin, RegistrationStepListener registrationStepListener)
            throws SecurityDeviceException {
        return new RegistrationInfo(register(pin, null, null, null, registrationStepListener));
    }

    /** Liefert dieselben Daten wie registerNorriviaMember2; die Ausweis-Seite liegt beim Server. */
    public RegistrationInfo registerNorriviaMemberNpaDelegate(String pin) throws SecurityDeviceException {
        return new RegistrationInfo(register(pin, null, null, null, null));
    }

    public RegistrationInfo registerNorriviaMemberNpaDelegate(String pin,
            RegistrationStepListener registrationStepListener) throws SecurityDeviceException {
        return new RegistrationInfo(register(pin, null, null, null, registrationStepListener));
    }

    public byte[] registerNorriviaMemberActivationId(String activationCode, String activationId, String pin,
            String commonName, String accountId) throws SecurityDeviceException, IOException {
        return registerNorriviaMemberActivationId2(activationCode, activationId, pin, commonName, accountId).getData();
    }

    /** Nach der Registrierung die Pruefung der Account-ID, dann die Daten mit MAC geschuetzt. */
    public RegistrationInfo registerNorriviaMemberActivationId2(String activationCode, String activationId,
            String pin, String commonName, String accountId) throws SecurityDeviceException, IOException {
        // register comes first so that on a created token the new certificates, carrying
        // OU=accountId, exist before the check.
        final byte[] data = register(pin, activationCode, commonName, accountId, null);
        // Runs after register has written any new key store, so a mismatch throws without undoing
        // that write.
        checkCertsMatchToAccountID(accountId);
        // activationId serves as the PBKDF2 salt of the password recipient, with activationCode as
        // the password.
        return new RegistrationInfo(authenticate(data, activationCode, activationId));
    }

    /** Die Registrierungsdaten des bestehenden Tokens, mit MAC geschuetzt, ohne Aktivierungs-ID. */
    public byte[] authenticateCertificates(String activationCode, String pin) throws SecurityDeviceException {
        // With a null activationId no salt or iteration count is set on the recipient, leaving
        // both to the Bouncy Castle generator.
        return authenticate(signedEncrCert(pin), activationCode, null);
    }

    private static byte[] authenticate(byte[] data, String activationCode, String activationId)
            throws CryptoProviderException {
        try {
            // Checked CMS and encoding failures become CryptoProviderException, so callers only
            // see SecurityDeviceException types.
            return GenericSecurityDevice.generateCMSAuthenticatedData(data, activationCode, activationId);
        } catch (GeneralSecurityException | CodingException | CMSException e) {
            throw new CryptoProviderException("SoftToken-Exception: Cannot create AuthenticatedData", e);
        }
    }

    /**
     * Im Erzeugungsmodus Schluessel und selbst signierte Zertifikate erzeugen und speichern. Liefert
     * das Verschluesselungszertifikat, signiert mit dem Signaturschluessel.
     */
    private byte[] register(String pin, String activationCode, String commonName, String accountId,
            RegistrationStepListener listener) throws SecurityDeviceException {
        log.info("+++register()");
        // Keys are generated only while create is set; an opened token, or a created one after its
        // first registration, only produces the signed encryption certificate.
        if (create) {
            // In create mode this yields an empty store to which the two entries are added.
            openStore(pin);
            // The listener sees generateKeypair, storeKeystore and pkcs7Sign in that order in
            // create mode, and only pkcs7Sign otherwise.
            step(listener, "generateKeypair");
            generateKeypair(pin, activationCode, listener);
            step(listener, "storeKeystore");
            // The PIN protects both key entries and the file itself, matching loadKeystore and
            // getPrivateKeys, which use the same PIN for both.
            final char[] password = pin.toCharArray();
            try {
                // Each certificate is self-signed with the private key of its own pair and is the
                // only entry of its chain.
                store.setKeyEntry("sign", key1Priv, password,
                        new Certificate[] {selfSigned(key1Priv, key1Pub, commonName, accountId)});
                store.setKeyEntry("encr", key2Priv, password,
                        new Certificate[] {selfSigned(key2Priv, key2Pub, commonName, accountId)});
                try (OutputStream out = new FileOutputStream(keyStoreFilename)) {
                    store.store(out, password);
                }
            } catch (GeneralSecurityException | OperatorCreationException | IOException e) {
                throw new CryptoProviderException("SoftToken-Exception: Cannot write keystore", e);
            }
            // Cleared only once the file is written; if writing fails, the token stays in create
            // mode and a retry generates fresh keys.
            create = false;
        }
        step(listener, "pkcs7Sign");
        final byte[] result = signedEncrCert(pin);
        log.info("---register()");
        return result;
    }

    private static void step(RegistrationStepListener listener, String step) {
        if (listener != null) {
            listener.registrationStep(step);
        }
    }

    private static X509Certificate selfSigned(PrivateKey privateKey, PublicKey publicKey, String commonName,
            String accountId) throws GeneralSecurityException, OperatorCreationException {
        // With commonName null and accountId "A1" the name is "CN=Norrivia SoftToken, OU=A1";
        // without accountId the OU part is left out.
        final X500Name name = new X500Name("CN=" + (commonName == null ? DEFAULT_COMMON_NAME : commonName)
                + (accountId == null ? "" : ", OU=" + accountId));
        final Date now = new Date();
        // Five times 365 days: 1825 × 86,400,000 ms = 157,680,000,000 ms, leap days not counted;
        // the long literal keeps the product from overflowing int, whose range ends near 2.1
        // billion.
        final Date notAfter = new Date(now.getTime() + 5L * 365 * 24 * 60 * 60 * 1000);
        // Subject and issuer are the same name; the serial is a random non-negative 64-bit number,
        // and the signature is SHA256withRSA with the pair's own key.
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                new BigInteger(64, new SecureRandom()), now, notAfter, name, publicKey)
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(privateKey)));
    }

    private byte[] signedEncrCert(String pin) throws SecurityDeviceException {
        // The encryption certificate is wrapped in CMS SignedData made with the signing key, which
        // is what registration and authenticateCertificates send.
        openStore(pin);
        return pkcs7Sign(encodedCertificate(1), pin);
    }

    public byte[] pkcs7Sign(byte[] data, String pin) throws SecurityDeviceException {
        log.info("+++pkcs7Sign()");
        final PrivateKey key = getPrivateKey(0, pin);
        try {
            // bFoundRsaRaw chooses RSASSA-PSS over the signed attributes, else SHA256withRSA; the
            // data, the signing certificate and the attributes all end up in the returned
            // SignedData.
            final byte[] result = GenericSecurityDevice.pkcs7Sign(data, key, getCertificate(0), bFoundRsaRaw);
            log.info("---pkcs7Sign()");
            return result;
        } catch (GeneralSecurityException | CodingException | CMSException e) {
            throw new CryptoProviderException("SoftToken-Exception: pkcs7Sign failed", e);
        }
    }

    public byte[] ofdXmlSign(byte[] xmlDataToSign, String pin, String tagSigData, int tagSigDataNum,
            X509Certificate[] certStore) throws SecurityDeviceException {
        return (byte[]) ofdXmlSignTestable(xmlDataToSign, pin, tagSigData, tagSigDataNum, certStore, null)[0];
    }

    public byte[] ofdXmlSign(byte[] xmlDataToSign, String pin, String tagSigData, int tagSigDataNum,
            X509Certificate[] certStore, String abrufCode) throws SecurityDeviceException {
        return (byte[]) ofdXmlSignTestable(xmlDataToSign, pin, tagSigData, tagSigDataNum, certStore, abrufCode)[0];
    }

    public DsigSignatureInfo ofdXmlSignWithSigInfoOnly(byte[] xmlDataToSign, String pin, String tagSigData,
            int tagSigDataNum, X509Certificate[] certStore) throws SecurityDeviceException {
        // The list always holds exactly one entry, so its first element is the signature just
        // made.
        return signatureInfos(ofdXmlSignTestable(xmlDataToSign, pin, tagSigData, tagSigDataNum, certStore, null))
                .get(0);
    }

    public List<DsigSignatureInfo> ofdXmlSignWithSigInfoOnly(byte[] xmlDataToSign, String pin, String tagSigData,
            int tagSigDataNum, X509Certificate[] certStore, String abrufCode) throws SecurityDeviceException {
        return signatureInfos(ofdXmlSignTestable(xmlDataToSign, pin, tagSigData, tagSigDataNum, certStore, abrufCode));
    }

    @SuppressWarnings("unchecked")
    private static List<DsigSignatureInfo> signatureInfos(Object[] signed) {
        return (List<DsigSignatureInfo>) signed[1];
    }

    /**
     * Signiert das Vorkommen tagSigDataNum (ab 1) von tagSigData; die Signatur steht im ersten "Sig"
     * unter dessen Eltern-Element. Liefert {signiertes Dokument, List&lt;DsigSignatureInfo&gt;}.
     */
    protected Object[] ofdXmlSignTestable(byte[] xmlDataToSign, String pin, String tagSigData, int tagSigDataNum,
            X509Certificate[] certStore, String abrufCode) throws SecurityDeviceException, WrongParameterException {
        log.info("+++ofdXmlSignTestable()");
        final Document doc;
        try {
            doc = Util.byte2doc(xmlDataToSign);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new XMLDecodingException("SoftToken-Exception: Cannot parse XML", e);
        }
        // The element is searched in the root element's namespace, so tagSigData must share it;
        // item is zero-based, hence tagSigDataNum - 1, and a number beyond the count gives null.
        // In the example document with root namespace urn:beispiel, tagSigData "DatenTeil" and
        // number 1 select its only DatenTeil.
        final Node dataToSign = doc.getElementsByTagNameNS(doc.getDocumentElement().getNamespaceURI(), tagSigData)
                .item(tagSigDataNum - 1);
        if (dataToSign == null) {
            throw new WrongParameterException("SoftToken-Exception: No element '" + tagSigData + "' nr. "
                    + tagSigDataNum);
        }
        // Sig is matched by its qualified tag name, not by namespace, and the first match below
        // the parent in document order is used, deeper descendants included.
        final Node sigPosition = ((Element) dataToSign.getParentNode()).getElementsByTagName("Sig").item(0);
        if (sigPosition == null) {
            throw new WrongParameterException("SoftToken-Exception: No element 'Sig' beside '" + tagSigData + "'");
        }
        // The id counts signatures already present: none gives "Sign1", and a document that
        // already carries one ds:Signature gives "Sign2".
        final String signatureId = "Sign"
                + (doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").getLength() + 1);
        final PrivateKey key = getPrivateKey(0, pin);

        // XPath positions start at 1, so tagSigDataNum goes into the expression unchanged and
        // addresses the same occurrence as the DOM lookup above.
        final XMLSignature signature = XmlDsigThread.xmlSign(doc, sigPosition,
                "(//norriviaDefaultNs:" + tagSigData + ")[" + tagSigDataNum + "]", key, signatureId, certStore,
                getCertificate(0));
        // Relies on the new signature having been appended as the last child of Sig.
        final Element signatureElement = (Element) sigPosition.getLastChild();
        try {
            // The canonical SignedInfo bytes and the signature value over them; both are returned
            // in the DsigSignatureInfo.
            byte[] signedInfo = signature.getSignedInfo().getCanonicalizedData().readAllBytes();
            byte[] signatureValue = signature.getSignatureValue().getValue();
            // The DOM attribute and the canonical bytes must change together, or the written
            // SignatureValue would not match the SignedInfo in the document.
            if (bFoundRsaRaw) {
                // Wie in AdHocToken.adhocSign: SignatureMethod auf RSASSA-PSS umstellen und das
                // SignedInfo neu signieren.
                ((Element) signatureElement.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureMethod").item(0))
                        .setAttribute("Algorithm", SignatureMethod.SHA256_RSA_MGF1);
                // ISO-8859-1 maps each byte to one char and back, so everything except the
                // replaced algorithm URI keeps its exact bytes.
                signedInfo = new String(signedInfo, StandardCharsets.ISO_8859_1)
                        .replace(SignatureMethod.RSA_SHA256, SignatureMethod.SHA256_RSA_MGF1)
                        .getBytes(StandardCharsets.ISO_8859_1);
                // padPSS draws a fresh random salt, so each call yields a different value for the
                // same SignedInfo.
                signatureValue = GenericSecurityDevice.sign(signedInfo, key);
                signatureElement.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue").item(0)
                        .setTextContent(Base64.getEncoder().encodeToString(signatureValue));
            }
            // The KeyName is added after the value is computed and lies outside SignedInfo, so
            // signedInfo and signatureValue stay as they are.
            if (abrufCode != null) {
                signatureElement.getElementsByTagNameNS(XMLSignature.XMLNS, "KeyInfo").item(0)
                        .appendChild(doc.createElementNS(XMLSignature.XMLNS, "KeyName")).setTextContent(abrufCode);
            }
            // The document goes at index 0 and the list at index 1, as the public wrappers expect.
            final Object[] result = {Util.doc2byte(doc),
                List.of(new DsigSignatureInfo(signatureId, signedInfo, signatureValue))};
            log.info("---ofdXmlSignTestable()");
            return result;
        } catch (IOException | TransformerException e) {
            throw new CryptoProviderException("SoftToken-Exception: XML signature failed", e);
        }
    }

    /** Entschluesselt eine CMS EnvelopedData fuer den Verschluesselungsschluessel. */
    public byte[] decrypt(byte[] cryptoData, String pin) throws SecurityDeviceException {
        log.info("+++decrypt()");
        try {
            // cryptoData must be a CMS ContentInfo holding EnvelopedData; its inner structure is
            // taken out for direct access.
            final EnvelopedData envelopedData =
                    EnvelopedData.getInstance(new CMSEnvelopedData(cryptoData).toASN1Structure().getContent());
            // The recipient set is re-encoded to DER because getContentEncryptionKey takes the
            // encoded SET OF RecipientInfo.
            final byte[] contentEncryptionKey =
                    getContentEncryptionKey(envelopedData.getRecipientInfos().getEncoded(), pin);
            final EncryptedContentInfo content = envelopedData.getEncryptedContentInfo();
            final AlgorithmIdentifier algorithm = content.getContentEncryptionAlgorithm();
            // The content-encryption OID string names the parameters, the cipher and the key
            // alike, all resolved at the Bouncy Castle provider.
            final String algorithmName = algorithm.getAlgorithm().getId();
            final AlgorithmParameters params = AlgorithmParameters.getInstance(algorithmName, BC);
            // The parameters come from the algorithm identifier; for a CBC cipher this is the IV.
            params.init(algorithm.getParameters().toASN1Primitive().getEncoded());
            final Cipher cipher = Cipher.getInstance(algorithmName, BC);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(contentEncryptionKey, algorithmName), params);
            final byte[] result = cipher.doFinal(content.getEncryptedContent().getOctets());
            log.info("---decrypt()");
            return result;
        } catch (org.bouncycastle.cms.CMSException | GeneralSecurityException | IOException e) {
            throw new CryptoProviderException("SoftToken-Exception: decrypt failed", e);
        }
    }

    /** Entschluesselt jede Postfachnachricht; das Ergebnis hat dieselben Schluessel. */
    public Map<String, byte[]> decrypt(final Map<String, byte[]> postfachnachrichtMap, String pin)
            throws MassenentschluesselungException {
        // Each message reopens the store through decrypt; the first failure aborts the loop, drops
        // the results gathered so far, and the exception names the failing key.
        final Map<String, byte[]> result = new HashMap<>();
        for (Map.Entry<String, byte[]> message : postfachnachrichtMap.entrySet()) {
            try {
                result.put(message.getKey(), decrypt(message.getValue(), pin));
            } catch (SecurityDeviceException e) {
                throw new MassenentschluesselungException("SoftToken-Exception: Cannot decrypt message '"
                        + message.getKey() + "': " + e.getMessage(), e);
            }
        }
        return result;
    }

    /**
     * Sucht in der DER-kodierten SET OF RecipientInfo den Key-Transport-Empfaenger des
     * Verschluesselungszertifikats und liefert den damit entschluesselten Inhaltsschluessel.
     */
    public byte[] getContentEncryptionKey(final byte[] recipientInfoList, String pin)
            throws SecurityDeviceException, GeneralSecurityException {
        openStore(pin);
        // This token's recipient is identified by the issuer and serial number of its encryption
        // certificate.
        final IssuerAndSerialNumber encrCert =
                new IssuerAndSerialNumber(org.bouncycastle.asn1.x509.Certificate.getInstance(encodedCertificate(1)));
        // Only key-transport entries can match; other recipient kinds are skipped.
        for (ASN1Encodable recipientInfo : ASN1Set.getInstance(recipientInfoList)) {
            final ASN1Encodable info = RecipientInfo.getInstance(recipientInfo).getInfo();
            if (info instanceof KeyTransRecipientInfo
                    && encrCert.equals(((KeyTransRecipientInfo) info).getRecipientIdentifier().getId())) {
                final KeyTransRecipientInfo keyTrans = (KeyTransRecipientInfo) info;
                // The first match wins; its key-encryption algorithm is carried over to an IAIK
                // AlgorithmID through its ASN.1 form, which rsaDecrypt turns back into a Bouncy
                // Castle identifier.
                return rsaDecrypt(keyTrans.getEncryptedKey().getOctets(),
                        new AlgorithmID(new ASN1Object(keyTrans.getKeyEncryptionAlgorithm())), pin);
            }
        }
        // No key-transport entry names this token's encryption certificate.
        throw new CryptoProviderException("SoftToken-Exception: No recipient for this token");
    }

    /** RSA mit dem Verschluesselungsschluessel: PKCS#1 v1.5, oder OAEP mit den Parametern aus algorithmId. */
    public byte[] rsaDecrypt(final byte[] cryptedData, final AlgorithmID algorithmId, String pin)
            throws SecurityDeviceException {
        log.info("+++rsaDecrypt()");
        final PrivateKey key = getPrivateKey(1, pin);
        try {
            // Re-encoded so that the OID can be compared with Bouncy Castle's constant.
            final AlgorithmIdentifier algorithm = AlgorithmIdentifier.getInstance(DerCoder.encode(algorithmId));
            // Every OID other than RSAES-OAEP, rsaEncryption included, is treated as PKCS#1 v1.5
            // padding.
            String transformation = "RSA/ECB/PKCS1Padding";
            AlgorithmParameters params = null;
            if (PKCSObjectIdentifiers.id_RSAES_OAEP.equals(algorithm.getAlgorithm())) {
                transformation = "RSA/ECB/OAEPPadding";
                params = AlgorithmParameters.getInstance("OAEP");
                // The RSAES-OAEP parameters (hash, mask function, label source) are taken from the
                // identifier's DER form.
                params.init(algorithm.getParameters().toASN1Primitive().getEncoded());
            }
            final Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.DECRYPT_MODE, key, params);
            final byte[] result = cipher.doFinal(cryptedData);
            log.info("---rsaDecrypt()");
            return result;
        } catch (GeneralSecurityException | CodingException | IOException e) {
            throw new CryptoProviderException("SoftToken-Exception: rsaDecrypt failed", e);
        }
    }

    /**
     * Reopens the store with the PIN on every call and returns the single key found under the
     * type's alias.
     */
    private PrivateKey getPrivateKey(int iKeyType, String pin) throws SecurityDeviceException {
        openStore(pin);
        final Vector<PrivateKey> keys = getPrivateKeys(iKeyType, pin);
        // Empty when the alias has no entry, as on a created token before registration.
        if (keys.isEmpty()) {
            throw new CryptoProviderException("SoftToken-Exception: No private key of type " + iKeyType);
        }
        return keys.get(0);
    }

    private void openStore(String pin) throws PinErrorException {
        // Any load failure, a missing or unreadable file as well as a wrong PIN, is reported as a
        // PIN error.
        if (!loadKeystore(pin)) {
            throw new PinErrorException("SoftToken-Exception: Cannot open keystore with this PIN");
        }
    }

    /**
     * Type 0 is the signing entry "sign" and type 1 the encryption entry "encr"; any other type,
     * for example 2, throws.
     */
    private static String alias(int iKeyType) throws CryptoProviderException {
        if (iKeyType == 0) {
            return "sign";
        } else if (iKeyType == 1) {
            return "encr";
        }
        throw new CryptoProviderException("SoftToken-Exception: Unknown keyType! " + iKeyType);
    }
}
