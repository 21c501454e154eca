package com.nordedex.iseek.license;

/**
 * Looks up the licence an error message is about.
 */
public class LicenseErrorMessages {
    private LicenseErrorMessages() {
    }

    /**
     * @return the FlexNet licence activated on this computer, or null if none can be checked out
     * @throws InvalidLicenseException if the licence found is not valid
     */
    public static FlexNetLicenseInformation getFlexNetLicenseInformation() throws InvalidLicenseException {
        try {
            LicenseState state = new FlexnetLicenseFetcher().loadLicense(true, FlexNetType.Type.TrialOrLocal);
            return state == null ? null : new FlexNetLicenseInformation(state.getLicenseInformation(), FlexNetType.Type.TrialOrLocal);
        } catch (ActiveFlexNetLicenseInformation.QueuingException e) {
            return null;
        }
    }
}
