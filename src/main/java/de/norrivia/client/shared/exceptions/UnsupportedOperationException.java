package de.norrivia.client.shared.exceptions;

/**
 * Die Operation wird von diesem Token nicht unterstuetzt.
 */
public class UnsupportedOperationException extends SecurityDeviceException {

    public UnsupportedOperationException(String message) {
        super(message);
    }
}
