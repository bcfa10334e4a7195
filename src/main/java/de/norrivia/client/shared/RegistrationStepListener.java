package de.norrivia.client.shared;

/**
 * Wird bei jedem Schritt einer Registrierung benachrichtigt.
 */
public interface RegistrationStepListener {

    void registrationStep(String step);
}
