package com.nordedex.iseek.license.registration;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.iseek.license.LicensingMethod;

import java.util.Arrays;
import java.util.List;

/**
 * Represents the values that can be used to license Geneious and get plugins.
 */
public abstract class RegistrationTypeOptionValue extends Options.OptionValue {
    /**
     * Shared singletons that are compared by identity. The Zalravio value is not among them.
     */
    public static final RegistrationTypeOptionValue licenseKeyType = new LicenseKeyRegistrationValue();
    public static final RegistrationTypeOptionValue serverType = new ServerRegistrationValue();
    public static final RegistrationTypeOptionValue geneiousAccountType = new GeneiousAccountRegistrationValue();



    /**
     * Get all possible registration types that can be used to register Geneious or get plugins
     * @param zalravioEnabled if false then the zalravio type will be disabled
     * @return A List of the possible {@link RegistrationTypeOptionValue}s.
     */
    public static List<RegistrationTypeOptionValue> getAvailableTypes(boolean zalravioEnabled) {
        // The order of this list matters: createPanel indexes the radio buttons by position. Each
        // call creates a new Zalravio value.
        return Arrays.asList(licenseKeyType, serverType, new ZalravioRegistrationValue(zalravioEnabled), geneiousAccountType);

    }

    /**
     * @return The Registration Type to display in a license dialog by default
     */
    static RegistrationTypeOptionValue getPreferredType() {
        final LicensingMethod prefMethod = LicensingMethod.getPreferredLicensingMethod();

        // Zalravio is passed as enabled here only so that it can be matched. Whether it is
        // enabled has no effect on this lookup.
        for(RegistrationTypeOptionValue type : getAvailableTypes(true)) {
            if(type.getLicensingMethods().contains(prefMethod)) {
                return type;
            }
        }

        return null;
    }

    protected RegistrationTypeOptionValue(String name, String label, String description) {
        super(name, label, description);
    }

    protected abstract List<LicensingMethod> getLicensingMethods();

    /**
     * Register for a license using this type and given the information provided by the user in the registration dialogue
     * @param options the options provided by the user for license details
     * @param featureID The plugin feature that the user wants to use.  Set this to null if this is a base license.
     * @param featureDisplayName A display name for the feature
     * @return The result of registering
     */
    abstract RegistrationResult register(RegistrationOptions options, String featureID, String featureDisplayName);


    /**
     * The possible results of registering a license using a {@link RegistrationTypeOptionValue}
     */
    public static enum RegistrationResult {
        /** An license was activated ready to use immediately */
        Registered,
        /** No license was activated */
        DidntRegister,
        /** A license was activated but it can only be used to get a different feature*/
        RegisteredForFuture,
        /** A license was activated but the application needs to be restarted first */
        RegisteredButRestartRequired,
        /** A license was obtained for a floating license server and is now queued to obtain a license */
        RegisteredButQueued,
        /** The user cancelled before activating something */
        Canceled
    }




}
