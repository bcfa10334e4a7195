// Stand-in for the com.secunet signature provider, which no registry here serves; own code.
package com.secunet.provider;

import java.security.Provider;

/** Offers SHA256withRSA, alias SHA256/RSA, through {@link RSASignature}. */
public class EsiclSignatureProvider extends Provider {

    public EsiclSignatureProvider() {
        super("EsiclSignatureProvider", "1.0", "SHA256withRSA as RSASSA-PSS");
        put("Signature.SHA256withRSA", RSASignature.class.getName());
        put("Alg.Alias.Signature.SHA256/RSA", "SHA256withRSA");
    }
}
