/*
 * Checked base exception for token errors; each subclass passes its message, and a cause where
 * given, through these constructors.
 */
package de.norrivia.client.shared.exceptions;

/**
 * Basis aller Fehler eines Sicherheitsgeraets (Token).
 */
public class SecurityDeviceException extends Exception {

    public SecurityDeviceException(String message) {
        super(message);
    }

    public SecurityDeviceException(String message, Throwable cause) {
        super(message, cause);
    }
}
