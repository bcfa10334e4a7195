package de.norrivia.client.shared.exceptions;

/**
 * Eine Nachricht der Massenentschluesselung konnte nicht entschluesselt werden.
 */
public class MassenentschluesselungException extends SecurityDeviceException {

    public MassenentschluesselungException(String message, Throwable cause) {
        super(message, cause);
    }
}
