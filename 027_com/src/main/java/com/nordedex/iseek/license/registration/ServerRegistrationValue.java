/*
 * Gets a floating license from a FLEXnet server for the dialog's server choice. It stores the
 * server and port, takes a short path when the client was already using a server or queuing on
 * one, and otherwise asks for a license and turns the queuing state into a RegistrationResult.
 * checkServerHasLicense adds a plugin check whenever a feature ID is given.
 */
package com.nordedex.iseek.license.registration;

import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.InvalidLicenseException;
import com.nordedex.iseek.license.LicenseErrorMessages;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.PluginLicenses;
import com.nordedex.iseek.license.ServerFlexnetLicenseLoader;
import com.nordedex.iseek.license.ServerFlexnetLicenseLoader.QueuingState;

import java.util.Arrays;
import java.util.List;

public class ServerRegistrationValue extends RegistrationTypeOptionValue {
    /**
     * Through this list the type is chosen as preferred whenever the preferred licensing method is
     * a server, queuing, waiting or borrowed one.
     */
    protected List<LicensingMethod> getLicensingMethods() {
        return Arrays.asList(LicensingMethod.Flexnet_server, LicensingMethod.Geneious_queueing_for_flexnet, LicensingMethod.Geneious_waiting_for_flexnet, LicensingMethod.Flexnet_borrowed);
    }

    public ServerRegistrationValue() {
        super("flexnet", "License Server: ","Select this option if your organisation has purchased floating licenses");
    }

    @Override
    RegistrationResult register(RegistrationOptions options, String featureID, String featureDisplayName) {
        final String server = options.getServerName();
        final String port = options.getPortText();

        // The previous method is read before setServer so that a false result from setServer can
        // be judged against it.
        LicensingMethod prevLicensingMethod = GeneiousLicenseImplementation.currentLicensingMethod();

        final boolean setServerOkay = ServerFlexnetLicenseLoader.setServer(server, port);
        // No new request is made only when setServer returns false and the client was already on a
        // server license or queuing for one.
        if (!setServerOkay && (prevLicensingMethod == LicensingMethod.Flexnet_server || prevLicensingMethod == LicensingMethod.Geneious_queueing_for_flexnet)) {
            if (prevLicensingMethod == LicensingMethod.Flexnet_server) {
                if(!checkServerHasLicense(featureID, featureDisplayName)) {
                    return RegistrationResult.DidntRegister;
                }
                return RegistrationResult.Registered;
            } else if (prevLicensingMethod == LicensingMethod.Geneious_queueing_for_flexnet) {
                Dialogs.showMessageDialog("You are already queuing for a license from this server", "Already Queuing");
                return RegistrationResult.RegisteredButQueued;
            }
        }
        // Default error text, used when no license is obtained; an InvalidLicenseException
        // replaces it with that exception's message.
        String message = "<html><b>Server does not exist or " + ProductInfo.getLicenseProductName() + " license not found on the server.</b>";
        message += "<br><br>";
        message +=  "If you are trying to activate a plugin, a " + ProductInfo.getLicenseProductName() + " license must also be available on the license server.</html>";
        QueuingState result;
        try {
            result = GeneiousLicenseImplementation.tryToGetFlexNetServerLicense(false);
        } catch (InvalidLicenseException e) {
            message = LicenseErrorMessages.forException(e);
            result = QueuingState.NotQueuing;
        }

        // The feature check comes before the queuing state, so a missing plugin license gives
        // DidntRegister even if a base license was checked out or queued. For example, a null
        // featureID with Queuing gives RegisteredButQueued.
        if(!checkServerHasLicense(featureID, featureDisplayName)) {
            return RegistrationResult.DidntRegister;
        }
        else if (result == QueuingState.CheckedOut) {
            String successMessage = RegistrationManager.ultraVersionMessage();
            // A null Ultra message becomes empty, so the dialog text never contains "null".
            if(successMessage == null) successMessage = "";
            Dialogs.showMessageDialog("License obtained from FLEXnet server. " + successMessage, "License Obtained", null, Dialogs.DialogIcon.INFORMATION);
            return RegistrationResult.Registered;
        } else if (result == QueuingState.Queuing) {
            return RegistrationResult.RegisteredButQueued;
        } else {
            Dialogs.showMessageDialog(message, "Could Not Obtain License", null, Dialogs.DialogIcon.ERROR);
            return RegistrationResult.DidntRegister;

        }
    }

    private boolean checkServerHasLicense(String featureID, String featureDisplayName) {
        // A null featureID means a base license, so it passes without touching plugin licenses;
        // otherwise the plugin's license is refreshed from the server before it is checked.
        if(featureID != null) {
            PluginLicenses.updateLicense(featureID, PluginLicenses.PluginLicenseType.flexNetServer);
            if(!PluginLicenses.hasLicense(featureID)) {
                Dialogs.showMessageDialog("You are connected to the license server but it doesn't have a license for " + featureDisplayName + ".");
                return false;
            }
        }
        return true;
    }
}
