/*
 * Holds the outcome of one XML signature from SoftToken: its id such as "Sign1", the SignedInfo
 * bytes that were signed and the signature value, stored and returned as passed.
 */
package de.norrivia.client.shared;

/**
 * Eine XML-Signatur: ihre ID, das kanonisierte SignedInfo und der Signaturwert darueber.
 */
public class DsigSignatureInfo {

    private final String signatureId;
    private final byte[] signedInfo;
    private final byte[] signatureValue;

    public DsigSignatureInfo(String signatureId, byte[] signedInfo, byte[] signatureValue) {
        this.signatureId = signatureId;
        this.signedInfo = signedInfo;
        this.signatureValue = signatureValue;
    }

    public String getSignatureId() {
        return signatureId;
    }

    public byte[] getSignedInfo() {
        return signedInfo;
    }

    public byte[] getSignatureValue() {
        return signatureValue;
    }
}
