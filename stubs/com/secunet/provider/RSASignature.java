// Stand-in for the com.secunet signature provider, which no registry here serves; own code.
package com.secunet.provider;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

/**
 * RSASSA-PSS (SHA-256, MGF1-SHA-256, salt 32) with the key from setPrivateKey, else the one given
 * to initSign. Signs only.
 */
public class RSASignature extends SignatureSpi {

    private static PrivateKey privateKey;
    private static boolean providerUsed;

    private PrivateKey initKey;
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();

    public static void setPrivateKey(PrivateKey key) {
        privateKey = key;
        providerUsed = false;
    }

    /** Whether this provider signed since the last setPrivateKey. */
    public static boolean isProviderUsed() {
        return providerUsed;
    }

    @Override
    protected void engineInitSign(PrivateKey key) {
        initKey = key;
        data.reset();
    }

    @Override
    protected void engineUpdate(byte b) {
        data.write(b);
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int len) {
        data.write(b, off, len);
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        try {
            Signature pss = Signature.getInstance("RSASSA-PSS");
            pss.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
            pss.initSign(privateKey != null ? privateKey : initKey);
            pss.update(data.toByteArray());
            providerUsed = true;
            return pss.sign();
        } catch (GeneralSecurityException e) {
            throw new SignatureException(e);
        }
    }

    @Override
    protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
        throw new InvalidKeyException("RSASignature signs only");
    }

    @Override
    protected boolean engineVerify(byte[] signature) throws SignatureException {
        throw new SignatureException("RSASignature signs only");
    }

    @Override
    protected void engineSetParameter(String param, Object value) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected Object engineGetParameter(String param) {
        throw new UnsupportedOperationException();
    }
}
