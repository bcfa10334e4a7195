// Stand-in for IAIK-JCE/CMS, which no registry here serves; own code on Bouncy Castle.
package iaik.cms;

import iaik.x509.X509Certificate;

public class IssuerAndSerialNumber {

    final org.bouncycastle.asn1.cms.IssuerAndSerialNumber value;

    public IssuerAndSerialNumber(X509Certificate certificate) {
        value = new org.bouncycastle.asn1.cms.IssuerAndSerialNumber(certificate.toBC());
    }
}
