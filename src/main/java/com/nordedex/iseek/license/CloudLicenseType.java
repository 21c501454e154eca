package com.nordedex.iseek.license;

/**
 * Cloud license types.
 */
public enum CloudLicenseType {

    cloudOrganization("Cloud Organization"),
    cloudUser("Cloud User");

    private final String displayName;

    CloudLicenseType(String displayName) {
        this.displayName = displayName;
    }

    /**
     * @return the display name of this license type
     */
    public String getDisplayName() {
        return displayName;
    }
}
