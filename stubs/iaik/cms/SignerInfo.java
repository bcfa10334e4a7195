// Stand-in for IAIK-JCE/CMS, which no registry here serves; own code on Bouncy Castle.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;

import java.security.PrivateKey;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/** The signature value is set by the caller; a private key is not used. */
public class SignerInfo {

    private final IssuerAndSerialNumber signer;
    final AlgorithmID digestAlgorithm;
    private final AlgorithmID signatureAlgorithm;
    private Attribute[] signedAttributes;
    private byte[] signatureValue;

    public SignerInfo(IssuerAndSerialNumber signer, AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm,
            PrivateKey privateKey) {
        this.signer = signer;
        this.digestAlgorithm = digestAlgorithm;
        this.signatureAlgorithm = signatureAlgorithm;
    }

    public void setSignedAttributes(Attribute[] signedAttributes) {
        this.signedAttributes = signedAttributes;
    }

    public void setSignatureValue(byte[] signatureValue) {
        this.signatureValue = signatureValue;
    }

    /**
     * IAIK allows a SignerInfo without signed attributes, but here toBC needs setSignedAttributes
     * to have been called first.
     */
    org.bouncycastle.asn1.cms.SignerInfo toBC() {
        return new org.bouncycastle.asn1.cms.SignerInfo(new SignerIdentifier(signer.value),
                AlgorithmIdentifier.getInstance(digestAlgorithm.toBC()), new DERSet(ASN1Object.toBC(signedAttributes)),
                AlgorithmIdentifier.getInstance(signatureAlgorithm.toBC()), new DEROctetString(signatureValue), null);
    }
}
