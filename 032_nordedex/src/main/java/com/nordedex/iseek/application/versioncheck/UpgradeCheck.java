/*
 * Checks a remote version list for newer application releases and tells the user about at most one
 * of them. checkForUpdates builds the list URL from a fixed base plus a usage query string.
 * checkUpgradeAt fetches and parses the list through processVersions and turns IOException or
 * NoSuchElementException into an optional dialog. runScheduledCheck is the timed entry point: it
 * reads the stored date of the previous check, decides whether failures count, runs a startup-mode
 * check and then records today's date.
 */
package com.nordedex.iseek.application.versioncheck;

import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.publicapi.utilities.UtilitiesAccessor;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.standard.preferences.AppSettings;
import com.nordedex.iseek.standard.preferences.ProxySettings;
import com.nordedex.utilities.VersionUtilities;
import com.nordedex.utilities.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.prefs.Preferences;

/**
 * Checks for new application versions. Used by {@link UpgradeCheckThread}.
 */
public class UpgradeCheck {

    /**
     * When non-null, getPreferences returns this node instead of the user node, so the stored
     * last-check date can be redirected.
     */
    static Preferences preferencesOverride = null;

    static Preferences getPreferences() {
        if (preferencesOverride != null) return preferencesOverride;
        // The node is keyed on UpgradeCheckThread's package, which is also this class's package,
        // so both classes share one node.
        return Preferences.userNodeForPackage(UpgradeCheckThread.class);
    }

    static final String desktopLinksBaseUrl = "https://updates.example/assets/installers/app/";

    private static final String lastCheckPreferenceKey = "lastUpgradeCheck";
    /**
     * SimpleDateFormat is not thread-safe, so every use below synchronizes on this instance; only
     * the day is kept, so a stored value parses back to midnight of that day.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * 86,400,000 ms, which fits in an int.
     */
    private static final int ONE_DAY_MILLIS = 1000 * 60 * 60 * 24;


    private final boolean startup;
    //if true, show a warning dialog if the upgrade check failed
    private final boolean notifyOnFailure;


    public UpgradeCheck(boolean startup, boolean notifyOnFailure) {
        this.startup = startup;
        this.notifyOnFailure = notifyOnFailure;
    }

    public boolean checkForUpdates() {
        URL url = buildVersionsUrl();
        ActivityLog.log("Checking for updates: " + url);
        // The beta flag is read from the proxy settings, and true is passed on as
        // useDialogAndDontWait, so a failure dialog in checkUpgradeAt goes through the blocking
        // invokeNowOrWait.
        return checkUpgradeAt(AppSettings.getProxySettings().shouldCheckForBetas(), url, true);
    }

    private static URL buildVersionsUrl() {
        String queryString = buildQueryString();
        try {
            // When the query string is empty (not a distribution), the URL is just the base plus
            // AppVersions.txt.
            return new URL(desktopLinksBaseUrl + "AppVersions.txt" + queryString);
        } catch (MalformedURLException e) {
            throw new RuntimeException("Malformed URL for AppVersions.txt", e);
        }
    }


    public boolean checkUpgradeAt(boolean checkForBetas, URL url, boolean useDialogAndDontWait) {
        Utils.beforeNetworkAccess();
        ActivityLog.logActivity("upgrade checking");
        try {
            return processVersions(checkForBetas, url, useDialogAndDontWait);
        } catch (NoSuchElementException | IOException e) {
            // A failure dialog appears only for non-startup checks that asked for one, and
            // returning true then reports that the user was told something; runScheduledCheck
            // always passes startup true, so its checks never reach this dialog.
            if (!startup && notifyOnFailure) {
                final String userMessage = e.getMessage();
                runInUi(useDialogAndDontWait, () -> Dialogs.showMessageDialog("Could not check for upgrades: " + userMessage, "Could Not Check For Upgrades"));
                return true;
            }
            return false;
        }
    }

    /**
     * @return true if we notified the user of upgrades available
     * @throws java.io.IOException when IOStreams could not be opened
     */
    private boolean processVersions(boolean checkForBetas, URL url, boolean useDialogAndDontWait) throws IOException {
        if (!UpgradeCheckThread.isUpdateCheckEnabled()) {
            return false;
        }
        URLConnection conn = url.openConnection();
        // Caching is turned off so that each check reads the list from the server and not from a
        // stored copy.
        conn.setUseCaches(false);
        ReleaseCatalog catalog = ReleaseCatalog.load(new BufferedReader(new InputStreamReader(conn.getInputStream())), checkForBetas, notifyOnFailure);
        // Notifications are considered only when the catalog has entries and notifyOnFailure is
        // set; otherwise the method returns false.
        if (!catalog.isEmpty() && notifyOnFailure) {
            List<UpgradeVersion> upgradeList = catalog.getUpgrades();
            //sort the list from lowest to highest
            upgradeList.sort((Comparator<UpgradeVersion>) (o1, o2) -> VersionUtilities.compare(o1.majorVersion, o2.majorVersion));
            for (UpgradeVersion upgradeVersion : upgradeList) {
                if (!upgradeVersion.isAlreadySeen(startup)) {
                    String url1 = catalog.getLandingUrl(upgradeVersion.majorVersion);
                    upgradeVersion.notifyUpgrade(useDialogAndDontWait, startup, url1);
                    return true;
                }
            }
            //else do not show notification (user has already seen all notifications)
        }
        return false;
    }


    static void runInUi(boolean useDialogWait, Runnable r) {
        if (useDialogWait) {
            ThreadUtilities.invokeNowOrWait(r);
        } else {
            ThreadUtilities.invokeNowOrLater(r);
        }
    }

    /**
     * @return String appended to the url when doing version queries.
     */
    static String buildQueryString() {
        // Runs that are not from a distribution send no parameters.
        if (!PrivateApiUtilities.isRunningFromADistribution()) {
            return "";
        }
        String queryString = "?Version=" + AppBuild.getVersion();

        String id = Utils.getInstallId();
        queryString += "&id=" + id;

        queryString += "&VersionType=" + GeneiousLicenseImplementation.getLicenseStatusForReporting(true);

        String subtype = GeneiousLicenseImplementation.getLicenseSubtype();
        queryString += "&Subtype=" + subtype;

        queryString += "&Cloud=" + GeneiousLicenseImplementation.isCloudLicense();
        queryString += "&Floating=" + GeneiousLicenseImplementation.isFloatingForUsageTracking();

        // Add OS to querystring
        queryString += "&OS=" + System.getProperty("os.name").replace(" ", "_") + "_" + System.getProperty("os.version", "").replace(" ", "_");
        queryString += "&OSArch=" + UtilitiesAccessor.getInstalledOSArchitecture().replace(" ", "_");

        // Add Java version to querystring
        queryString += "&JavaVersion=" + System.getProperty("java.version").replace(" ", "_");

        return queryString;
    }

    public boolean runScheduledCheck() {
        Preferences preferences = getPreferences();
        ProxySettings proxySettings = AppSettings.getProxySettings();
        String lastCheck = preferences.get(lastCheckPreferenceKey, null);
        long lastCheckTime = 0;
        if (lastCheck != null) {
            synchronized (dateFormat) {
                try {
                    // An unparseable stored value is ignored, which leaves lastCheckTime at 0, so
                    // the check counts as more than a day old.
                    lastCheckTime = dateFormat.parse(lastCheck).getTime();
                } catch (ParseException ignore) {
                }
            }
        }

        // Warn about a failed check when the system proxy is used and the last check was more than a day ago.
        boolean notifyOnFailure = proxySettings.isSystemProxyEnabled() &&
                (new Date().getTime() - lastCheckTime > ONE_DAY_MILLIS);

        final boolean startup = true;
        // This local notifyOnFailure and startup=true go into a fresh instance; the fields of the
        // current instance are not used.
        boolean result = new UpgradeCheck(startup, notifyOnFailure).checkForUpdates();

        synchronized (dateFormat) {
            // Today's date is stored after the check, whether or not the check succeeded.
            preferences.put(lastCheckPreferenceKey, dateFormat.format(new Date()));
        }

        return result;
    }


}
