// Stand-in for IAIK-JCE/CMS, which no registry here serves; own code on Bouncy Castle.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;

public class Attribute extends ASN1Object {

    public Attribute(ObjectID type, ASN1Object[] values) {
        super(new org.bouncycastle.asn1.cms.Attribute((ASN1ObjectIdentifier) type.toBC(), new DERSet(toBC(values))));
    }
}
