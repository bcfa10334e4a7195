// Stand-in for IAIK-JCE/CMS, which no registry here serves; own code on Bouncy Castle.
package iaik.utils;

import java.util.Base64;

public final class Util {

    public static String toBase64String(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
