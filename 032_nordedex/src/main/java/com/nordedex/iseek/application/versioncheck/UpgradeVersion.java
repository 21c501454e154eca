/*
 * Represents one downloadable upgrade within a major version group and drives the notice the user
 * sees for it. A caller first checks isAlreadySeen, which hides upgrades whose major group is
 * older than the running app and upgrades whose version matches the one stored in user
 * preferences. notifyUpgrade then builds an HTML message, shows it on the UI thread through
 * UpgradeCheck.runInUi, and records the version as seen unless the user picks "Tell me again
 * later". The message text depends on the license subtype and on a computed LicenseValidity. It
 * also depends on whether the upgrade's major group differs from the running app's, which switches
 * the message from a direct download link to a landing page link.
 */
package com.nordedex.iseek.application.versioncheck;

import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.iseek.application.DataDirectoryLock;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.standard.preferences.ProxySettings;
import com.nordedex.iseek.standard.preferences.AppSettings;
import com.nordedex.utilities.VersionNumberUtilities;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 A particular beta or release version of some major version group.
 */
public class UpgradeVersion {
    /**
     * Group key for this upgrade; it prefixes the preference keys, and getMajorVersion parses it
     * as an int.
     */
    final String majorVersion;
    /**
     * Dotted version of this upgrade, compared with the app's full version and stored as the last
     * one seen.
     */
    final String version;
    /**
     * Installer file name, appended to the download path by getDownloadUrl.
     */
    final String name;
    /**
     * Download subfolder; "." means the installer sits directly under the base path.
     */
    final String folder;
    final boolean beta;

    private static final String releaseNotesUrl = "https://downloads.vendor.example/assets/documentation/app/release_notes.html";

    UpgradeVersion(String majorVersion, String version, String name, String folder, boolean isBeta) {
        this.majorVersion = majorVersion;
        this.version = version;
        this.name = name;
        this.folder = folder;
        this.beta = isBeta;
    }

    /**
     * Stores this version and its beta flag under keys scoped by majorVersion, so each major group
     * remembers its own last seen upgrade; isAlreadySeen reads the version key back.
     */
    void saveLastSeen() {
        Preferences prefs = UpgradeCheck.getPreferences();
        prefs.put(lastVersionKey(), version);
        prefs.putBoolean(lastBetaKey(), beta);
    }

    /**
     * Suffix of the per-group preference key; for major group "7" the key becomes
     * "7_lastVersionFound2".
     */
    static final String lastVersionFoundKey = "lastVersionFound2";
    private static final String lastVersionWasBetaKey = "lastVersionWasBeta";

    private String lastVersionKey() {
        return majorVersion + "_" + lastVersionFoundKey;
    }

    private String lastBetaKey() {
        return majorVersion + "_" + lastVersionWasBetaKey;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Returns true when the user need not be told: either the upgrade's major group is older than
     * the app's, or saved is true and the stored version for this group equals this version. With
     * saved false the preference store is not read and the comparison is against the empty
     * default.
     */
    boolean isAlreadySeen(boolean saved) {
        if (isNotNewerThanApp()) return true;
        String lastVersion = "";
        if (saved) {
            Preferences prefs = UpgradeCheck.getPreferences();
            lastVersion = prefs.get(lastVersionKey(), "");
        }
        if (version.equals(lastVersion)) return true;
        // Reached only when the upgrade will be offered, so the log records why it was not
        // suppressed.
        ActivityLog.log("Last version seen was: " + lastVersion + ". This version is: " + version);
        return false;
    }

    /**
     * Cuts the app's full version down to as many dot-separated parts as majorVersion has, then
     * compares the two. For majorVersion "7.1" (one dot) and app version "7.2.4", the loop runs
     * once and moves nextPoint from the first dot to the second, so appMajorVersion is "7.2" and
     * the result is true. For majorVersion "7" the loop does not run and the prefix up to the
     * first dot is used.
     */
    private boolean isNotNewerThanApp() {
        String fullVersion = AppBuild.getFullVersion();
        int majorVersionNumPoints = CharSequenceUtilities.count('.', majorVersion);

        int nextPoint = fullVersion.indexOf(".");
        for (int c = 0; c < majorVersionNumPoints; c++) {
            // Reached when the app version has fewer parts than majorVersion, because nextPoint
            // was already clamped to the string end on an earlier pass.
            if (nextPoint == fullVersion.length()) throw new IllegalStateException("too many dots");
            nextPoint = fullVersion.indexOf(".", nextPoint + 1);
            // The last part has no trailing dot, so the end of the string serves as its boundary.
            if (nextPoint == -1) nextPoint = fullVersion.length();
        }
        String appMajorVersion = fullVersion.substring(0, nextPoint);

        return VersionNumberUtilities.compare(majorVersion, appMajorVersion) < 0;
    }

    /**
     * Plain prefix test on the app's full version; true means the upgrade belongs to another major
     * group.
     */
    private boolean isDifferentMajor() {
        String fullVersion = AppBuild.getFullVersion();
        return !fullVersion.startsWith(majorVersion);
    }

    void notifyUpgrade(boolean modal, boolean inGui, String landingUrl) {
        // The landing URL is passed only for another major group, which makes buildMessageHtml
        // link to that page instead of the installer.
        String html = buildMessageHtml(isDifferentMajor() ? landingUrl : null);

        String title = "New " + (beta ? "beta" : "") + " version of " + AppBuild.getAppName() + " available";
        runNotification(title, html, modal, inGui);
    }

    /**
     * Runs the dialog through UpgradeCheck.runInUi with the modal flag and marks the version seen
     * only when the user accepts. Choosing "Tell me again later" leaves the stored value
     * untouched, so the next check offers the upgrade again.
     */
    private boolean runNotification(String title, String html, boolean modal, boolean inGui) {
        AtomicBoolean result = new AtomicBoolean();
        UpgradeCheck.runInUi(modal, () -> {
            boolean accepted = askToUpgrade(title, html, inGui);
            if (accepted) {
                saveLastSeen();
            }
        });
        return result.get();
    }

    /**
     * Builds a single-button panel shown under the dialog text; the button writes modified proxy
     * settings back through AppSettings and then disposes the window that hosts it.
     */
    private JComponent createDontCheckPanel() {
        JPanel panel = new JPanel(new FlowLayout());
        JButton button = new JButton(new AbstractAction("Don't check for updates") {
            @Override
            public void actionPerformed(ActionEvent e) {
                ProxySettings settings = AppSettings.getProxySettings();
                settings.setDirectConnectionOnly(false);
                AppSettings.setProxySettings(settings);
                ((Window)((AbstractButton)e.getSource()).getRootPane().getParent()).dispose();
            }
        });
        panel.add(button);
        // Pads the panel 10 pixels wider and taller than the button's preferred size.
        panel.setPreferredSize(new Dimension(button.getPreferredSize().width + 10, button.getPreferredSize().height + 10));
        return panel;
    }

    /**
     * Asks the user to upgrade to a particular version.
     * @param title The title of the dialog to show
     * @param message The content of the dialog. In HTML format.
     * @param offerToDisableUpdateChecks if true and plugin updates are not allowed, this also offers
     * "Tell me again later" and a button to disable update checks
     * @return False if the user chose to be told again later, true otherwise.
     */
    private boolean askToUpgrade(String title, String message, boolean offerToDisableUpdateChecks) {
        String later = "Tell me again later";
        // The second option and the extra panel appear only when plugin updates are not allowed
        // and the caller asked for them; otherwise the dialog offers OK alone.
        boolean dontAsk = !UpgradeCheckThread.isPluginUpdateAllowed() && offerToDisableUpdateChecks;
        List<String> options = dontAsk ?
                Arrays.asList("OK", later ) :
                Collections.singletonList("OK");

        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(options.toArray(new String[options.size()]), title);
        dialogOptions.setMaxWidth(600);
        Object answer = Dialogs.showDialog(dialogOptions, message, dontAsk ? createDontCheckPanel() : null);
        // Any answer other than the later label, OK included, counts as acceptance.
        return !answer.equals(later);
    }

    /**
     * With folder "." the URL is the base path plus name; with folder "f" it is the base path,
     * then "f/", then name.
     */
    public String getDownloadUrl() {
        return "https://downloads.vendor.example/assets/installers/app/" + (folder.equals(".") ? "" : folder + "/") + name;
    }

    /**
     * Chooses purchase, download and what's-new URLs from ProductProperties by license subtype,
     * then assembles centred HTML. Student licenses get their own purchase page but share the
     * academic download and what's-new pages; an unrecognised subtype uses the general website for
     * all three. A null landingUrl yields the direct-download layout, otherwise a link to the
     * landing page.
     */
    String buildMessageHtml(String landingUrl) {
        String newVersion = version;
        // Major.minor of the upgrade, compared with the app's to tell bug fix from feature
        // releases and shown in the landing link text.
        String updateMajor = DataDirectoryLock.getMajorMinorVersion(newVersion);
        LicenseValidity licenseValidity = getLicenseValidity();

        String downloadUrl;
        String whatsNewUrl;
        String upgradeUrl;
        String type = GeneiousLicenseImplementation.getLicenseType().getSubtype();
        if(Objects.equals(type, "Non-commercial") || Objects.equals(type, "Student")) {
            if(Objects.equals(type, "Student")) {
                upgradeUrl = com.nordedex.geneious.common.config.ProductProperties.getInstance().get("WEBSITE_STUDENT_PURCHASE_URL").toString();
            } else {
                upgradeUrl = com.nordedex.geneious.common.config.ProductProperties.getInstance().get("WEBSITE_ACADEMIC_PURCHASE_URL").toString();
            }
            downloadUrl = com.nordedex.geneious.common.config.ProductProperties.getInstance().get("WEBSITE_ACADEMIC_DOWNLOAD_URL").toString();
            whatsNewUrl = com.nordedex.geneious.common.config.ProductProperties.getInstance().get("WEBSITE_ACADEMIC_WHATS_NEW_URL").toString();
        } else if(Objects.equals(type, "Commercial")){
            upgradeUrl = com.nordedex.geneious.common.config.ProductProperties.getInstance().get("WEBSITE_COMMERCIAL_PURCHASE_URL").toString();
            downloadUrl = com.nordedex.geneious.common.config.ProductProperties.getInstance().get("WEBSITE_COMMERCIAL_DOWNLOAD_URL").toString();
            whatsNewUrl = com.nordedex.geneious.common.config.ProductProperties.getInstance().get("WEBSITE_COMMERCIAL_WHATS_NEW_URL").toString();
        } else {
            String general = com.nordedex.geneious.common.config.ProductProperties.getInstance().get("WEBSITE").toString();
            downloadUrl = general;
            whatsNewUrl = general;
            upgradeUrl = general;
        }

        String html = "<center><h3>" + AppBuild.getAppName() + " " + newVersion + (beta ? " (beta)" : "") + " is now available!</h3>";
        if (landingUrl == null) {
            html += buildLicenseStatusHtml(false, licenseValidity, downloadUrl, upgradeUrl);
            // Same major.minor as the running app means a bug fix release. A different one gets
            // the feature note only when not beta, so a beta of a new line gets neither note.
            if (updateMajor.equals(AppBuild.getMajorMinorVersion())) {
                html += "<b>This is a bug fix release, we strongly recommend upgrading.</b><br><br>";
            } else if(!beta) {
                html += "<b>This is a Feature release. </b> <a href=\"" + whatsNewUrl + "\" >What's new?</a><br /><br />";
            }
            html += "Download the installer below then shut down " + AppBuild.getAppName() + " and install the new version to the same location as this version.<br><br>";
            // The query string from UpgradeCheck is appended to the installer URL.
            html += "<a style=\"font-size:16pt\" href=\"" + getDownloadUrl() + UpgradeCheck.buildQueryString() +  "\">Download " + AppBuild.getAppName() + " " + newVersion + "</a><br />";
        } else {
            html += buildLicenseStatusHtml(true, licenseValidity, downloadUrl, upgradeUrl);
            html += "<a style=\"font-size:16pt\" href=\"" + landingUrl + "\">About " + AppBuild.getAppName() + " " + updateMajor + "</a><br><br>";
        }
        html += "<a href=\"" + releaseNotesUrl + "\">Release notes</a>";

        // The beta explanation is added in both layouts, after the release notes link.
        if(beta) {
            html += "<br><br><b>What is a beta?</b> A version that has been made available prior to official release for the purposes of testing. The level of quality may not be as high as an official release so we recommend backing up all data before upgrading.";
        }
        return html + "</center>";
    }

    /**
     * Turns LicenseValidity into a status line. unsure shows nothing when the upgrade's major
     * number equals the app's and a warning otherwise; valid and subscriptionCurrent show a tick,
     * with the subscription expiry date for the latter. The remaining cases split on the beta
     * flag: subscriptionExpired offers a renewal link to downloadUrl, and anything else points to
     * upgradeUrl.
     */
    private String buildLicenseStatusHtml(boolean onLandingPage, LicenseValidity licenseValidity, String downloadUrl, String upgradeUrl) {
        String html;
        String warningImg = "<img src=\"" + IconUtilities.createIconUrl(StandardIcons.warning.getIcons().getIcon16()) + "\"/>";
        if (licenseValidity == LicenseValidity.unsure) {
            if(getMajorVersion() == AppBuild.getMajorVersionNumber()) {
                return "";
            }
            return "<center>" + warningImg + "&nbsp;<b>Your license may not be valid for the new version,</b><br>please contact <a href=\"mailto:sales@vendor.example\">sales</a> if you are unsure what your support package covers.</center><br>";
        } else if (licenseValidity == LicenseValidity.valid || licenseValidity == LicenseValidity.subscriptionCurrent) {
            String tickImg = "<img src=\"" + IconUtilities.createIconUrl(IconUtilities.getIcons("tick16.png", "tick24.png").getIcon16()) + "\"/>";
            html = "<center>" + tickImg + "&nbsp;Your license is valid for the new version";
            if(licenseValidity == LicenseValidity.valid) {
                html += ".<br>";
            } else {
                html += String.format(" until your subscription expires on %s", formatOrdinalDate(GeneiousLicenseImplementation.getExpiryDate()));
            }

            if(onLandingPage) {
                // Only the landing layout adds the pointer to the website, since the other layout
                // carries its own download link.
                html += "<br>To find out more and to download it, visit our website:";
            }
            return html + "</center><br>";
        } else if (beta){
            if(licenseValidity == LicenseValidity.subscriptionExpired){
                html = "<center><a href=\"" + downloadUrl + "\" >Renew your subscription</a> to access all new features";
            } else {
                html = "<center>&nbsp;Your license is valid to test this version.<br />" +
                       "You will need to <a href=\"" + upgradeUrl + "\" >purchase an upgrade</a> to activate the full release.";
            }
            return html + "</center><br>";
        } else{
            if(licenseValidity == LicenseValidity.subscriptionExpired) {
                html = "<center><a href=\"" + downloadUrl + "\" >Renew your subscription</a> to access all new features";
            } else {
                html = "<center>Your license is not valid for this new version. <a href=\"" + upgradeUrl + "\">Purchase a new license</a>.<br />";
            }
            return html + "</center><br>";
        }
    }

    /**
     * Produces the zero-padded day, an ordinal suffix, then month name and year, for example
     * "22nd" before the month. Days 11, 12 and 13 are not listed in the switch and get "th".
     * Formatting uses the default locale and time zone.
     */
    private String formatOrdinalDate(Date date) {
        String dayNumberSuffix, monthAndYear, dayOfMonth;
        SimpleDateFormat dayNumberFormatter = new SimpleDateFormat("dd"), monthAndYearFormatter = new SimpleDateFormat("MMMM yyyy");

        dayOfMonth = dayNumberFormatter.format(date);
        monthAndYear = monthAndYearFormatter.format(date);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        switch(calendar.get(Calendar.DAY_OF_MONTH)){
            case 1: case 21: case 31: dayNumberSuffix = "st"; break;
            case 2: case 22: dayNumberSuffix = "nd"; break;
            case 3: case 23: dayNumberSuffix = "rd"; break;
            default: dayNumberSuffix = "th";
        }

        return dayOfMonth + dayNumberSuffix + " " + monthAndYear;
    }

    private enum LicenseValidity {
        valid,
        notValid,
        subscriptionCurrent,
        subscriptionExpired,
        unsure,
    }

    /**
     * An ultra version of -1 marks a subscription license, judged only by whether the current time
     * is before the license expiry date. Otherwise a legacy perpetual upgrade-eligibility date
     * makes the result unsure. Failing that, a licensed version at or above this upgrade's major
     * number is valid.
     */
    private LicenseValidity getLicenseValidity() {
        Date legacyUpgradeExpiry = GeneiousLicenseImplementation.getUpgradeEligibilityExpiryIfOldPerpetual();
        int maxLicensedVersion = GeneiousLicenseImplementation.getUltraVersion();
        if (maxLicensedVersion == -1) {
            Date expiryDate = GeneiousLicenseImplementation.getExpiryDate();
            return new Date().before(expiryDate) ? LicenseValidity.subscriptionCurrent : LicenseValidity.subscriptionExpired;
        }
        if (legacyUpgradeExpiry != null) {
            return LicenseValidity.unsure;
        }
        if (maxLicensedVersion >= getMajorVersion()) {
            return LicenseValidity.valid;
        } else {
            return LicenseValidity.notValid;
        }
    }

    /**
     * Integer.parseInt throws NumberFormatException unless majorVersion is a plain integer, so the
     * license checks depend on that form.
     */
    private int getMajorVersion() {
        return Integer.parseInt(majorVersion);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UpgradeVersion that = (UpgradeVersion) o;

        if (beta != that.beta) return false;
        if (!majorVersion.equals(that.majorVersion)) return false;
        if (folder != null ? !folder.equals(that.folder) : that.folder != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (version != null ? !version.equals(that.version) : that.version != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier combination; null strings contribute 0 and beta contributes 1 or
        // 0.
        int result = majorVersion.hashCode();
        result = 31 * result + (version != null ? version.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (folder != null ? folder.hashCode() : 0);
        result = 31 * result + (beta ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "UpgradeVersion{" +
                "mostMajorOfVersions=" + majorVersion +
                ", version='" + version + '\'' +
                ", name='" + name + '\'' +
                ", folder='" + folder + '\'' +
                ", isBeta=" + beta +
                '}';
    }
}
