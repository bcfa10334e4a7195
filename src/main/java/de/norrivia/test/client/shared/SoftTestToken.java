/*
 * Software token for tests that adds deprecated signing variants named PKCS1v1_5. Each variant
 * sets the inherited flag bFoundRsaRaw to false, runs SoftToken's matching method, and sets the
 * flag to true in a finally block. As a result, the flag ends true after both a normal return and
 * an exception. The protected constructor passes the create flag straight to SoftToken.
 */
package de.norrivia.test.client.shared;

import de.norrivia.client.shared.DsigSignatureInfo;
import de.norrivia.client.shared.SoftToken;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;
import de.norrivia.client.shared.exceptions.WrongParameterException;
import de.norrivia.client.shared.exceptions.XMLDecodingException;

import java.security.cert.X509Certificate;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoftTestToken extends SoftToken {
	
	private static Logger log = LoggerFactory.getLogger(SoftTestToken.class);

	/**
	 * create is handed to SoftToken unchanged. SecurityDeviceTestFactory, through
	 * SoftTokenWithStaticKeys, passes false to open a token and true to create one.
	 */
	protected SoftTestToken(boolean create) {
		super(create);
	}

	@Deprecated
	public byte[] pkcs7SignPKCS1v1_5(byte[] data, String pin) throws SecurityDeviceException{
		// Afterwards the flag is true whatever it was before, also if the call throws.
		// Because super is called, subclass overrides are skipped, such as the PIN swap in
		// ExternalTokenEmulator.
		bFoundRsaRaw = false;
		try {
			return super.pkcs7Sign(data, pin);
		} finally {
			bFoundRsaRaw = true;
		}
	}
	
	@Deprecated
	public byte[] ofdXmlSignPKCS1v1_5(byte[] xmlDataToSign, String pin, String tagSigData,int tagSigDataNum, X509Certificate[] certStore) throws XMLDecodingException, WrongParameterException, SecurityDeviceException{
		// The flag is cleared before the call to SoftToken, so it is false for the whole duration
		// of the signing.
		bFoundRsaRaw = false;
		try {
			return super.ofdXmlSign(xmlDataToSign, pin, tagSigData, tagSigDataNum, certStore);
		} finally {
			bFoundRsaRaw = true;
		}
	}
		
	@Deprecated
	public DsigSignatureInfo ofdXmlSignWithSigInfoOnlyPKCS1v1_5(byte[] xmlDataToSign, String pin, String tagSigData, int tagSigDataNum, X509Certificate[] certStore) throws XMLDecodingException, WrongParameterException, SecurityDeviceException{
		bFoundRsaRaw = false;
		try {
			return super.ofdXmlSignWithSigInfoOnly(xmlDataToSign, pin, tagSigData, tagSigDataNum, certStore);
		} finally {
			bFoundRsaRaw = true;
		}
	}
			
	@Deprecated
	public byte[] ofdXmlSignPKCS1v1_5(byte[] xmlDataToSign, String pin, String tagSigData, int tagSigDataNum, X509Certificate[] certStore, String abrufCode) throws WrongParameterException, SecurityDeviceException{
		bFoundRsaRaw = false;
		try {
			return super.ofdXmlSign(xmlDataToSign, pin, tagSigData, tagSigDataNum, certStore, abrufCode);
		} finally {
			bFoundRsaRaw = true;
		}
	}	
	
	@Deprecated
	public List<DsigSignatureInfo> ofdXmlSignWithSigInfoOnlyPKCS1v1_5(byte[] xmlDataToSign, String pin, String tagSigData, int tagSigDataNum, X509Certificate[] certStore, String abrufCode)
		throws XMLDecodingException, WrongParameterException ,SecurityDeviceException{
		bFoundRsaRaw = false;
		try {
			return super.ofdXmlSignWithSigInfoOnly(xmlDataToSign, pin, tagSigData, tagSigDataNum, certStore, abrufCode);
		} finally {
			bFoundRsaRaw = true;
		}
	}
	
	/**
	 * This variant is protected, like the ofdXmlSignTestable it wraps. It also calls SoftToken's
	 * version directly, so nothing overridden below this class runs.
	 */
	@Deprecated
	protected Object[] ofdXmlSignTestablePKCS1v1_5(byte[] xmlDataToSign, String pin, String tagSigData, int tagSigDataNum, X509Certificate[] certStore, String abrufCode)
		throws SecurityDeviceException, WrongParameterException
	{
		bFoundRsaRaw = false;
		try {
			return super.ofdXmlSignTestable(xmlDataToSign, pin, tagSigData, tagSigDataNum, certStore, abrufCode);
		} finally {
			bFoundRsaRaw = true;
		}
	}
	
}
