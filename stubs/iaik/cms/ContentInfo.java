// Stand-in for IAIK-JCE/CMS, which no registry here serves; own code on Bouncy Castle.
package iaik.cms;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;

public class ContentInfo {

    private final SignedData signedData;

    public ContentInfo(SignedData signedData) {
        this.signedData = signedData;
    }

    /** The DER encoding of the ContentInfo. */
    public byte[] toByteArray() throws CMSException {
        try {
            return new org.bouncycastle.asn1.cms.ContentInfo(CMSObjectIdentifiers.signedData, signedData.toBC())
                    .getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new CMSException(e.getMessage());
        }
    }
}
