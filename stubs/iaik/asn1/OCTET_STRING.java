// Stand-in for IAIK-JCE/CMS, which no registry here serves; own code on Bouncy Castle.
package iaik.asn1;

import org.bouncycastle.asn1.DEROctetString;

public class OCTET_STRING extends ASN1Object {

    public OCTET_STRING(byte[] value) {
        super(new DEROctetString(value));
    }
}
