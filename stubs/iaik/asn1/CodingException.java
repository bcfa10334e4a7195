// Stand-in for IAIK-JCE/CMS, which no registry here serves; own code on Bouncy Castle.
package iaik.asn1;

public class CodingException extends Exception {

    public CodingException(String message) {
        super(message);
    }
}
