// Stand-in for IAIK-JCE/CMS, which no registry here serves; own code on Bouncy Castle.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class ObjectID extends ASN1Object {

    public static final ObjectID pkcs7_data = new ObjectID("1.2.840.113549.1.7.1");
    public static final ObjectID contentType = new ObjectID("1.2.840.113549.1.9.3");
    public static final ObjectID messageDigest = new ObjectID("1.2.840.113549.1.9.4");
    public static final ObjectID signingTime = new ObjectID("1.2.840.113549.1.9.5");

    public ObjectID(String id) {
        super(new ASN1ObjectIdentifier(id));
    }
}
