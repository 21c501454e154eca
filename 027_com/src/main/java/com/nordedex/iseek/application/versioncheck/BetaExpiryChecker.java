/*
 * Decides whether a running beta build has expired, warns the user and quits the application when
 * it has. checkBetaExpiry first applies local gates: the UpgradeCheck switches, beta status and a
 * two-month build-age limit. It then downloads a properties file that maps version strings to
 * yyyy.MM.dd dates. This version's full release date plus a 14-day grace period gives the expiry
 * date. A past expiry date leads to showExpired, and a future one to a warning that names the
 * date. The license check chooses which download message is shown.
 */
package com.nordedex.iseek.application.versioncheck;

import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;

public class BetaExpiryChecker {
    private final String versionFileUrl;

    public BetaExpiryChecker() {
        this("https://updates.example/assets/installers/app/FullVersionRelease.txt");
    }

    BetaExpiryChecker(String versionFileUrl) {
        this.versionFileUrl = versionFileUrl;
    }

    public void checkBetaExpiry() {
        if (!UpgradeCheck.shouldCheckForNewVersions()) {
            return;
        }

        // Non-beta builds stop here unless UpgradeCheck.cachedOverride is set.
        if (UpgradeCheck.cachedOverride == null && !ProductInfo.isBeta()) {
            return;
        }

        // The age check needs only the local build date, so it runs before any network access.
        // When handleExpired does not exit (under tests, or when overridden), execution goes on to
        // the remote check.
        if (ProductInfo.isBeta() || TestGeneious.isRunningTest()) {
            if (isBuildStale()) {
                // This check ensures more than 2 months have passed since the build was released
                handleExpired(isLicenseOutdated(null));
            }
        }

        // Any network or date-format failure ends the check silently, so an unreachable server
        // cannot by itself expire a beta.
        boolean error = false;
        Date releaseDate = null;
        Date supportDate = null;
        try {
            Properties remoteProperties = fetchRemoteProperties();
            // The release date is keyed by the base version, and the support date by the major
            // version with ".0" appended. A missing key yields null, which parseDate passes
            // through.
            String releaseDateStr = remoteProperties.getProperty(ProductInfo.getBaseVersion());
            releaseDate = parseDate(releaseDateStr);

            String supportDateStr = remoteProperties.getProperty(ProductInfo.getMajorVersion() + ".0");
            supportDate = parseDate(supportDateStr);
        } catch (IOException | ParseException e) {
            error = true;
        }
        if (error) {
            return;
        }

        if (releaseDate == null) {
            // No release date for this version because it has not been released publicly
            // so it's OK to continue using it
            return;
        }

        Date expiryDate = addGracePeriod(releaseDate);

        boolean outdated = isLicenseOutdated(supportDate);

        if (expiryDate.before(new Date())) {
            showExpired(outdated);
        } else {
            String message = "<b>This beta version of " + ProductInfo.getFullName() + " will expire on " + new SimpleDateFormat("dd MMM yyyy").format(expiryDate) + ".</b><br><br>" +
                    buildExpiryMessage(outdated);
            showDialog(message, "Full Release Available", "OK", Dialogs.DialogIcon.WARNING);
        }
    }

    /**
     * Exits the JVM with status 0 after showing the dialog, except while a test is running, when
     * showDialog also suppresses the dialog.
     */
    private void showExpired(boolean outdated) {
        String message = "<b>This beta version of " + ProductInfo.getFullName() + " has expired</b><br><br>" +
                buildExpiryMessage(outdated);
        showDialog(message, "Beta Expired", "Quit", Dialogs.DialogIcon.WARNING);
        if(!TestGeneious.isRunningTest()) {
            System.exit(0);
        }
    }

    protected void showDialog(String message, String title, String option, Dialogs.DialogIcon icon) {
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[]{option}, title, null, icon);
        if(!TestGeneious.isRunningTest()) {
            Dialogs.showDialog(dialogOptions, message);
        }
    }

    protected void handleExpired(boolean outdated) {
        showExpired(outdated);
    }

    /**
     * A build goes stale once two calendar months have passed since its build date, so a build
     * made on the 10th goes stale after the 10th two months later. An unparsable build date counts
     * as stale.
     */
    protected boolean isBuildStale() {
        try {
            Calendar staleReleaseSafetyNet = GregorianCalendar.getInstance();
            staleReleaseSafetyNet.setTime(BuildInfo.getBuildDate());
            staleReleaseSafetyNet.add(Calendar.MONTH, 2);
            return staleReleaseSafetyNet.getTime().getTime() < System.currentTimeMillis();
        } catch (ParseException e) {
            return true;
        }
    }

    private static String buildExpiryMessage(boolean outdated) {
        String message = "Please <a href=\"https://updates.example/download\">download the full release of " + ProductInfo.getReleaseName() + "</a>";
        if (outdated) {
            message += " or downgrade.<br><br>Your license does not support " + ProductInfo.getReleaseName() + " but you can get a free trial or <a href=\"" + ProductInfo.links.getUpgradePurchaseUrl() + "\">purchase an upgrade</a>.";
        } else {
            message += ".";
        }
        return message;
    }

    /**
     * The license is outdated when its upgrade eligibility ended before this version's support
     * date. Without either date, getUltraVersion decides: for example, 2019 against major version
     * 2020 is outdated, and -1 never is.
     */
    private static boolean isLicenseOutdated(Date supportDate) {
        if (supportDate != null) {
            Date featureReleaseExpiry = GeneiousLicenseImplementation.getUpgradeEligibilityExpiryIfOldPerpetual();
            if (featureReleaseExpiry != null) {
                return featureReleaseExpiry.before(supportDate);
            }
        }
        int versionIssued = GeneiousLicenseImplementation.getUltraVersion();
        return versionIssued != -1 && versionIssued < ProductInfo.getMajorVersion();
    }

    /**
     * Calendar.add rolls over month and year ends, so a release late in December plus 14 days
     * lands in the next January.
     */
    private static Date addGracePeriod(Date date) {
        // Number of days after the full release date that the beta keeps working.
        final int gracePeriodDays = 14;

        Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_YEAR, gracePeriodDays);
        return cal.getTime();
    }

    private static Date parseDate(String dateString) throws ParseException {
        if (dateString == null) {
            return null;
        }
        return new SimpleDateFormat("yyyy.MM.dd").parse(dateString);
    }

    /**
     * Five-second connect and read timeouts bound how long the check can block. Disabling caches
     * makes each call fetch the current file.
     */
    private Properties fetchRemoteProperties() throws IOException {
        Properties p = new Properties();
        URLConnection urlConnection = buildUrl().openConnection();
        urlConnection.setConnectTimeout(5000);
        urlConnection.setReadTimeout(5000);
        urlConnection.setUseCaches(false);
        p.load(urlConnection.getInputStream());
        return p;
    }

    private URL buildUrl() throws MalformedURLException {
        return new URL(versionFileUrl);
    }
}
