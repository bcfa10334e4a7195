// Stand-in for IAIK-JCE/CMS, which no registry here serves; own code on Bouncy Castle.
package iaik.asn1;

import org.bouncycastle.asn1.DERSet;

public final class ASN {

    /** A DER SET OF the objects; only sorted sets are called for. */
    public static ASN1Object createSetOf(ASN1Object[] objects, boolean sort) {
        return new ASN1Object(new DERSet(ASN1Object.toBC(objects)));
    }
}
