// Stand-in for IAIK-JCE/CMS, which no registry here serves; own code on Bouncy Castle.
package iaik.asn1;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;

public final class DerCoder {

    public static byte[] encode(ASN1Object object) throws CodingException {
        try {
            return object.toBC().toASN1Primitive().getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new CodingException(e.getMessage());
        }
    }

    public static ASN1Object decode(byte[] encoded) throws CodingException {
        try {
            return new ASN1Object(ASN1Primitive.fromByteArray(encoded));
        } catch (IOException e) {
            throw new CodingException(e.getMessage());
        }
    }
}
