/*
 * Checks a remote versions list for an installer newer than the running build that matches this
 * platform and JRE layout. When it finds one, it builds an HTML message and hands it to
 * UpgradeNotifier on the UI thread. startBackgroundCheck runs on its own thread and calls
 * checkForUpgradesNow at most about once per day. Only when that call reports nothing does it go
 * on to plugin updates and then plugin announcements. The Preferences node is shared state: the
 * last announced version, whether it was beta, the last check date and the last beta nag time, and
 * UpgradeNotifier writes to it as well. The public override fields replace platform, 64-bit, JRE
 * and beta detection whenever they are non-null.
 */
package com.nordedex.iseek.application;

import com.nordedex.components.GCheckBox;
import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.common.VersionChecks;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.plugin.PluginTable;
import com.nordedex.iseek.plugin.PluginAnnouncements;
import com.nordedex.iseek.plugin.PluginDescriptor;
import com.nordedex.iseek.standard.preferences.ISeekPreferences;
import com.nordedex.iseek.standard.preferences.ISeekPreferencesStore;
import com.nordedex.utilities.FlushPrefsTask;
import com.nordedex.utilities.DataDirectory;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.VersionUtilities;

import java.awt.Color;
import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

import org.virion.jam.util.SimpleListener;

import unnamed.Log;

/**
 * Class for checking for upgrades to Geneious. Also manages showing plugin updates and plugin announcements.
 */
public class UpgradeChecker {

    /**
     * Shared with UpgradeNotifier, which stores the announced version and the beta nag time here;
     * isSameVersionKnown and shouldNagAboutBeta read those values back on later checks.
     */
    static Preferences prefs = Preferences.userNodeForPackage(UpgradeChecker.class);

    /**
     * Used as the prefix of both the versions list URL and each installer URL, which is built as
     * this base plus the directory plus the filename.
     */
    private static String installerBaseUrl = "https://www.vendor.example/installers/geneious/";
    private static final String releaseNotesUrl = "http://www.vendor.example/assets/documentation/geneious/release_notes.html";

    /**
     * Package-visible so UpgradeNotifier can write it; UpgradeNotifier spells the beta and nag
     * keys as literals, so those must stay equal to the private constants below.
     */
    static final String lastVersionFoundKey = "lastVersionFound2";
    private static final String lastVersionWasBetaKey = "lastVersionWasBeta";
    private static final String lastUpgradeCheckKey = "lastUpgradeCheck";
    private static final String lastUpgradeFromBetaNagKey = "lastUpgradeFromBetaNag";

    /**
     * SimpleDateFormat is not thread-safe, so every parse and format of this shared instance is
     * wrapped in synchronized(dateFormat).
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    private static final int millisPerDay = 24 * 60 * 60 * 1000;
    /**
     * Both values fit in int arithmetic: 86,400,000 ms per day and 604,800,000 ms per week, well
     * under Integer.MAX_VALUE.
     */
    private static final long millisPerWeek = 7 * millisPerDay;

    /**
     * Returns true when something was shown to the user: an upgrade dialog, an error dialog or the
     * beta reminder. Network errors are reported only when not in the background; otherwise they
     * fall through to the beta-age check. waitForUserInput picks a blocking or a queued UI call.
     */
    static boolean checkForUpgrade(boolean includeBetaIfNotRegistered, URL versionsFileUrl, boolean waitForUserInput, boolean background) {
        FlushPrefsTask.flush();
        Log.begin("upgrade checking");

        try {
            return checkVersionsFile(includeBetaIfNotRegistered, versionsFileUrl, waitForUserInput, background);
        } catch (MalformedURLException ex) {
            if(!background) {
                final String message = ex.getMessage();
                invokeOnThread(waitForUserInput, new Runnable() {
                    public void run() {
                        Dialogs.showMessageDialog("Could not check for upgrades: " + message, "Could Not Check For Upgrades");
                    }
                });
                return true;
            }
        } catch (IOException ex) {
            if(!background) {
                final String message = ex.getMessage();
                invokeOnThread(waitForUserInput, new Runnable() {
                    public void run() {
                        Dialogs.showMessageDialog("Could not check for upgrades: " + message, "Could Not Check For Upgrades");
                    }
                });
                return true;
            }
        }
        // Reached when no upgrade was announced, including after a silent background failure; an
        // old beta build is reminded at most once a week.
        if(background && isBetaVersion() && isBuildTooOld()) {

            if(shouldNagAboutBeta()) {
                invokeOnThread(waitForUserInput, new Runnable() {
                    public void run() {
                        Dialogs.showMessageDialog("<center><h3>" + BuildInfo.getFullProductName() + " is a beta version.</h3></center>" +
                                "Beta versions usually contain bugs that are fixed in the full release." +
                                " Please visit <a href=\"http://www.product.example/download\">http://www.product.example/download</a>" +
                                " to check if the full version of " + BuildInfo.getProductName() + " " + BuildInfo.getVersionName() + " has been released", "Please Check for Full Release");
                    }
                });
                return true;
            }
        }
        return false;
    }

    /**
     * The build counts as too old once its build date plus two calendar months lies in the past;
     * an unparsable build date or a true betaOverride also counts as too old.
     */
    private static boolean isBuildTooOld() {
        if(betaOverride != null && betaOverride) {
            return true;
        }
        try {
            Calendar oldDate = GregorianCalendar.getInstance();
            oldDate.setTime(VersionChecks.getBuildDate());
            oldDate.add(Calendar.MONTH, 2);
            return oldDate.getTime().getTime() < System.currentTimeMillis();
        } catch (ParseException e) {
            return true;
        }
    }

    private static boolean checkVersionsFile(boolean includeBetaIfNotRegistered, URL versionsFileUrl, boolean waitForUserInput, boolean background) throws IOException {
        InputStream inputStream = versionsFileUrl.openConnection().getInputStream();

        String maxFilename = null;
        String maxFilenameDirectory = null;
        boolean maxIsBeta = false;
        // Starting at "0" lets any real version compare above it on the first matching line.
        String maxVersion = "0";
        //the latest build for beta and non beta builds
        Date newDateBeta = null;
        // A later buildDate line of the same kind overwrites an earlier one, so the last valid
        // line wins.
        Date newDateNonBeta = null;

        // When a "jre" directory exists, only installers whose names contain "jre" are accepted;
        // otherwise only those without it.
        boolean jre = hasJre();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String currentLine;
        while ((currentLine = reader.readLine()) != null) {

            boolean isBeta = false;

            String filename;
            if (currentLine.startsWith("beta ")) {
                // The caller passes the beta-version preference here, so beta lines are dropped
                // unless the user opted in to beta versions.
                if(!includeBetaIfNotRegistered) {
                    continue;
                }
                isBeta = true;
                // Strips the 5-character "beta " prefix, leaving "<directory> <filename>" to be
                // split below.
                filename = currentLine.substring(5);
            }else if (currentLine.startsWith("release ")) {
                filename = currentLine.substring(8);
            } else if (currentLine.startsWith("buildDate ")) {
                // Strips the 10-character "buildDate " prefix; the rest must then start with "beta
                // " or "release ", or the line is skipped.
                String dateText = currentLine.substring(10);
                boolean parsingBeta = false;
                if(dateText.startsWith("beta ")) {
                    parsingBeta = true;
                    dateText = dateText.substring(5);
                } else if(!dateText.startsWith("release ")) {
                    continue;
                } else {
                    dateText = dateText.substring(8);
                }
                // An unparsable date is ignored, so any earlier value for that kind stays in
                // place.
                try {
                    synchronized(dateFormat) {
                        Date parsedDate = dateFormat.parse(dateText);
                        if(parsingBeta) {
                            newDateBeta = parsedDate;
                        } else {
                            newDateNonBeta = parsedDate;
                        }
                    }
                } catch (ParseException e) {
                    //just ignore : go to the next line
                }
                continue;
            } else {
                continue;
            }
            // Splits at the first space: the directory comes before it and the filename after it;
            // a line with no space is skipped.
            int spaceIndex = filename.indexOf(" ");
            if (spaceIndex == -1) {
                continue;
            }
            String directory = filename.substring(0, spaceIndex);
            filename = filename.substring(spaceIndex + 1);
            Utils.Platform detectedPlatform = getPlatform();
            boolean correctInstaller;
            // Each platform is matched by a token in the filename. 64-bit Linux with a bundled JRE
            // needs "linux64" and other Linux needs "unix"; Mac and Windows choose between their
            // 64-bit and older tokens by the VM's bitness. Any other platform never matches.
            if (detectedPlatform == Utils.Platform.Linux) {

                if(is64Bit() && hasJre()) {
                    correctInstaller = filename.indexOf("linux64") != -1;
                } else {
                    correctInstaller = filename.indexOf("unix") != -1;
                }
            } else if(detectedPlatform == Utils.Platform.SolarisX86) {
                correctInstaller = filename.indexOf("solarisx86") != -1;

            } else if(detectedPlatform == Utils.Platform.SolarisSparc) {
                correctInstaller = filename.indexOf("solarissparc") != -1;

            } else if(detectedPlatform == Utils.Platform.MacOS) {

                if(is64Bit()) {
                    correctInstaller = filename.indexOf("mac64") != -1;
                } else {
                    correctInstaller = filename.indexOf("macos") != -1;
                }

            } else if(detectedPlatform == Utils.Platform.Windows) {
                if(is64Bit()) {
                    correctInstaller = filename.indexOf("win64") != -1;
                } else {
                    correctInstaller = filename.indexOf("windows") != -1;
                }
            } else {
                correctInstaller = false;
            }

            if(correctInstaller && filename.startsWith("Geneious_")) {
                // The search starts at index 10, past the 9-character prefix and the first
                // character of the platform token. For a name ending "win64_7_1_5.exe", the
                // underscore after "win64" is found, the end is the ".", and the extracted "7_1_5"
                // becomes "7.1.5".
                int versionStart = filename.indexOf("_", 10);
                //check for both "." and "_with_jre" as the end of the version
                int versionEnd = Utils.firstIndexOf(filename, new String[] { ".", "_with_jre"});
                if (versionStart == -1 || versionEnd == -1) {
                    continue;
                }

                // Keeps the installer type in line with the current install: bundled-JRE installs
                // only see JRE installers, and the others only see installers without one.
                if (jre) {
                    if (!filename.contains("jre")) {
                        continue;
                    }
                } else {
                    if (filename.contains("jre")) {
                        continue;
                    }
                }
                String filenameVersion = filename.substring(versionStart + 1, versionEnd);
                filenameVersion = filenameVersion.replaceAll("_", ".");
                // Versions equal to or older than the running build are never candidates.
                if(VersionUtilities.compareVersions(BuildInfo.getVersion(), filenameVersion) >= 0) {
                    continue;
                }

                int compareResult = VersionUtilities.compareVersions(maxVersion, filenameVersion);
                // On equal versions, a stored beta is replaced by the release. Example: "beta 7.1"
                // then "release 7.1" ends with the release; in the reverse order the release is
                // kept, because compareResult is 0 and maxIsBeta is false.
                if(compareResult < 0 ||
                        (compareResult == 0 && maxIsBeta)) { //always prefer non beta
                    maxVersion = filenameVersion;
                    maxFilename = filename;
                    maxFilenameDirectory = directory;
                    maxIsBeta = isBeta;
                }
                Log.info(filename);
                Log.info("" + filenameVersion);
            }

        }
        // isSameVersionKnown suppresses a repeat notice for a version that was already shown in a
        // background check.
        if (maxFilename == null ||
                isSameVersionKnown(background, maxVersion, maxIsBeta)) {
            return false;
        }
        // A directory of "." means the installer sits directly under installerBaseUrl; any other
        // directory gets a trailing slash.
        maxFilenameDirectory = maxFilenameDirectory.equals(".") ? "" : maxFilenameDirectory + "/";
        URL newInstallerURL = new URL(installerBaseUrl + maxFilenameDirectory + maxFilename);
        final String newVersion = maxVersion;
        final boolean finalIsBeta = maxIsBeta;
        // Falls back to the current time when the versions list has no buildDate for the chosen
        // kind; the license check below compares against this date.
        Date buildDate = new Date();
        if(maxIsBeta && newDateBeta != null) {
            buildDate = newDateBeta;
        } else if(!maxIsBeta && newDateNonBeta != null) {
            buildDate = newDateNonBeta;
        }
        // stillValid is false when the license would lose Pro status for a build with this date,
        // which switches the message to the paid-upgrade wording.
        boolean stillValid = !GeneiousLicenseImplementation.wouldLoseProIfBuildDateWas(buildDate);
        final String announcement = (maxIsBeta ? " (beta)" : "");
        StringBuilder message = new StringBuilder();
        message.append("<center><h3>" + BuildInfo.getProductName() + " version " + maxVersion + announcement);
        message.append(" is now available!</h3></center> ");
        if (isBetaVersion()) {
            message.append("<b>You are strongly advised to upgrade because you are using a beta version.</b>\n\n");
        }
        if (!stillValid) {
            message.append("<b>IMPORTANT: You are no longer eligible for free upgrades.</b> ");
            message.append("To use the new version of " + BuildInfo.getProductName() + ", ");
            message.append("you need to purchase an upgrade license. These are available at a fraction of the normal price ");
            message.append(" from our ");
            message.append("<a href=\"").append(BuildInfo.Links.getStoreUrl()).append("\">");
            message.append("online store</a>.\n\n");

        } else if (GeneiousLicenseImplementation.hasLicensee()) {
            if(GeneiousLicenseImplementation.getExpiryDate() == null) {
                message.append("Your one-time purchase license currently allows you to upgrade for free.");
                message.append("\n<font size=\"2\">(One-time purchases include support/upgrades for the first year. Thereafter, upgrades are available at ");
                message.append("heavily discounted rates - see <a href=\"").append(BuildInfo.Links.getStoreUrl());
                message.append("\">www.product.example/store</a>.)</font>\n\n");
            } else {
                message.append("Your subscription license allows you to upgrade for free.\n\n");
            }
        }
        message.append("To upgrade, download the installer from:\n");
        message.append("<a href=\"").append(newInstallerURL.toString()).append("\">");
        message.append(newInstallerURL.toString()).append("</a>\n");
        message.append("Then shut down ").append(BuildInfo.getProductName());
        message.append(" and install the new version to the same location as this version.\n\n");
        if (maxIsBeta) {
            message.append("<b>Note:</b> Version " + maxVersion + " of " + BuildInfo.getProductName());
            message.append(" is a beta. This means it has been made available prior to its official release ");
            message.append("for the purposes of testing. The level of quality may not be as high as an ");
            message.append("official release so we recommend backing up all data before upgrading.\n\n");
        }
        message.append("Read what's new in the ");

        message.append("<a href=\"").append(releaseNotesUrl).append("\">").append(BuildInfo.getProductName());
        message.append(" ").append(maxVersion).append(" release notes</a>.");

        final String title = "New " + (maxIsBeta ? "beta" : "") + " version of " + BuildInfo.getProductName() + " available";
        // The notifier records newVersion in prefs unless the user picks "remind later"; that
        // record is what isSameVersionKnown compares against next time.
        invokeOnThread(waitForUserInput, new UpgradeNotifier(background, title, message, newVersion, finalIsBeta));
        Log.info(maxFilename +"," +  maxVersion);
        return true;
    }

    /**
     * Uses ThreadUtilities.invokeNowOrWait when the caller wants to wait for the user, and
     * invokeNowOrLater otherwise.
     */
    private static void invokeOnThread(boolean waitForUserInput, Runnable runnable) {
        if(waitForUserInput) {
            ThreadUtilities.invokeNowOrWait(runnable);
        } else {
            ThreadUtilities.invokeNowOrLater(runnable);
        }
    }

    /**
     * For a manual check, lastVersion stays "", so a found version is never treated as known and
     * the dialog always appears. In the background, it is known only when the version string
     * matches, the notice is not a beta-to-release change, and no beta reminder is due.
     */
    private static boolean isSameVersionKnown(boolean background, String newVersion, boolean newIsBeta) {
        boolean lastIsBeta = false;
        String lastVersion = "";
        if(background) {
            lastIsBeta = prefs.getBoolean(lastVersionWasBetaKey, false);
            lastVersion = prefs.get(lastVersionFoundKey, "");
        }

        // Example: last stored 7.1 beta and now 7.1 release makes the middle term false, so the
        // release is announced again. shouldNagAboutBeta runs only when both earlier terms hold,
        // and it may update its timestamp as a side effect.
        return newVersion.equals(lastVersion) && !(lastIsBeta && !newIsBeta) && !shouldNagAboutBeta();
    }

    /**
     * On a non-beta build the timestamp is reset to now on every call, so the weekly clock starts
     * fresh. On a beta build it returns true once a week has passed since the stored time, which
     * is also true on the very first call because the default is 0, and it stores the new time.
     */
    private static boolean shouldNagAboutBeta() {
        long time = System.currentTimeMillis();
        if(!isBetaVersion()) {
            prefs.putLong(lastUpgradeFromBetaNagKey, time);
            return false;
        }
        boolean shouldNag = prefs.getLong(lastUpgradeFromBetaNagKey, 0) + millisPerWeek < time;
        if(shouldNag) {
            prefs.putLong(lastUpgradeFromBetaNagKey, time);
        }
        return shouldNag;
    }

    /**
     * Runs on a new thread. The upgrade check waits for the user, so plugin dialogs only follow
     * after the upgrade dialog closes.
     */
    public static void startBackgroundCheck() {
        final Runnable checkForUpgrades = new Runnable() {
            public void run() {

                ISeekPreferences iSeekPrefs = ISeekPreferencesStore.load();
                // The stored value holds only a day, so lastTime is that day's midnight. A check
                // stamped on day D runs again once the time is strictly past midnight of D+1.
                String lastUpgradeCheck = prefs.get(lastUpgradeCheckKey, null);
                long lastTime = 0;

                if(lastUpgradeCheck != null) {
                    synchronized(dateFormat) {
                        try {
                            lastTime = dateFormat.parse(lastUpgradeCheck).getTime();
                        } catch (ParseException e) {
                            //do nothing - just use 0 for the last time
                        }
                    }

                }

                boolean upgradeAvailable = false;

                // A missing or unparsable stamp leaves lastTime at 0, so a check runs straight
                // away if upgrade checks are enabled.
                if(iSeekPrefs.isCheckForUpgrades() && new Date().getTime() - lastTime > millisPerDay) {
                    upgradeAvailable = checkForUpgradesNow(true);
                    synchronized(dateFormat) {
                        // The stamp is written after every attempt, including failed or empty
                        // ones, so a network failure still waits a day before the next try.
                        lastUpgradeCheck = dateFormat.format(new Date());
                        prefs.put(lastUpgradeCheckKey, lastUpgradeCheck);
                    }
                    // checkForUpgradesNow also returns true after the beta reminder, so that case
                    // skips the plugin checks too.
                    if(upgradeAvailable) {
                        return; //don't bother with the others
                    }
                }
                checkForPluginUpdates();
                showPluginAnnouncements();
            }
        };
        Thread t = new Thread(checkForUpgrades, "Upgrade Check");
        t.start();
    }

    /**
     * Always waits for user input. background decides whether errors are shown and whether an
     * already-announced version is suppressed.
     */
    public static boolean checkForUpgradesNow(boolean background) {
        URL versionsURL;
        String queryString = buildQueryString();
        try {
            versionsURL = new URL(installerBaseUrl + "GeneiousVersions.txt" + queryString);
        } catch (MalformedURLException ex) {
            // A malformed URL here comes from the fixed base and the generated query, so it is
            // raised unchecked rather than reported to the user.
            throw new RuntimeException("Malformed URL for GeneiousVersions.txt", ex);
        }
        return checkForUpgrade(ISeekPreferencesStore.load().isCheckForBetaVersions(), versionsURL, true, background);
    }

    /**
     * Keeps a random UUID in an "id" file in the user data directory. Missing, unreadable or
     * invalid contents are replaced by a new UUID written back to the file. If that write fails,
     * the URL-encoded exception message is returned instead.
     */
    private static String getInstallationId() {
        File f = DataDirectory.getUserDataDirectory();
        File idFile = new File(f, "id");
        UUID id = null;
        if(idFile.exists()) {
            try {
                String idString = FileUtilities.getTextFromFile(idFile);
                id = UUID.fromString(idString);
            } catch (IOException e) {
                //do nothing
            } catch(IllegalArgumentException e) {
                //do nothing : id is invalid
            }
        }
        if(id == null) {
            id = UUID.randomUUID();
            try {
                FileUtilities.writeTextToFile(idFile, id.toString());
            } catch (IOException e) {
                try {
                    return URLEncoder.encode(e.getMessage(), "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    return URLEncoder.encode(e.getMessage());
                }
            }
        }
        return id.toString();
    }
    
    /**
     * Produces a string such as
     * "?Version=…&id=…&VersionType=Pro_Trial&OS=Windows_10_10.0&OSArch=amd64"; VersionType is one
     * of four buckets taken from Pro status, purchase and trial eligibility.
     */
    private static String buildQueryString() {
        String queryString = "?Version=" + Geneious.getVersion();
        queryString += "&id=" + getInstallationId();
        if (License.isProVersion()) {
            if (GeneiousLicenseImplementation.isCurrentPurchasedLicense()) {
                queryString += "&VersionType=Pro_Purchased";
            }
            else {
                queryString += "&VersionType=Pro_Trial";
            }
        }
        else {
            if (GeneiousLicenseImplementation.isEligibleForTrial()) {
                queryString += "&VersionType=Basic_BeforeTrial";
            }
            else {
                queryString += "&VersionType=Basic_ExpiredTrialOrLicense";
            }
        }
        // The values are not URL-encoded; only spaces are replaced with underscores. A missing
        // os.version gives "", which leaves a trailing underscore after the OS name.
        queryString += "&OS=" + System.getProperty("os.name").replace(" ", "_") + "_" + System.getProperty("os.version", "").replace(" ", "_");
        queryString += "&OSArch=" + System.getProperty("os.arch").replace(" ", "_");
        return queryString;
    }

    /**
     * Does nothing when announcements are set to CHECK_FOR_NONE. One plugin gets the single dialog
     * and several get the table dialog. An IOException is printed and nothing is marked.
     */
    private static void showPluginAnnouncements() {
        boolean includeBeta = PluginAnnouncements.isIncludeBeta();
        PluginAnnouncements.AnnouncementType type = PluginAnnouncements.getAnnouncementType();
        if(type == PluginAnnouncements.AnnouncementType.CHECK_FOR_NONE) {
            return;
        }

        try {
            final List<PluginDescriptor.DownloadablePlugin> pluginAnnouncements = PluginAnnouncements.getAnnouncedPlugins(includeBeta, type, false);

            if(pluginAnnouncements.size() == 1) {
                ThreadUtilities.invokeNowOrWait(new Runnable() {
                    public void run() {
                        showSinglePluginDialog(false, pluginAnnouncements.get(0));
                    }
                });

            } else if (pluginAnnouncements.size() > 1) {
                ThreadUtilities.invokeNowOrWait(new Runnable() {
                    public void run() {
                        showPluginListDialog(false, pluginAnnouncements);
                    }
                });
            }

            //so that we don't display this announcement again
            for(PluginDescriptor.DownloadablePlugin downloadablePlugin : pluginAnnouncements) {
                PluginAnnouncements.markAnnounced(downloadablePlugin);
            }

        } catch (IOException e) {
            //just log
            e.printStackTrace();

        }
    }

    /**
     * Same flow as showPluginAnnouncements, gated by the update-check setting instead of the
     * announcement type.
     */
    private static void checkForPluginUpdates() {
        boolean isEnabled = PluginAnnouncements.isCheckForUpdates();
        boolean includeBeta = PluginAnnouncements.isIncludeBeta();
        if(!isEnabled) {
            return;
        }

        try {
            final List<PluginDescriptor.DownloadablePlugin> updates = PluginAnnouncements.getAvailableUpdates(includeBeta, false);

            if(updates.size() == 1) {
                ThreadUtilities.invokeNowOrWait(new Runnable() {
                    public void run() {
                        showSinglePluginDialog(true, updates.get(0));
                    }
                });
            } else if (updates.size() > 1) {
                ThreadUtilities.invokeNowOrWait(new Runnable() {
                    public void run() {
                        showPluginListDialog(true, updates);
                    }
                });
            }

            //so that we don't display this announcement again
            for(PluginDescriptor.DownloadablePlugin downloadablePlugin : updates) {
                PluginAnnouncements.markAnnounced(downloadablePlugin);
            }

        } catch (IOException e) {
            //just log
            e.printStackTrace();

        }

    }

    /**
     * update switches the wording, shows update notes instead of the description, and decides
     * which setting the checkbox turns off. Only the "Download and Install" choice installs the
     * one plugin.
     */
    private static void showSinglePluginDialog(boolean update, PluginDescriptor.DownloadablePlugin downloadablePlugin) {
        String pluginName = update ? "plugin update" : "plugin";
        String pluginNameCap = update ? "Plugin Update" : "Plugin";
        final List<PluginDescriptor.DownloadablePlugin> plugins = Collections.singletonList(downloadablePlugin);
        String downloadOption = "Download and Install";
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[] {downloadOption, "Don't Install"}, "New "+pluginNameCap+" Available");
        // Widens the dialog's maximum by 30 pixels beyond its default.
        dialogOptions.setMaxWidth(dialogOptions.getMaxDimensions().width+30);

        OptionsPanel optionsPanel = new OptionsPanel();
        optionsPanel.addSpanningComponent(new JLabel("A new "+pluginName+" is available for download:"));
        String text = update ? downloadablePlugin.getUpdateNotes() : downloadablePlugin.getDescription();
        JComponent updateTextComponent = Dialogs.createTextComponentForDialog(text, true, dialogOptions);
        // Borrows a default scroll pane border; when the text is wrapped in a scroll pane, its
        // view is made white and opaque so it shows as a text box.
        updateTextComponent.setBorder(new JScrollPane().getBorder());
        if (updateTextComponent instanceof JScrollPane) {
            final JScrollPane jScrollPane = (JScrollPane) updateTextComponent;
            jScrollPane.getViewport().getView().setBackground(Color.white);
            if (jScrollPane.getViewport().getView() instanceof JComponent) {
                ((JComponent)jScrollPane.getViewport().getView()).setOpaque(true);
            }
        }
        optionsPanel.addSpanningComponent(updateTextComponent);
        JCheckBox dontCheckForNewCheckBox = new GCheckBox("Don't check for new " + pluginName + "s");
        Object chosenOption = Dialogs.showDialog(dialogOptions, optionsPanel, dontCheckForNewCheckBox);
        if(dontCheckForNewCheckBox.isSelected()) {
            if(update) {
                PluginAnnouncements.setCheckForUpdates(false);
            } else {
                PluginAnnouncements.setAnnouncementType(PluginAnnouncements.AnnouncementType.CHECK_FOR_NONE);
            }
        }
        if(downloadOption.equals(chosenOption)) {
            PluginAnnouncements.downloadAndInstall(plugins, null, null);
        }
    }

    /**
     * The user ticks plugins in a table; the install action is enabled only while at least one is
     * ticked. The chosen action is acted on after showDialog returns, by comparing it with
     * installAction.
     */
    private static void showPluginListDialog(boolean update, final List<PluginDescriptor.DownloadablePlugin> pluginAnnouncements) {
        String pluginNames = update ? "plugin updates" : "plugins";
        String pluginNamesCap = update ? "Plugin Updates" : "Plugins";
        OptionsPanel optionsPanel = new OptionsPanel();
        optionsPanel.addSpanningComponent(new JLabel("New " + pluginNames + " are available for download:"));

        final PluginTable.PluginControl pluginControl = update ? PluginTable.PluginControl.UPDATE : PluginTable.PluginControl.INSTALL;
        final PluginTable table = new PluginTable(true, pluginControl, true, update, update ? null : PluginAnnouncements.AnnouncementType.CHECK_FOR_ANY, false);
        table.setDownloadablePluginsData(pluginAnnouncements);
        table.setPreferredSize(new Dimension(700, 220));

        optionsPanel.addSpanningComponent(table);

        final Dialogs.DialogAction installAction = new Dialogs.DialogAction("Download and Install " + pluginNamesCap) {
            public boolean performed(GDialog dialog) {
                return true;
            }
        };

        installAction.setEnabled(false);

        SimpleListener listener = new SimpleListener() {
            public void objectChanged() {
                Map<PluginDescriptor.DownloadablePlugin, Boolean> states = table.getDownloadablePluginStates();
                boolean enableInstall = false;
                for(Boolean b : states.values()) {
                    if(b) {
                        enableInstall = true;
                        break;
                    }
                }
                installAction.setEnabled(enableInstall);
            }
        };
        // Called once before registering so that the install action's enabled state matches the
        // table's starting ticks.
        listener.objectChanged();
        table.addStateChangedListener(listener);

        Dialogs.DialogAction dontInstallAction = new Dialogs.DialogAction("Don't Install") {
            public boolean performed(GDialog dialog) {
                return true;
            }
        };

        JCheckBox dontCheckForNewCheckBox = new GCheckBox("Don't check for new " + pluginNames);  //todo: what to do if update?
        final Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new Dialogs.DialogAction[] {installAction, dontInstallAction}, "New " + pluginNamesCap + " Available", optionsPanel, Dialogs.DialogIcon.NO_ICON);
        dialogOptions.setMaxWidth(1400);
        dialogOptions.setMaxHeight(440);
        Object chosenOption = Dialogs.showDialog(dialogOptions, optionsPanel, dontCheckForNewCheckBox);
        // Only entries whose state is true are passed on to be installed, with the table given to
        // the install call.
        if(installAction.equals(chosenOption)) {
            List<PluginDescriptor.DownloadablePlugin> pluginsToInstall = new ArrayList<PluginDescriptor.DownloadablePlugin>();
            for (Map.Entry<PluginDescriptor.DownloadablePlugin, Boolean> entry : table.getDownloadablePluginStates().entrySet()) {
                if(entry.getValue()) {
                    pluginsToInstall.add(entry.getKey());
                }
            }
            PluginAnnouncements.downloadAndInstall(pluginsToInstall, null, table);
        }

        // The checkbox is applied after any install. For updates it turns off update checks;
        // otherwise it sets announcements to CHECK_FOR_NONE.
        if(dontCheckForNewCheckBox.isSelected()) {
            if(update) {
                PluginAnnouncements.setCheckForUpdates(false);
            } else {
                PluginAnnouncements.setAnnouncementType(PluginAnnouncements.AnnouncementType.CHECK_FOR_NONE);
            }
        }
    }

    /**
     * Public static overrides: each non-null value replaces the matching runtime check, and
     * setting it back to null restores detection. betaOverride set to true also makes
     * isBuildTooOld return true.
     */
    public static Boolean jreOverride = null;
    // null = detect at runtime
    public static Boolean is64BitOverride = null;
    public static Utils.Platform platformOverride = null;
    public static Boolean betaOverride = null;

    /**
     * The "jre" path is relative, so it is looked up in the process's working directory.
     */
    private static boolean hasJre() {
        if(jreOverride != null){
            return jreOverride;
        }
        return new File("jre").exists();
    }

    /**
     * Package-visible because UpgradeNotifier uses it to decide whether to offer "Tell me again
     * later".
     */
    static boolean isBetaVersion() {
        if(betaOverride != null) {
            return betaOverride;
        }
        return VersionChecks.isBeta();
    }

    public static boolean is64Bit() {
        if(is64BitOverride != null) {
            return is64BitOverride;
        }
        return SystemUtilities.is64BitVM();
    }

    private static Utils.Platform getPlatform() {
        if(platformOverride != null){
            return platformOverride;
        }
        return Utils.getPlatform();
    }
    
    
}
