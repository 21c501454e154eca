/*
 * Base class for the choices in the registration form. Each subclass names the licensing methods
 * it covers and implements register. The shared instances and getAllTypes fix the order in which
 * types are offered and searched.
 */
package com.nordedex.iseek.license.registration;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.iseek.license.LicensingMethod;

import java.util.Arrays;
import java.util.List;

public abstract class RegistrationTypeOptionValue extends Options.OptionValue {

    public enum RegistrationResult {
        /**
         * Values returned by register: besides success and failure, there are results for a
         * restart being needed, a request being queued and the user canceling.
         */
        Registered, DidntRegister, RegisteredForFuture, RegisteredButRestartRequired, RegisteredButQueued, Canceled
    }

    /**
     * Shared instances, so forms can test which type is selected with ==.
     */
    public static final RegistrationTypeOptionValue licenseKeyValue = new LicenseKeyRegistrationValue();
    public static final RegistrationTypeOptionValue serverValue = new ServerRegistrationValue();
    public static final RegistrationTypeOptionValue geneiousAccountValue = new GeneiousAccountRegistrationValue();

    public static List<RegistrationTypeOptionValue> getAllTypes(boolean enableZalravio) {
        // A new Zalravio value is created on each call so its enabled state follows the argument,
        // while the other types are shared singletons.
        return Arrays.asList(licenseKeyValue, serverValue, new ZalravioRegistrationValue(enableZalravio), geneiousAccountValue);
    }

    /**
     * Returns the first type, in getAllTypes order, whose methods include the preferred method, or
     * null when none does. The key type comes before the account type, so a preferred Geneious
     * method selects the key type.
     */
    static RegistrationTypeOptionValue getPreferredType() {
        final LicensingMethod method = LicensingMethod.getPreferredLicensingMethod();
        for(RegistrationTypeOptionValue type : getAllTypes(true)) {
            if(type.getLicensingMethods().contains(method)) {
                return type;
            }
        }
        return null;
    }

    protected abstract List<LicensingMethod> getLicensingMethods();

    protected RegistrationTypeOptionValue(String name, String label, String description) {
        super(name, label, description);
    }

    /**
     * Performs registration with the form's values and returns the outcome; the feature name and
     * product name describe which license is wanted.
     */
    abstract RegistrationResult register(RegistrationOptions options, String featureName, String specificProductNameIfDifferent);
}
