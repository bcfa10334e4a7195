package de.norrivia.client.shared.exceptions;

/**
 * Fehler bei einer kryptographischen Operation des Tokens.
 */
public class CryptoProviderException extends SecurityDeviceException {

    public CryptoProviderException(String message) {
        super(message);
    }

    public CryptoProviderException(String message, Throwable cause) {
        super(message, cause);
    }
}
