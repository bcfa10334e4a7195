package de.norrivia.client.shared.exceptions;

/**
 * Die PIN oeffnet den Keystore nicht, oder sie konnte nicht eingeholt werden.
 */
public class PinErrorException extends SecurityDeviceException {

    public PinErrorException(String message) {
        super(message);
    }

    public PinErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}
