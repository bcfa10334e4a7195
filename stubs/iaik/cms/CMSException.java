// Stand-in for IAIK-JCE/CMS, which no registry here serves; own code on Bouncy Castle.
package iaik.cms;

public class CMSException extends Exception {

    public CMSException(String message) {
        super(message);
    }
}
