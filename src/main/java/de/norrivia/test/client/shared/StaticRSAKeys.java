/*
 * Rebuilds two fixed RSA key pairs from their Base64 primes once, when the class loads. Their
 * halves are handed out by key length, so a created test token can be checked against known keys.
 */
package de.norrivia.test.client.shared;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;

/**
 * Feste RSA-2048-Paare fuer Signatur und Verschluesselung, gespeichert als Primzahlen p und q
 * (Base64), mit e = 65537; andere Laengen: null.
 */
public final class StaticRSAKeys {

    /**
     * A failure here surfaces as ExceptionInInitializerError and leaves the class unusable.
     */
    private static final KeyPair SIG_2048 = keyPair(
        "zmpiHc+h0k+MCcwPOSaokRNSptvSlpHw7QMI4AuAHjE2QG0VykcGn49FdJAkSn+2KD7P20dR6mTsCGQCfOgn27NVd74kmybSmVPfEPFFeUBQ1ZQtfVgXyPfZJQnWm9SAQoGzgTZRAJX3Isw4SHpm2k5eo71Qwa3tL5gavIGEHrs=",
        "1VaxH7E5aRV53yU2uDAS3vPCxqFGsfSsCIVngSS+XMdXbW5yFSW+7ZEaVO2w4zb7MEKLf/1RZfkIKntfsmCuW5JYxY2DiqhTKp+ekAq2otr0vR+V0EvcNfC7yMHr0Rl8i3C7RyiSsIRLiavDsTNI+E2yZK3HlB50dBhwnQJFm08=");
    private static final KeyPair ENC_2048 = keyPair(
        "7BmlvGY5TXOxc1e9/vKFgXDG1mjXG5BNJCF4WmqztXm+UdNlhKdN1UZwB08Xn0JV0J4rNq7QrJbWb/nqkXN7TCPQRApli1xE1cegoRNaI0vAaGFpHdM3TvY+sozPDXTpvfWqs9nOU3xfsfme6yKM4iCVlxjiov+v79guNrayqts=",
        "tbGbERzqSzs2yOlzJOuiGmg/Ron/ngoISPT3M+yFqvMpwb6C30YNes991C769Ra2gIeHM++PQxjnVXhxHUz+Qur7ziDBxLo70+qfxGSAZuq1ZRTj8fej+gHwOnE8Yjspy2TAvLmYQwCnhLAXAtHAt/sViVlqt64fBVo8QtDGzCs=");

    /**
     * Only exactly 2048 matches; any other length, such as 4096, returns null.
     */
    public static PrivateKey getSigKey(int keyLength) {
        return keyLength == 2048 ? SIG_2048.getPrivate() : null;
    }

    public static PublicKey getSigPublicKey(int keyLength) {
        return keyLength == 2048 ? SIG_2048.getPublic() : null;
    }

    public static PrivateKey getEncKey(int keyLength) {
        return keyLength == 2048 ? ENC_2048.getPrivate() : null;
    }

    public static PublicKey getEncPublicKey(int keyLength) {
        return keyLength == 2048 ? ENC_2048.getPublic() : null;
    }

    private static KeyPair keyPair(String primeP, String primeQ) {
        // Signum 1 reads the bytes as a positive magnitude, so a leading byte with its high bit
        // set does not make the prime negative.
        final BigInteger p = new BigInteger(1, Base64.getDecoder().decode(primeP));
        final BigInteger q = new BigInteger(1, Base64.getDecoder().decode(primeQ));
        final BigInteger e = BigInteger.valueOf(65537);
        final BigInteger n = p.multiply(q);
        // The private exponent is the inverse of e modulo (p-1)(q-1). With small numbers p=5, q=11
        // and e=3, this gives 27, since 3*27 = 81 = 2*40+1.
        final BigInteger d = e.modInverse(p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE)));
        try {
            final KeyFactory factory = KeyFactory.getInstance("RSA");
            // The CRT fields follow RSAPrivateCrtKeySpec: d mod (p-1), d mod (q-1) and the inverse
            // of q mod p. For the small example these are 3, 7 and 1.
            return new KeyPair(factory.generatePublic(new RSAPublicKeySpec(n, e)),
                factory.generatePrivate(new RSAPrivateCrtKeySpec(n, e, d, p, q,
                    d.mod(p.subtract(BigInteger.ONE)), d.mod(q.subtract(BigInteger.ONE)), q.modInverse(p))));
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
