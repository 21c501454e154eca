/*
 * Decides whether a beta build should keep running, based on a properties file fetched over HTTP
 * that maps major.minor versions to full-release dates. checkBetaExpiry first filters by update
 * permission and build type, and force-expires development and test builds more than two months
 * past their build date. It then reads the release date for the app's major.minor, adds a 14-day
 * grace period, and shows either a quit dialog or a warning with the deadline. Subclasses can
 * override handleExpired, showMessage and isBuildTooOld.
 */
package com.nordedex.iseek.application.versioncheck;

import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.common.VersionChecks;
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

/**
 * Checks whether or not the current beta version has expired (and if so shows a message and quits), otherwise
 * shows a message with its expiry date and a prompt to upgrade.
 */
public class BetaExpiryChecker {
    /**
     * Source of the release-date properties; the package-private constructor lets another address
     * be supplied.
     */
    private final String releaseUrl;

    public BetaExpiryChecker() {
        this("https://downloads.vendor.example/assets/installers/app/FullVersionRelease.txt");
    }

    BetaExpiryChecker(String releaseUrl) {
        this.releaseUrl = releaseUrl;
    }

    public void checkBetaExpiry() {
        // The check proceeds only when plugin updates are allowed and either the override is set
        // or this is a development build.
        if (!UpgradeCheckThread.isPluginUpdateAllowed()) {
            return;
        }
        if (UpgradeCheckThread.pluginUpdateOverride == null) {
            if (!AppBuild.isDevelopmentBuild()) {
                return;
            }
        }
        if (AppBuild.isDevelopmentBuild() || TestGeneious.isRunningTest()) {
            if (isBuildTooOld()) {
                // No release data has been read yet, so the license check uses the ultra version
                // alone; if handleExpired returns, execution continues to the remote check.
                handleExpired(isLicenseInsufficient(null));
            }
        }

        Date expiryDate = null;
        Date licenseExpiry = null;
        boolean failed = false;
        try {
            Properties props = fetchReleaseProperties();
            // The app's major.minor key gives the expiry base date, and the major.0 key gives the
            // release date of the whole major line, used to judge legacy licenses.
            expiryDate = parseReleaseDate(props.getProperty(AppBuild.getMajorMinorVersion()));
            licenseExpiry = parseReleaseDate(props.getProperty("" + AppBuild.getMajorVersionNumber() + ".0"));
        } catch (IOException e) {
            failed = true;
        } catch (ParseException e) {
            failed = true;
        }
        // Network and date-parse failures end the check silently, as does a missing entry for this
        // version.
        if (failed) {
            return;
        }
        if (expiryDate == null) {
            return;
        }
        expiryDate = addTrialPeriod(expiryDate);
        boolean licenseTooOld = isLicenseInsufficient(licenseExpiry);
        if (expiryDate.before(new Date())) { // expired
            showExpiredDialog(licenseTooOld);
        } else {
            String message = "<b>This beta version of " + AppBuild.getAppName() + " will expire on " + new SimpleDateFormat("dd MMM yyyy").format(expiryDate) + ".</b><br><br>" + buildExpiryMessage(licenseTooOld);
            showMessage(message, "Full Release Available", "OK", Dialogs.DialogIcon.WARNING);
        }
    }

    private void showExpiredDialog(boolean licenseTooOld) {
        String message = "<b>This beta version of " + AppBuild.getAppName() + " has expired</b><br><br>" + buildExpiryMessage(licenseTooOld);
        showMessage(message, "Beta Expired", "Quit", Dialogs.DialogIcon.WARNING);
        // In tests the dialog is suppressed and the process stays alive.
        if (!TestGeneious.isRunningTest()) {
            System.exit(0);
        }
    }

    /**
     * Show a message with a single button
     * @param message The message to show
     * @param title The title to display
     * @param buttonLabel The label for the button to press to dismiss the dialog
     */
    protected void showMessage(String message, String title, String buttonLabel, Dialogs.DialogIcon icon) {
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[]{buttonLabel}, title, null, icon);
        if (!TestGeneious.isRunningTest()) {
            Dialogs.showDialog(dialogOptions, message);
        }
    }

    /**
     * A hook to allow subclasses to customise handling of an expired build
     */
    protected void handleExpired(boolean licenseTooOld) {
        showExpiredDialog(licenseTooOld);
    }

    /**
     * Adds two months to the build date; a build dated the 10th of a month counts as too old from
     * the 10th two months later.
     */
    protected boolean isBuildTooOld() {
        try {
            Calendar gregorianCalendar = GregorianCalendar.getInstance();
            gregorianCalendar.setTime(VersionChecks.getBuildDate());
            gregorianCalendar.add(Calendar.MONTH, 2); // absolute latest we force users to upgrade
            return gregorianCalendar.getTime().getTime() < System.currentTimeMillis();
        } catch (ParseException e) {
            return true; // we couldn't parse the build date, so treat it as too old
        }
    }

    private static String buildExpiryMessage(boolean licenseTooOld) {
        String result = "Please <a href=\"https://downloads.vendor.example/download\">download the full release of " + AppBuild.getProductName() + "</a>";
        if (licenseTooOld) {
            result += " or downgrade.<br><br>Your license does not support " + AppBuild.getProductName() + " but you can get a free trial or <a href=\"" + AppBuild.buildSettings.getUpgradeUrl() + "\">purchase an upgrade</a>.";
        }
        else {
            result += ".";
        }
        return result;
    }

    /**
     * When the major line's release date is known and the license has a legacy upgrade-eligibility
     * date, the license is insufficient if eligibility ended before that release. Otherwise an
     * ultra version of -1 is never insufficient, and any other value is insufficient when below
     * the app's major number.
     */
    private static boolean isLicenseInsufficient(Date licenseExpiry) {
        if (licenseExpiry != null) {
            Date legacyExpiry = GeneiousLicenseImplementation.getUpgradeEligibilityExpiryIfOldPerpetual();
            if (legacyExpiry != null) {
                return legacyExpiry.before(licenseExpiry);
            }
        }
        int licenseVersion = GeneiousLicenseImplementation.getUltraVersion();
        return licenseVersion != -1 && licenseVersion < AppBuild.getMajorVersionNumber();
    }

    /**
     * Calendar carries across month and year ends, so a date on day 20 of a 30-day month lands on
     * day 4 of the next.
     */
    private static Date addTrialPeriod(Date date) {
        Calendar day = new GregorianCalendar();
        day.setTime(date);
        day.add(Calendar.DAY_OF_YEAR, 14);
        return day.getTime();
    }

    /**
     * A null value means the key was absent and becomes a null date rather than an error; text
     * must start with year, month and day separated by dots.
     */
    private static Date parseReleaseDate(String s) throws ParseException {
        if(s == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd");
        Date date = format.parse(s);
        return date;
    }

    /**
     * Five-second connect and read timeouts bound how long the check can wait, and disabling
     * caches makes a changed file visible.
     */
    private Properties fetchReleaseProperties() throws IOException {
        Properties props = new Properties();
        URLConnection connection = getReleaseUrl().openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setUseCaches(false);
        props.load(connection.getInputStream());
        return props;
    }

    private URL getReleaseUrl() throws MalformedURLException {
        return new URL(releaseUrl);
    }
}
