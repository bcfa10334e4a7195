package de.norrivia.client.shared.exceptions;

/**
 * Ein uebergebener Parameter passt nicht zum Dokument.
 */
public class WrongParameterException extends SecurityDeviceException {

    public WrongParameterException(String message) {
        super(message);
    }
}
