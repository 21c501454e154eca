package com.nordedex.iseek.license;

/**
 * Whether the Pro features are available under the current licence, and if not, why.
 */
public enum ProStatus {
    /** The licence includes Pro and it is in use. */
    Pro,
    /** The licence does not include Pro. */
    Standard,
    /** The licence included Pro but has expired. */
    Expired,
    /** The licence includes Pro but the user switched it off. */
    UserDeactivatedPro,
    /** The licence includes Pro but it was switched off, e.g. because the clock was set back. */
    ForcedDeactivatedPro;

    /**
     * @return whether the licence entitles the user to Pro (whether or not it is switched on)
     */
    public boolean allowsUserToHavePro() {
        return this == Pro || this == UserDeactivatedPro;
    }
}
