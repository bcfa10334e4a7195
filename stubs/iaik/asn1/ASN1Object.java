// Stand-in for IAIK-JCE/CMS, which no registry here serves; own code on Bouncy Castle.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;

public class ASN1Object {

    private final ASN1Encodable value;

    public ASN1Object(ASN1Encodable value) {
        this.value = value;
    }

    /** The Bouncy Castle value behind this object. */
    public ASN1Encodable toBC() {
        return value;
    }

    public static ASN1EncodableVector toBC(ASN1Object[] objects) {
        ASN1EncodableVector vector = new ASN1EncodableVector();
        for (ASN1Object object : objects) {
            vector.add(object.toBC());
        }
        return vector;
    }
}
