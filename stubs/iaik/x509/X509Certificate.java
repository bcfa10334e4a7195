// Stand-in for IAIK-JCE/CMS, which no registry here serves; own code on Bouncy Castle.
package iaik.x509;

import org.bouncycastle.asn1.x509.Certificate;

public class X509Certificate {

    private final Certificate certificate;

    public X509Certificate(byte[] encoded) {
        certificate = Certificate.getInstance(encoded);
    }

    /** The Bouncy Castle certificate behind this object. */
    public Certificate toBC() {
        return certificate;
    }
}
