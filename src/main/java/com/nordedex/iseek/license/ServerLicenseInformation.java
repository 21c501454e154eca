package com.nordedex.iseek.license;

/**
 * Facts about FlexNet licences read from their vendor strings.
 */
public class ServerLicenseInformation {
    private ServerLicenseInformation() {
    }

    /**
     * @return whether the entitlement ID is that of a trial
     */
    public static boolean isTrial(String entitlementId) {
        return VendorStringLicense.isTrial(entitlementId);
    }

    public static int getAdjustedUltraVersion(int version) {
        return VendorStringLicense.getAdjustedUltraVersion(version);
    }

    /**
     * The fields of a FlexNet vendor string: colon separated, the type code first, then the
     * licensee, and the entitlement ID fourth (if present).
     */
    public static class VendorInfo {
        public final String licensee;
        /** The entitlement ID, or null if the vendor string has none. */
        public final String entitlementId;

        public VendorInfo(String vendorString) {
            String s = vendorString == null ? "" : vendorString;
            if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
                s = s.substring(1, s.length() - 1);
            }
            String[] parts = s.split(":");
            licensee = parts.length > 1 ? parts[1] : null;
            entitlementId = parts.length > 3 ? parts[3] : null;
        }
    }
}
