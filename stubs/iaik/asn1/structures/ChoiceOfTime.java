// Stand-in for IAIK-JCE/CMS, which no registry here serves; own code on Bouncy Castle.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;

import java.util.Date;

import org.bouncycastle.asn1.cms.Time;

public class ChoiceOfTime {

    /** The current time. */
    public ASN1Object toASN1Object() {
        return new ASN1Object(new Time(new Date()));
    }
}
