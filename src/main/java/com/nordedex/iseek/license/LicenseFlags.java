package com.nordedex.iseek.license;

/**
 * The flags read from a stored licence record: whether the licence was valid, and its features.
 */
public class LicenseFlags {
    /**
     * Global mutable flag, shared by every user of this class: when set, opening the data
     * directory skips the data upgrade step. Off unless something sets it.
     */
    public static boolean bypassDataUpgrade = false;

    /** Whether the stored licence was valid. */
    public final boolean valid;
    /** The features stored with the licence. */
    public final LicenseFeatures licenseFeatures;
    /** A further flag of the record, kept as read. */
    public final boolean extra;

    public LicenseFlags(boolean valid, LicenseFeatures licenseFeatures, boolean extra) {
        this.valid = valid;
        this.licenseFeatures = licenseFeatures;
        this.extra = extra;
    }
}
