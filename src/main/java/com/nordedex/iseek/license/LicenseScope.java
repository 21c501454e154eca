package com.nordedex.iseek.license;

/**
 * Whether a licence belongs to a user or to a computer.
 */
public enum LicenseScope {
    USER,
    COMPUTER;

    public static LicenseScope of(boolean licensedToComputer) {
        return licensedToComputer ? COMPUTER : USER;
    }
}
