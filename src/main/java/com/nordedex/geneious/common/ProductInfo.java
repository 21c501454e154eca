package com.nordedex.geneious.common;

import com.nordedex.geneious.common.updatedProperties.UrlStrings;
import com.nordedex.geneious.publicapi.plugin.License;

import java.net.URL;

/**
 * Product name, version and web links, as used by the main window, the license dialogs and the update check.
 */
public final class ProductInfo {
    private ProductInfo() {
    }

    /** The pages opened from the Help menu. */
    public static final HelpLinks links = new HelpLinks();

    public static String getName() {
        return Program.name();
    }

    public static String getProductName() {
        return Program.name();
    }

    /**
     * @return the name of the licensed product, e.g. "Geneious Pro"
     */
    public static String getLicensedProductName() {
        return License.proVersionName();
    }

    public static String getVersion() {
        return Program.version();
    }

    /**
     * @return the product name with its major and minor version, e.g. "Geneious 5.4"
     */
    public static String getVersionName() {
        return Program.name() + " " + Program.majorVersion();
    }

    /**
     * @return a key identifying this version for stored "don't show again" choices: its major and minor version
     */
    public static String getVersionKey() {
        return Program.majorVersion();
    }

    public static int getMajorVersion() {
        return AppBuild.getMajorVersionNumber();
    }

    public static String getSupportEmail() {
        return Program.supportEmail();
    }

    public static boolean isReleaseBuild() {
        return AppBuild.isReleaseBuild();
    }

    public static boolean isBeta() {
        return VersionChecks.isBeta();
    }

    /**
     * @return false: the memory usage details are shown in this product
     */
    public static boolean hidesMemoryDetails() {
        return false;
    }

    public static final class HelpLinks {
        private HelpLinks() {
        }

        public URL getUserManualUrl() {
            return Program.URLs.manual();
        }

        public URL getSupportWebsiteUrl() {
            return UrlStrings.get().getUrl("SUPPORT");
        }

        public URL getQuickstartVideoUrl() {
            return UrlStrings.get().getUrl("QUICKSTART_VIDEO");
        }

        public URL getOnlineTutorialsUrl() {
            return UrlStrings.get().getUrl("TUTORIALS");
        }

        public URL getPluginDevelopmentUrl() {
            return Program.URLs.publicApi();
        }

        public URL getLicenseAgreementUrl() {
            return Program.URLs.licenseAgreement();
        }

        public URL getReleaseNotesUrl() {
            return Program.URLs.releaseNotes();
        }
    }

    public static final class Urls {
        private Urls() {
        }

        public static URL getStoreUrl() {
            return Program.URLs.store();
        }

        public static String toHtmlLink(URL url) {
            return Program.URLs.asLink(url);
        }
    }
}
