/*
 * Drives getting a license from a flexlm-backed subclass and turns flexlm failures into
 * InvalidLicenseException messages for the user. acquireLicense first manages the trusted-storage
 * libraries for the working and OS-specific directories. It then asks the subclass for a License
 * and wraps it with the subclass's server flag and holder. acquireLicenseStatus builds a
 * LicenseState from that, and acquireLicenseForDisplay shows a dialog instead of throwing. Static
 * helpers format the build date as a yyyy.MMdd version string and read a feature's license key.
 */
package com.nordedex.iseek.license;

import com.nordedex.activation.OsSpecificDirectory;
import com.nordedex.geneious.common.BuildDate;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.iseek.license.flexnetactivation.Activation;
import com.nordedex.iseek.license.flexnetactivation.ApplicationActivationTypes;
import com.macrovision.flexlm.Feature;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.License;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public abstract class LicenseProvider {
    protected abstract boolean usesLicenseServer();
    /**
     * May return null when none of the type's features is available; acquireLicense passes that on
     * as a null result.
     */
    protected abstract License requestFlexnetLicense(Type license) throws FlexlmException, InvalidLicenseException;
    protected abstract AtomicReference<License> getLicenseHolder();
    protected abstract String buildRestrictedMessage(LicenseInformation presentInstance, String prefix);

    public static LicenseInformation getCurrentLicense() throws InvalidLicenseException {
        return Activation.getActivatedLicense();
    }

    /**
     * Null in, null out; a non-null license gets a fresh SystemClockMonitor and the current
     * loader, and a load failure is rethrown as InvalidLicenseException with the same message.
     */
    static LicenseState createStatus(LicenseInformation newLicense) throws InvalidLicenseException {
        if (newLicense != null) {
            try {
                return new LicenseState(true, new SystemClockMonitor(), newLicense, LicenseLoader.getCurrent());
            } catch (LicenseLoading.LicenseLoadException e) {
                throw new InvalidLicenseException(e.getMessage());
            }
        }
        return null;
    }

    /**
     * Queuing exceptions propagate, while other license failures are shown in a dialog and end as
     * null, so a null result can mean either "no license" or "failed and already reported".
     */
    LicenseState acquireLicenseForDisplay(boolean modifyIfExpected, Type requestedLicense) throws ActiveFlexNetLicenseInformation.QueuingException {
        try {
            return acquireLicenseStatus(modifyIfExpected, requestedLicense);
        } catch (ActiveFlexNetLicenseInformation.QueuingException e) {
            throw e;
        } catch (InvalidLicenseException e) {
            Dialogs.showMessageDialog(getUserMessage(e), "Could Not Obtain License", null, Dialogs.DialogIcon.INFORMATION);
        }
        return null;
    }

    /**
     * Returns null when no license is found or on major -532. Codes known to errorMessageFor
     * become fixed messages. Majors -10, -31, -5 and -999 fall back to the currently activated
     * license, possibly after retrying activation. Any other code is wrapped as the cause.
     */
    LicenseInformation acquireLicense(boolean modifyIfExpected, final Type requestedLicense) throws InvalidLicenseException {
        TrustedStorageLibManager.getCopier(System.getProperty("user.dir"), OsSpecificDirectory.getDirectory())
                .manageTrustedStorageLibs(false);
        try {
            License flexnetLicense = requestFlexnetLicense(requestedLicense);
            return flexnetLicense == null ? null : new ActiveFlexNetLicenseInformation(flexnetLicense, usesLicenseServer(), false, getLicenseHolder());
        } catch (FlexlmException e) {
            int major = e.getMajor();
            if(major == -532) {
                return null;
            }

            String theErrorMessage = errorMessageFor(e);
            if(theErrorMessage != null) {
                throw new InvalidLicenseException(theErrorMessage);
            }

            // Major -10 sets expired, -5 sets hasProop, -999 sets trialExpired, and -31 sets none
            // of them.
            if (Arrays.asList(new Integer[]{-10, -31, -5, -999}).contains(e.getMajor())) {
                boolean expired = major == -10;
                boolean hasProop = major == -5;
                boolean trialExpired = major == -999;
                // Each retry re-runs the whole method with the same arguments, so the recursion
                // ends only when a request succeeds or another branch is reached, such as
                // Activation.shouldRetryActivation returning false.
                if((expired || hasProop || trialExpired) && requestedLicense == Type.TrialOrLocal && Activation.shouldRetryActivation()) {
                    return acquireLicense(modifyIfExpected, Type.TrialOrLocal);
                }
                LicenseInformation currentLicense = getCurrentLicense();
                // Without an activated license no message is thrown and the null current license
                // is returned.
                if(currentLicense == null) {
                    modifyIfExpected = false;
                } else {
                    Date expiryDate = currentLicense.getExpiryDate();
                    // A license past its own expiry counts as expired even when flexlm reported a
                    // different code.
                    expired |= expiryDate != null && expiryDate.before(new Date());
                    // When Activation handles the problem itself, the messages below are skipped
                    // and the current license is returned.
                    if(Activation.handleLicenseProblem(expired, hasProop)) {
                        modifyIfExpected = false;
                    }
                }
                // Reaching here with modifyIfExpected set always throws. The message is expired,
                // restricted-upgrade, or, for -31 and -999, activation-required after making local
                // flexlm the preferred method.
                if(modifyIfExpected) {
                    if(expired) {
                        throw new InvalidLicenseException(LicenseMessages.getExpiredMessage(false));
                    } else if (hasProop) {
                        throw new InvalidLicenseException(buildRestrictedMessage(currentLicense, com.nordedex.geneious.publicapi.plugin.License.proVersionSuffix()));
                    } else {
                        LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Flexnet_local);
                        throw new InvalidLicenseException(LicenseMessages.getActivationRequiredMessage(null));
                    }
                }
                return currentLicense;
            } else {
                throw new InvalidLicenseException(e);
            }
        }

    }

    LicenseState acquireLicenseStatus(boolean modifyIfExpected, Type requestedLicense) throws InvalidLicenseException {
        LicenseInformation license = acquireLicense(modifyIfExpected, requestedLicense);
        return createStatus(license);
    }

    /**
     * Maps a few flexlm major codes to fixed text and returns null for all others. For major 0,
     * getMessage is called only to see whether it throws; if it does, the unreadable-exception
     * text is used, otherwise the checks go on.
     */
    static String errorMessageFor(final FlexlmException e) {
        if(e.getMajor() == 0) {
            try {
                e.getMessage();
            } catch (RuntimeException ex) {
                return FLEXNET_ROGUE_EXCEPTION;
            }
        }
        if(e.getMajor() == -530) {
            return LAUNCH_FAILS;
        }
        if(e.getMajor() == -531) {
            return TRUSTED_STORAGE_ERROR;
        }
        if(e.getMajor() == -88) {
            return FLEXNET_CLOCK_TAMPERING_ERROR;
        }
        return null;
    }

    private static final String LAUNCH_FAILS = "Failed to launch FLEXnet licensing service.  Try reinstalling Geneious.  If the problem persists, contact support@examplesoft.example.";
    private static final String FLEXNET_ROGUE_EXCEPTION = "FLEXnet threw an unreadable exception.  This is known to happen when an attempt to connect to a FLEXnet license server fails because the Geneious vendor daemon is not running.  Check with your system administrator.";
    private static final String TRUSTED_STORAGE_ERROR = "Trusted Storage libraries are absent or do not match your version of Java. Try reinstalling Geneious.  If the problem persists, contact support@examplesoft.example.";
    private static final String FLEXNET_CLOCK_TAMPERING_ERROR = "Your license has been disabled because Geneious has detected that your system clock has been set back";

    /**
     * For FLEXnet errors, returns the message with its first parenthesised part removed.
     */
    public static String getUserMessage(InvalidLicenseException invalidLicense) {
        if(invalidLicense.getCause() instanceof FlexlmException) {
            String message = invalidLicense.getCause().getMessage();
            // Example: "No such feature (-5,21) exists" becomes "No such feature  exists", with
            // the double space kept.
            return message.substring(0, message.indexOf("(")) + message.substring(message.indexOf(")") + 1);
        }
        return invalidLicense.getMessage();
    }

    /**
     * Zero-padded month and day follow the four-digit year, so a build on 7 March gives ".0307"
     * after the year. An unreadable build date becomes InvalidLicenseException.
     */
    protected static String formatVersionDate() throws InvalidLicenseException {
        try {
            return getVersionDateFormat().format(BuildDate.getDate());
        } catch (ParseException e) {
            throw new InvalidLicenseException(e.getMessage());
        }
    }
    /**
     * A new instance on each call, because SimpleDateFormat holds mutable parsing state and isn't
     * thread-safe.
     */
    protected static SimpleDateFormat getVersionDateFormat() {
        return new SimpleDateFormat("yyyy.MMdd");
    }

    /**
     * Prefers the key carried in the feature's vendor string. Failing that, it reads trusted
     * storage for this feature's entries and takes the first entry's key. Returns null when
     * neither has one or when the vendor string can't be parsed.
     */
    protected static String getFeatureLicenseKey(Feature feature) throws InvalidLicenseException {
        try {
            VendorString.Parsed buildData = new VendorString.Parsed(feature.getVendorString());
            String fromBuild = buildData.licenseKey;
            if(fromBuild != null) {
                return fromBuild;
            }
            List allInfo = Activation.readTrustedStorage(new TrustedStorageOutputListenerByFeature(feature));
            return allInfo.isEmpty() ? null : ((com.nordedex.activation.storage.TrustedStorageEntry) allInfo.get(0)).getLicenseKey();

        } catch (ParseException ex) {
            return null;
        }
    }
    /**
     * Each list is tried in order by findFeatureSpecifier-style lookups; Floating and Borrowed
     * search for the same feature.
     */
    public enum Type {
        TrialOnly(Collections.singletonList(ApplicationActivationTypes.TRIAL.featureName)),
        TrialOrLocal(Arrays.asList(ApplicationActivationTypes.LOCAL.featureName, ApplicationActivationTypes.TRIAL.featureName)),
        LocalOnly(Collections.singletonList(ApplicationActivationTypes.LOCAL.featureName)),
        Floating(Collections.singletonList(ApplicationActivationTypes.FLOATING.featureName)),
        Borrowed(Collections.singletonList(ApplicationActivationTypes.FLOATING.featureName));

        private List<String> features;

        private Type(List<String> features) {
            this.features = features;
        }

        public List<String> getFeatures() {
            return features;
        }

    }
}
