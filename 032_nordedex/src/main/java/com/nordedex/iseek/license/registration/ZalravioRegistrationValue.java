/*
 * Registers through the Zalravio licensing method, which has no form fields of its own. It reports
 * Registered when the license is obtained, RegisteredButQueued when a license request is still
 * waiting, and DidntRegister otherwise. The enabled state is fixed when the value is constructed.
 */
package com.nordedex.iseek.license.registration;

import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.KeyServerLicense;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.ZalravioLicenseGetter;

import java.util.Collections;
import java.util.List;

public class ZalravioRegistrationValue extends RegistrationTypeOptionValue {

    /**
     * Shared with code that recognises this type by its name rather than by instance.
     */
    public static final String zalravioName = "zalravio";

    public ZalravioRegistrationValue(boolean enable) {
        super(zalravioName, "Use Zalravio KeyServer", "Select this option if your computer is configured to use Zalravio KeyServer" +
                " and your organisation has purchased a license which works under KeyServer");
        // A disabled value stays listed in the form but cannot be chosen.
        setEnabled(enable);
    }

    @Override
    protected List<LicensingMethod> getLicensingMethods() {
        // Only the Zalravio method maps to this type when the preferred type is looked up.
        return Collections.singletonList(LicensingMethod.Zalravio);
    }

    @Override
    RegistrationResult register(RegistrationOptions registrationOptions, String featureName, String specificProductNameIfDifferent) {
        // When Zalravio is already preferred, no switch is attempted, and only the current state
        // is reported.
        if(LicensingMethod.getPreferredLicensingMethod() == LicensingMethod.Zalravio) {
            if(GeneiousLicenseImplementation.currentLicensingMethod() == LicensingMethod.Zalravio) {
                // The method is both preferred and currently in use, so the license is already
                // active.
                return RegistrationResult.Registered;
            }
            else if(KeyServerLicense.isLicenseRequestQueued()) {
                // A pending request is reported separately, so the caller can tell a license still
                // on its way from a failure.
                return RegistrationResult.RegisteredButQueued;
            } else {
                return RegistrationResult.DidntRegister;
            }
        } else {
            // Otherwise, a switch to Zalravio is attempted and treated as user-initiated for
            // notification purposes.
            if(GeneiousLicenseImplementation.switchToZalravioLicenseIfPossible(ZalravioLicenseGetter.NotificationLevel.UserInitiatedOrOnStartup)) {
                return RegistrationResult.Registered;
            } else if(KeyServerLicense.isLicenseRequestQueued()) {
                return RegistrationResult.RegisteredButQueued;
            } else {
                return RegistrationResult.DidntRegister;
            }
        }
    }
}
