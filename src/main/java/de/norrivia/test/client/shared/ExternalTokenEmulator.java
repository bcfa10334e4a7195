/*
 * Emulates an external token on top of a P12-backed SoftTestToken by swapping the caller's PIN
 * before most operations. Each overridden signing, registration or decryption method first passes
 * its PIN to modifyPinFromExternalDialog with a tag, then calls the SoftToken implementation with
 * the result. Signing, registration and the signing certificate use tag 1; decryption and the
 * encryption key use tag 2. needsPinDialog decides which tags keep the caller's PIN, and every
 * other tag gets its PIN from pinCallback.
 */
package de.norrivia.test.client.shared;

import de.norrivia.client.shared.DsigSignatureInfo;
import de.norrivia.client.shared.GenericSecurityDevice;
import de.norrivia.client.shared.RegistrationInfo;
import de.norrivia.client.shared.RegistrationStepListener;
import de.norrivia.client.shared.exceptions.CryptoProviderException;
import de.norrivia.client.shared.exceptions.MassenentschluesselungException;
import de.norrivia.client.shared.exceptions.PinErrorException;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;
import de.norrivia.client.shared.exceptions.WrongParameterException;

import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidParameterSpecException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Emuliert ein externes Token auf Basis einer P12-Datei. PINs können über einen Callback
 * eingeholt werden.
 */
public class ExternalTokenEmulator extends SoftTestToken {

	private static Logger log = LoggerFactory.getLogger(ExternalTokenEmulator.class);

	/**
	 * The value 3 keeps the caller's PIN for every tag. Any other value keeps it only for the
	 * matching tag and sends the rest to pinCallback. There is no range check, so 0 sends every
	 * tag, including tag 3, to the callback.
	 */
	private final int needsPinDialog;
	/**
	 * The one-argument constructor sets this to null and pairs it with needsPinDialog 3, so the
	 * callback is never called there.
	 */
	private final Callable<char[]> pinCallback;

	/**
	 * Konstruktor, geht davon aus, dass hier keine externe PIN-Eingabe notwendig ist.
	 * 
	 * @param p12Filename    Pfad zum P12.
	 */
	public ExternalTokenEmulator(String p12Filename) {
		super(false);
		setKeyStoreFilename(p12Filename);
		needsPinDialog = 3;
		pinCallback = null;
	}

	/**
	 * Konstruktor für die Tests zum Testen der externen PIN-Dialoge.
	 * 
	 * @param p12Filename     Pfad zum P12.
	 * 
	 * @param needsPinDialog  Festlegung, welche PIN benötigt wird:<br>
	 *                        1 = Signatur.<br>
	 *                        2 = Verschlüsselung.<br>
	 *                        3 = beide.
	 * 
	 * @param pinCallback     liefert die PIN für externe Dialoge.
	 */
	public ExternalTokenEmulator(String p12Filename, int needsPinDialog, Callable<char[]> pinCallback) {
		super(false);
		setKeyStoreFilename(p12Filename);
		this.needsPinDialog=needsPinDialog;
		this.pinCallback=pinCallback;
	}
	
	/**
	 * Runs the PIN swap, loads the keystore, and signs the DER encoding of the certificate from
	 * getCertificate(1). It then wraps that signature, together with activationCode and
	 * activationId, into CMS authenticated data. If loadKeystore returns false, nothing is signed
	 * and a RegistrationInfo holding null is returned. commonName, accountId and the listener are
	 * not used.
	 */
	public RegistrationInfo registerNorriviaMemberActivationIdDelegate(String activationCode, String activationId,
			String pin, final String commonName, final String accountId,
			final RegistrationStepListener registrationStepListener) throws SecurityDeviceException {

		// super.pkcs7Sign below keeps this PIN, so the callback is asked at most once.
		pin = modifyPinFromExternalDialog(pin, 1);

		byte[] cmsAuthenticatedData = null;
		if (loadKeystore(pin)) {
			try {
				final byte[] dataToMac = super.pkcs7Sign(getCertificate(1).getEncoded(), pin);
				// Erzeugung des mit MAC zu schützenden CMS-Pakets
				cmsAuthenticatedData = GenericSecurityDevice.generateCMSAuthenticatedData(dataToMac, activationCode,
						activationId);
			} catch (CertificateEncodingException | NoSuchAlgorithmException | InvalidAlgorithmParameterException
					| InvalidParameterSpecException | CodingException | CMSException e) {
				// Each of the listed checked failures is logged by its message only and rethrown
				// as CryptoProviderException, with the original kept as the cause.
				log.error(e.getMessage());
				throw new CryptoProviderException("registerNorriviaMember failed", e);
			}
		}
		return new RegistrationInfo(cmsAuthenticatedData);
	}

	/**
	 * Wird für EXTERNHARDTOKEN nicht unterstützt.
	 */
	public byte[] generateCertRequests(String pin)
			throws SecurityDeviceException, de.norrivia.client.shared.exceptions.UnsupportedOperationException {
		// This method always fails: it logs the message and throws the project's own
		// UnsupportedOperationException, written fully qualified so it is not confused with
		// java.lang's.
		String strMsg = "Method 'generateCertRequests()' ist not implemented for EXTERNHARDTOKEN.";
		
		log.error(strMsg);
		throw new de.norrivia.client.shared.exceptions.UnsupportedOperationException(strMsg);
	}

	
	/**
	 * Keine Prüfung.
	 */
	protected void checkCertsMatchToAccountID(String accountId) throws SecurityDeviceException {
	}

	/**
	 * Returns the tag value given to the constructor, which is 3 for the one-argument constructor.
	 */
	public int needsPinDialog() {
		return needsPinDialog;
	}

	/**
	 * Ersetzt die übergebene PIN durch die vom Callback gelieferte, sofern needsPinDialog weder 3
	 * noch iDlg ist.
	 */
	private String modifyPinFromExternalDialog(String pin, int iDlg) throws PinErrorException {
		// Example: with needsPinDialog 1, a signing call (tag 1) keeps the caller's PIN, while
		// decrypt (tag 2) replaces it with the callback's answer. With 3, nothing is replaced.
		if ((needsPinDialog == 3) || (needsPinDialog == iDlg)) {
					/*
					 * Übergebene PIN wird unverändert verwendet.
					 */
				} else {
					try {
						// Any exception from the callback becomes a PinErrorException with the
						// original as its cause. This includes the NullPointerException raised
						// when pinCallback is null or returns a null array.
						pin = String.valueOf(pinCallback.call());
					} catch (Exception e) {
						throw new PinErrorException(e.getMessage(), e);
					}
				}
		return pin;
	}

	/**
	 * Signing uses tag 1, and the resulting PIN goes to SoftToken's implementation unchanged.
	 */
	@Override
	public byte[] pkcs7Sign(byte[] data, String pin) throws SecurityDeviceException {
		pin = modifyPinFromExternalDialog(pin, 1);

		return super.pkcs7Sign(data, pin);
	}

	@Override
	public byte[] ofdXmlSign(byte[] xmlDataToSign, String pin, String tagSigData, int tagSigDataNum,
			X509Certificate[] certStore) throws SecurityDeviceException {
		pin = modifyPinFromExternalDialog(pin, 1);
		return super.ofdXmlSign(xmlDataToSign, pin, tagSigData, tagSigDataNum, certStore);
	}

	@Override
	public DsigSignatureInfo ofdXmlSignWithSigInfoOnly(byte[] xmlDataToSign, String pin, String tagSigData,
			int tagSigDataNum, X509Certificate[] certStore) throws SecurityDeviceException {
		pin = modifyPinFromExternalDialog(pin, 1);
		return super.ofdXmlSignWithSigInfoOnly(xmlDataToSign, pin, tagSigData, tagSigDataNum, certStore);
	}

	@Override
	public byte[] ofdXmlSign(byte[] xmlDataToSign, String pin, String tagSigData, int tagSigDataNum,
			X509Certificate[] certStore, String abrufCode) throws SecurityDeviceException {
		pin = modifyPinFromExternalDialog(pin, 1);
		return super.ofdXmlSign(xmlDataToSign, pin, tagSigData, tagSigDataNum, certStore, abrufCode);
	}

	@Override
	public List<DsigSignatureInfo> ofdXmlSignWithSigInfoOnly(byte[] xmlDataToSign, String pin, String tagSigData,
			int tagSigDataNum, X509Certificate[] certStore, String abrufCode) throws SecurityDeviceException {
		pin = modifyPinFromExternalDialog(pin, 1);
		return super.ofdXmlSignWithSigInfoOnly(xmlDataToSign, pin, tagSigData, tagSigDataNum, certStore, abrufCode);
	}

	/**
	 * The protected testable variant gets the same tag-1 swap as the public signing methods.
	 */
	@Override
	protected Object[] ofdXmlSignTestable(byte[] xmlDataToSign, String pin, String tagSigData, int tagSigDataNum,
			X509Certificate[] certStore, String abrufCode) throws SecurityDeviceException, WrongParameterException {
		pin = modifyPinFromExternalDialog(pin, 1);
		return super.ofdXmlSignTestable(xmlDataToSign, pin, tagSigData, tagSigDataNum, certStore, abrufCode);
	}

	/**
	 * Every registration method in this class uses tag 1, the same tag as signing.
	 */
	@Override
	public byte[] registerNorriviaMemberActivationId(String activationCode, String activationId, String pin,
			String commonName, String accountId) throws SecurityDeviceException, IOException,
			de.norrivia.client.shared.exceptions.UnsupportedOperationException {
		pin = modifyPinFromExternalDialog(pin, 1);
		return super.registerNorriviaMemberActivationId(activationCode, activationId, pin, commonName, accountId);
	}

	@Override
	public RegistrationInfo registerNorriviaMemberActivationId2(final String activationCode, final String activationId,
			String pin, final String commonName, final String accountId)
					throws SecurityDeviceException, IOException {
		pin = modifyPinFromExternalDialog(pin, 1);
		return super.registerNorriviaMemberActivationId2(activationCode, activationId, pin, commonName, accountId);
	}

	/**
	 * Certificate authentication is grouped with signing under tag 1.
	 */
	@Override
	public byte[] authenticateCertificates(String activationCode, String pin) throws SecurityDeviceException {
		pin = modifyPinFromExternalDialog(pin, 1);
		return super.authenticateCertificates(activationCode, pin);
	}

	/**
	 * Decryption and the calls that work with the encryption key use tag 2.
	 */
	@Override
	public byte[] decrypt(byte[] cryptoData, String pin) throws SecurityDeviceException {
		pin = modifyPinFromExternalDialog(pin, 2);
		return super.decrypt(cryptoData, pin);
	}

	@Override
	public Map<String, byte[]> decrypt(final Map<String,byte[]> postfachnachrichtMap, String pin)
			throws MassenentschluesselungException {
		// The bulk decrypt uses tag 2, like the single decrypt. The method declares only
		// MassenentschluesselungException, so a PIN failure leaves as an unchecked
		// RuntimeException.
		try {
			pin = modifyPinFromExternalDialog(pin, 2);
			return super.decrypt(postfachnachrichtMap, pin);	
		} catch (PinErrorException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public byte[] registerNorriviaMember(String pin) throws SecurityDeviceException {
		pin = modifyPinFromExternalDialog(pin, 1);
		return super.registerNorriviaMember(pin);
	}

	@Override
	public RegistrationInfo registerNorriviaMemberNpaDelegate(String pin) throws SecurityDeviceException {
		pin = modifyPinFromExternalDialog(pin, 1);
		return super.registerNorriviaMemberNpaDelegate(pin);
	}

	@Override
	public RegistrationInfo registerNorriviaMemberNpaDelegate(String pin,
			final RegistrationStepListener registrationStepListener) throws SecurityDeviceException {
		pin = modifyPinFromExternalDialog(pin, 1);
		return super.registerNorriviaMemberNpaDelegate(pin, registrationStepListener);
	}

	@Override
	public RegistrationInfo registerNorriviaMember2(String pin) throws SecurityDeviceException {
		pin = modifyPinFromExternalDialog(pin, 1);
		return super.registerNorriviaMember2(pin);
	}

	@Override
	public RegistrationInfo registerNorriviaMember2(String pin, final RegistrationStepListener registrationStepListener)
			throws SecurityDeviceException {
		pin = modifyPinFromExternalDialog(pin, 1);
		return super.registerNorriviaMember2(pin, registrationStepListener);
	}

	/**
	 * Maps the key type to a tag: iType 1 gives tag 2, iType 0 gives tag 1, and any other value
	 * gives tag 3. Tag 3 keeps the caller's PIN only when needsPinDialog is 3. Example: with
	 * needsPinDialog 2 and iType 0, the tag is 1, so the callback is asked.
	 */
	@Override
	protected byte[] getCertificate(final String pin, final int iType) throws SecurityDeviceException {
		int iDlg;
		if (iType == 1) {
			iDlg=2;
		} else if (iType == 0) {
			iDlg=1;
		} else {
			iDlg=3;
		}
		return super.getCertificate(modifyPinFromExternalDialog(pin, iDlg), iType);
	}

	@Override
	public byte[] getContentEncryptionKey(final byte[] recipientInfoList, String pin)
			throws SecurityDeviceException, GeneralSecurityException {
		pin = modifyPinFromExternalDialog(pin, 2);
		return super.getContentEncryptionKey(recipientInfoList, pin);
	}

	@Override
	public byte[] getEncrCert(String pin) throws SecurityDeviceException {
		pin = modifyPinFromExternalDialog(pin, 2);
		return super.getEncrCert(pin);
	}

	@Override
	public byte[] getSignCert(String pin) throws SecurityDeviceException {
		// The signing certificate uses tag 1, unlike getEncrCert, which uses tag 2.
		pin = modifyPinFromExternalDialog(pin, 1);
		return super.getSignCert(pin);
	}

	@Override
	public byte[] rsaDecrypt(final byte[] cryptedData, final AlgorithmID algorithmId, String pin)
			throws SecurityDeviceException {
		// rsaDecrypt uses tag 2, like the other decryption calls.
		pin = modifyPinFromExternalDialog(pin, 2);
		return super.rsaDecrypt(cryptedData, algorithmId, pin);
	}
	
}
