/*
 * Registration option for a floating license server. It saves the server and port the user
 * entered, then tries to check out a license and, when a plugin is requested, makes sure the
 * server also holds that plugin's license. If saving reports false while the client is already
 * using or queuing on the server, no new checkout is tried. Each branch returns `Registered`,
 * `RegisteredButQueued` or `DidntRegister` and shows its own dialog. The result goes back to
 * `LicenseActivator`, which passes it to the caller's callback.
 */
package com.nordedex.iseek.license.registration;

import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.InvalidLicenseException;
import com.nordedex.iseek.license.LicenseChecker;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.PluginLicenses;
import com.nordedex.iseek.license.ServerFlexnetLicenseLoader;

import java.util.Arrays;
import java.util.List;

public class ServerRegistrationValue extends RegistrationTypeOptionValue {

    public ServerRegistrationValue() {
        // Arguments are the option's key, its label and its explanatory text in the dialog.
        super("flexnet", "Use floating license server",
                "Select this option if your organisation has purchased floating licenses");
    }

    @Override
    protected List<LicensingMethod> getLicensingMethods() {
        // All four floating-server states, including queuing, waiting and borrowed, count as this
        // option being in use.
        return Arrays.asList(LicensingMethod.Flexnet_server, LicensingMethod.Geneious_queueing_for_flexnet,
                LicensingMethod.Geneious_waiting_for_flexnet, LicensingMethod.Flexnet_borrowed);
    }

    @Override
    RegistrationResult register(RegistrationOptions currentOptions, String requestedProductId, String dialogTitle) {
        String newServer = currentOptions.getServer();
        String newPort = currentOptions.getPort();
        LicensingMethod licensingMethod = GeneiousLicenseImplementation.currentLicensingMethod();
        // Any false result from this save sends control into the two early checks below. The
        // outcome of the other combinations is decided by the checkout attempt further down.
        boolean saveToServerPreference = ServerFlexnetLicenseLoader.saveServerAddress(newServer, newPort);
        if(!saveToServerPreference && licensingMethod == LicensingMethod.Flexnet_server) {
            // On an active server license only the plugin license, if one is requested, is
            // rechecked. No new checkout is made.
            if(!checkLicenseServer(requestedProductId, dialogTitle)) {
                return RegistrationResult.DidntRegister;
            }
            return RegistrationResult.Registered;
        }
        else{
            // Re-submitting while already queued just reports the queue instead of joining it
            // again.
            if(!saveToServerPreference && licensingMethod == LicensingMethod.Geneious_queueing_for_flexnet) {
                Dialogs.showMessageDialog("You are already queuing for a license from this server", "Already Queuing");
                return RegistrationResult.RegisteredButQueued;
            }
        }
        // Default error text, replaced by the exception's message when the checkout throws.
        String couldNotObtainLicenseMessage = "<html><b>Server does not exist or " + AppBuild.getProductName() +
                " license not found on the server.</b><br><br>If you are trying to activate a plugin, a " + AppBuild.getProductName() +
                " license must also be available on the license server.</html>";
        ServerFlexnetLicenseLoader.QueuingState couldCheckoutLicense;
        try {
            boolean checkedOut = GeneiousLicenseImplementation.tryToGetFlexNetServerLicense(false);
            // When no license is checked out, the loader's queuing state decides between queued
            // and failed below.
            couldCheckoutLicense = checkedOut ? ServerFlexnetLicenseLoader.QueuingState.CheckedOut : ServerFlexnetLicenseLoader.getQueuingState();
        } catch (InvalidLicenseException e) {
            // An exception counts as not queuing, so it ends in the error dialog unless the plugin
            // check returns first.
            couldCheckoutLicense = ServerFlexnetLicenseLoader.QueuingState.NotQueuing;
            couldNotObtainLicenseMessage = LicenseChecker.getErrorMessage(e);
        }
        // The plugin check runs before any success or failure dialog. A missing plugin license
        // returns `DidntRegister` even when the base license was checked out.
        if(requestedProductId != null) {
            if(!checkLicenseServer(requestedProductId, dialogTitle)) {
                return RegistrationResult.DidntRegister;
            }
        }

        if(couldCheckoutLicense == ServerFlexnetLicenseLoader.QueuingState.CheckedOut) {
            String purchaseMessage = LicenseActivator.getPurchaseMessage();
            // An empty string keeps the word "null" out of the dialog when no purchase hint
            // applies.
            if(purchaseMessage == null) {
                purchaseMessage = "";
            }
            Dialogs.showMessageDialog("License obtained from FLEXnet server. " + purchaseMessage, "License Obtained", null, Dialogs.DialogIcon.INFORMATION);
            return RegistrationResult.Registered;
        }
        if(couldCheckoutLicense == ServerFlexnetLicenseLoader.QueuingState.Queuing) {
            return RegistrationResult.RegisteredButQueued;
        }
        else {
            Dialogs.showMessageDialog(couldNotObtainLicenseMessage, "Could Not Obtain License", null, Dialogs.DialogIcon.ERROR);
            return RegistrationResult.DidntRegister;
        }
    }

    //returns false if the license server doesn't have a license for requestedProductId
    private boolean checkLicenseServer(String requestedProductId, String dialogTitle) {
        if (requestedProductId != null) {
            // The plugin's license type is switched to the floating server before the refresh, so
            // the lookup queries the server.
            PluginLicenses.setLicenseType(requestedProductId, PluginLicenses.PluginLicenseType.flexNetServer);
            boolean found = PluginLicenses.refreshLicenseByKey(requestedProductId);
            if(!found) {
                Dialogs.showMessageDialog("You are connected to the license server but it doesn't have a license for " +
                        dialogTitle + ".");
                return false;
            }
        }
        // With no requested product there is nothing to check, so the result is true.
        return true;
    }
}
