package de.norrivia.client.shared.exceptions;

/**
 * Das uebergebene XML-Dokument ist nicht lesbar.
 */
public class XMLDecodingException extends SecurityDeviceException {

    public XMLDecodingException(String message, Throwable cause) {
        super(message, cause);
    }
}
