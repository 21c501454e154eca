package com.nordedex.geneious.common;

import com.nordedex.geneious.common.updatedProperties.UrlStrings;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessControlException;

/**
 * <p>Holds information about the product such as the name, version and contact email addresses.</p>
 */
public final class Program {
    //can use this variable to override the program version, for testing.
    public static String testingProgramVersion = null;
    private Program() {
    }

    /*
     * @return The full version of the product including the major, minor and patch numbers eg 1.2.3, unless
     *         overridden by testingProgramVersion.
     */
    public static String version() {
        if (testingProgramVersion != null)
            return testingProgramVersion;
        else
            return Geneious.getVersion();
    }

    /**
     * @return The major version number (e.g. "1.2" from "1.2.3")
     */
    public static String majorVersion() {
        return version().split("\\.").length == 3 ? version().substring(0, version().lastIndexOf('.')) : version();
    }

    /**
     * @return The name of the product.
     */
    public static String name() {
        return Geneious.getName();
    }

    /**
     * @return The email address that error reports are sent to
     */
    public static String errorEmail() {
        return "errors@product.example";
    }

    /**
     * @return The support email address
     */
    public static String supportEmail() {
        return "support@product.example";
    }

    /**
     * @return The sales email address
     */
    public static String salesEmail() {
        return "sales@product.example";
    }

    /**
     * @return The email address to send feedback to
     */
    public static String feedbackEmail() {
        return "feedback@product.example";
    }

    /**
     * @return The product name without any spaces or capitals
     */
    public static String compactName() {
        return "geneious";
    }

    /**
     * @return The name and version of the product, eg "Geneious 1.0.0"
     */
    public static String nameAndVersion() {
        return name() + " " + version();
    }

    /**
     * @return The name used by the product for the "pro" functions eg the menu header
     */
    public static String proMenuName() {
        return "Pro";
    }

    /**
     * The suffix depends on the license state at call time, so the result can change during a run.
     */
    public static String fullName() {
        return name() + " " + (License.isProVersion() ? License.proVersionSuffix() : License.freeVersionSuffix());
    }

    public static String fullNameAndVersion() {
        return fullName() + " " + version();
    }

    public static final class URLs {
        private URLs() {
        }

        /**
         * Any URL containing @ is treated as an email address and gets a mailto: prefix in the
         * href.
         */
        public static String asLink(URL url) {
            String rtn = "<a href=\"";
            if (url.toString().contains("@")) {
                rtn += "mailto:";
            }
            rtn += url.toString() + "\">" + url.toString() + "</a>";
            return rtn;
        }

        /**
         * @return The location of the online manual
         */
        public static URL manual() {
            try {
                String url = UrlStrings.get().getUrlString("MANUAL");
                // strip the extension so the major version can be inserted before it
                if (url.endsWith(".pdf")) {
                    url = url.substring(0, url.length() - 4);
                }
                return new URL(url + Program.majorVersion() + ".pdf");
            } catch (MalformedURLException e) {
                throw new RuntimeException("Invalid manual URL");
            }
        }

        /**
         * @return The URL of the Program website
         */
        public static URL website() {
            return UrlStrings.get().getUrl("WEBSITE");
        }

        /**
         * @return The feature comparison page
         */
        public static URL featureComparison() {
            return UrlStrings.get().getUrl("FEATURE_COMPARISON");
        }

        /**
         * @return The user forum
         */
        public static URL userForum() {
            return UrlStrings.get().getUrl("USER_FORUM");
        }

        /**
         * @return The URL for the Java API
         */
        public static URL publicApi() {
            return UrlStrings.get().getUrl("PUBLIC_API");
        }

        /**
         * @return The release notes for the version of the Program that is running
         */
        public static URL releaseNotes() {
            //append the version number to jump to the relevant bookmark on the page
            return Utils.makeUrl(UrlStrings.get().getUrlString("RELEASE_NOTES") + "#v" + version());
        }

        /**
         * @return The store
         */
        public static URL store() {
            return UrlStrings.get().getUrl("STORE");
        }

        /**
         * @return The online FAQ
         */
        public static URL faq() {
            return UrlStrings.get().getUrl("FAQ");
        }

        /**
         * @return The License Agreement
         */
        public static URL licenseAgreement() {
            return UrlStrings.get().getUrl("LICENSE_AGREEMENT");
        }

        /**
         * @return The plugins repositories page
         */
        public static URL plugins() {
            return UrlStrings.get().getUrl("PLUGINS");
        }
    }

    public static String buildDate() {
        return "2009-08-06 15:54";
    }

    private static boolean distributionChecked = false;
    private static boolean runningFromDistribution = false;
    private static boolean runningFromServlet = false;

    /**
     * Tests always count as non-distribution. The jar check is cached after the first call, and a
     * servlet flag set later still counts.
     */
    public static boolean isRunningFromADistribution() {
        if (TestGeneious.isRunningTest()) {
            return false;
        }
        if (!distributionChecked) {
            try {
                runningFromDistribution = new File("iSeek.jar").exists();
            } catch (AccessControlException e) {
                runningFromDistribution = true;
            }
            distributionChecked = true;
        }
        return runningFromDistribution || runningFromServlet;
    }

    public static void setRunningFromServlet(boolean runningFromServlet) {
        Program.runningFromServlet = runningFromServlet;
    }

    /**
     * Worked out once when the class loads, so the result reflects the security manager in place
     * at that time.
     */
    private final static boolean runningFromApplet = detectApplet();

    // applets are not allowed to read the class path
    private static boolean detectApplet() {
        try {
            System.getProperty("java.class.path");
            return false;
        } catch (AccessControlException e) {
            return true;
        }
    }

    public static boolean isRunningFromAnApplet() {
        return runningFromApplet;
    }
}
