package com.nordedex.geneious.common;

import com.nordedex.geneious.common.updatedProperties.UrlStrings;
import com.nordedex.geneious.publicapi.plugin.License;

import java.net.URL;

/**
 * Facts about the running build (name, version, build number, kind of build) and the product's web links.
 * The product name and version come from {@link Program}; a build counts as a release build when it runs
 * from a distribution.
 */
public final class AppBuild {
    private AppBuild() {
    }

    /** The product's web pages, for instance-style access ({@code AppBuild.links.getSupportUrl()}). */
    public static final WebPages links = new WebPages();
    public static final WebPages buildSettings = links;
    public static final WebPages instance = links;

    public static String getAppName() {
        return Program.name();
    }

    public static String getApplicationName() {
        return Program.name();
    }

    /**
     * @return the prefix for the program's temporary files: its name
     */
    public static String getTempFilePrefix() {
        return Program.name();
    }

    public static String getProductName() {
        return Program.name();
    }

    /**
     * @return the product name without spaces or capitals, as used for the data folder name
     */
    public static String getShortName() {
        return Program.compactName();
    }

    public static String getVersion() {
        return Program.version();
    }

    public static String getVersionString() {
        return Program.version();
    }

    public static String getFullVersion() {
        return Program.version();
    }

    /**
     * @return the major and minor version, e.g. "5.4" for version 5.4.2
     */
    public static String getMajorMinorVersion() {
        return Program.majorVersion();
    }

    /**
     * @return the first number of the version, e.g. 5 for version 5.4.2
     */
    public static int getMajorVersionNumber() {
        String version = Program.version();
        int dot = version.indexOf('.');
        return Integer.parseInt(dot < 0 ? version : version.substring(0, dot));
    }

    public static int getMajorVersion() {
        return getMajorVersionNumber();
    }

    public static String getNameAndVersion() {
        return Program.nameAndVersion();
    }

    /**
     * @param includeLicenseType whether to name the license type too, e.g. "Geneious Pro 5.4.2" rather than "Geneious 5.4.2"
     */
    public static String getVersionName(boolean includeLicenseType) {
        return includeLicenseType ? Program.fullNameAndVersion() : Program.nameAndVersion();
    }

    /**
     * @return the product name with its major and minor version, e.g. "Geneious 5.4"
     */
    public static String getProductVersionName() {
        return Program.name() + " " + Program.majorVersion();
    }

    public static String getBuildDate() {
        return Program.buildDate();
    }

    /**
     * @return the build number, which is the build date's digits, e.g. "200908061554"
     */
    public static String getBuildNumber() {
        return Program.buildDate().replaceAll("[^0-9]", "");
    }

    public static String getProVersionRequiredMessage() {
        return "<html>This viewer is only available in " + License.proVersionName() + ".</html>";
    }

    public static boolean isReleaseBuild() {
        return Program.isRunningFromADistribution();
    }

    public static boolean isDistribution() {
        return Program.isRunningFromADistribution();
    }

    public static boolean isDevBuild() {
        return !Program.isRunningFromADistribution();
    }

    public static boolean isDevelopment() {
        return isDevBuild();
    }

    public static boolean isDevelopmentBuild() {
        return isDevBuild();
    }

    /**
     * @return true for builds made for in-house use, which are the builds not run from a distribution
     */
    public static boolean isInternalBuild() {
        return isDevBuild();
    }

    /**
     * @return false: this build has the full feature set, not the reduced basic one
     */
    public static boolean isBasicBuild() {
        return false;
    }

    /**
     * @return false: this build is not the minimal (document-field free) mode
     */
    public static boolean isMinimalMode() {
        return false;
    }

    /**
     * @return true: this build includes saving views as images
     */
    public static boolean isImageExportEnabled() {
        return true;
    }

    /**
     * @return false: the license libraries are not bundled with this build, so they are managed at startup
     */
    public static boolean usesBundledTrustedStorageLibs() {
        return false;
    }

    /**
     * The product's web pages, looked up in {@link UrlStrings}.
     */
    public static final class WebPages {
        private WebPages() {
        }

        public String getSupportUrl() {
            return UrlStrings.get().getUrlString("SUPPORT");
        }

        public String getUpgradeUrl() {
            return UrlStrings.get().getUrlString("STORE");
        }

        public String getManualUrl() {
            return UrlStrings.get().getUrlString("MANUAL");
        }

        public URL getSupportWebsiteUrl() {
            return UrlStrings.get().getUrl("SUPPORT");
        }

        public URL getUserManualUrl() {
            return Program.URLs.manual();
        }

        public URL getQuickstartVideoUrl() {
            return UrlStrings.get().getUrl("QUICKSTART_VIDEO");
        }

        public URL getTutorialsUrl() {
            return UrlStrings.get().getUrl("TUTORIALS");
        }

        public URL getPluginDevelopmentUrl() {
            return Program.URLs.publicApi();
        }

        public URL getKnowledgeBaseUrl() {
            return Program.URLs.faq();
        }

        public URL getLicenseAgreementUrl() {
            return Program.URLs.licenseAgreement();
        }

        public URL getReleaseNotesUrl() {
            return Program.URLs.releaseNotes();
        }

        public URL getWebsiteUrl() {
            return Program.URLs.website();
        }
    }

    /**
     * Named pages of the website: pass a page key to {@link #getUrl(String)}.
     */
    public static final class Website {
        private Website() {
        }

        public static String getPurchasePage() {
            return "STORE";
        }

        public static String getUrl(String page) {
            return UrlStrings.get().getUrlString(page);
        }
    }

    public static final class Links {
        private Links() {
        }

        public static String productPage() {
            return "WEBSITE";
        }

        public static String getUrl(String page) {
            return UrlStrings.get().getUrlString(page);
        }

        public static URL purchaseUrl() {
            return Program.URLs.store();
        }

        public static String toHyperlink(URL url) {
            return Program.URLs.asLink(url);
        }
    }

    public static final class Urls {
        private Urls() {
        }

        public static URL getLicenseAgreementUrl() {
            return Program.URLs.licenseAgreement();
        }

        public static URL getBuyUrl() {
            return Program.URLs.store();
        }

        public static URL getDownloadPageUrl() {
            return UrlStrings.get().getUrl("DOWNLOAD");
        }

        public static String toHtmlLink(URL url) {
            return Program.URLs.asLink(url);
        }
    }
}
