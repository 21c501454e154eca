/*
 * Represents one application release found by the update check: its series (mostMajorOfVersions),
 * exact version, installer name, folder and beta flag. Preference keys are made per series by
 * prefixing the constant names, for example "5.1_lastVersionFound2". The installer's local path is
 * the user data directory's resources/installers/<name>, and getDownloadUrl builds the remote
 * address. A single static flag shared by all instances marks a download as running. Dialogs are
 * delegated to NewUpdateDialog.
 */
package com.nordedex.iseek.application.versioncheck;

import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.common.log.ApplicationLog;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.utilities.DataDirectory;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.VersionNumberUtilities;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import jebl.util.ProgressListener;

public class UpgradeVersion {
    public final static String skipUpdateKey = "updateToBeSkipped";
    public final static String dateForNextNotificationKey = "DateForNextUpdateNotification";
    final static String RELEASE_NOTES_URL = "https://desktop-links.example/assets/documentation/app/release_notes.html";
    private static final String lastVersionFoundKey = "lastVersionFound2";
    private static final String lastVersionBetaKey = "lastVersionWasBeta";
    private static AtomicBoolean downloading = new AtomicBoolean(false);

    private final String mostMajorOfVersions;
    private final String version;
    private final boolean beta;
    private final String name;
    private final String folder;
    private File installerFile;

    /**
     * Computes installerFile at once so getInstallerPath works before any other call.
     */
    UpgradeVersion(String mostMajorOfVersions, String version, String name, String folder, boolean beta) {
        this.mostMajorOfVersions = mostMajorOfVersions;
        this.version = version;
        this.beta = beta;
        this.name = name;
        this.folder = folder;
        updateInstallerFile();
    }

    /**
     * Records this version and its beta flag under the series-specific keys that wasVersionSeen
     * later reads.
     */
    void savePreferences() {
        Preferences preferences = UpdateChecker.getPreferences();
        preferences.put(getLastVersionFoundKey(), version);
        preferences.putBoolean(getLastVersionBetaKey(), beta);
    }

    private String getLastVersionFoundKey() {
        return mostMajorOfVersions + "_" + lastVersionFoundKey;
    }

    private String getLastVersionBetaKey() {
        return mostMajorOfVersions + "_" + lastVersionBetaKey;
    }

    /**
     * Returns true as soon as isNewerThanRunningVersion holds, without reading preferences.
     * Otherwise it is true only when the stored last-found version equals this one. With
     * readPreferences false, the stored value is not consulted.
     */
    boolean wasVersionSeen(boolean readPreferences) {
        if(isNewerThanRunningVersion()) {
            return true;
        }
        String lastSeen = "";
        if(readPreferences) {
            lastSeen = UpdateChecker.getPreferences().get(getLastVersionFoundKey(), "");
        }
        if(version.equals(lastSeen)) {
            return true;
        }
        ApplicationLog.debug("Last version seen was: " + lastSeen + ". This version is: " + version);
        return false;
    }

    /**
     * Trims the running version to as many components as the series has, then returns whether
     * compare(series, trimmed) is negative. For series "5.1" (one dot) and running "5.2.3", the
     * first dot is at 1 and the loop moves to the dot at 3, giving "5.2" and compare("5.1","5.2").
     * For series "5.1.0" against running "5.2", the first pass runs off the end (startFrom becomes
     * 3), and the second pass throws IllegalStateException.
     */
    private boolean isNewerThanRunningVersion() {
        String runningVersion = ApplicationInfo.getVersionString();
        int numDots = CharSequenceUtilities.count('.', mostMajorOfVersions);
        int startFrom = runningVersion.indexOf(".");
        for(int i = 0; i < numDots; i++) {
            if(startFrom == runningVersion.length()) {
                throw new IllegalStateException("too many dots");
            }
            startFrom = runningVersion.indexOf(".", startFrom + 1);
            if(startFrom == -1) {
                startFrom = runningVersion.length();
            }
        }
        String runningNumbers = runningVersion.substring(0, startFrom);
        return VersionNumberUtilities.compare(mostMajorOfVersions, runningNumbers) < 0;
    }

    /**
     * Shows the dialog only when a reminder is due and this version was not skipped.
     * showUpdateDialog below shows it unconditionally.
     */
    public void showUpdateDialogIfNeeded() {
        NewUpdateDialog d = new NewUpdateDialog(this);
        if(d.isReminderDue() && !d.isVersionSkipped()) {
            d.showUpdateDialog();
        }
    }

    public void showUpdateDialog() {
         new NewUpdateDialog(this).showUpdateDialog();
    }

    public boolean isDownloading() {
        return downloading.get();
    }

    /**
     * @return The File object representing the downloaded installer, or null if the installer has not yet been
     * downloaded.
     */
    public File getExistingInstallerFile() {
        // Recomputes the path from the data directory first. A null result means no file exists or
        // a download is running in any instance, so a partly written file is not returned.
        updateInstallerFile();
        if(installerFile.exists() && !isDownloading()) {
            return installerFile;
        } else {
            return null;
        }
    }

    /**
     * Downloads the installer if it has not already been downloaded.  If the installer has already been downloaded,
     * this method immediately returns it. Returns null if a download is already in progress.
     *
     * @throws IOException
     */
    public File downloadInstaller(String downloadUrl) throws IOException {
        // The flag is set inside the try, so the finally clears it on every exit, including the
        // early return for an existing file and any IOException.
        if(isDownloading()) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            downloading.set(true);
            updateInstallerFile();
            if(installerFile.exists()) {
                return installerFile;
            }
            connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
            boolean redirect = false;

            // Follows at most one redirect, and only for 301, 302 or 303, by opening the Location
            // header value.
            int status = connection.getResponseCode();
            if(status != HttpURLConnection.HTTP_OK) {
                if(status == HttpURLConnection.HTTP_MOVED_TEMP
                        || status == HttpURLConnection.HTTP_MOVED_PERM
                        || status == HttpURLConnection.HTTP_SEE_OTHER)
                    redirect = true;
            }
            if(redirect) {
                String reDirect = connection.getHeaderField("Location");
                ApplicationLog.info("Geneious Update: Redirecting to " + reDirect);
                connection = (HttpURLConnection) new URL(reDirect).openConnection();
            }
            ApplicationLog.info("Geneious Update: Making Directories if needed.");
            // Creates resources/installers before writing, since downloadToFile writes straight to
            // installerFile.
            installerFile.getParentFile().mkdirs();
            ApplicationLog.info("Geneious Update: Downloading Update...");
            Utils.downloadToFile(ProgressListener.EMPTY, installerFile, connection, "Downloading Update");
            ApplicationLog.info("Geneious Update: Downloading Complete");
            return installerFile;
        } finally {
            if(connection != null) {
                connection.disconnect();
            }
            downloading.set(false);
        }
    }

    /**
     * Hyphens in the name become underscores, and folder "." means no subfolder. For example, name
     * "app-setup.exe" with folder "win" gives fastInstallers + "win/app_setup.exe" + the query
     * string, while the local file keeps the hyphenated name.
     */
    public String getDownloadUrl() {
        String name = this.name.replace("-", "_");
        return UpdateChecker.fastInstallers + (folder.equals(".") ? "" : folder + "/") + name + UpdateChecker.buildQueryString();
    }

    private void updateInstallerFile() {
        String filePath = DataDirectory.getUserDataDirectory().getAbsolutePath()
                + File.separator
                + "resources" + File.separator
                + "installers" + File.separator
                + name;
        // Replaces the File object only when the computed path differs.
        if(installerFile == null || !installerFile.getAbsolutePath().equals(filePath)) {
            installerFile = new File(filePath);
        }
    }

    public String getName() {
        return name;
    }

    public String getMostMajorOfVersions() {
        return mostMajorOfVersions;
    }

    public String getVersion() {
        return version;
    }

    public boolean isBeta() {
        return beta;
    }

    /**
     * Uses the last computed path without calling updateInstallerFile.
     */
    public String getInstallerPath() {
        return installerFile.getAbsolutePath();
    }

    @SuppressWarnings({"RedundantIfStatement"})
    @Override
    public boolean equals(Object o) {
        // Compares all five value fields but not installerFile. mostMajorOfVersions is
        // dereferenced directly, so it must be non-null here and in hashCode.
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        UpgradeVersion that = (UpgradeVersion) o;

        if(beta != that.beta) return false;
        if(!mostMajorOfVersions.equals(that.mostMajorOfVersions)) return false;
        if(folder != null ? !folder.equals(that.folder) : that.folder != null) return false;
        if(name != null ? !name.equals(that.name) : that.name != null) return false;
        if(version != null ? !version.equals(that.version) : that.version != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = mostMajorOfVersions.hashCode();
        result = 31 * result + (version != null ? version.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (folder != null ? folder.hashCode() : 0);
        result = 31 * result + (beta ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "UpgradeVersion{" +
                "mostMajorOfVersions=" + mostMajorOfVersions +
                ", version='" + version + '\'' +
                ", name='" + name + '\'' +
                ", folder='" + folder + '\'' +
                ", isBeta=" + beta +
                '}';
    }

}
