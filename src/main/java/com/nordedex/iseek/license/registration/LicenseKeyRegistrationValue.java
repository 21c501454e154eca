package com.nordedex.iseek.license.registration;

import com.nordedex.activation.LicenseType;
import com.nordedex.geneious.common.CollectionUtilities;
import com.nordedex.geneious.common.ApplicationDetails;
import com.nordedex.geneious.common.BuildSettings;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.iseek.application.InstallFlexnetAction;
import com.nordedex.iseek.license.LicenseDialogs;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.InvalidLicenseException;
import com.nordedex.iseek.license.LicenseInformation;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.PluginLicenses;
import com.nordedex.iseek.license.TrialTracker;
import com.nordedex.iseek.license.flexnetactivation.Activation;
import com.nordedex.iseek.license.FlexNetLicenseInformation;
import com.nordedex.iseek.license.ServerLicenseInformation;
import com.nordedex.iseek.license.LicenseErrorMessages;
import com.macrovision.flexlm.FlexlmException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LicenseKeyRegistrationValue extends RegistrationTypeOptionValue {

    public LicenseKeyRegistrationValue() {
        super("key", "License Key: ", null);
    }

    @Override
    protected List<LicensingMethod> getLicensingMethods() {
        // This option is offered for both the Geneious and the local FlexNet licensing methods.
        return Arrays.asList(LicensingMethod.Geneious, LicensingMethod.Flexnet_local);
    }

    private static void showExtraContentWarning(String message, RegistrationOptions currentOptions) {
        Dialogs.showMessageDialog("<html>It looks like you've copied and pasted some extra content out of the email you received containing the activation ID.<br><br>" +
                "<b>Licensee Name</b> should contain the text following \"Licensee:\" in the email you received.<br><br>" +
                message +
                "</html>", "Extra Content in Activation Dialog", currentOptions.getOwnerWindow(), Dialogs.DialogIcon.INFORMATION);
    }

    /**
     * Maps label text that may be pasted into the key field to the hint shown about what the
     * Activation ID field should hold.
     */
    private static final Map<String, String> activationHints = CollectionUtilities.mergeMaps(
        CollectionUtilities.mapOf("RegistrationNumber:", "<b>Activation ID</b> should contain the text following \"Registration Number:\"."),
        CollectionUtilities.mapOf("RegistrationNumbers:", "<b>Activation ID</b> should contain one of the keys that follow \"Registration Numbers:\"."),
        CollectionUtilities.mapOf("ActivationID:", "<b>Activation ID</b> should contain the text following \"Activation ID:\"."),
        CollectionUtilities.mapOf("ActivationIDs:", "<b>Activation ID</b> should contain one of the the activation IDs that follow \"Activation IDs:\".")
    );

    @Override
    RegistrationResult register(RegistrationOptions currentOptions, String desiredFeature, String packageName) {
        // Stops before any activation when label text was pasted; the warning dialog has already
        // been shown.
        if (containsExtraContent(currentOptions)) return RegistrationResult.DidntRegister;

        String currentKey = currentOptions.getKey();
        try {
            // Keys starting with "G", or FlexNet activation IDs, count as Registered as soon as
            // the throttled activation returns without throwing.
            if(currentKey.startsWith("G") || isFlexNetActivationId(currentKey)){
                RegistrationManager.activateAndThrottle(currentOptions.getLicenseeName(), currentKey);
                return RegistrationResult.Registered;
            }
            return activateFlexNetLicense(currentOptions, desiredFeature, packageName);
        } catch (InvalidLicenseException exception) {
            // The exception itself chooses whether it is shown as an error or as information.
            Dialogs.DialogIcon icon = exception.isUseErrorIcon() ? Dialogs.DialogIcon.ERROR : Dialogs.DialogIcon.INFORMATION;
            String title = exception.isUseErrorIcon() ? "License Error" : "License Information";
            Dialogs.showMessageDialog(exception.getMessage(), title, null, icon);
            return RegistrationResult.DidntRegister;
        }
    }

    public static boolean isFlexNetActivationId(String currentKey) {
        // The test is case-sensitive, so "h123" is not treated as an activation ID.
        return  currentKey.startsWith("H") || currentKey.startsWith("I");
    }

    private static boolean containsExtraContent(RegistrationOptions currentOptions) {
        String registrationNumber = currentOptions.getKey();
        // The first matching label wins, so the user sees only one warning.
        for(String pattern : activationHints.keySet()) {
            if(registrationNumber.contains(pattern)) {
                showExtraContentWarning(activationHints.get(pattern), currentOptions);
                return true;
            }
        }
        return false;
    }

    private static RegistrationResult activateFlexNetLicense(RegistrationOptions currentOptions, String desiredFeature, String packageName) {
        ProgressFrame progressFrame = new ProgressFrame("Activating FLEXnet license", "", 0, false, currentOptions.getOwnerWindow());
        progressFrame.setCancelable(false);
        progressFrame.setMessage("Activating license");
        progressFrame.setIndeterminateProgress();
        String activationIdString = currentOptions.getKey();
        List<String> additionalAttributes = new ArrayList<String>();
        // Asks for the single_user_license attribute only when no non-trial single-user FlexNet
        // license is already active.
        if (GeneiousLicenseImplementation.getKeyOfCurrentlyActivatedAndNotTrialFlexNetSingleUserLicense() == null) {
            additionalAttributes.add("single_user_license");
        }
        try{
            Activation.ActivationResult result = Activation.activate(activationIdString, additionalAttributes, progressFrame.getWindow());
            Map<String, String> activationResults = new HashMap<String, String>();
            // A null result means activation did not take place; this returns without a dialog.
            if (result == null) {
                return RegistrationResult.DidntRegister;
            }
            if (result.featureNames.isEmpty()) {
                Dialogs.showMessageDialog("Although " + Geneious.getName() + " reported successful activation, nothing was found in Trusted Storage; " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON +
                        "\nActivation ID: " + activationIdString + "\n", "Could Not Obtain License", null, Dialogs.DialogIcon.ERROR);
                return RegistrationResult.DidntRegister;
            } else {
                // When the licensing service has just been installed, features are recorded but
                // not loaded, because using them needs a restart.
                boolean justInstalledFlexNet = result.flexNetInstalled == InstallFlexnetAction.FlexNetInstalled.ItIsNowButRestartRequired;
                for (String feature : result.featureNames) {
                    // A core feature marks this ID as the most recently activated; after a fresh
                    // install it only makes local FlexNet the preferred method and is not loaded.
                    if (feature.equals("single_user_license") || feature.equals("group_license")) {
                        Activation.setMostRecentlyActivated(activationIdString);
                        if (justInstalledFlexNet) {
                            LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Flexnet_local);
                            continue;
                        }
                    } else {
                        PluginLicenses.addLicense(feature, PluginLicenses.PluginLicenseType.flexNetLocal);
                        if (justInstalledFlexNet) {
                            continue;
                        }
                    }
                    // Core features store the message from loadLocalLicenseMessage, which is null
                    // on success. Plugin features store null if the license is valid and "" if
                    // not. The empty string marks a failure with no text, which
                    // reportActivationResults treats specially.
                    activationResults.put(feature, feature.equals("single_user_license") || feature.equals("group_license") ? loadLocalLicenseMessage(progressFrame, activationIdString) : PluginLicenses.isLicenseValid(feature) ? null : "");
                }
                // Trial activations are recorded against the current application version.
                if(ServerLicenseInformation.isTrial(activationIdString)) {
                    TrialTracker.recordTrialActivation(ApplicationDetails.getCurrentVersion());
                }
                if (justInstalledFlexNet) {
                    Dialogs.showMessageDialog("<html><b>License activated successfully.</b><br><br>Because the licensing service was just installed, you will need to restart " + Geneious.getName() + " to use the license.</html>", "Restart Required");
                    return RegistrationResult.RegisteredButRestartRequired;
                }
                progressFrame.setComplete();
            }
            return reportActivationResults(activationResults, desiredFeature, packageName);
        } finally {
            // Completing the frame here closes it on every return, including the early and
            // restart-required ones.
            progressFrame.setComplete();
        }
    }

    /**
     * Returns null when the core license was loaded, otherwise the reason. Checks run in order: no
     * license information, expired, blocked by ultra version, then an actual load attempt.
     */
    private static String loadLocalLicenseMessage(ProgressFrame progressFrame, String activationIdString) {
        String message = null;
        try {
            FlexNetLicenseInformation info = LicenseErrorMessages.getFlexNetLicenseInformation();
            if (info == null) {
                message = "Although " + Geneious.getName() + " reported successful activation, no " + Geneious.getName() + " license was found in Trusted Storage; " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON +
                        "\nActivation ID: " + activationIdString + "\n";
            } else {
                if (isExpired(info)) {
                    message = "You cannot use this license because it has expired.";
                } else if (isUnavailableForUltraVersion(info)) {
                    message = info.getLicenseUnavailablePurelyBecauseOfTheUltraVersionMessage(false);
                } else {
                    progressFrame.setMessage("Loading license");
                    try {
                        boolean licenseValid = GeneiousLicenseImplementation.tryToGetFlexNetLocalLicense(info.getActivationType());
                        if(!licenseValid) {
                            message = "Invalid license";
                        }
                    } catch (InvalidLicenseException e) {
                        if(e.getCause() instanceof FlexlmException) {
                            String friendlyMessage = ((FlexlmException) e.getCause()).getBasicMessage();
                            // Keeps the text before the first "(", e.g. "License not found (x)"
                            // becomes "License not found ".
                            message = friendlyMessage.substring(0, friendlyMessage.indexOf("("));
                        } else {
                            message = e.getMessage();
                        }
                    } catch (IllegalStateException e) {
                        // The activation ID is added to the exception message so the failing
                        // license can be identified.
                        throw new IllegalStateException("Could not obtain data for license " + activationIdString, e);
                    }
                    if (message == null) {
                        // Only a successful load makes local FlexNet the preferred licensing
                        // method.
                        LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Flexnet_local);
                    }
                }
            }
        } catch (InvalidLicenseException e) {
            // Callers see a failure to read license information as an unchecked RuntimeException,
            // not as a dialog.
            throw new RuntimeException(e);
        }
        return message;
    }

    private static boolean isExpired(LicenseInformation info) {
        // A license with no expiry date is never treated as expired.
        return info.getExpiryDate() != null && info.getExpiryDate().before(new Date());
    }

    private static boolean isUnavailableForUltraVersion(LicenseInformation info) {
        // An ultra version of -1 means there is no limit. Otherwise the license is blocked when
        // its ultra version is below the current version, e.g. 5 against 6, unless the build
        // settings ignore it.
        return info.getUltraVersion() != -1 && !BuildSettings.ignoresUltraVersion() && info.getUltraVersion() < ApplicationDetails.getCurrentVersion();
    }

    /**
     *
     * @param activationResults the activation results.  The key of the Map is the feature name.  The value is either null (success) or the reason the activation failed.
     * @param desiredName the feature that is desired, or null
     * @param packageLicenseName name of what is desired, as shown to the user
     */
    private static RegistrationTypeOptionValue.RegistrationResult reportActivationResults(Map<String, String> activationResults, String desiredName, String packageLicenseName) {
        // allNulls stays true only when every value is "" or the map is empty. An empty map
        // returns Registered, while a map of only "" values returns DidntRegister with no dialog,
        // since "" also clears allSuccess.
        boolean allNulls = true;
        boolean allSuccess = true;
        for (Map.Entry<String, String> stringStringEntry : activationResults.entrySet()) {
            if(stringStringEntry.getValue() != null) {
                allSuccess = false;
            }
            if(stringStringEntry.getValue() == null || stringStringEntry.getValue().length() > 0) {
                allNulls = false;
            }
        }

        if (allNulls) {
            return allSuccess ? RegistrationResult.Registered : RegistrationResult.DidntRegister;
        } else if(activationResults.size() == 1) {
            //Only one license checked out.  Make the message specific to this one.
            String message = activationResults.values().iterator().next();
            String activatedFeature = activationResults.keySet().iterator().next();
            String activatedFeatureName = displayName(activatedFeature);
            if(message != null) {
                //failed to activate
                if(message.equals(LicenseDialogs.buildNotUsableYetMessage(null))) {
                    Dialogs.showMessageDialog(message, "Future License Activated", null, Dialogs.DialogIcon.INFORMATION);
                    return RegistrationResult.RegisteredForFuture;
                }
                Dialogs.showMessageDialog(message, "Could Not Obtain License", null, Dialogs.DialogIcon.ERROR);
                return RegistrationResult.DidntRegister;
            } else {
                //activated
                if (desiredName != null && !desiredName.equals(activatedFeature)) {
                    //But it wasn't what we wanted so tell the user
                    Dialogs.showMessageDialog("<html><b>" + packageLicenseName + " has not been activated.</b><br><br>This license activated " + activatedFeatureName + " instead.</html>", "Wrong License Activated");
                    return RegistrationResult.DidntRegister;
                } else if(!isFeatureInstalled(activatedFeature)) {
                    //it wasn't in the install list so tell the user
                     Dialogs.showMessageDialog("<html><b>This license has activated a feature which is not currently installed: " +
                             activatedFeatureName + ".</b><br><br>You may need to install the associated plugin using Tools / Plugins from the menu." +
                             "</html>", "License Activated");
                    return RegistrationResult.DidntRegister;
                }
                //desired name is what we activated and it is installed
                String activatedMessage;
                String geneiousName = ApplicationDetails.getProductName();
                // When the feature is the product itself, the standard registration success
                // message is used.
                if (geneiousName.equals(activatedFeatureName)) {
                    activatedMessage = RegistrationManager.successMessage("activation of " + activatedFeatureName, false);
                } else {
                    activatedMessage = activatedFeatureName + " has been successfully activated.";
                }
                Dialogs.showMessageDialog(activatedMessage, "License Activated");
                return RegistrationResult.Registered;
            }
        } else {
            StringBuilder sb = new StringBuilder("<html>");
            boolean isFine;
            // With several features, any failure takes priority, then a missing requested feature.
            // Only the third case returns Registered.
            if (!allSuccess) {
                sb.append("<b>Your package license was activated but there were problems loading it:</b><br><br>");
                isFine = false;
            } else if(desiredName != null && !activationResults.containsKey(desiredName)) {
                sb.append("<b>Your package license was activated successfully but it doesn't include access to ").append(packageLicenseName).append(".</b><br><br>These are the features enabled by this license:<br><br>");
                isFine = false;
            } else {
                sb.append("<b>Your package license was activated successfully, enabling the following features:</b><br><br>");
                isFine = true;
            }

            for (Map.Entry<String, String> stringStringEntry : activationResults.entrySet()) {
                String displayName = displayName(stringStringEntry.getKey());
                sb.append(displayName);
                // "Not installed" takes precedence over a load failure; a failure with no text is
                // shown as "Failed to load license".
                if(!isFeatureInstalled(stringStringEntry.getKey())) {
                    sb.append(" (Not installed)");
                } else if (stringStringEntry.getValue() != null) {
                    String message = stringStringEntry.getValue().length() == 0 ? "Failed to load license" : stringStringEntry.getValue();
                    sb.append(": ").append(message);
                }
                sb.append("<br>");
            }
            sb.append("</html>");
            Dialogs.showMessageDialog(sb.toString(), "Package License Activated");
            return isFine ? RegistrationResult.Registered : RegistrationResult.DidntRegister;
        }
    }

    private static boolean isFeatureInstalled(String featureName) {
        boolean isInstalled = false;
        // A feature counts as installed when any license type known to Activation has the same
        // feature name.
        for(LicenseType allLicenses : Activation.getAllLicenseTypes()) {
            if(allLicenses.featureName.equals(featureName)) {
                isInstalled = true;
                break;
            }
        }
        return isInstalled;
    }

    private static String displayName(String feature) {
        // Both core features are shown under the product name; plugin features are shown by their
        // raw feature name.
        return (feature.equals("single_user_license") || feature.equals("group_license")) ? ApplicationDetails.getProductName() : feature;
    }

}
