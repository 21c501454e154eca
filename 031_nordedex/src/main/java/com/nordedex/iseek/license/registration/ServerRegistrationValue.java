/*
 * Registration option for floating licenses, where the license key field holds a server name. It
 * is tied to four FlexNet-related licensing methods. activate either only rechecks the plugin
 * license, or tries a server checkout, then checks the plugin license and reports the outcome in a
 * dialog.
 */
package com.nordedex.iseek.license.registration;

import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.InvalidLicenseException;
import com.nordedex.iseek.license.LicenseProvider;
import com.nordedex.iseek.license.LicenseStatus;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.PluginLicenseManager;

import java.util.Arrays;
import java.util.List;

/**
 * Lets the user pick a floating server
 */
public class ServerRegistrationValue extends RegistrationTypeOptionValue {

    public ServerRegistrationValue() {
        super("flexnet", "Use license server", "Select this option if your organisation has purchased floating licenses");
    }

    @Override
    protected List<LicensingMethod> getLicensingMethods() {
        return Arrays.asList(
                LicensingMethod.Flexnet_server,
                LicensingMethod.Geneious_queueing_for_flexnet,
                LicensingMethod.Geneious_waiting_for_flexnet,
                LicensingMethod.Flexnet_borrowed);
    }

    @Override
    boolean activate(RegistrationOptions registrationOptions, String productCode, String productFullName) {
        // For this option the entered "license key" is the server name.
        String serverName = registrationOptions.getLicenseKey();
        // If already on a server license and the entered server and user differ from the current
        // status, no new checkout is attempted; only the plugin license is rechecked.
        if (!LicenseStatus.matches(serverName, registrationOptions.getUserName())
                && GeneiousLicenseImplementation.currentLicensingMethod() == LicensingMethod.Flexnet_server) {
            return checkServerLicense(productCode, productFullName);
        }
        boolean checkedOut;
        // Default error used when the checkout returns false without throwing.
        String errorForUser = "<html><b>Server does not exist or " + BuildInfo.getProductName() + " " + License.proVersionSuffix() +
                " license not found on the server.</b><br><br>" +
                "If you are trying to activate a plugin, a " + BuildInfo.getProductName() + " " + License.proVersionSuffix() +
                " license must also be available on the license server.</html>";
        try {
            checkedOut = GeneiousLicenseImplementation.tryToGetFlexNetServerLicense(false);
        } catch (InvalidLicenseException e) {
            // A thrown checkout error replaces the default text with the provider's user message.
            errorForUser = LicenseProvider.getUserMessage(e);
            checkedOut = false;
        }
        // The plugin check runs even after a failed checkout, so its own dialog may appear before
        // the outcome below.
        boolean valid = checkServerLicense(productCode, productFullName);
        if(!valid) {
            return false;
        } else if (checkedOut) {
            Dialogs.showMessageDialog("License obtained from FLEXnet server", "License Obtained", null, Dialogs.DialogIcon.INFORMATION);
            return true;
        } else if(!LicenseStatus.isPendingLicense()){
            Dialogs.showMessageDialog(errorForUser, "Could Not Obtain License", null, Dialogs.DialogIcon.ERROR);
            return false;
        }
        return false;
    }

    private boolean checkServerLicense(String licenseKey, String appName) {
        // With a null product code nothing is checked and the result is true.
        if(licenseKey != null) {
            // The plugin is marked as server-licensed before the recheck, so the recheck is made
            // against the server license type.
            PluginLicenseManager.setLicenseType(licenseKey, PluginLicenseManager.PluginLicenseType.flexNetServer);
            boolean validated = PluginLicenseManager.recheckLicenseByKey(licenseKey);
            if(!validated) {
                Dialogs.showMessageDialog("You are connected to the license server but it doesn't have a license for " + appName + ".");    
                return false;
            }
        }
        return true;
    }
}
