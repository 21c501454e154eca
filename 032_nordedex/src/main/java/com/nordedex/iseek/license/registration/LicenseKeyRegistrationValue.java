/*
 * Registers a license from the key typed into the registration form. Keys starting with "G", "H"
 * or "I" go straight to LicenseActivator.applyLicense with the licensee name. Any other key is
 * treated as an activation ID and passed to Activation.activate; each feature it returns is
 * recorded, loaded and summarised in a dialog. Labels pasted from an email are detected before any
 * of this and reported instead of attempting registration. The returned RegistrationResult tells
 * the caller whether registration succeeded, failed or needs a restart.
 */
package com.nordedex.iseek.license.registration;

import com.nordedex.activation.ActivationType;
import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.common.MapUtilities;
import com.nordedex.geneious.common.VersionChecks;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.iseek.application.InstallFlexnetAction;
import com.nordedex.iseek.license.ChangeCounter;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.InvalidLicenseException;
import com.nordedex.iseek.license.LicenseChecker;
import com.nordedex.iseek.license.LicenseInformation;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.PluginLicenses;
import com.nordedex.iseek.license.VendorStringLicense;
import com.nordedex.iseek.license.flexnetactivation.Activation;
import com.nordedex.iseek.license.flexnetactivation.ApplicationActivationType;
import com.macrovision.flexlm.FlexlmException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LicenseKeyRegistrationValue extends RegistrationTypeOptionValue {
    public LicenseKeyRegistrationValue() {
        // "key" is the value name this type is stored and selected under; no description is shown
        // for it.
        super("key", "Use license key", null);
    }

    @Override
    protected List<LicensingMethod> getLicensingMethods() {
        // Both methods map to this type, so getPreferredType picks it when either Geneious or
        // Flexnet_local is the preferred method.
        return Arrays.asList(LicensingMethod.Geneious, LicensingMethod.Flexnet_local);
    }

    /**
     * Combines the fixed explanation with the hint for the label that was found; the dialog is
     * owned by the options' window, which may be null.
     */
    private static void showExtraContentWarning(String hint, RegistrationOptions options) {
        String message = "<html>It looks like you've copied and pasted some extra content out of the email you received containing the activation ID." +
                "<br><br><b>Licensee Name</b> should contain the text following \"Licensee:\" in the email you received.<br><br>" + hint + "</html>";
        Dialogs.showMessageDialog(message, "Extra Content in Activation Dialog", options.getOwnerWindow(), Dialogs.DialogIcon.INFORMATION);
    }

    /**
     * Keys are email labels with their spaces removed, because getLicenseKey strips all whitespace
     * before matching, so a pasted "Registration Number:" arrives as "RegistrationNumber:". Each
     * label ends in a colon, so the singular form never matches inside the plural one:
     * "RegistrationNumbers:" does not contain "RegistrationNumber:".
     */
    private static final Map<String, String> extraContentHints = MapUtilities.combine(
            MapUtilities.singleEntryMap("RegistrationNumber:", "<b>Activation ID</b> should contain the text following \"Registration Number:\"."),
            MapUtilities.singleEntryMap("RegistrationNumbers:", "<b>Activation ID</b> should contain one of the keys that follow \"Registration Numbers:\"."),
            MapUtilities.singleEntryMap("ActivationID:", "<b>Activation ID</b> should contain the text following \"Activation ID:\"."),
            MapUtilities.singleEntryMap("ActivationIDs:", "<b>Activation ID</b> should contain one of the the activation IDs that follow \"Activation IDs:\".")
    );

    @Override
    RegistrationResult register(RegistrationOptions options, String feature, String productName) {
        // The pasted-content check runs before any dispatch; hasExtraContent has already shown its
        // warning, so only the result is returned here.
        if (hasExtraContent(options)) {
            return RegistrationResult.DidntRegister;
        }
        String licenseKey = options.getLicenseKey();
        try {
            // Dispatch is by the first character of the whitespace-stripped key: for example
            // "H12AB" goes to applyLicense, while "ABC-123" is sent to activateFlexnetLicense as
            // an activation ID.
            if(licenseKey.startsWith("G") || isFlexnetKey(licenseKey)) {
                LicenseActivator.applyLicense(licenseKey, options.getLicenseeName(), false);
                return RegistrationResult.Registered;
            }
            return activateFlexnetLicense(options, feature, productName);
        } catch (InvalidLicenseException invalidLicense) {
            Dialogs.DialogIcon icon = invalidLicense.isUseErrorIcon() ? Dialogs.DialogIcon.ERROR : Dialogs.DialogIcon.INFORMATION;
            String title = invalidLicense.isUseErrorIcon() ? "License Error" : "License Information";
            Dialogs.showMessageDialog(invalidLicense.getMessage(), title, null, icon);
            return RegistrationResult.DidntRegister;
        }
    }

    /**
     * The check is case-sensitive, so a key starting with lowercase "h" is not treated as this
     * kind of key.
     */
    public static boolean isFlexnetKey(String key) {
        return key.startsWith("H") || key.startsWith("I");
    }

    /**
     * Stops at the first label found, so at most one warning dialog is shown per attempt.
     */
    private static boolean hasExtraContent(RegistrationOptions options) {
        String licKey = options.getLicenseKey();

        for (String hint : extraContentHints.keySet()) {
            if (licKey.contains(hint)) {
                showExtraContentWarning(extraContentHints.get(hint), options);
                return true;
            }
        }

        return false;
    }

    /**
     * Shows a non-cancelable, indeterminate progress frame while activating. It builds
     * activatedMap from feature name to an error message, where null means loaded, "" means
     * loading failed without detail, and other text is the reason. The finally block completes the
     * frame on every return and exception path.
     */
    private static RegistrationResult activateFlexnetLicense(RegistrationOptions options, String featureName, String specificProductNameIfDifferent) {
        ProgressFrame progressFrame = new ProgressFrame("Activating FLEXnet license", "", 0, false, options.getOwnerWindow());
        progressFrame.setCancelable(false);
        progressFrame.setMessage("Activating license");
        progressFrame.setIndeterminateProgress();
        String key = options.getLicenseKey();
        List<String> features = new ArrayList<>();
        // The application's own single-user feature is only requested when no non-trial
        // single-user license of this kind is already active; otherwise an empty feature list is
        // passed.
        if(GeneiousLicenseImplementation.getKeyOfCurrentlyActivatedAndNotTrialFlexNetSingleUserLicense() == null) {
            features.add(ApplicationActivationType.PUBLISHER_SINGLE_USER.featureName);
        }
        try {
            Activation.ActivationResult result = Activation.activate(key, features, progressFrame.getWindow());
            Map<String, String> activatedMap = new HashMap<>();
            // A null result means activation did not complete; the finally block still closes the
            // progress frame.
            if (result == null) {
                return RegistrationResult.DidntRegister;
            }

            // Activation that returns no features is reported as an error that includes the key,
            // so the user can quote it.
            if (result.featureNames.isEmpty()) {
                Dialogs.showMessageDialog("Although " + Geneious.getName() + " reported successful activation, nothing " +
                        "was found in Trusted Storage; " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON+"\nActivation ID: " + key+"\n", "Could Not Obtain License", null, Dialogs.DialogIcon.ERROR);
                return RegistrationResult.DidntRegister;
            }
            // When the licensing service has only just been installed, features are recorded but
            // not loaded, because they cannot be used until after a restart.
            boolean restartRequiredToCompleteActivation = result.flexNetStatus == InstallFlexnetAction.FlexNetInstalled.ItIsNowButRestartRequired;
            for (String featureNameActivated : result.featureNames) {
                if (featureNameActivated.equals(ApplicationActivationType.PUBLISHER_SINGLE_USER.featureName)) {
                    // The key is stored as the most recent key whether or not a restart is needed.
                    Activation.setMostRecentKey(key);
                    if (restartRequiredToCompleteActivation) {
                        LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Flexnet_local);
                    } else {
                        // Without a restart, getActivationMessage loads and validates the license;
                        // its null or error text becomes this feature's map entry.
                        activatedMap.put(featureNameActivated, getActivationMessage(progressFrame, key));
                    }
                } else {
                    // Plugin features are marked as locally licensed before the restart check, so
                    // that setting holds after the restart.
                    PluginLicenses.setLicenseType(featureNameActivated,  PluginLicenses.PluginLicenseType.flexNetLocal);
                    if (restartRequiredToCompleteActivation) {
                        continue;
                    }
                    // refreshLicenseByKey returning true maps to null (success); false maps to "",
                    // which the summary shows as "Failed to load license".
                    activatedMap.put(featureNameActivated, PluginLicenses.refreshLicenseByKey(featureNameActivated) ? null : "");
                }
            }

            // Activating a trial key resets the change counter to the current build version
            // number.
            if (VendorStringLicense.isTrial(key)){
                ChangeCounter.setCounter(AppBuild.getVersionNumber());
            }
            // After a restart-required activation the summary dialog is skipped and activatedMap
            // goes unused.
            if (restartRequiredToCompleteActivation) {
                Dialogs.showMessageDialog("<html><b>License activated successfully.</b>" +
                        "<br><br>Because the licensing service was just installed, you will need to restart " + Geneious.getName() + " to use the license.</html>", "Restart Required");
                return RegistrationResult.RegisteredButRestartRequired;
            }
            // The frame is completed before the summary dialog so it does not stay open behind it;
            // the finally block completes it again.
            progressFrame.setComplete();
            return showActivationResult(activatedMap, featureName, specificProductNameIfDifferent) ? RegistrationResult.Registered : RegistrationResult.DidntRegister;
        } finally {
            progressFrame.setComplete();
        }

    }

    /**
     * Checks, in order, for a missing license, an expired one, an ultra-version mismatch, and
     * finally a failed load. Returns null only when the license is usable, and only then makes
     * Flexnet_local the preferred method. An InvalidLicenseException is rethrown unchecked, and an
     * IllegalStateException from loading is rethrown with the key added.
     */
    private static String getActivationMessage(ProgressFrame progressFrame, String key) {
        try {
            LicenseInformation activatedLicense = LicenseChecker.getActivatedLicense();
            String errorMessageFromActivation;
            if (activatedLicense == null) {
                errorMessageFromActivation = "Although " + Geneious.getName() + " reported successful activation, no " +
                        Geneious.getName() + " license was found in Trusted Storage; " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON+"\nActivation ID: " + key+"\n";
            } else if (isExpired(activatedLicense)) {
                // Expiry date specified in the license file has expired
                errorMessageFromActivation = "You cannot use this license because it has expired.";
            } else if (isUltraVersionIncompatible(activatedLicense)) {
                // The message is taken from the license itself, with false passed as its flag.
                errorMessageFromActivation = activatedLicense.getLicenseUnavailablePurelyBecauseOfTheUltraVersionMessage(false);
            } else {
                progressFrame.setMessage("Loading license");
                try {
                    errorMessageFromActivation = getFlexNetLocalLicenseError();
                } catch (IllegalStateException e) {
                    throw new IllegalStateException("Could not obtain data for license " + key, e);
                }
                // Only a clean load switches the preferred method, so a failed load leaves the
                // previous method in place.
                if(errorMessageFromActivation == null) {
                    LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Flexnet_local);
                }
            }
            return errorMessageFromActivation;
        } catch (InvalidLicenseException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * A null expiry date means the license never expires; otherwise it is compared with the
     * current time.
     */
    private static boolean isExpired(LicenseInformation licenseInfo) {
        return licenseInfo.getExpiryDate() != null && licenseInfo.getExpiryDate().before(new Date());
    }

    private static boolean isUltraVersionIncompatible(LicenseInformation licenseInfo) {
        // An ultra version of -1 means no limit. Otherwise the license is rejected when it is
        // below the build version, unless VersionChecks ignores ultra versions; for example, ultra
        // version 5 with build version 6 is incompatible.
        return licenseInfo.getUltraVersion()!=-1 && !VersionChecks.ignoresUltraVersion() && licenseInfo.getUltraVersion()<AppBuild.getVersionNumber();
    }

    /**
     * Returns null when the single-user license loads and "Invalid license" when it does not. When
     * a FlexlmException lies behind the failure, only the text of its basic message before the
     * first "(" is kept.
     */
    private static String getFlexNetLocalLicenseError() {
        try {
            return GeneiousLicenseImplementation.tryToGetFlexNetLocalLicense(ApplicationActivationType.PUBLISHER_SINGLE_USER) ?
                    null : "Invalid license";
        } catch (InvalidLicenseException ex) {
            if (ex.getCause() instanceof FlexlmException) {
                String message = ((FlexlmException) ex.getCause()).getBasicMessage();
                return message.substring(0, message.indexOf("("));
            } else {
                return ex.getMessage();
            }
        }
    }

    /**
     * Shows the outcome for all activated features and returns whether the desired license is
     * usable. noErrors holds when every value is null. allEmptyMessages holds when every value is
     * "", which ends the method with no dialog: for example, {"X": ""} returns false silently.
     */
    private static boolean showActivationResult(Map<String, String> activatedLicensesAndErrorMessages, String desiredLicense, String productName) {
        boolean noErrors = true;
        boolean allEmptyMessages = true;
        for (Map.Entry<String, String> entry : activatedLicensesAndErrorMessages.entrySet()) {
            if(entry.getValue() != null) {
                noErrors = false;
            }
            if(entry.getValue() == null || entry.getValue().length() > 0) {
                allEmptyMessages = false;
            }
        }
        if(allEmptyMessages) {
            return noErrors;
        }

        // A single feature is reported in this order: a load error, then a feature other than the
        // requested one, then a feature that is not installed, and otherwise success, which falls
        // through to return true.
        if (activatedLicensesAndErrorMessages.size() == 1) {
            String message = activatedLicensesAndErrorMessages.values().iterator().next ();
            String licenceThatWasActivated = activatedLicensesAndErrorMessages.keySet().iterator().next();
            String licenceActivatedPrettyName = getDisplayName(licenceThatWasActivated);
            if(message != null) {
                Dialogs.showMessageDialog(message, "Could Not Obtain License", null, Dialogs.DialogIcon.ERROR);
                return false;
            }
            else if (desiredLicense != null && !desiredLicense.equals(licenceThatWasActivated)) {
                // Here the license loaded but activated some other feature, so the requested
                // product still counts as unregistered.
                Dialogs.showMessageDialog("<html><b>"+productName+" has not been activated.</b><br><br>" +
                        "This license activated " + licenceActivatedPrettyName + " instead.</html>", "Wrong License Activated");
                return false;
            } else if(!isPluginInstalled(licenceThatWasActivated)) {
                Dialogs.showMessageDialog("<html><b>This license has activated a feature which is not currently installed: " +
                        licenceActivatedPrettyName+".</b><br><br>You may need to install the associated plugin using Tools / Plugins from the menu.</html>", "License Activated");
                return false;
            } else {
                String message1;
                // The name comparison uses the display name, so only the application's own feature
                // gets the fuller successMessage wording.
                if(AppBuild.getProductName().equals(licenceActivatedPrettyName)) {
                    message1 = LicenseActivator.successMessage("activation of " + licenceActivatedPrettyName);
                } else {
                    message1 = licenceActivatedPrettyName+" has been successfully activated.";
                }
                Dialogs.showMessageDialog(message1, "License Activated");
            }
        } else {
            // With several features, the heading reports load errors first; otherwise it reports
            // success when no license was requested or the requested one is present, and otherwise
            // it says the requested product is missing.
            StringBuilder messageBuilder = new StringBuilder("<html>");
            boolean errors = !noErrors;
            if(errors) {
                messageBuilder.append("<b>Your package license was activated but there were problems loading it:</b><br><br>");
            } else if(desiredLicense == null || activatedLicensesAndErrorMessages.containsKey(desiredLicense)){
                messageBuilder.append("<b>Your package license was activated successfully, enabling the following features:</b><br><br>");
            } else {
                messageBuilder.append("<b>Your package license was activated successfully but it doesn't include access to ")
                        .append(productName).append(".</b><br><br>These are the features enabled by this license:<br><br>");
                // Missing the requested product makes the method return false even though every
                // feature activated cleanly.
                errors = true;
            }

            for (Map.Entry<String, String> entry: activatedLicensesAndErrorMessages.entrySet()) {
                messageBuilder.append(getDisplayName(entry.getKey()));
                // "(Not installed)" takes precedence over any load error for that feature.
                if(!isPluginInstalled(entry.getKey())) {
                    messageBuilder.append(" (Not installed)");
                } else if(entry.getValue() != null) {
                    // An empty message, from a failed plugin refresh, is replaced with generic
                    // text.
                    String errorMessage = entry.getValue().length() == 0 ? "Failed to load license" : entry.getValue();
                    messageBuilder.append(": ").append(errorMessage);
                }
                messageBuilder.append("<br>");
            }
            messageBuilder.append("</html>");
            Dialogs.showMessageDialog(messageBuilder.toString(), "Package License Activated");
            return !errors;
        }
        return true;
    }

    /**
     * A feature counts as installed when any activation type known to Activation has the same
     * feature name.
     */
    private static boolean isPluginInstalled(String featureNameActivated) {
        boolean installed = false;
        for(ActivationType activationType : Activation.getActivationTypes()) {
            if(activationType.featureName.equals(featureNameActivated)) {
                installed = true;
                break;
            }
        }
        return installed;
    }

    private static String getDisplayName(String featureNameActivated) {
        // The application's own feature is displayed as the product name; any other feature keeps
        // its raw feature name.
        return featureNameActivated.equals(ApplicationActivationType.PUBLISHER_SINGLE_USER.featureName) ? AppBuild.getProductName() : featureNameActivated;
    }
}
