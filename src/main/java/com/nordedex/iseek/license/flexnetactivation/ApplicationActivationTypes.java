package com.nordedex.iseek.license.flexnetactivation;

/**
 * Activation types of the application's licences, as found in trusted storage.
 */
public class ApplicationActivationTypes {
    private ApplicationActivationTypes() {
    }

    /**
     * A floating licence borrowed from a licence server and held on this computer.
     */
    public static final ApplicationActivationType BORROWED = ApplicationActivationType.PRO_FLOATING;

    /**
     * Names of the fulfillment types trusted storage lists for an activation.
     */
    public static final class ActivationType {
        private ActivationType() {
        }

        /** An activation that only lasts for the current session. */
        public static final String SESSION_ONLY = "SESSION ONLY";
    }
}
