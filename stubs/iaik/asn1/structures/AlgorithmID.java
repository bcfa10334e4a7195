// Stand-in for IAIK-JCE/CMS, which no registry here serves; own code on Bouncy Castle.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class AlgorithmID extends ASN1Object implements Cloneable {

    private final ASN1ObjectIdentifier algorithm;
    private final String implementationName;
    private ASN1Encodable parameter;

    public AlgorithmID(String id, String implementationName) {
        super(null);
        this.algorithm = new ASN1ObjectIdentifier(id);
        this.implementationName = implementationName;
    }

    /** Reads a DER AlgorithmIdentifier; its implementation name is the OID. */
    public AlgorithmID(ASN1Object algorithmIdentifier) {
        super(null);
        AlgorithmIdentifier identifier = AlgorithmIdentifier.getInstance(algorithmIdentifier.toBC());
        this.algorithm = identifier.getAlgorithm();
        this.parameter = identifier.getParameters();
        this.implementationName = algorithm.getId();
    }

    public String getImplementationName() {
        return implementationName;
    }

    public void setParameter(ASN1Object parameter) {
        this.parameter = parameter.toBC();
    }

    @Override
    public ASN1Encodable toBC() {
        return new AlgorithmIdentifier(algorithm, parameter);
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }
}
