package com.nordedex.iseek.license.registration;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.iseek.license.LicensingMethod;

import java.util.Arrays;
import java.util.List;

public abstract class RegistrationTypeOptionValue extends Options.OptionValue {
    /**
     * License Key
     */
    public static final RegistrationTypeOptionValue LICENSE_KEY = new LicenseKeyRegistrationValue();

    /**
     * License server
     */
    public static final RegistrationTypeOptionValue SERVER = new ServerRegistrationValue();

    /**
     * Makes a new Zalravio value on every call, so it is only equal to itself and never matched
     * by identity the way LICENSE_KEY and SERVER are.
     */
    public static List<RegistrationTypeOptionValue> getOptions(boolean addZalravio) {
        return Arrays.asList(LICENSE_KEY, SERVER, new ZalravioRegistrationValue(addZalravio));
    }

    protected abstract List<LicensingMethod> getLicensingMethods();

    /**
     * Returns the first option whose methods include the preferred one, or null if none do;
     * Zalravio is included here even when it is disabled.
     */
    static RegistrationTypeOptionValue getPreferred() {
        LicensingMethod preferred = LicensingMethod.getPreferredLicensingMethod();
        for (RegistrationTypeOptionValue optionValue : getOptions(true)) {
            if(optionValue.getLicensingMethods().contains(preferred)) {
                return optionValue;
            }
        }
        return null;
    }

    abstract boolean activate(RegistrationOptions options, String featureDesired, String featureName);

    protected RegistrationTypeOptionValue(String name, String label, String description) {
        super(name, label, description);
    }
}
