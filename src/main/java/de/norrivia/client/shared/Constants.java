package de.norrivia.client.shared;

import iaik.asn1.structures.AlgorithmID;

import org.bouncycastle.util.encoders.Hex;

/**
 * Algorithmen der Token-Signaturen.
 */
public final class Constants {

    /** SHA-256, Hash fuer Signaturen und das messageDigest-Attribut. */
    public static final AlgorithmID HASH_ALGORITHM = new AlgorithmID("2.16.840.1.101.3.4.2.1", "SHA-256");

    /** RSASSA-PSS; die Parameter stehen in pssParams. */
    public static final AlgorithmID RSA_SIG_ALGORITHM = new AlgorithmID("1.2.840.113549.1.1.10", "RSASSA-PSS");

    /** sha256WithRSAEncryption, PKCS#1 v1.5. */
    public static final AlgorithmID RSA_PKCS1_SIG_ALGORITHM = new AlgorithmID("1.2.840.113549.1.1.11", "SHA256withRSA");

    /** DER der RSASSA-PSS-params: SHA-256, MGF1 mit SHA-256, Salt 32, Trailer 1. */
    public static final byte[] pssParams = Hex.decode("3034a00f300d06096086480165030402010500a11c301a06092a864886f70d010108"
            + "300d06096086480165030402010500a203020120");
}
