package com.nordedex.iseek.license;

import java.text.ParseException;
import java.util.List;

/**
 * Superclass for all licenses based on a Flexnet vendor string.
 * <p/>
 * Rather than acting as a proxy for FlexNet's license class, this specializes the logic to Geneious.
 * The vendor string is parsed on construction of the license.
 */
public abstract class VendorStringLicense extends LicenseInformation {

    protected VendorStringData vendorStringData;

    /**
     * Fields are split on ':'. The first character of field 1 is the license type code, field 2 is
     * the licensee and field 4, if present, is the activation id.
     */
    public static class VendorStringData {
        /*
        * Colon-separated fields: the first character of field 1 is the license type code,
        * field 2 is the licensee and field 4, if present, is the activation id.
        * */
        final LicenseType licenseType;
        public final String licensee;
        public final String activationId;
        final String rawVendorString;

        public VendorStringData(String vendorString) throws InvalidLicenseException, ParseException {
            if (vendorString == null) {
                throw new InvalidLicenseException("No vendor string.  Cannot load license.");
            }
            // This assumes a closing quote as well: the last character is removed whether or not
            // it is '"'.
            if (vendorString.startsWith("\"")) {
                vendorString = vendorString.substring(1, vendorString.length() - 1);
            }
            rawVendorString = vendorString;
            String[] parts = vendorString.split(":");

            // Fewer than four fields means there is no activation id.
            activationId = parts.length < 4 ? null : parts[3];

            // A TRIAL- activation id overrides the type code in field 1.
            licenseType = activationId != null && VendorStringLicense.isTrial(activationId) ?
                    FreeLicenseType.TRIAL_7_DAYS :
                    PurchasedLicenseType.fromCode(parts[0].charAt(0));

            // A string with no ':' throws ArrayIndexOutOfBoundsException here. An empty first
            // field already throws at charAt(0) above.
            this.licensee = parts[1];
        }
    }

    @Override
    public abstract int getUltraVersion();

    public static int getAdjustedUltraVersion(int dbUltraVersion) {
        return adjustUltraVersionForPostR11(dbUltraVersion);
    }

    @Override
    List<String> getSerializableFields() {
        throw new UnsupportedOperationException("We should not be serializing a FLEXnet license");
    }

    public abstract boolean checkIn();

    @Override
    public LicenseType getLicenseType() {
        return vendorStringData.licenseType;
    }

    @Override
    public String getLicenseeName() {
        return vendorStringData.licensee;
    }

    @Override
    boolean isPurchased() {
        return getLicenseType() instanceof PurchasedLicenseType;
    }

    @Override
    boolean hasLicensee() {
        return true;
    }

    /**
     * @return true if the activation id marks a trial license
     */
    public static boolean isTrial(String activationId) {
        // The match is case-sensitive on the "TRIAL-" prefix, and a null id is never a trial.
        return activationId != null && activationId.startsWith("TRIAL-");
    }
}
