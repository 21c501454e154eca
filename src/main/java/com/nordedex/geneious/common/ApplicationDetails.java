package com.nordedex.geneious.common;

/**
 * Product name and version as used by license registration.
 */
public final class ApplicationDetails {
    private ApplicationDetails() {
    }

    /**
     * @return the major version number, e.g. 5 for version 5.4.2
     */
    public static int getCurrentVersion() {
        return AppBuild.getMajorVersionNumber();
    }

    public static String getProductName() {
        return Program.name();
    }
}
