// Stand-in for IAIK-JCE/CMS, which no registry here serves: called members only, on Bouncy Castle.
package iaik.asn1;

public class CodingException extends Exception {

    public CodingException(String message) {
        super(message);
    }
}
