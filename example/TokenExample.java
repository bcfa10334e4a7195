import de.norrivia.client.shared.SecurityDevice;
import de.norrivia.test.client.shared.ExternalTokenEmulator;
import de.norrivia.test.client.shared.SecurityDeviceTestFactory;

import java.io.File;

/**
 * Das Beispiel der README: legt ein Token mit den statischen Schluesseln an, registriert es, oeffnet
 * die Datei als externes Token und gibt ein damit signiertes XML-Dokument aus.
 */
public class TokenExample {

    public static void main(String[] args) throws Exception {
        File file = File.createTempFile("token", ".p12");
        file.deleteOnExit();
        SecurityDevice device = SecurityDeviceTestFactory.createSecurityDevice(0, 0, 2048, true);
        device.setKeyStoreFilename(file.getPath());
        device.registerNorriviaMember2("1234");

        ExternalTokenEmulator token = new ExternalTokenEmulator(file.getPath());
        byte[] xml = "<Antrag xmlns=\"urn:beispiel\"><Teil><DatenTeil>Hallo</DatenTeil><Sig/></Teil></Antrag>"
            .getBytes();
        System.out.println(new String(token.ofdXmlSign(xml, "1234", "DatenTeil", 1, null)));
    }
}
