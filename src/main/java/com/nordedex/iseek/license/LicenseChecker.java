package com.nordedex.iseek.license;

import com.nordedex.activation.OsSpecificDirectory;
import com.nordedex.geneious.common.timing.TimingLogger;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.iseek.license.flexnetactivation.Activation;
import com.nordedex.iseek.license.flexnetactivation.ApplicationActivationType;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.License;

import java.util.Arrays;
import java.util.Date;

/**
 * <p/>
 * Contains helpers for fetching license information from FlexLM and creating a {@link ManagedLicense}
 */
public abstract class LicenseChecker {


    /**
     * Creates the Geneious License representation from the flexlm license
     * @param info The license information
     * @return The Geneious License representation, or null if info is null.
     * @throws InvalidLicenseException If the license is invalid or not of the expected type
     */
    static ManagedLicense createLicense(LicenseInformation info) throws InvalidLicenseException {
        if(info == null) {
            return null;
        }
        ManagedLicense managedLicense;
        Boolean disabled = LicenseStorage.readFlag(null);
        boolean featuresEnabled = (disabled != null && disabled);

        managedLicense = new ManagedLicense(true, new DateTamperingManager(), info, UserLicenseSerializers.readRegistration(), featuresEnabled);
        return managedLicense;
    }

    static String describeFlexlmError(FlexlmException e) {
        int majorErrorCode = e.getMajor();
        if(majorErrorCode == 0) {
            try {
                e.getMessage();  //if this is going to blow up, it will be here
            } catch(RuntimeException ex) {
                return "FLEXnet threw an unreadable exception.  This is known to happen when an attempt to connect to a " +
                        "FLEXnet license server fails because the Geneious vendor daemon is not running.  Check with your system administrator.";
            }
        } else if(majorErrorCode == -530) {
            return Activation.LAUNCH_FAILED_MESSAGE;
        } else if(majorErrorCode == -531) {
            return Activation.TRUSTED_STORAGE_MESSAGE;
        } else if(majorErrorCode == -88) {
            return "Your license has been disabled because Geneious has detected that your system clock has been set back";
        }
        return null;
    }

    /**
     * Pulls the FLEXnet {@linkplain com.macrovision.flexlm.License} from FLEXnet and creates the {@linkplain com.nordedex.iseek.license.LicenseInformation} for it.
     * @param allowTrialEnabled whether this can fall back to a trial version.  If false, then expiry or date tampering causes an InvalidLicenseException to be thrown with an appropriate message
     * @param type the type of the FlexNet license to activate (if any)
     * @throws InvalidLicenseException if a valid license could not be extracted
     * @return the license information if one is available in FLEXnet, otherwise null
     * @param silent passed on when retrieving the FLEXnet license. If true, launch and trusted storage errors are
     * thrown rather than ignored.
     */
    LicenseInformation fetchLicenseInformation(boolean allowTrialEnabled, ApplicationActivationType type, boolean silent) throws InvalidLicenseException {
        TrustedStorageLibManager copier = TrustedStorageLibManager.getCopier(System.getProperty("user.dir"),  OsSpecificDirectory.getDirectory());
        if(!com.nordedex.geneious.common.AppBuild.isDevelopment()) {
            copier.manageTrustedStorageLibs();
        }
        try {
            License license = getFlexnetLicense(type, silent);
            long t1 = TimingLogger.currentTimeMillis();
            ActiveFlexNetLicenseInformation licenseInformation = license == null ? null : createActiveInformation(license, false);
            TimingLogger.logElapsed(t1, 1000L, "creating active FlexNet license information");
            return licenseInformation;
        } catch(LicenseApiConnection.TimeoutException e) {
            //we don't care if this is not available
            return null;
        } catch(FlexlmException e) {
            int major = e.getMajor();
            if(major == -532) {
                //don't care if can't connect to FLEXnet server
                return null;
            }
            String describedError = describeFlexlmError(e);
            if(describedError != null) {
                if((Activation.LAUNCH_FAILED_MESSAGE.equals(describedError) || Activation.TRUSTED_STORAGE_MESSAGE.equals(describedError)) && !silent) {
                    return null;  //no biggy
                }
                throw new InvalidLicenseException(describedError);
            } else if(Arrays.asList(-10, -31, -5, -999).contains(major)) {
                boolean informationalPurposes = major == -10;
                boolean clockTampering = major == -5;
                LicenseInformation oldInfo = getActivatedLicense();
                if(oldInfo == null) {
                    allowTrialEnabled = false;
                } else {
                    Date expiryDate = oldInfo.getExpiryDate();
                    informationalPurposes |= expiryDate != null && expiryDate.before(new Date());
                    if(Activation.checkUninformedLicenses(informationalPurposes, clockTampering)) {
                        allowTrialEnabled = false;
                    }
                }
                if(allowTrialEnabled) {
                    if(informationalPurposes) {
                        throw new InvalidLicenseException(LicenseDialogs.expiredMessage(false));
                    } else if(clockTampering) {
                        String licenseErrorMessage = getLicenseErrorMessage(oldInfo);
                        throw new InvalidLicenseException(licenseErrorMessage);
                    }
                    LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Flexnet_local);
                    throw new InvalidLicenseException(LicenseDialogs.activationMessage(null));
                } else {
                    return oldInfo;
                }
            }
            throw new InvalidLicenseException(e);
        }

    }

    /**
     * Creates the Geneious License Information from the FlexLM license
     *
     * @param license The FlexLM License to convert
     * @param shared  Whether the FlexLm license will be a shared license or not.
     * @return The license information
     * @throws InvalidLicenseException 
     *          If the license is not of the expected kind
     * @throws LicenseApiConnection.TimeoutException
     *          If there is a communication error while communicating the license to FlexLM
     * @throws FlexlmException
     *          If there is an error in FlexLM about the license
     */
    protected abstract ActiveFlexNetLicenseInformation createActiveInformation(License license, boolean shared) throws InvalidLicenseException, FlexlmException, LicenseApiConnection.TimeoutException;

    /**
     * Provides the message for any error that occurs because of other license conflicts
     *
     * @param info the info to get the error message for.
     * @return the message describing the problem with the given license.
     */
    protected abstract String getLicenseErrorMessage(LicenseInformation info);

    /**
     * Loads the information for the currently activated license
     *
     * @return the information for the currently activated license
     * @throws com.nordedex.iseek.license.InvalidLicenseException if the activated license was invalid
     */
    public static LicenseInformation getActivatedLicense() throws InvalidLicenseException {
        return Activation.getMostRecentLicense();
    }

    /**
     * Loads the license. If it is invalid, a message is shown and null is returned.
     *
     */
    ManagedLicense getLicense(boolean allowTrialEnabled, ApplicationActivationType activationType, boolean activationSilent) throws ActiveFlexNetLicenseInformation.QueuingException
    {
        try {
            return loadLicense(allowTrialEnabled, activationType, activationSilent);
        } catch(ActiveFlexNetLicenseInformation.QueuingException queue) {
            throw queue;
        } catch(InvalidLicenseException e) {
            String message = getErrorMessage(e);
            Dialogs.showMessageDialog(message, "Could Not Obtain License", null, Dialogs.DialogIcon.INFORMATION);
            return null;
        }

    }

    ManagedLicense loadLicense(boolean allowTrialEnabled, ApplicationActivationType activationType, boolean activationSilent) throws InvalidLicenseException {
        LicenseInformation info = fetchLicenseInformation(allowTrialEnabled, activationType, activationSilent);
        return createLicense(info);
    }

    /**
     * @param e the exception to get an error message for.
     * @return an error message to be displayed to the user who reported the error.
     */
    public static String getErrorMessage(InvalidLicenseException e) {
        Throwable cause = e.getCause();
        String message;
        //special case for known flexLM errors
        if(cause instanceof FlexlmException) {
            if(((FlexlmException)cause).getMajor() == -25) {
                //cannot be activated by the FlexLM server.
                message = "The license on the server does not support this version of Geneious";
            } else {
                message = cause.getMessage();
                message = message.substring(0, message.indexOf("(")) + message.substring(message.indexOf(")")+1);
            }
        } else {
            message = e.getMessage();
        }
        
        return message;
    }

    /**
     * Retrieves the FlexLM license.
     *
     * @param type the type of license to activate.  
     * @return the FlexLM license
     * @throws FlexlmException
     *          if there is a FLEXlm error
     * @param silent whether the retrieval should be silent
     */
    protected abstract License getFlexnetLicense(ApplicationActivationType type, boolean silent) throws FlexlmException, InvalidLicenseException, LicenseApiConnection.TimeoutException;
}
