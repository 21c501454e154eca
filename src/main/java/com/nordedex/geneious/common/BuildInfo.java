package com.nordedex.geneious.common;

import java.net.URL;

/**
 * Build facts and contact addresses, as used by the license messages, archives and usage tracking.
 */
public final class BuildInfo {
    private BuildInfo() {
    }

    /** Where licenses are bought. */
    public static final PurchaseSite purchaseSite = new PurchaseSite();

    /** The online manual. */
    public static final ManualLink manualLink = new ManualLink();

    public static String getProductName() {
        return Program.name();
    }

    public static String getVersion() {
        return Program.version();
    }

    /**
     * @return the product name and version, eg "Geneious 1.0.0"
     */
    public static String getNameAndVersion() {
        return Program.nameAndVersion();
    }

    /**
     * @param includeEdition whether to name the edition (pro or free) after the product name
     */
    public static String getNameAndVersion(boolean includeEdition) {
        return includeEdition ? Program.fullNameAndVersion() : Program.nameAndVersion();
    }

    public static String getBuildDate() {
        return Program.buildDate();
    }

    public static String getSupportEmail() {
        return Program.supportEmail();
    }

    public static String getCommentsEmail() {
        return Program.feedbackEmail();
    }

    /**
     * @return the text that marks the product's own operations in operation names: the product name
     */
    public static String getPreferredNameTag() {
        return Program.name();
    }

    /**
     * @return the name of the root element of the product's document archive files
     */
    public static String getRootElementName() {
        return Program.compactName();
    }

    public static boolean isBeta() {
        return VersionChecks.isBeta();
    }

    public static boolean isRelease() {
        return AppBuild.isReleaseBuild();
    }

    public static boolean isDistribution() {
        return Program.isRunningFromADistribution();
    }

    public static boolean isRunningFromDistribution() {
        return Program.isRunningFromADistribution();
    }

    public static final class PurchaseSite {
        private PurchaseSite() {
        }

        public URL getUrl() {
            return Program.URLs.store();
        }

        public String link(URL url) {
            return Program.URLs.asLink(url);
        }
    }

    public static final class ManualLink {
        private ManualLink() {
        }

        public URL getUrl() {
            return Program.URLs.manual();
        }
    }
}
