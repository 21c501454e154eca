package com.nordedex.geneious.common;

import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Application name, version and contact details.
 */
public final class ApplicationInfo {
    private ApplicationInfo() {
    }

    public static String getApplicationName() {
        return Program.name();
    }

    public static String getProductName() {
        return Program.name();
    }

    public static String getProMenuName() {
        return Program.proMenuName();
    }

    public static String getVersion() {
        return Program.version();
    }

    /**
     * @return the major version number, e.g. 5 for version 5.4.2
     */
    public static String getVersionString() {
        return Program.version();
    }

    /**
     * @return the major and minor version, eg "1.2" from "1.2.3"
     */
    public static String getMajorMinorVersion() {
        return Program.majorVersion();
    }

    /**
     * @return the name of the root element of the product's document archive files
     */
    public static String getRootElementName() {
        return Program.compactName();
    }

    /**
     * @return the name of the product's document archive file type, as in "not a valid ... file"
     */
    public static String getFileTypeName() {
        return Program.name();
    }

    public static int getVersionNumber() {
        return AppBuild.getMajorVersionNumber();
    }

    /**
     * @return the product name with its major and minor version, e.g. "Geneious 5.4"
     */
    public static String getVersionName() {
        return Program.name() + " " + Program.majorVersion();
    }

    public static String getVersionedName() {
        return Program.nameAndVersion();
    }

    public static String getSupportEmail() {
        return Program.supportEmail();
    }

    public static String getSupportContact() {
        return Program.supportEmail();
    }

    /**
     * @return the host name of this computer, or "this computer" if it cannot be found
     */
    public static String getComputerName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "this computer";
        }
    }

    public static boolean isReleaseBuild() {
        return AppBuild.isReleaseBuild();
    }

    public static boolean isDistribution() {
        return Program.isRunningFromADistribution();
    }

    public static boolean isPackagedBuild() {
        return Program.isRunningFromADistribution();
    }

    /**
     * @return whether documents from a very old data folder may be upgraded: only in release builds, so
     * that developers notice such a data folder
     */
    public static boolean isDocumentUpgradeAllowed() {
        return AppBuild.isReleaseBuild();
    }

    public static final class Links {
        private Links() {
        }

        public static URL getPurchaseUrl() {
            return Program.URLs.store();
        }

        public static String toHtmlLink(URL url) {
            return Program.URLs.asLink(url);
        }
    }
}
