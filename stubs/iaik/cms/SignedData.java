// Stand-in for IAIK-JCE/CMS, which no registry here serves; own code on Bouncy Castle.
package iaik.cms;

import iaik.x509.X509Certificate;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;

/** Only IMPLICIT is offered: the content is always embedded. */
public class SignedData {

    public static final int IMPLICIT = 1;

    private final byte[] content;
    private X509Certificate[] certificates = new X509Certificate[0];
    private final List<SignerInfo> signerInfos = new ArrayList<>();

    /**
     * The mode argument is ignored; IAIK's SignedData also accepts EXPLICIT, which leaves the
     * content out of the encoding.
     */
    public SignedData(byte[] content, int mode) {
        this.content = content;
    }

    public void setCertificates(X509Certificate[] certificates) {
        this.certificates = certificates;
    }

    public void addSignerInfo(SignerInfo signerInfo) {
        signerInfos.add(signerInfo);
    }

    org.bouncycastle.asn1.cms.SignedData toBC() {
        ASN1EncodableVector digestAlgorithms = new ASN1EncodableVector();
        ASN1EncodableVector infos = new ASN1EncodableVector();
        ASN1EncodableVector certs = new ASN1EncodableVector();
        for (SignerInfo signerInfo : signerInfos) {
            digestAlgorithms.add(signerInfo.digestAlgorithm.toBC());
            infos.add(signerInfo.toBC());
        }
        for (X509Certificate certificate : certificates) {
            certs.add(certificate.toBC());
        }
        return new org.bouncycastle.asn1.cms.SignedData(new DERSet(digestAlgorithms),
                new org.bouncycastle.asn1.cms.ContentInfo(CMSObjectIdentifiers.data, new DEROctetString(content)),
                new DERSet(certs), null, new DERSet(infos));
    }
}
