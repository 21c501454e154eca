package com.nordedex.iseek.license.registration;

import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.LicensingMethod;

import java.util.Collections;
import java.util.List;

public class ZalravioRegistrationValue extends RegistrationTypeOptionValue {

    public static final String NAME = "zalravio";

    public ZalravioRegistrationValue(boolean addZalravio) {
        super(NAME, "Use Zalravio KeyServer", "Select this option if your computer is configured to use Zalravio KeyServer and your organisation has purchased a license which works under KeyServer");
        // The option stays in the list but cannot be selected when Zalravio is unavailable.
        setEnabled(addZalravio);
    }

    @Override
    protected List<LicensingMethod> getLicensingMethods() {
        return Collections.singletonList(LicensingMethod.Zalravio);
    }

    @Override
    boolean activate(RegistrationOptions options, String featureDesired, String featureName) {
        // Ignores the entered fields and the desired feature; the result only depends on whether
        // the switch to Zalravio succeeds.
        return GeneiousLicenseImplementation.switchToZalravioLicenseIfPossible(false);
    }
}
