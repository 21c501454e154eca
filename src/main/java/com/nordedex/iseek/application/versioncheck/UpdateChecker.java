/*
 * Checks a remote version list for a newer Geneious installer and starts the update flow.
 * checkForUpdates builds the versions URL, whose query string reports version, license and system
 * details when running from a distribution. checkUrl turns network and parse failures into either
 * a quiet false or an error dialog. checkVersions prunes stale installers, parses the list through
 * VersionListParser and picks the highest version across all major versions. applyUpdate then
 * chooses between showing a dialog now and downloading in a background thread. The silent flag
 * drives both error reporting and that choice.
 */
package com.nordedex.iseek.application.versioncheck;

import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.common.logging.ApplicationLog;
import com.nordedex.geneious.common.config.Configuration;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.publicapi.utilities.UtilitiesAccessor;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.standard.preferences.UpdatePreferences;
import com.nordedex.utilities.DataDirectory;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.VersionNumberUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.InputMismatchException;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * An update checker for new Geneious versions.
 */
public class UpdateChecker {

    public static final String installersDir = DataDirectory.getUserDataDirectory().getAbsolutePath() +
            File.separator + "resources/installers";

    /**
     * When non-null, this node replaces the user preferences node for the UpgradeCheck package.
     */
    static Preferences preferencesOverride = null;

    static Preferences getPreferences() {
        if (preferencesOverride != null) {
            return preferencesOverride;
        } else {
            return Preferences.userNodeForPackage(UpgradeCheck.class);
        }
    }

    static final String fastInstallers = Configuration.getInstance().getProperty("FAST_INSTALLERS");

    static final String newUpdateUrl = Configuration.getInstance().getProperty("NEW_UPDATE_URL");

    private static final String lastCheckKey = "lastUpgradeCheck";

    /**
     * SimpleDateFormat is not thread-safe, so runScheduledCheck formats under a lock on this
     * instance.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Holds the result of the first isPortable call; null until then.
     */
    private static Boolean portableCache = null;

    private final boolean silent;

    /**
     * Creates a new upgrade checker.
     *
     * @param silent If true, errors are not reported and a new installer is downloaded in a background thread.
     *               If false, errors are shown in a dialog.
     */
    public UpdateChecker(boolean silent) {
        this.silent = silent;
    }

    public boolean checkForUpdates() {
        URL versionsUrl = buildVersionsUrl();
        ApplicationLog.info("Geneious Update: Checking for updates: " + versionsUrl);
        // Beta versions are offered only when the beta-updates preference is on. The call counts
        // as a scheduled check, so any error dialog goes through invokeNowOrWait.
        return checkUrl(UpdatePreferences.getInstance().isBetaUpdatesEnabled(), versionsUrl, true);

    }

    private static URL buildVersionsUrl() {
        String queryString = buildQueryString();

        final String file = "GeneiousVersions.txt";
        try {
            // The file name is appended directly to NEW_UPDATE_URL, so the configured value must
            // end in a path separator. The query string follows and is empty outside a
            // distribution.
            return new URL(newUpdateUrl + file + queryString);
        }
        catch(MalformedURLException e) {
            throw new RuntimeException("Malformed URL for " + file, e);
        }
    }

    public boolean checkUrl(boolean includeBeta, URL url, boolean isScheduledCheck) {
        Utils.prepareNetworkAccess();
        try {
            return checkVersions(includeBeta, url);
        }
        catch(NoSuchElementException | IOException e) {
            // Silent checks report failures only as false. Interactive checks show the exception
            // message in a dialog and return true.
            if(silent) {
                return false;
            }
            final String originalMessage = e.getMessage();
            //make sure to show an error dialog if this was an explicit user action.
            runOnEdt(isScheduledCheck, () -> Dialogs.showMessageDialog("Could not check for upgrades: " + originalMessage,
                                                      "Could Not Check For Upgrades"));

            return true;
        }
    }

    private boolean checkVersions(boolean includeBeta, URL url) throws IOException {

        // Old installers are pruned on every check, even when checking is disabled just below.
        cleanInstallers();
        if(!UpgradeCheck.isCheckEnabled()) {
            ApplicationLog.warning("Geneious Update: Checking For Updates has been disabled.");
            return false;
        }

        URLConnection urlConnection = url.openConnection();
        urlConnection.setUseCaches(false);
        // force=true makes the parser read this stream instead of returning an earlier parse.
        VersionListParser parsedVersionsDotTxt = VersionListParser.load(new BufferedReader(new InputStreamReader(urlConnection.getInputStream())), includeBeta, true);
        // The forceUpdate setting bypasses both the downloaded list and the seen-check, offering
        // the built-in version instead.
        if(UserEditablePreferences.getBooleanSettingIfNotPresent("NewGeneiousVersionCheck.forceUpdate", false)) {
            applyUpdate(getHardcodedVersion(), silent);
            return true;
        }


        List<UpgradeVersion> versions = parsedVersionsDotTxt.getVersions();
        if(versions.size() == 0) {
            return false; // No valid Geneious versions are present in the file (major or patch)
        }
        // The reverse sort puts the highest version first, such as 2021.0.1 ahead of 2020.2.2; the
        // parser keeps one candidate per major version.
        versions.sort(Collections.reverseOrder((o1, o2) -> VersionNumberUtilities.compare(o1.getVersion(), o2.getVersion())));
        UpgradeVersion version = versions.get(0);

        // A version the user has already been told about ends the check with false.
        if(version.wasVersionSeen(silent)) {
            return false;
        }

        applyUpdate(version, silent);

        return true;
    }

    /**
     * isScheduledRun receives the silent flag. With an installer already on disk, a scheduled run
     * shows the dialog only if needed, while an interactive run always shows it. During a
     * download, only interactive runs show a dialog. Otherwise interactive runs show the dialog at
     * once, and scheduled runs download on a new thread and show it only if downloadInstaller
     * returned non-null.
     */
    private void applyUpdate(UpgradeVersion version, boolean isScheduledRun) {
        if (version.getExistingInstallerFile() != null) {
            if (isScheduledRun) {
                version.showUpdateDialogIfNeeded();
            } else {
                version.showUpdateDialog();
            }
        } else {
            if (version.isDownloading()) {
                if (!isScheduledRun) {
                    version.showUpdateDialog();
                }
            } else {
                if (!isScheduledRun) {
                    version.showUpdateDialog();
                } else {
                    new Thread(() -> {
                        try {
                            // Download the installer, then show the update dialog
                            if (version.downloadInstaller(version.getDownloadUrl()) != null) {
                                version.showUpdateDialogIfNeeded();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }).start();
                }
            }
        }
    }

    /**
     * This fallback for forceUpdate is a fixed 2020.2.2 installer per operating system. Portable
     * Windows betas get the MSI variant, matching the .exe-to-.msi swap in VersionListParser.
     */
    private UpgradeVersion getHardcodedVersion() {
        if (SystemUtilities.isWindows()) {
            if (isPortable() && ProductInfo.isBeta()) {
                return new UpgradeVersion("2020", "2020.2.2", "Geneious_Prime_win64_2020_2_2_with_jre.msi", "release", false);
            }
            return new UpgradeVersion("2020", "2020.2.2", "Geneious_Prime_win64_2020_2_2_with_jre.exe", "release", false);
        } else if (SystemUtilities.isMac()) {
            return new UpgradeVersion("2020", "2020.2.2", "Geneious_Prime_mac64_2020_2_2_with_jre.dmg", "release", false);
        } else {
            return new UpgradeVersion("2020", "2020.2.2", "Geneious_Prime_linux64_2020_2_2_with_jre.sh", "release", false);
        }
    }

    /**
     * Scheduled runs use invokeNowOrWait; interactive runs use invokeNowOrLater.
     */
    static void runOnEdt(boolean isScheduledRun, Runnable runnable) {
        if (isScheduledRun) {
            ThreadUtilities.invokeNowOrWait(runnable);
        } else {
            ThreadUtilities.invokeNowOrLater(runnable);
        }
    }

    /**
     * Builds a query string to append to the end of the versions URL.
     *
     * @return The query string, empty if not running from a distribution.
     */
    static String buildQueryString() {
        if (!PrivateApiUtilities.isRunningFromADistribution()) {
            return "";
        }
        String queryString = "";

        // Current Geneious version.
        queryString += "?Version=";
        // Values are appended without URL encoding, except the email. Only spaces are replaced in
        // the OS, architecture and Java fields, so an os.name of "Mac OS X" becomes "Mac_OS_X".
        queryString += ProductInfo.getVersion();

        // User id
        queryString += "&id=";
        queryString += Utils.getUserId();

        // License effective license at this moment
        queryString += "&VersionType=";
        queryString += GeneiousLicenseImplementation.getLicenseStatusForReporting(true);

        // Type of license
        queryString += "&Subtype=";
        queryString += GeneiousLicenseImplementation.getLicenseSubtype();

        // Is cloud
        queryString += "&Cloud=";
        queryString += GeneiousLicenseImplementation.isCloudLicense();

        // Modality, only when known
        queryString += GeneiousLicenseImplementation.getLicenseModality() == null ? "" : "&Modality=" + GeneiousLicenseImplementation.getLicenseModality();

        // OS info
        queryString += "&OS=";
        queryString += System.getProperty("os.name").replace(" ","_") + "_" + System.getProperty("os.version", "").replace(" ","_");

        // OS 32-bit or 64-bit info
        queryString += "&OSArch=";
        queryString += UtilitiesAccessor.getInstalledOSArchitecture().replace(" ","_");
        
        // Java version info
        queryString += "&JavaVersion=";
        queryString += System.getProperty("java.version").replace(" ", "_");

        queryString += getEmailParam();
        
        return queryString;
    }

    /**
     * Returns an empty string for an empty email or a failed encoding. UTF-8 is a charset every
     * JVM supports.
     */
    private static String getEmailParam() {
        String email = Utils.getEmail();
        if(email.equals("")) {
            return "";
        }
        try {
            return "&email=" + URLEncoder.encode(email, StandardCharsets.UTF_8.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Run the update check, as a scheduled noninteractive task.
     *
     * @return whether a newer version was found during the check.
     */
    public boolean runScheduledCheck() {
        Preferences preferences = getPreferences();
        // A new silent checker is always used, whatever this instance's flag. Scheduled runs
        // therefore never show error dialogs and download installers in the background.
        UpdateChecker upgradeCheck = new UpdateChecker(true);
        boolean foundNewVersion =  upgradeCheck.checkForUpdates();
        synchronized(dateFormat) {
            // The date is stored whether or not a new version was found.
            preferences.put(lastCheckKey, dateFormat.format(new Date()));
        }
        return foundNewVersion;
    }


    /**
     * Deletes downloaded installers, keeping only the newest one that is newer than the running version.
     */
    public static void cleanInstallers() {
        File[] installers = new File(installersDir).listFiles();
        // Nothing to clean
        if (installers == null || installers.length == 0) {
            return;
        }

        // Group 2 captures four digits, then one or two digits, then one or two digits, joined by
        // underscores, as in 2020_2_2. Files without such a version are deleted.
        String versionRegexString = "(.*)(\\d\\d\\d\\d_\\d(?:\\d?)_\\d(?:\\d?))(.*)";
        Pattern versionRegex = Pattern.compile(versionRegexString);
        // The running version must have exactly three numeric parts; otherwise isVersionOlder
        // throws InputMismatchException.
        String latestVersion = Geneious.getVersion().replace('.','_');
        File latestInstaller = null;
        for (File installer : installers) {
            Matcher m = versionRegex.matcher(installer.getName());
            String version = null;
            if (m.find()) {
                version = m.group(2);
            }
            // isVersionOlder counts equal versions as older, so a file survives only if its
            // version is strictly higher than the best so far, and the previous best is then
            // deleted. For example, running 2020_2_1 with files for 2020_2_2 and 2020_2_0 keeps
            // only 2020_2_2, in either listing order.
            if (version != null && !isVersionOlder(version, latestVersion) != false) {
                latestVersion = version;
                if (latestInstaller != null) {
                    latestInstaller.delete();
                }
                latestInstaller = installer;
            } else {
                installer.delete();
            }
        }
    }

    /**
     * Check whether this is a portable edition of Geneious
     *
     * @return true if no uninstaller is found in the working directory
     */
    static synchronized boolean isPortable() {
        // Synchronized and cached after the first call. An unreadable working directory counts as
        // not portable.
        if (portableCache != null) {
            return portableCache;
        }

        File[] files = new File(System.getProperty("user.dir")).listFiles();
        if (files == null) {
            portableCache = false;
            return false;
        }
        for (File file : files) {
            if (file.getName().equals("uninstall.exe")) {
                portableCache = false;
                return false;
            }
        }
        portableCache = true;
        return true;
    }

    /**
     * Returns true when v1 is less than or equal to v2, comparing the three parts as integers in
     * order. For example, 2020_10_0 against 2020_9_1 gives false because 10 > 9.
     */
    private static boolean isVersionOlder(String v1, String v2) {
        String[] v1s, v2s;
        v1s = v1.split("_");
        v2s = v2.split("_");
        if (v1s.length != 3 || v2s.length != 3) {
            throw new InputMismatchException(String.format("The strings were not correctly formatted correctly: v1={%s}, v2={%s}", v1, v2));
        }
        List<Integer> v1l = Arrays.stream(v1s).map(Integer::parseInt).collect(Collectors.toList());
        List<Integer> v2l = Arrays.stream(v2s).map(Integer::parseInt).collect(Collectors.toList());
        return v1l.get(0) < v2l.get(0) ||
                (v1l.get(0).equals(v2l.get(0)) && v1l.get(1) < v2l.get(1)) ||
                (v1l.get(0).equals(v2l.get(0)) && v1l.get(1).equals(v2l.get(1)) && v1l.get(2) <= v2l.get(2));
    }
}
