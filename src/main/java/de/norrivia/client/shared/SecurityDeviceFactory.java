/*
 * Maps device type 0 to a SoftToken and rejects all other types; the subtype is ignored. Opening
 * and creating differ only in the flag passed, and a created token starts from an empty key store
 * until registration writes its file.
 */
package de.norrivia.client.shared;

import de.norrivia.client.shared.exceptions.SecurityDeviceException;

/**
 * Liefert Sicherheitsgeraete; Typ 0 ist das Soft-Token, andere Typen gibt es hier nicht.
 */
public final class SecurityDeviceFactory {

    public static SecurityDevice openSecurityDevice(int deviceType, int deviceSubType) throws SecurityDeviceException {
        return device(deviceType, false);
    }

    public static SecurityDevice createSecurityDevice(int deviceType, int deviceSubType)
            throws SecurityDeviceException {
        return device(deviceType, true);
    }

    private static SecurityDevice device(int deviceType, boolean create) throws SecurityDeviceException {
        if (deviceType != 0) {
            throw new SecurityDeviceException("Unknown device type: " + deviceType);
        }
        return new SoftToken(create);
    }
}
