package com.nordedex.iseek.license.registration;

import com.nordedex.activation.ActivatedFeature;
import com.nordedex.geneious.common.HintMaps;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.InvalidLicenseException;
import com.nordedex.iseek.license.LicenseProvider;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.PluginLicenseManager;
import com.nordedex.iseek.license.flexnetactivation.Activation;
import com.nordedex.iseek.license.flexnetactivation.ApplicationActivationTypes;
import com.macrovision.flexlm.FlexlmException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LicenseKeyRegistrationValue extends RegistrationTypeOptionValue {

    public LicenseKeyRegistrationValue() {
        super("key", "Use license key", null);
    }

    @Override
    protected List<LicensingMethod> getLicensingMethods() {
        // getPreferred picks this option when the preferred licensing method is Geneious or
        // Flexnet_local.
        return Arrays.asList(LicensingMethod.Geneious, LicensingMethod.Flexnet_local);
    }

    /**
     * extra is the hint text for the matched fragment, shown after the general advice about the
     * licensee name.
     */
    private static void showPasteWarning(String extra, RegistrationOptions options) {
        Dialogs.showMessageDialog("<html>It looks like you've copied and pasted some extra content out of the email you received containing the activation ID.<br><br>" +
                    "<b>Licensee Name</b> should contain the text following \"Licensee:\" in the email you received.<br><br>" + extra + "</html>", "Extra Content in Activation Dialog", options.getParentWindow(), Dialogs.DialogIcon.INFORMATION);
    }

    /**
     * Keys are email labels in the form they take after getKey strips all whitespace, so
     * "Registration Number:" becomes "RegistrationNumber:"; each maps to advice on what belongs in
     * the ID field.
     */
    private static final Map<String, String> HINTS = HintMaps.mergeHints(new Map[]{
            HintMaps.hint("RegistrationNumber:", "<b>Activation ID</b> should contain the text following \"Registration Number:\"."),
            HintMaps.hint("RegistrationNumbers:", "<b>Activation ID</b> should contain one of the keys that follow \"Registration Numbers:\"."),
            HintMaps.hint("ActivationID:", "<b>Activation ID</b> should contain the text following \"Activation ID:\"."),
            HintMaps.hint("ActivationIDs:", "<b>Activation ID</b> should contain one of the the activation IDs that follow \"Activation IDs:\".")});

    @Override
    boolean activate(RegistrationOptions options, String featureDesired, String featureName) {
        // After the warning the method returns false without trying any activation.
        if(containsHint(options)) return false;

        String license = options.getKey();

        // The prefix test is case-sensitive, so a key starting with a lower-case g goes to the
        // FlexNet path.
        if(license.startsWith("G") || license.startsWith("H") || license.startsWith("I")) {
            boolean success = LicenseActivator.activateAndReport(license, options.getLicensee());
            // After a successful activation, an activated license that is releasable is released
            // at once; the method still returns success.
            if (success && Activation.getActivatedLicense() != null && Activation.isReleasable()) {
                ProgressFrame progressFrame = new ProgressFrame("Releasing License", "Releasing license");
                progressFrame.setIndeterminateProgress();
                Activation.releaseLicense(false);
                progressFrame.setComplete();
            }
            return success;
        }
        else {
            return activateFlexnet(options, featureDesired, featureName);
        }
    }

    private static boolean containsHint(RegistrationOptions options) {
        String key = options.getKey();
        for (String hint : HINTS.keySet()) {
            if(key.contains(hint)) {
                showPasteWarning(HINTS.get(hint), options);
                return true;
            }
        }
        return false;
    }

    private static boolean activateFlexnet(RegistrationOptions options, String featureDesired, String featureName) {
        ProgressFrame progressFrame = new ProgressFrame("Activating FLEXnet license", "", options.getParentWindow());
        progressFrame.setMessage("Activating license");
        progressFrame.setIndeterminateProgress();

        String code = options.getKey();
        List<String> codes = new ArrayList<String>();
        // The Geneious Pro feature id is requested only when licensing is not initialised or no
        // FlexNet single-user license key is active; otherwise the list stays empty.
        if (!GeneiousLicenseImplementation.licenseInitialized() || GeneiousLicenseImplementation.getKeyOfCurrentlyActivatedFlexNetSingleUserLicense() == null) {
            codes.add(ApplicationActivationTypes.GENEIOUS_PRO.featureId);
        }

        List<String> keys = Activation.activateKey(code, codes);
        Map<String, String> errors = new HashMap<String, String>();

        // Null means activation failed, and the method returns false without a dialog of its own.
        if(keys == null) {
            progressFrame.setComplete();
            return false;
        }

        if(keys.isEmpty()) {
            progressFrame.setComplete();
            Dialogs.showMessageDialog("Although Geneious reported successful activation, nothing was found in Trusted Storage. Please report to bug-reports@licensing.example.\nActivation ID: " + code + "\n",
                    "Could Not Obtain License", null, Dialogs.DialogIcon.ERROR);
            return false;
        }

        // Each feature id maps to null when its license loaded, to a reason when it did not, or to
        // "" when a plugin recheck failed with no reason.
        for (String foundKey : keys) {
            if(foundKey.equals(ApplicationActivationTypes.GENEIOUS_PRO.featureId)) {
                errors.put(foundKey, loadActivatedLicense(progressFrame, code));
            } else {
                // The plugin's license type must be set to flexNetLocal before the recheck so that
                // the recheck uses the local license.
                PluginLicenseManager.setLicenseType(foundKey, PluginLicenseManager.PluginLicenseType.flexNetLocal);
                errors.put(foundKey, PluginLicenseManager.recheckLicenseByKey(foundKey) ? null : "");
            }
        }
        progressFrame.setComplete();
        return reportActivation(errors, featureDesired, featureName);
    }

    /**
     * Returns null when the license loaded, otherwise an error text; an IllegalStateException from
     * the check is rethrown with the activation code in its message, and InvalidLicenseException
     * is rethrown unchecked.
     */
    private static String loadActivatedLicense(ProgressFrame progressFrame, String code) {
        Activation.selectActivation(code);

        try{
            if(LicenseProvider.getCurrentLicense() == null) {
                return "Although Geneious reported successful activation, no Geneious license was found in Trusted Storage. Please report to bug-reports@licensing.example.\nActivation ID: " + code + "\n";
            }

            progressFrame.setMessage("Loading license");
            String data;
            try{
                data = checkLocalLicense();
            }
            catch(IllegalStateException e) {
                throw new IllegalStateException("Could not obtain data for license " + code, e);
            }
            if(data == null) {
                // Stored only on success, so the next registration dialog preselects this option
                // through getPreferred.
                LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Flexnet_local);
            }
            return data;
        }
        catch (InvalidLicenseException e){
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null on success, "Invalid license" when the checkout returns false, or the reason
     * from the exception; a FlexlmException message such as "License expired (-10)" is cut before
     * the first "(" to "License expired " with the space kept.
     */
    private static String checkLocalLicense() {
        boolean success;
        try {
            success = GeneiousLicenseImplementation.tryToGetFlexNetLocalLicense(LicenseProvider.Type.LocalOnly);
            if(success){
                return null;
            }
            else {
                return  "Invalid license";
            }
        } catch (InvalidLicenseException e) {
            if (e.getCause() instanceof FlexlmException) {
                FlexlmException flexlmException = (FlexlmException) e.getCause();
                String basicMessage = flexlmException.getBasicMessage();
                return basicMessage.substring(0, basicMessage.indexOf("("));
            } else {
                return e.getMessage();
            }
        }
    }

    /**
     * @param errors          Maps a license type name to null if the license loaded, otherwise to the reason it could not be used (empty if no reason is known)
     * @return True if the desired license was activated
     */
    private static boolean reportActivation(Map<String, String> errors, String desiredType, String desiredName) {
        // onlyEmpty stays true only when every value is "", and activationSuccessful stays true
        // only when every value is null.
        boolean onlyEmpty = true;
        boolean activationSuccessful = true;
        for (Map.Entry<String, String> stringStringEntry : errors.entrySet()) {
            if (stringStringEntry.getValue() != null)
                activationSuccessful = false;
            if (stringStringEntry.getValue() == null || stringStringEntry.getValue().length() > 0) {
                onlyEmpty = false;
            }
        }

        // No dialog is shown for all-empty reasons; the result is then false, because the map
        // always holds at least one entry here.
        if (onlyEmpty)
            return activationSuccessful;

        // With one feature, a reason is shown as an error; otherwise the feature must match the
        // desired type and be installed before success is reported.
        if (errors.size() == 1) {
            String message = errors.values().iterator().next();
            final String featureType = errors.keySet().iterator().next();
            String featureName = displayName(featureType);
            if (message != null) {
                Dialogs.showMessageDialog(message, "Could Not Obtain License", null, Dialogs.DialogIcon.ERROR);
                return false;
            } else {
                // A null desiredType accepts whichever feature was activated.
                if (desiredType != null && !desiredType.equals(featureType)) {
                    Dialogs.showMessageDialog("<html><b>" + desiredName + " has not been activated.</b><br><br>" +
                            "This license activated " + featureName + " instead.</html>", "Wrong License Activated");
                    return false;
                }
                if (!isInstalled(featureType)) {
                    Dialogs.showMessageDialog("<html><b>This license has activated a feature which is not currently installed: " +
                            featureName + ".</b><br><br>You may need to install the associated plugin using Tools / Plugins from the menu.</html>",
                            "License Activated");
                    return false;
                }
                Dialogs.showMessageDialog(featureName + " has been successfully activated.",
                        "License Activated");
                return true;
            }
        } else {
            // With several features one summary dialog is shown; the heading is chosen in order:
            // any load problem, then the desired feature present or none requested, else the
            // desired feature missing, which also makes the result false.
            StringBuilder message = new StringBuilder("<html>");
            if (!activationSuccessful) {
                message.append("<b>Your package license was activated but there were problems loading it:</b><br><br>");
            } else if (desiredType == null || errors.containsKey(desiredType)) {
                message.append("<b>Your package license was activated successfully, enabling the following features:</b><br><br>");
            } else {
                message.append("<b>Your package license was activated successfully but it doesn't include access to " + desiredName + ".</b><br>" +
                        "<br>These are the features enabled by this license:<br><br>");
                activationSuccessful = false;
            }
            for (Map.Entry<String, String> error : errors.entrySet()) {
                message.append(displayName(error.getKey()));
                // "Not installed" takes precedence over a load error for the same feature, and an
                // empty reason is shown as "Failed to load license"; lines follow HashMap order.
                if (!isInstalled(error.getKey()))
                    message.append(" (Not installed)");
                else if (error.getValue() != null) {
                    String status = error.getValue().length() == 0 ? "Failed to load license" : error.getValue();
                    message.append(": ").append(status);
                }
                message.append("<br>");
            }

            message.append("</html>");

            Dialogs.showMessageDialog(message.toString(), "Package License Activated");
            return activationSuccessful;
        }

    }

    /**
     * A feature counts as installed when Activation.getActivatedFeatures lists one with the same
     * id.
     */
    private static boolean isInstalled(String featureType) {
        boolean installed = false;
        for (ActivatedFeature activatedFeature : Activation.getActivatedFeatures()) {
            if (activatedFeature.featureId.equals(featureType)) {
                installed = true;
                break;
            }
        }
        return installed;
    }

    /**
     * Only the Geneious Pro id gets a readable name; any other id is shown as is.
     */
    private static String displayName(final String featureType) {
        String featureName;
        if (featureType.equals(ApplicationActivationTypes.GENEIOUS_PRO.featureId)) {
            featureName = "Geneious Pro";
        } else {
            featureName = featureType;

        }
        return featureName;
    }
}
