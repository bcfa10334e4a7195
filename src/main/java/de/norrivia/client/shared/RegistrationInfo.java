package de.norrivia.client.shared;

/**
 * Ergebnis einer Registrierung: die Daten, die an den Server gehen.
 */
public class RegistrationInfo {

    private final byte[] data;

    public RegistrationInfo(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
