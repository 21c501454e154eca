package com.nordedex.iseek.license.registration;

import com.nordedex.geneious.common.MapUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.InvalidLicenseException;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.TrustedStorage;
import com.nordedex.iseek.license.flexnetactivation.Activation;
import com.nordedex.iseek.license.flexnetactivation.ApplicationActivationTypes;
import com.macrovision.flexlm.FlexlmException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LicenseKeyRegistrationValue extends RegistrationTypeOptionValue {

    public LicenseKeyRegistrationValue() {
        super("key", "Use license key", null);
    }

    @Override
    protected List<LicensingMethod> getLicensingMethods() {
        return Arrays.asList(LicensingMethod.Geneious, LicensingMethod.Flexnet_local);
    }

    private static void showExtraContentWarning(String hint, RegistrationOptions options) {
        Dialogs.showMessageDialog("<html>It looks like you've copied and pasted some extra content out of the email you received" +
                " containing the activation ID.<br><br><b>Licensee Name</b> should contain the text following \"Licensee:\"" +
                " in the email you received.<br><br>" + hint + "</html>", "Extra Content in Activation Dialog", options.getParentWindow(),
                Dialogs.DialogIcon.INFORMATION);
    }

    /**
     * Built once when the class loads. Matching is a plain case-sensitive substring test, so a key
     * pasted as "Activation ID: X" with a space does not match "ActivationID:".
     */
    private static final Map<String, String> hintsByKeyword = MapUtilities.merge(new Map[]{MapUtilities.mapOf("RegistrationNumber:", "<b>Activation ID</b>" +
            " should contain the text following \"Registration Number:\"."),
            MapUtilities.mapOf("RegistrationNumbers:", "<b>Activation ID</b>" +
            " should contain one of the keys that follow \"Registration Numbers:\"."),
            MapUtilities.mapOf("ActivationID:", "<b>Activation ID</b>" +
            " should contain the text following \"Activation ID:\"."),
            MapUtilities.mapOf("ActivationIDs:", "<b>Activation ID</b>" +
            " should contain one of the the activation IDs that follow \"Activation IDs:\".")});

    @Override
    boolean register(RegistrationOptions options) {
        // A key containing a copied label has already produced a warning dialog, so it counts as a
        // failed registration with no activation attempt.
        if (checkForPastedExtraContent(options)) return false;
        String registrationKey = options.getLicenseKey();
        // The prefix test is case-sensitive: "G123" takes the key-validation path while "g123"
        // falls through to FLEXnet activation.
        if (registrationKey.startsWith("G") || registrationKey.startsWith("H") || registrationKey.startsWith("I")) {
            boolean success = LicenseRegistrationHelper.tryActivate(registrationKey, options.getLicenseeName());
            // Only a successful key registration releases a currently active, releasable activated
            // license; a failed one leaves it in place.
            if (success && Activation.getActiveLicense() != null && Activation.canReleaseLicense()) {
                ProgressFrame progressFrame = new ProgressFrame("Releasing License", "Releasing license", 0, true);
                progressFrame.setIndeterminateProgress();
                Activation.releaseLicense(false);
                progressFrame.setComplete();
            }
            return success;
        } else {
            return activateFlexnetLicense(options);
        }
    }

    private static boolean checkForPastedExtraContent(RegistrationOptions options) {
        String activationId = options.getLicenseKey();
        // Returns at the first label found, so when several are present only one hint is shown,
        // chosen by the map's iteration order.
        for (String keyword : hintsByKeyword.keySet()) {
            if(activationId.contains(keyword)) {
                showExtraContentWarning(hintsByKeyword.get(keyword), options);
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether the first character after the first dash of the key is 'P'.
     * @param redeemCode The redemption code to inspect
     * @return True if that character is 'P'
     */
    private static boolean isFlexnetKey(String redeemCode) {
        // For "AB12-PX-9" group 1 is "P", so the key counts as a P key; "AB12-SX" gives "S", and a
        // key with no dash after word characters gives false.
        Matcher matcher = Pattern.compile("\\w+-(\\w).*").matcher(redeemCode);
        if(!matcher.find()) {
            return false;
        }
        String firstCharacterOfProduct = matcher.group(1);
        return "P".equals(firstCharacterOfProduct);
    }


    private static boolean activateFlexnetLicense(RegistrationOptions options) {
        ProgressFrame progressFrame = new ProgressFrame("Activating FLEXnet license", "", 0, true, options.getParentWindow());
        progressFrame.setMessage("Activating license");
        progressFrame.setIndeterminateProgress();
        String registrationKey = options.getLicenseKey();

        boolean isPro = isFlexnetKey(registrationKey);

        // P keys activate with no activation type, others as Standard; on failure the frame is
        // closed and false returned with no dialog here.
        if(!Activation.activate(registrationKey, isPro ? null : ApplicationActivationTypes.Standard)) {
            progressFrame.setComplete();
            return false;
        }

        String localLicenseError = null;

        // Only non-P activations are checked against trusted storage; for P keys the error stays
        // null, so success is shown and true returned.
        if(!isPro) {
            try {
                if (TrustedStorage.getLicense() == null) {
                    localLicenseError = "Although Geneious reported successful activation, nothing was found " +
                            "in Trusted Storage. Please report to bug-reports@support.example.\n" +
                            "Activation ID: " + registrationKey + "\n";
                } else {
                    progressFrame.setMessage("Loading license");
                    localLicenseError = getLocalLicenseError();
                }
            } catch (InvalidLicenseException e) {
                // An InvalidLicenseException from reading trusted storage leaves this method
                // unchecked and skips the result dialog.
                throw new RuntimeException(e);
            }
        }
        progressFrame.setComplete();

        showActivationResult(localLicenseError, !isPro);
        return localLicenseError == null;
    }

    private static String getLocalLicenseError() {
        try {
            // A false lookup result becomes the generic "Invalid license" message; true means no
            // error.
            return GeneiousLicenseImplementation.tryToGetFlexNetLocalLicense(TrustedStorage.Type.LocalOnly) ? null : "Invalid license";
        } catch (InvalidLicenseException e) {
            if (e.getCause() instanceof FlexlmException) {
                FlexlmException exception = (FlexlmException) e.getCause();
                String basicMessage = exception.getBasicMessage();
                // The message is cut before its first parenthesis, so "License expired (detail)"
                // becomes "License expired " with the trailing space kept; a message without "("
                // is returned whole.
                int detailsStart = basicMessage.indexOf("(");
                if (detailsStart < 0) {
                    return basicMessage;
                }
                return basicMessage.substring(0, detailsStart);
            } else {
                return e.getMessage();
            }
        }
    }

    private static void showActivationResult(String activationError, boolean swapToLocal) {
        if (activationError == null) {
            Dialogs.showMessageDialog(LicenseRegistrationHelper.buildSuccessMessage("activation", swapToLocal), "License Activated",
                    null, Dialogs.DialogIcon.INFORMATION);
            // swapToLocal also serves as purchasedPro in the message above; the preference changes
            // only after the success dialog returns, and an error leaves it unchanged.
            if (swapToLocal) {
                LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Flexnet_local);
            }
        } else {
            Dialogs.showMessageDialog(activationError, "Could Not Obtain License", null, Dialogs.DialogIcon.ERROR);
        }
    }
}
