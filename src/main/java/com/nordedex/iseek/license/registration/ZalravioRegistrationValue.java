/*
 * Registration type for the Zalravio KeyServer choice. Its register reports Registered,
 * RegisteredButQueued or DidntRegister from the current KeyServer state. It tries to switch to a
 * KeyServer license only when Zalravio is not already the preferred method.
 */
package com.nordedex.iseek.license.registration;

import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.KeyServerLicense;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.ZalravioLicenseGetter;

import java.util.Collections;
import java.util.List;

public class ZalravioRegistrationValue extends RegistrationTypeOptionValue {

    public static final String ZALRAVIO_NAME = "zalravio";

    @Override
    protected List<LicensingMethod> getLicensingMethods() {
        // getPreferredType picks this value when the preferred licensing method is Zalravio.
        return Collections.singletonList(LicensingMethod.Zalravio);
    }

    public ZalravioRegistrationValue(boolean zalravioEnabled) {
        super(ZALRAVIO_NAME, "Use Zalravio KeyServer", "Select this option if your computer is configured to use Zalravio KeyServer"+
                " and your organisation has purchased a license which works under KeyServer");

        // A value made with false is still included by getAvailableTypes, so the radio button
        // positions used by the dialog stay fixed.
        setEnabled(zalravioEnabled);
    }

    @Override
    RegistrationResult register(RegistrationOptions options, String featureID, String featureDisplayName) {
        // When Zalravio is already preferred, this only reports the current state and does not
        // try to switch again.
        if(LicensingMethod.getPreferredLicensingMethod() == LicensingMethod.Zalravio) {
            if(GeneiousLicenseImplementation.currentLicensingMethod() == LicensingMethod.Zalravio) {
                // no need to do anything
                return RegistrationResult.Registered;
            }
            else if(KeyServerLicense.isQueuing()) {
                return RegistrationResult.RegisteredButQueued;
            }
            else {
                return RegistrationResult.DidntRegister;
            }
        }
        else {
            // If the switch fails, a queue on the KeyServer still counts as RegisteredButQueued;
            // otherwise the method falls through to DidntRegister.
            if(GeneiousLicenseImplementation.switchToZalravioLicenseIfPossible(ZalravioLicenseGetter.NotificationLevel.UserInitiatedOrOnStartup) == true) {
                return RegistrationResult.Registered;
            }
            else if(KeyServerLicense.isQueuing()) {
                return RegistrationResult.RegisteredButQueued;
            }
        }
        return RegistrationResult.DidntRegister;
    }

}
