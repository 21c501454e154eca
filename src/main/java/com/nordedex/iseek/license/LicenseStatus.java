package com.nordedex.iseek.license;

/**
 * The state of a licence as a licence check reports it.
 */
public enum LicenseStatus {
    /**
     * No licence is available.
     */
    None,
    /**
     * A licence was requested and is waiting (queued) to become available.
     */
    Limbo,
    /**
     * The licence is in force.
     */
    Active,
    /**
     * The licence has expired.
     */
    Expired,
    /**
     * The licence was switched off because the licence system was tampered with.
     */
    ForcedDeactivated,
    /**
     * The user switched the licensed features off.
     */
    UserDeactivated,
    /**
     * Only the free (standard) level is licensed.
     */
    NoLicense;

    /**
     * @return true if the licence is in force
     */
    public boolean activeLicense() {
        return this == Active;
    }
}
