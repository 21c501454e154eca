/*
 * Guards exclusive use of the application's data location and prepares it for use.
 * openDataDirectory is the entry point: it calls lockDataDirectory, which takes an OS file lock on
 * the lock file, probes that the folder can be written, read, renamed and canonicalized, and
 * checks the verify folder for foreign files. It then compares the data version with the running
 * build and may call handleVersionUpgrade, which releases the lock, calls moveDataDirectory and
 * relocks. All state is static, and verifyEnabled, guarded by monitorLock, gates two background
 * threads started when the class loads.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.VersionChecks;
import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.common.talkback.client.TalkbackIncidentFactory;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.sequence.OpenFilesManagerAccessor;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.publicapi.utilities.UtilitiesAccessor;
import com.nordedex.iseek.license.ChangeCounter;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.LicenseDialogs;
import com.nordedex.iseek.license.LicenseFlags;
import com.nordedex.plugins.usageTracking.UsageTrackingSettings;
import com.nordedex.utilities.DataLocation;
import com.nordedex.utilities.FilePreferencesFactory;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.VersionUtilities;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JRadioButton;

import jebl.util.ProgressListener;

import org.virion.jam.framework.JeblFrame;

/**
 * Static-only holder of the process-wide data location lock; the private constructor below keeps
 * it from being instantiated.
 */
public class DataDirectoryLock {
    /**
     * Lock returned by tryLock on lockChannel; null when this process holds no lock, which is how
     * releaseLock knows whether there is anything to release.
     */
    private static FileLock dataLock;
    /**
     * Channel opened on the lock file in "rw" mode; it stays open while dataLock is held and is
     * closed by releaseLock.
     */
    private static FileChannel lockChannel;
    /**
     * Set by openDataDirectory when existing data carries an older version than this build; read
     * afterwards to decide whether the legacy Windows lock flag is set.
     */
    private static boolean upgradeRequired = false;

    private DataDirectoryLock() {}

    /**
     * Outcome of opening the data location; success is the only value after which the location is
     * used. Every other value carries a user-facing message built from the application name when
     * the enum is first initialized.
     */
    public enum LockResult {
        success("Success"),
        alreadyLocked("Another copy of " + AppBuild.getName() + " is already using this data location.\n\nA data location can only be used by one copy of " + AppBuild.getName() + " at a time. " + AppBuild.getName() + " may already be running on your computer or somebody else may be using the same data location if it is stored on a network drive."),
        invalidData("This is not a valid " + AppBuild.getName() + " data folder"),
        incompatibleVersion("The data location contains data from a newer version of " + AppBuild.getName() + " that can no longer be accessed by this version of " + AppBuild.getName() + "."),
        upgradeDeclined("Chose not to upgrade the data to the newer version of " + AppBuild.getName() + "."),
        cantWrite(AppBuild.getName() + " is unable to write data to that location, probably because you do not have sufficient permissions or you are out of disk space. Contact your system administrator or try another location.\n\nIf you store your data on an external drive make sure the drive is connected before starting " + AppBuild.getName() + "."),
        cantRead(AppBuild.getName() + " is unable to read the contents of that location, probably because you do not have sufficient permissions. Contact your system administrator or try another location."),
        badFileSystem("Most likely this is a network drive that is badly configured and would probably cause data loss and/or crashes if " + AppBuild.getName() + " tried to work with it.\n\nYou should put your data folder on a local disk drive and make regular backups to the network drive instead."),
        /**
         * The "10 MB" in this message corresponds to the 10,000,000 byte threshold checked in
         * testDataDirectoryWritable.
         */
        notEnoughFreeSpace("There is less than 10 MB of available disk space on this drive. You'll need to free up some space before " + AppBuild.getName() + " can work with it.");

        private final String message;

        public String getMessage() {
            return message;
        }

        LockResult(String message) {
            this.message = message;
        }
    }

    /**
     * Resolves LOCK_FILE_NAME inside the current data location; the same path is locked by
     * acquireFileLock and deleted by releaseLock, so changing the data location between the two
     * calls changes which file is deleted.
     */
    static File getLockFile() {
        return DataLocation.getDataFile(LOCK_FILE_NAME);
    }

    /**
     * Releases the lock, disables preference writing and closes open files
     */
    public static void releaseDataDirectory() {
        // Order matters: the lock is dropped first, then preference writes are blocked, then open
        // files are closed. releaseLock(false) logs its IOException instead of rethrowing, so this
        // catch only satisfies the checked signature.
        try {
            releaseLock(false);
            FilePreferencesFactory.setAllowPreferenceWriting(false);
            OpenFilesManagerAccessor.closeAllOpenFiles();
        } catch (IOException e) {
            // ignored
        }
    }
    public static void releaseLock(boolean shouldThrowException) throws IOException {
        // Verification is turned off before the lock goes so the background threads stop writing
        // verify.dat and stop checking that the folder exists while the location is not held.
        setVerifyEnabled(false);
        try {
            // dataLock is nulled before the channel is closed, so a second call skips this block
            // and only repeats the file deletion.
            if(dataLock != null) {
                dataLock.release();
                dataLock = null;
                lockChannel.close();
            }
            // Runs whether or not a lock was held by this process.
            getLockFile().delete();
        }
        catch(IOException ex) {
            // With false the failure is only printed, which lets releaseDataDirectory call this
            // without a real error path.
            if(shouldThrowException)
                throw ex;
            else
                ex.printStackTrace();
        }
    }

    /**
     * Creates the lock file and tries a non-blocking OS lock on it, returning success,
     * alreadyLocked, invalidData or cantWrite. On success dataLock and lockChannel are left set
     * for releaseLock.
     */
    private static LockResult acquireFileLock() {
        File file = getLockFile();

        // For a Mac path at least three levels deep under /Volumes, walk up to the mount folder:
        // for /Volumes/Drive/Data/application.lock the loop stops at /Volumes/Drive. If that mount
        // folder is absent the drive is not connected, and returning here keeps the mkdirs below
        // from trying to build the path inside /Volumes itself.
        if(file.getParent().startsWith("/Volumes") && SystemUtilities.isMac() && file.getParentFile().getParentFile().getParentFile() != null) {
            File volume = file.getParentFile();
            while(volume.getParentFile().getParentFile().getParentFile() != null) {
                volume = volume.getParentFile();
            }
            assert volume.getParent().equals("/Volumes");
            if(!volume.exists()) {
                ActivityLog.error("Invalid data directory: folder doesn't exist: " + volume);
                return LockResult.cantWrite;
            }
        }
        // Existence is captured before the "rw" open below, which creates the file, so it still
        // tells whether a lock file was already there when tryLock fails.
        boolean lockFileExisted = file.exists();
        try {
            File parentFile = file.getParentFile();
            // A folder carrying the marker written by monitorDataDirectoryExists is refused so a
            // partially recreated folder is not reused as a data location.
            if(hasInvalidMarker(parentFile)) {
                return LockResult.invalidData;
            }
            // A missing folder is created and then checked with DataLocation.canCreateDirectory;
            // failure to create it is reported as cantWrite rather than as an IOException.
            if(!parentFile.exists()) {
                parentFile.mkdirs();
                if(!DataLocation.canCreateDirectory(parentFile)) {
                    return LockResult.cantWrite;
                }
            }
            parentFile.mkdirs();
            // The canonical file is discarded; the call is made only so that an IOException on a
            // misbehaving file system is mapped to cantWrite here.
            parentFile.getCanonicalFile();
            // "rw" creates the lock file if it does not exist; the channel is kept in the static
            // field so the lock taken below stays valid.
            RandomAccessFile dataFile = new RandomAccessFile(file, "rw");
            lockChannel = dataFile.getChannel();
        }
        catch(IOException ex) {
            ActivityLog.error("Data directory lock IOException: " + ex.getMessage());
            return LockResult.cantWrite;
        }
        if(lockChannel == null) {
            ActivityLog.error("Data directory already locked: channel == null");
            return LockResult.alreadyLocked;
        }

        try {
            // tryLock does not block: it returns null when another process holds an overlapping
            // lock and throws on other failures.
            dataLock = lockChannel.tryLock();
        }
        catch(IOException ex) {
            // The channel is closed on failure; dataLock stays null, so releaseLock will not touch
            // it later.
            GeneralUtilities.attemptClose(lockChannel);
            // A lock file that existed before this call is taken to belong to another running
            // copy.
            if(lockFileExisted) {
                ActivityLog.error("Data directory already locked: lock file exists");
                return LockResult.alreadyLocked;
            }
            ex.printStackTrace();
            ActivityLog.error("Data directory lock: IOException. canWrite=" + file.canWrite() + " msg=" + ex.getMessage());
            // With a fresh lock file that can be written, the result is success even though no OS
            // lock is held; otherwise alreadyLocked.
            return file.canWrite() ? LockResult.success : LockResult.alreadyLocked;
        }
        catch(OverlappingFileLockException ex) {
            // Thrown when this JVM already holds a lock on the file, for example when
            // acquireFileLock is called a second time without releaseLock in between;
            // moveDataDirectory relies on this mapping to alreadyLocked.
            ActivityLog.error("Data directory already locked: OverlappingFileLockException: " + ex.getMessage());
            ex.printStackTrace();
            return LockResult.alreadyLocked;
        }

        // A null from tryLock means another process holds the lock.
        if(dataLock == null) {
            ActivityLog.error("Data directory already locked: lock == null");
            return LockResult.alreadyLocked;
        } else {
            return LockResult.success;
        }
    }

    /**
     * Locks the data directory and checks that it can be written to
     * @return result of locking
     */
    private static LockResult lockDataDirectory() {
        // Order of checks: OS lock, then the writable probes, then the verify folder scan. A
        // failure after the lock was taken goes through releaseDataDirectory so the lock is not
        // left held.
        File dataDirectory = DataLocation.getDataDirectory();
        LockResult result = acquireFileLock();
        // Logs the lock outcome together with JVM bitness, Java version and the maximum heap in
        // comma-formatted bytes, e.g. 4,294,967,296.
        ActivityLog.info("lockDataDirectory result=" + result + " for " + dataDirectory +
        ". Running under " + (SystemUtilities.is64BitVM() ? "64" : "32") + " bit Java " + System.getProperty("java.version") + " with max memory=" + StringUtilities.commaFormat(Runtime.getRuntime().maxMemory()));
        // In server mode any lock outcome is overridden to success, so the writable and conflict
        // checks still run.
        if(Geneious.isServer()) {
            result = LockResult.success;
        }
        if (result != LockResult.success) {
            return result;
        }

        // testDataDirectoryWritable returns null when every probe passed and the failing
        // LockResult otherwise.
        LockResult canWriteResult = testDataDirectoryWritable(dataDirectory);
        if(canWriteResult != null) {
            releaseDataDirectory();
            return canWriteResult;
        }

        // A verify folder that cannot be created, written or listed is reported as cantWrite.
        if(!checkConflictFolder(dataDirectory)) {
            releaseDataDirectory();
            return LockResult.cantWrite;
        }
        return result;
    }

    /**
     * Locks and validates the data directory, upgrading its data if needed
     * @param allowBackupPrompt passed on to the upgrade handling
     * @return result of locking
     */
    public static LockResult openDataDirectory(boolean allowBackupPrompt) {
        File dataDirectory = DataLocation.getDataDirectory();
        // A data directory path containing this text returns notEnoughFreeSpace at once, before
        // the directory is listed, locked or probed.
        if(dataDirectory.toString().contains("specialFolderNameThatCausesNotEnoughFreeSpaceFailure")) {
            return LockResult.notEnoughFreeSpace;
        }
        // Counted before locking because locking creates the lock file and adds an entry; with
        // more than one entry the folder counts as holding data, so a folder with a single entry
        // does not.
        String[] existingFiles = dataDirectory.list();
        boolean haveExistingData = dataDirectory.exists() && existingFiles != null && existingFiles.length > 1;
        LockResult result = lockDataDirectory();
        if(result != LockResult.success) {
            return result;
        }
        // Preference reading is forced on for the load below; the previous value is kept so that a
        // failed open can restore it further down.
        boolean allowPreferenceReading = FilePreferencesFactory.isAllowPreferenceReading();
        FilePreferencesFactory.setAllowPreferenceReading(true);
        try {
            // Loads the preferences root; a failure whose root cause is an IOException becomes
            // cantWrite, any other runtime exception propagates to the caller.
            Preferences.userNodeForPackage(DataDirectoryLock.class);
        } catch (RuntimeException e) {
            Throwable cause = ErrorUtilities.getRootCause(e);
            if(cause instanceof IOException) {
                ActivityLog.error("Cannot start " + Geneious.getName() + " due to preference failure.  Reason: " + cause.getMessage());
                return LockResult.cantWrite;
            }
            throw e;
        }
        String dataVersionString = DataLocation.getDataVersion();
        // needsUpgrade uses the full version comparison and requires existing data: an application
        // version above the stored data version sets it, an equal version does not, and an empty
        // folder never does.
        boolean needsUpgrade = haveExistingData && VersionUtilities.compare(AppBuild.getVersion(), dataVersionString) > 0;
        upgradeRequired = needsUpgrade;
        // versionComparison ignores minor version numbers: 0 is passed on to handleVersionUpgrade
        // as sameMinorVersion, and a negative value means the data comes from a newer build than
        // this one.
        int versionComparison = VersionUtilities.compareIgnoringMinorVersionNumbers(AppBuild.getVersion(), dataVersionString);
        // With this flag set the version handling is skipped entirely: license dialogs are
        // initialized, writing is enabled and success is returned without marking or flushing the
        // directory and without enabling verification.
        if(LicenseFlags.skipDataVersionCheck) {
            LicenseDialogs.initialize();
            FilePreferencesFactory.setAllowPreferenceWriting(true);
            return LockResult.success;
        }
        // An upgrade is considered only when preferences were actually loaded from an existing
        // root preferences file; handleVersionUpgrade returns true when the user declined or the
        // move failed.
        if(needsUpgrade && FilePreferencesFactory.isSuccessfullyFoundAndLoadedFromExistingUserRootPreferencesFile()) {
            if(handleVersionUpgrade(versionComparison == 0, dataVersionString, allowBackupPrompt)) {
                result = LockResult.upgradeDeclined;
            }
        } else if(versionComparison < 0) {
            result = LockResult.incompatibleVersion;
            releaseDataDirectory();
        }
        // Only after all checks pass does the location become writable: icon URL cache cleared,
        // directory marked as a data directory and preferences flushed; a flush failure releases
        // the lock and turns the result into cantWrite.
        if(result == LockResult.success) {
            FilePreferencesFactory.setAllowPreferenceWriting(true);
            UtilitiesAccessor.clearIconUrlCache();
            // A headless run outside a servlet does not mark the directory; it is only logged.
            if(Geneious.isHeadless() && !PrivateApiUtilities.isRunningFromServlet()) {
                ActivityLog.info("Thinks this is a debugging version of server");
            } else {
                DataLocation.markDataDirectory(DataLocation.getDataDirectory());
            }
            try {
                DataLocation.flushPreferences();
            } catch (BackingStoreException e) {
                e.printStackTrace();
                releaseDataDirectory();
                result = LockResult.cantWrite;
            }
        }
        // On any failure preference writing is switched off, and reading is switched off again
        // only if it was off before this call.
        if(result != LockResult.success) {
            if(!allowPreferenceReading) {
                FilePreferencesFactory.setAllowPreferenceReading(false);
            }
            FilePreferencesFactory.setAllowPreferenceWriting(false);
        }
        // The legacy Windows lock flag is set only for a successful open that upgraded existing
        // Windows data older than 9.0.0, e.g. data "8.1.6"; every other outcome clears it, so the
        // flag reflects the most recent open.
        if(result == LockResult.success && upgradeRequired && haveExistingData && SystemUtilities.isWindows()
                && VersionUtilities.compareIgnoringMinorVersionNumbers(dataVersionString, "9.0.0") < 0) {
            setLegacyWindowsLock(true);
        } else {
            setLegacyWindowsLock(false);
        }
        // Verification is enabled last, so the background threads start writing verify.dat and
        // polling for the folder only once the directory is fully open.
        if(result == LockResult.success) {
            setVerifyEnabled(true);
        }
        return result;
    }

    /**
     * Name of the lock file created inside the data location.
     */
    public static final String LOCK_FILE_NAME = "application.lock";
    /**
     * Used both as the number of canonical path attempts and as the number of write-and-rename
     * rounds in testDataDirectoryWritable.
     */
    private static final int RETRY_COUNT = 10;
    /**
     * Reported by isLegacyWindowsLock and overwritten on each successful or failed
     * openDataDirectory.
     */
    private static boolean legacyWindowsLock = false;

    /**
     * Sub-folder of the data location that holds only verify.dat; any other entry in it is treated
     * as a foreign file by checkConflictFolder.
     */
    private static final String VERIFY_FOLDER_NAME = "verify";
    private static final String VERIFY_FILE_NAME = "verify.dat";

    static {
        // Write verify.dat every minute
        new Thread("ConflictDetectionTimer") {
            @Override
            public void run() {
                while(true) {
                    // Sleeps a full minute before each write, so the first timestamp from this
                    // thread comes at least a minute after class loading; verifyDataDirectory
                    // itself does nothing while verification is disabled.
                    ThreadUtilities.sleep(60000);
                    // Locks DataLocation.class and then monitorLock inside verifyDataDirectory;
                    // the existence thread takes the same two locks in the same order.
                    synchronized (DataLocation.class) {
                        verifyDataDirectory(DataLocation.getDataDirectory());
                    }
                }
            }
        }.start();

        // Check every 200ms that the data directory still exists
        new Thread("DataDirectoryExistsTimer") {
            @Override
            public void run() {
                while(true) {
                    // Polls every 200 ms; monitorDataDirectoryExists returns immediately while
                    // verification is disabled.
                    ThreadUtilities.sleep(200);
                    synchronized (DataLocation.class) {
                        monitorDataDirectoryExists(DataLocation.getDataDirectory());
                    }
                }
            }
        }.start();
    }

    /**
     * @return true if Windows data older than 9.0 was upgraded
     */
    public static boolean isLegacyWindowsLock() {
        // Reflects the last openDataDirectory call, or whatever setLegacyWindowsLock set after it.
        return legacyWindowsLock;
    }

    /**
     * @param legacyWindowsLock whether a Windows style lock should be used
     */
    public static void setLegacyWindowsLock(boolean legacyWindowsLock) {
        DataDirectoryLock.legacyWindowsLock = legacyWindowsLock;
    }

    private static File getInvalidMarkerFile(File directory) {
        // Marker file whose presence makes acquireFileLock return invalidData for that folder.
        return new File(directory, "invalidGeneiousFolder.txt");
    }

    /**
     * Writes the marker with the content "x"; returns false after logging when the write fails,
     * and both callers in monitorDataDirectoryExists ignore the result.
     */
    private static boolean writeInvalidMarker(File parentFile) {
        try {
            FileUtilities.writeTextToFile(getInvalidMarkerFile(parentFile), "x");
        } catch (IOException e) {
            ActivityLog.error("Can't write to data directory " + parentFile + ": " + e.getMessage());
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private static boolean hasInvalidMarker(File parentFile) {
        return getInvalidMarkerFile(parentFile).exists();
    }

    /**
     * False until openDataDirectory succeeds and false again after releaseLock; read and written
     * only under monitorLock.
     */
    private static boolean verifyEnabled = false;
    /**
     * Serializes verification state changes, verify.dat writes and the existence check with its
     * dialog.
     */
    private final static Object monitorLock = new Object();

    private static void monitorDataDirectoryExists(File dataDirectory) {
        // monitorLock is held for the whole loop including the modal dialog, so setVerifyEnabled
        // and writeVerifyTimestamp wait until the user answers.
        synchronized (monitorLock) {
            if(verifyEnabled) {
                // Loops while DataLocation does not recognize the folder as a data directory;
                // choosing Continue re-checks, so the dialog reappears until the folder is
                // restored.
                while (!DataLocation.dataDirectoryExists(dataDirectory)) {
                    // True means a folder is on disk at the path but is not a recognized data
                    // directory, i.e. something recreated it after the original disappeared.
                    boolean wasPresent = dataDirectory.exists();
                    // A folder that exists but isn't a valid data directory is marked as invalid
                    if (wasPresent && !DataLocation.dataDirectoryExists(dataDirectory)) {
                        // Marks the recreated folder so the next acquireFileLock refuses it.
                        writeInvalidMarker(dataDirectory);
                    }
                    boolean initializedOk = ISeekFrame.IsFinishedInitializing();
                    String problem = "<html><b>Your data location at " + dataDirectory + " can't be found!</b><br><br>" +
                            "Unfortunately " + AppBuild.getName() + " can't handle your data being externally deleted or moved while it's running.";
                    if (wasPresent) {
                        problem += "<br><br>An operation in " + AppBuild.getName() + " was writing a file at the time the data location disappeared, so an invalid and incomplete data folder has been recreated as a side effect of that.";
                    }
                    String warning = problem + "<br><br>";
                    String quit = "Quit";
                    String ok = "Continue";
                    String[] buttons;
                    // Continue is offered only when initialization had finished and the folder is
                    // fully absent; a recreated folder or a failure during startup offers Quit
                    // alone.
                    if (initializedOk && !wasPresent) {
                        // The two incident names tell apart a disappearance after startup from one
                        // during it or one where a folder was recreated.
                        TalkbackIncidentFactory.reportIncident("DataDirectoryDisappearedAfterInitializing");
                        buttons = new String[]{ok, quit};
                        warning += "<b>We strongly recommend restarting " + AppBuild.getName() + "</b>, but if you can restore your data location and then click continue, " + AppBuild.getName() + " might recover, but could still run into problems later.";
                    } else {
                        TalkbackIncidentFactory.reportIncident("DataDirectoryDisappearedWhileInitializing");
                        buttons = new String[]{quit};
                        warning += "You'll need to restart " + AppBuild.getName() + ".";
                    }
                    ActivityLog.error(warning);
                    Dialogs.DialogOptions options = new Dialogs.DialogOptions(buttons, AppBuild.getName() + " Data Missing");
                    options.setDefaultButton(quit);
                    options.setModal(true);
                    // Modal dialog; the returned string is the label of the clicked button,
                    // compared with the Continue label below.
                    String deferredResult = Dialogs.showDialog(options, warning);
                    if (ok.equals(deferredResult)) {
                        // Goes back to the loop condition, which re-checks whether the folder has
                        // been restored.
                        continue;
                    }

                    // Mark a recreated folder as invalid before quitting
                    if (dataDirectory.exists() && !DataLocation.dataDirectoryExists(dataDirectory)) {
                        writeInvalidMarker(dataDirectory);
                    }
                    // Exits without releasing the lock or flushing preferences.
                    System.exit(0);
                }
            }
        }
    }

    private static void setVerifyEnabled(boolean enabled) {
        // Taking monitorLock means this waits for an existence check or dialog that is in
        // progress.
        synchronized (monitorLock) {
            verifyEnabled = enabled;
        }
    }

    /**
     * Writes the verify file if verification is enabled
     * @param dataDirectory the data directory to verify
     */
    public static void verifyDataDirectory(File dataDirectory) {
        synchronized (monitorLock) {
            // Called once a minute by the timer thread; writes are skipped while verification is
            // disabled.
            if(verifyEnabled) {
                writeVerifyTimestamp(dataDirectory);
            }
        }
    }

    /**
     * Rewrites verify.dat with the current System.nanoTime value as text; returns false and logs
     * on failure. This method is not gated by verifyEnabled, which lets checkConflictFolder call
     * it before verification starts.
     */
    public static boolean writeVerifyTimestamp(File dataDirectory) {
        synchronized (monitorLock) {
            File folder = new File(dataDirectory, VERIFY_FOLDER_NAME);
            File file = new File(folder, VERIFY_FILE_NAME);
            try {
                // The verify folder is not created here; a missing folder is reported through the
                // same IOException path as a failed write.
                if(!folder.exists()) {
                    throw new IOException("folder doesn't exist");
                }
                // nanoTime has an arbitrary origin, so the value is not a wall-clock time; it only
                // makes each write different from the last.
                FileUtilities.writeTextToFile(file, "" + System.nanoTime());
            } catch (IOException e) {
                ActivityLog.error("Failed to write to " + file + ": " + e.getMessage() + " dataDirectory.exists=" + dataDirectory.exists() + " folder.exists=" + folder.exists() + " file.exists=" + file.exists());
                e.printStackTrace();
                return false;
            } catch (OutOfMemoryError e) {
                ActivityLog.error("Failed to write to " + file + ": OutOfMemoryError: " + e.getMessage());
                return false;
            }
            return true;
        }
    }

    /**
     * Creates the verify folder, writes a fresh timestamp, then treats every entry other than
     * verify.dat and .DS_Store as a foreign file. Returns false only when the folder cannot be
     * created, written or listed; foreign files are reported and deleted but do not fail the
     * check.
     */
    private static boolean checkConflictFolder(File dataDirectory) {
        File folder = new File(dataDirectory, VERIFY_FOLDER_NAME);
        folder.mkdirs();
        if(!folder.exists()) {
            ActivityLog.error("Invalid data directory: conflict folder missing: " + folder);
            return false;
        }
        if(!writeVerifyTimestamp(dataDirectory)) {
            return false;
        }
        String[] fileNames = folder.list();
        if(fileNames == null) {
            ActivityLog.error("Invalid data directory: conflict folder contents can't be listed: " + folder);
            return false;
        }
        List<String> list = new ArrayList<String>(Arrays.asList(fileNames));
        // .DS_Store is the folder metadata file macOS Finder creates and is not counted as
        // foreign.
        list.remove(".DS_Store");
        list.remove(VERIFY_FILE_NAME);

        if(!list.isEmpty()) {
            // Only the first foreign name is shown to the user and recorded with DataLocation,
            // e.g. with two foreign files only the first listed appears in the dialog.
            String fileName = list.get(0);
            String warning = "<html>" + AppBuild.getName() + " has detected that an unknown file called \"" + folder.getName() + File.separator + fileName + "\" has appeared in your Geneious data location.<br><br>";
            warning += " This may be caused by the use of file synchronization software (e.g. Dropbox or Google drive) on your data location. " +
                    "We strongly advise against this because if these programs are unable to fully synchronize all your data before you " +
                    "use it from another location, you can end up with conflicting files such as this which can lead to data loss and crashes." +
                    "<br><br>" + AppBuild.getName() + " will attempt to delete any problematic files it finds (including this one), but it is not always possible to recover from this situation.<html>";
            ActivityLog.error(warning);
            DataLocation.recordConflictFile(fileName);
            Dialogs.showMessageDialog(warning, "Potential Data Problem");

            // Every foreign file is deleted after the dialog closes; the delete result is not
            // checked.
            for(String unknownFile : list) {
                File file = new File(folder, unknownFile);
                file.delete();
            }
        }

        return true;
    }

    /**
     * Checks to see if it is possible to write to the data directory
     * by testing various file operations
     *
     * @param dataDirectory dataDirectory
     * @return null if we can write here, the failure otherwise
     */
    private static LockResult testDataDirectoryWritable(File dataDirectory) {
        // getUsableSpace returns 0 when the size is unknown, so only a known positive value below
        // 10,000,000 bytes fails: 9,500,000 gives notEnoughFreeSpace, 0 carries on to the write
        // tests.
        long freeSpace = dataDirectory.getUsableSpace();
        if(freeSpace > 0 && freeSpace < 10000000) {
            ActivityLog.error("Invalid data directory: not enough free space: " + freeSpace);
            return LockResult.notEnoughFreeSpace;
        }
        // mkdirs may fail silently, so existence is checked separately.
        dataDirectory.mkdirs();
        if(!dataDirectory.exists()) {
            ActivityLog.error("Invalid data directory: folder doesn't exist: " + dataDirectory);
            return LockResult.cantWrite;
        }
        // A null listing means the folder exists but cannot be read.
        if(dataDirectory.list() == null) {
            ActivityLog.error("Invalid data directory: can't list contents of top level data location: " + dataDirectory);
            return LockResult.cantRead;
        }
        File file = new File(dataDirectory, "testCanWrite.txt");

        try {
            // First write probe; an IOException whose message says the device is full becomes
            // notEnoughFreeSpace, catching a full disk that getUsableSpace did not report.
            FileUtilities.writeTextToFile(file, "testCanWrite");
        }
        catch (IOException ex) {
            ActivityLog.error("Invalid data directory: IOException writing to file 1: " + file + ": " + ex.getMessage());
            ex.printStackTrace();
            if(ex.getMessage() != null && ex.getMessage().contains("No space left on device")) {
                return LockResult.notEnoughFreeSpace;
            }
            return LockResult.cantWrite;
        }

        if(!file.exists()) {
            ActivityLog.error("Invalid data directory: test file doesn't exist 1: " + file);
            return LockResult.cantWrite;
        }
        // Deletes the probe and confirms it is gone, then writes it again below to test recreating
        // a just-deleted file; that second copy stays in place.
        file.delete();
        if(file.exists()) {
            ActivityLog.error("Invalid data directory: test file not deleted: " + file);
            return LockResult.cantWrite;
        }

        String contents = "testCanWriteFile";
        try {
            FileUtilities.writeTextToFile(file, contents);
        }
        catch (IOException ex) {
            ActivityLog.error("Invalid data directory: IOException writing to file 2: " + file + ": " + ex.getMessage());
            ex.printStackTrace();
            return LockResult.cantWrite;
        }

        if(!file.exists()) {
            ActivityLog.error("Invalid data directory: test file doesn't exist 2: " + file);
            return LockResult.cantWrite;
        }

        File subFolder = new File(dataDirectory, "testCanWrite.folder");

        // Clears any test folder left from an earlier run; it must be gone before mkdirs, so a
        // false from mkdirs below means creation failed.
        FileUtilities.deleteDirectory(subFolder, ProgressListener.EMPTY);
        if(subFolder.exists()) {
            ActivityLog.error("Invalid data directory: test folder not deleted 1: " + subFolder);
            return LockResult.cantWrite;
        }

        if(!subFolder.mkdirs()) {
            ActivityLog.error("Invalid data directory: can't make dir: " + subFolder);
            return LockResult.cantWrite;
        }
        if(!subFolder.exists()) {
            ActivityLog.error("Invalid data directory: test folder doesn't exist: " + subFolder);
            return LockResult.cantWrite;
        }

        file = new File(subFolder, "testCanWrite");
        try {
            FileUtilities.writeTextToFile(file, contents);
        }
        catch(IOException ex) {
            ActivityLog.error("Invalid data directory: IOException writing to file 3: " + file + ": " + ex.getMessage());
            ex.printStackTrace();
            return LockResult.cantWrite;
        }
        if(!file.exists()) {
            ActivityLog.error("Invalid data directory: test file doesn't exist 3: " + file);
            return LockResult.cantWrite;
        }
        // "testCanWriteFile" is 16 characters, and its length is compared directly with the file
        // length in bytes.
        if(file.length() != contents.length()) {
            ActivityLog.error("Invalid data directory: Size=" + file.length() + " but expected " + contents.length() + " for " + file);
            return LockResult.cantWrite;
        }

        // Listing the sub-folder confirms that nested folders can be read, reported as cantRead
        // rather than cantWrite.
        if(subFolder.list() == null) {
            ActivityLog.error("Invalid data directory: Can't list contents of data location sub-folder: " + subFolder);
            return LockResult.cantRead;
        }

        file.delete();
        if(file.exists()) {
            ActivityLog.error("Invalid data directory: test file in subfolder not deleted: " + file);
            return LockResult.cantWrite;
        }

        // Deletes the test folder with no deferred retry and checks it is really gone.
        FileUtilities.deleteFileOrDirectory(subFolder, FileUtilities.RetryPolicy.Now);
        if(subFolder.exists()) {
            ActivityLog.error("Invalid data directory: test folder not deleted 2: " + subFolder + " contents:" + Arrays.toString(subFolder.list()));
            return LockResult.cantWrite;
        }

        // Second sub-folder probe for rewrite and recreate cycles and for the local database
        // folder; see testWriteSubFolder.
        if(!testWriteSubFolder(dataDirectory, contents)) {
            return LockResult.cantWrite;
        }

        File file6 = new File(dataDirectory, "testCanonicalPath.txt");
        // The probe file is removed so the canonical path test runs on a path that does not exist;
        // if it cannot be removed the location counts as unwritable.
        file6.delete();
        if(file6.exists()) {
            ActivityLog.error("Invalid data directory: canonical path doesn't exist: " + file6);
            return LockResult.cantWrite;
        }

        // Canonicalizing a non-existent file directly in the data folder must succeed within the
        // retry budget, otherwise the file system counts as badly configured.
        boolean haveCanonicalizableFile = canonicalPathWorks(file6);
        if (!haveCanonicalizableFile) {
            return LockResult.badFileSystem;
        }

        // Checks canonicalization two levels deep, whether or not .localDatabase/index exists.
        File localDatabaseIndexDirectory = new File(dataDirectory, ".localDatabase/index");
        boolean haveCanonicalizableFileIn2Deep = canonicalPathWorks(localDatabaseIndexDirectory);
        if (!haveCanonicalizableFileIn2Deep) {
            return LockResult.badFileSystem;
        }

        // Ten write-rename-read rounds. The name suffix is added only when i % 3 == 0: rounds 0,
        // 3, 6 and 9 use names such as testWriteAndRenameA3.txt and the others share the
        // unsuffixed names, so repeated reuse of the same names is tested too.
        for (int i = 0; i < RETRY_COUNT ;i++) {
            String extra = i % 3 == 0 ? "" + i : "";
            File src = new File(dataDirectory, "testWriteAndRenameA" + extra + ".txt");
            File dest = new File(dataDirectory, "testWriteAndRenameB" + extra + ".txt");
            src.delete();
            dest.delete();
            // Leftovers that cannot be deleted count as cantWrite; mismatches after a write or
            // rename that did succeed count as badFileSystem.
            if(src.exists()) {
                ActivityLog.error("Invalid data directory: test rename fail 1");
                return LockResult.cantWrite;
            }
            if(dest.exists()) {
                ActivityLog.error("Invalid data directory: test rename fail 2");
                return LockResult.cantWrite;
            }

            String contentsToCheck = "GATTACA";
            // Rounds 0 to 5 write the 7-character text; rounds 6 to 9 write it repeated 10,000
            // times, 70,000 characters, to test larger files through the same rename path.
            if (i > 5) {
                contentsToCheck = CharSequenceUtilities.toString(CharSequenceUtilities.repeatedCharSequence(contentsToCheck, 10000));
            }
            try {
                FileUtilities.writeTextToFile(src, contentsToCheck);
            } catch (IOException e) {
                ActivityLog.error("Invalid data directory: test rename fail 3: " + e.getMessage());
                e.printStackTrace();
                return LockResult.cantWrite;
            }
            if(!src.exists()) {
                ActivityLog.error("Invalid data directory: test rename fail 4");
                return LockResult.badFileSystem;
            }
            if (src.length() != contentsToCheck.length()) {
                ActivityLog.error("Invalid data directory: test rename fail 5");
                return LockResult.badFileSystem;
            }

            // Renames with retries; a rename that cannot be done at all is cantWrite, whereas the
            // later checks catch a rename that reports success but leaves the wrong state.
            if(!FileUtilities.renameToWithRetry(src, dest)) {
                ActivityLog.error("Invalid data directory: test rename fail 6");
                return LockResult.cantWrite;
            }

            if(src.exists()) {
                ActivityLog.error("Invalid data directory: test rename fail 7");
                return LockResult.badFileSystem;
            }
            if(!dest.exists()) {
                ActivityLog.error("Invalid data directory: test rename fail 8");
                return LockResult.badFileSystem;
            }
            if (dest.length() != contentsToCheck.length()) {
                ActivityLog.error("Invalid data directory: test rename fail 9");
                return LockResult.badFileSystem;
            }
            try {
                // The renamed file is read back and compared in full, not only by length.
                if (!contentsToCheck.equals(FileUtilities.getTextFromFile(dest))) {
                    ActivityLog.error("Invalid data directory: test rename fail 10");
                    return LockResult.badFileSystem;
                }
            } catch (IOException e) {
                ActivityLog.error("Invalid data directory: test rename fail 11: " + e.getMessage());
                e.printStackTrace();
                return LockResult.badFileSystem;
            }

            // The renamed file is removed at the end of each round; if it survives the file system
            // counts as bad.
            FileUtilities.deleteFileOrDirectory(dest, FileUtilities.RetryPolicy.Now);
            if(dest.exists()) {
                ActivityLog.error("Invalid data directory: test rename fail 12");
                return LockResult.badFileSystem;
            }
        }
        // Null signals that every probe passed; callers treat any non-null value as the failure.
        return null;
    }

    private static boolean canonicalPathWorks(File file6) {
        // Tries getCanonicalPath up to RETRY_COUNT times with a 100 ms pause after each failure,
        // so a path that never resolves costs about one second; the file need not exist.
        boolean canonizable = false;
        // retries a few times with a short pause between attempts
        for(int i = 0; i < RETRY_COUNT && !canonizable; i++) {
            try {
                file6.getCanonicalPath();
                canonizable = true;
            }
            catch(IOException ex) {
                ActivityLog.error("getCanonicalPath(" + file6 + ") failed: " + ex.getMessage());
                ThreadUtilities.sleep(100);
            }
        }
        if(!canonizable) {
            ActivityLog.error("Invalid data directory: canonical path didn't work: " + file6);
            return false;
        }
        return true;
    }

    /**
     * Tests writing, rewriting and deleting a file in a sub-folder of the data directory.
     */
    private static boolean testWriteSubFolder(File dataDirectory, String contents) {

        // Creates testCanWrite.subFolder, then writes, overwrites with one more character, deletes
        // and writes again one file inside it, checking existence and length after each step. The
        // folder and last file are left in place.
        File fileInTestSubFolder2 = new File(dataDirectory, "testCanWrite.subFolder");
        fileInTestSubFolder2.mkdirs();
        if (!fileInTestSubFolder2.exists()) {
            ActivityLog.error("Invalid data directory: testSubFolder2 doesn't exist: " + fileInTestSubFolder2);
            return false;
        }
        File fileInSecondSubFolder = new File(fileInTestSubFolder2, "testCanWrite");

        try {
            FileUtilities.writeTextToFile(fileInSecondSubFolder, contents);
        }
        catch(IOException ex) {
            ActivityLog.error("Invalid data directory: IOException writing to fileInTestSubFolder2: " + fileInSecondSubFolder + ": " + ex.getMessage());
            ex.printStackTrace();
            return false;
        }
        if(!fileInSecondSubFolder.exists()) {
            ActivityLog.error("Invalid data directory: fileInTestSubFolder2 doesn't exist: " + fileInSecondSubFolder);
            return false;
        }
        // Length check against the same 16-character text used by the caller, e.g. a 16-byte file
        // is expected.
        if (fileInSecondSubFolder.length() != contents.length()) {
            ActivityLog.error("Invalid data directory: Size=" + fileInSecondSubFolder.length() + " but expected " + contents.length() + " for " + fileInSecondSubFolder);
            return false;
        }

        // Appending one character makes the overwrite detectable: the file must grow from 16 to 17
        // bytes, not keep its old size.
        contents = contents + "x";

        try {
            FileUtilities.writeTextToFile(fileInSecondSubFolder, contents);
        }
        catch(IOException ex) {
            ActivityLog.error("Invalid data directory: IOException writing to fileInTestSubFolder2 2: " + fileInSecondSubFolder + ": " + ex.getMessage());
            ex.printStackTrace();
            return false;
        }
        if(!fileInSecondSubFolder.exists()) {
            ActivityLog.error("Invalid data directory: fileInTestSubFolder2 doesn't exist 2: " + fileInSecondSubFolder);
            return false;
        }
        if (fileInSecondSubFolder.length() != contents.length()) {
            ActivityLog.error("Invalid data directory: 2 Size=" + fileInSecondSubFolder.length() + " but expected " + contents.length() + " for " + fileInSecondSubFolder);
            return false;
        }


        // After deletion the same path is written again, testing that a just-deleted name can be
        // reused in the sub-folder.
        fileInSecondSubFolder.delete();

        if(fileInSecondSubFolder.exists()) {
            ActivityLog.error("Invalid data directory: fileInTestSubFolder2 not deleted: " + fileInSecondSubFolder);
            return false;
        }


        try {
            FileUtilities.writeTextToFile(fileInSecondSubFolder, contents);
        }
        catch(IOException ex) {
            ActivityLog.error("Invalid data directory: IOException writing to fileInTestSubFolder2 3: " + fileInSecondSubFolder + ": " + ex.getMessage());
            ex.printStackTrace();
            return false;
        }
        if(!fileInSecondSubFolder.exists()) {
            ActivityLog.error("Invalid data directory: fileInTestSubFolder2 doesn't exist 3: " + fileInSecondSubFolder);
            return false;
        }
        if (fileInSecondSubFolder.length() != contents.length()) {
            ActivityLog.error("Invalid data directory: 3 Size=" + fileInSecondSubFolder.length() + " but expected " + contents.length() + " for " + fileInSecondSubFolder);
            return false;
        }

        File localDatabaseDirectory = new File(dataDirectory, ".localDatabase");

        // When the local database folder exists, its probe file is deleted and rewritten to
        // confirm that folder is writable too; the probe is left there afterwards.
        if(localDatabaseDirectory.exists()) {
            File testCanWriteFileInLocalDatabase = new File(localDatabaseDirectory, "testCanWrite.dat");
            if(!FileUtilities.deleteFileOrDirectory(testCanWriteFileInLocalDatabase, true)) {
                ActivityLog.error("Invalid data directory: Can't delete testCanWriteFileInLocalDatabase: " + testCanWriteFileInLocalDatabase);
                return false;
            }
            try {
                FileUtilities.writeTextToFile(testCanWriteFileInLocalDatabase, "testData");
            } catch (IOException e) {
                ActivityLog.error("Invalid data directory: IOException writing to testCanWriteFileInLocalDatabase: " + testCanWriteFileInLocalDatabase + ": " + e.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * @return true if a data upgrade is required and it was declined by the user or failed, otherwise false.
     */
    private static boolean handleVersionUpgrade(boolean sameMinorVersion, String dataVersionString, boolean allowBackupPrompt) {
        // Headless runs never prompt: the same minor version needs no move, otherwise the lock is
        // released and the data is moved without a backup. The return is true when the move
        // failed.
        if(Geneious.isHeadless()) {
            if(sameMinorVersion) {
                return false;
            }
            releaseDataDirectory();
            return !moveDataDirectory(BackupChoice.dontBackup, false, null);
        }
        // The license counts as valid for the upgrade unless it is unavailable only because of the
        // edition check named by this method.
        final boolean licenseValidForUpgrade = !GeneiousLicenseImplementation.licenseUnavailablePurelyBecauseOfTheUltraVersion();
        // With a usable license or a backup prompt, data of the same minor version returns here
        // with no dialog and no frame.
        if(licenseValidForUpgrade || allowBackupPrompt) {
            if(sameMinorVersion) {
                return false;
            }
        }
        JFrame transientFrame = null;
        // Without a backup prompt a borderless transparent frame is shown centered on screen and
        // passed as the owner of the dialogs in this method and in moveDataDirectory; it is
        // disposed on every return path below.
        if(!allowBackupPrompt) {
            transientFrame = new JeblFrame(AppBuild.getName());
            transientFrame.setUndecorated(true);
            transientFrame.getContentPane().setBackground(new Color(0, 0, 0, 0));
            GuiUtils.applyFrameSettings(transientFrame);
            transientFrame.setLocationRelativeTo(null);
            transientFrame.setVisible(true);
            transientFrame.toFront();
        }

        String expiredMessage = "";
        String title = "Welcome to " + AppBuild.getWelcomeName() + (VersionChecks.isBeta() ? " Beta" : "");
        final boolean licenseExpired;
        // The expired-license text and warning icon are used only when the license does not cover
        // the upgrade and no backup prompt was requested.
        if(!licenseValidForUpgrade && !allowBackupPrompt) {
            String purchaseLink = AppBuild.purchaseLinks.getUpgradeUrl();
            expiredMessage += "<b>License expired</b><br>" + (VersionChecks.isBeta() ? "You can use the beta for a limited period, but after that, f" : "Your license doesn't allow upgrade to " + AppBuild.getMajorName() + ". F") + "eatures will be " +
                    License.restrictedName(false) + " until you <a href=\"" + purchaseLink + "\">purchase an upgrade</a> or <a href=\"" + ChangeCounter.getTrialUrl() + "\">request a trial</a>.<br><br>";
            licenseExpired = true;
        }
        else {
            licenseExpired = false;
        }
        // Same minor version needs no move in any remaining case; the frame created above is
        // disposed first.
        if(sameMinorVersion) {
            if(transientFrame != null) {
                transientFrame.dispose();
            }
            return false;
        }
        String ok = "Continue";
        // The second button reads Cancel when backups were prompted for and Quit otherwise; either
        // one leads to a null choice.
        String cancel = allowBackupPrompt? "Cancel" : "Quit";
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[] {ok, cancel}, title, transientFrame, licenseExpired ? Dialogs.DialogIcon.WARNING : Dialogs.DialogIcon.QUESTION);
        String dataVersion = getMajorMinorVersion(dataVersionString);
        String msg = (allowBackupPrompt ? "This" : "Your") + " data needs to be upgraded, meaning " + AppBuild.getDisplayName(dataVersion, true) + " will no longer be able to access it.";
        boolean isBetaAllowingBackups = false;
        // Beta builds outside tests, opened without a backup prompt and with a trial available,
        // offer a choice between copying the old data and starting an empty database instead of
        // the backup checkbox.
        if (!TestGeneious.isRunningTest() && VersionChecks.isBeta()) {
            if (!allowBackupPrompt && AppBuild.isTrialAvailable()) {
                isBetaAllowingBackups = true;
                msg += "<br><br>Because this is a beta, your " + dataVersion + " data will be backed up automatically. Choose which data you want to use with " + AppBuild.getDataFolderName() + ":";
            }
        }
        msg = expiredMessage + msg;

        // AtomicReferences carry the choice and the optional opt-in checkbox out of the Runnable,
        // whose captured locals must be effectively final.
        final AtomicReference<BackupChoice> backupChoice = new AtomicReference<BackupChoice>();
        final AtomicReference<JCheckBox> shouldEnableUsageTrackingRef = new AtomicReference<JCheckBox>();
        final boolean allowBackupChoice = isBetaAllowingBackups;
        String finalMsg = msg;
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                final JComponent labelPanel = Dialogs.createTextComponentForDialog(finalMsg, true, options);
                OptionsPanel optionsPanel = new OptionsPanel(true, false);
                optionsPanel.addSpanningComponent(labelPanel);
                // The usage tracking opt-in box is added only if that prompt has not been shown
                // before; its state is applied after the move.
                if(!UsageTrackingSettings.wasPromptShown()) {
                    JCheckBox shouldEnableUsageTracking = UsageTrackingSettings.createOptInCheckBox();
                    shouldEnableUsageTrackingRef.set(shouldEnableUsageTracking);
                }
                if (allowBackupChoice) {
                    JRadioButton backupButton = new JRadioButton("Copy my " + dataVersion + " data", true);
                    JRadioButton newDbButton = new JRadioButton("New empty database", false);
                    ButtonGroup buttonGroup = new ButtonGroup();
                    buttonGroup.add(backupButton);
                    buttonGroup.add(newDbButton);
                    optionsPanel.addSpanningComponent(backupButton, false, GridBagConstraints.WEST);
                    optionsPanel.addSpanningComponent(newDbButton, false, GridBagConstraints.WEST);
                    if(shouldEnableUsageTrackingRef.get() != null) {
                        optionsPanel.addGap();
                        optionsPanel.addSpanningComponent(shouldEnableUsageTrackingRef.get(), false, GridBagConstraints.WEST);
                    }
                    String result = Dialogs.showDialog(options, optionsPanel);
                    if (result.equals(ok)) {
                        // Continue maps to backup or newDatabase from the radio buttons; any other
                        // answer leaves the choice null.
                        backupChoice.set(backupButton.isSelected() ? BackupChoice.backup : BackupChoice.newDatabase);
                    } else {
                        backupChoice.set(null);
                    }
                } else {
                    JCheckBox backupCheckbox = new JCheckBox("<html>Keep a backup <font color=\"gray\">(for " + AppBuild.getDisplayName(dataVersion, true) + ")</font></html>", true);
                    optionsPanel.addSpanningComponent(backupCheckbox, false, GridBagConstraints.WEST);
                    if(shouldEnableUsageTrackingRef.get() != null) {
                        optionsPanel.addGap();
                        optionsPanel.addSpanningComponent(shouldEnableUsageTrackingRef.get(), false, GridBagConstraints.WEST);
                    }
                    String result = Dialogs.showDialog(options, optionsPanel);
                    if (result.equals(ok)) {
                        // With the checkbox, Continue maps to backup or dontBackup.
                        backupChoice.set(backupCheckbox.isSelected() ? BackupChoice.backup : BackupChoice.dontBackup);
                    } else {
                        backupChoice.set(null);
                    }
                }
            }

        });

        // A null choice means the user cancelled or quit: the lock is released and true reports
        // the upgrade as declined.
        if (backupChoice.get() == null) {
            releaseDataDirectory();
            if(transientFrame != null) {
                transientFrame.dispose();
            }
            return true;
        }
        // The lock is released before moving because moveDataDirectory copies or renames the
        // folder and takes the lock again itself.
        releaseDataDirectory();
        boolean goodResult = moveDataDirectory(backupChoice.get(), allowBackupPrompt, transientFrame);
        if(transientFrame != null) {
            transientFrame.dispose();
        }
        // The opt-in setting is stored after the move, whether or not the move succeeded.
        if(shouldEnableUsageTrackingRef.get() != null) {
            UsageTrackingSettings.setEnabled(shouldEnableUsageTrackingRef.get().isSelected());
            UsageTrackingSettings.markDisplayed();
        }
        // moveDataDirectory returns true on success, and this method returns true on failure,
        // hence the inversion.
        return !goodResult;
    }

    /**
     * Keeps the leading major.minor of a three-part version: "9.1.8" gives "9.1" and "10.2.0-beta"
     * gives "10.2", since only the start is anchored; a string without three numeric parts, such
     * as "9.1", is returned unchanged.
     */
    public static String getMajorMinorVersion(String dataVersionString) {
        String dataVersion = dataVersionString;
        Pattern versionRegex = Pattern.compile("^(\\d+\\.\\d+)\\.\\d+");
        Matcher matcher = versionRegex.matcher(dataVersionString);
        if(matcher.find()) {
            dataVersion = matcher.group(1);
        }
        return dataVersion;
    }

    /**
     * backup keeps a copy of the old data, dontBackup upgrades without a copy, newDatabase starts
     * an empty folder and leaves the old one untouched.
     */
    private enum BackupChoice {
        backup,
        dontBackup,
        newDatabase
    }

    private static boolean moveDataDirectory(BackupChoice backupChoice, boolean allowBackupPrompt, JFrame transientFrame) {
        // The current folder is kept in use only when a backup was prompted for and chosen; then
        // the copy is named "<current name> backup". In every other case a new folder named by
        // DataLocation is created or renamed to, and may become the live location.
        boolean replaceCurrent = !allowBackupPrompt || !backupChoice.equals(BackupChoice.backup);
        File currentDirectory = DataLocation.getDataDirectory();
        String newDirName = DataLocation.getDataDirectoryName(false);
        if(!replaceCurrent) {
            newDirName = currentDirectory.getName() + " backup";
        }
        // The frame exists only on the path without a backup prompt, so with a backup prompt no
        // progress frame or success dialog is shown and the success text is logged.
        boolean haveGui = transientFrame != null && !Geneious.isHeadless();
        File parentFile = currentDirectory.getParentFile();
        // A data folder at a drive root has no parent to place a copy in; backup and newDatabase
        // ask whether to continue, dontBackup returns true, and nothing is moved in either case.
        if(parentFile == null) {
            String msg = "because your existing data folder is at the root of a hard drive. Earlier versions of " + AppBuild.getName() + " will not be able to access this data folder if you continue now. It is recommended to manually back up your data before proceeding.";
            boolean result = true;
            if (backupChoice.equals(BackupChoice.backup)) {
                result = Dialogs.showContinueCancelDialog(AppBuild.getName() + " can't create a backup of your data " + msg, "Can't create backup", transientFrame, Dialogs.DialogIcon.WARNING);
            } else if (backupChoice.equals(BackupChoice.newDatabase)) {
                result = Dialogs.showContinueCancelDialog(AppBuild.getName() + " can't create a new empty database " + msg, "Can't create new empty database", transientFrame, Dialogs.DialogIcon.WARNING);
            }
            return result;
        } else {
            File newDirectory = new File(parentFile, newDirName);
            // Finds a free name by suffixing from 2: if "Data backup" exists, "Data backup 2" is
            // tried, then "Data backup 3", because num is incremented before use.
            int num = 1;
            while(newDirectory.exists()) {
                newDirectory = new File(parentFile, newDirName + " " + ++num);
            }
            final String successText;
            ActivityLog.info("moveDataDirectory from " + currentDirectory + " to " + newDirectory + " backupChoice=" + backupChoice);
            if (backupChoice.equals(BackupChoice.backup)) {
                newDirectory.mkdirs();
                try {
                    ProgressListener progress = haveGui ? new ProgressFrame("Backing up data", "") : ProgressFrame.EMPTY;
                    FileUtilities.copyDirectory(currentDirectory, newDirectory, false, progress);
                    // A cancelled copy deletes the partial folder, releases the lock and reports
                    // failure.
                    if(progress.isCanceled()) {
                        FileUtilities.deleteDirectory(newDirectory, new ProgressFrame("Backup canceled", "Cleaning up...."));
                        releaseDataDirectory();
                        return false;
                    }
                }
                catch (IOException e) {
                    ActivityLog.error("backup failed: " + e.getMessage() + " currentDirectory.exists=" + currentDirectory.exists() + " newDirectory.exists=" + newDirectory.exists() + " haveGui=" + haveGui);
                    // After a failed copy the partial folder is deleted; headless runs continue
                    // without asking.
                    FileUtilities.deleteDirectory(newDirectory, ProgressListener.EMPTY);
                    boolean keepGoing = true;
                    if(haveGui) {
                        String msg = AppBuild.getName() + " failed to create a backup of your data. Do you wish to continue (and lose the ability to downgrade)?\n\nDetails: " + e.getMessage();
                        String result = Dialogs.showDialog(new Dialogs.DialogOptions(new String[] {"Continue", "Quit"}, "Backup Failed", transientFrame, Dialogs.DialogIcon.WARNING), msg);
                        keepGoing = "Continue".equals(result);
                    }
                    if(!keepGoing) {
                        releaseDataDirectory();
                        return false;
                    } else {
                        // Continuing after a failed backup stays on the original folder: it is
                        // re-marked and locked again, with alreadyLocked accepted, and the method
                        // returns before the success message and the final lockDataDirectory.
                        DataLocation.markDataDirectory(currentDirectory);
                        LockResult result = acquireFileLock();
                        if(result != LockResult.success && result != LockResult.alreadyLocked) {
                            Dialogs.showMessageDialog("Failed to lock original data location: " + result.getMessage(), "Data location Lock Failed", transientFrame, Dialogs.DialogIcon.ERROR);
                            return false;
                        }
                        return true;
                    }
                }
                // With a backup prompt the copy is only a backup and the current folder stays
                // live; otherwise the new copy becomes the data location and the original folder
                // is left as the backup.
                if(allowBackupPrompt) {
                    successText = "Your data was successfully backed up to " + newDirectory;
                }
                else {
                    DataLocation.useDataDirectory(newDirectory);
                    successText = "Your data was successfully backed up.\n\nIf you wish to downgrade in future, any changes you make in the new version will be lost.\n\nIf you decide to continue using this version you can safely delete the backup from " + currentDirectory;
                }
            } else if (backupChoice.equals(BackupChoice.newDatabase)) {
                // The loop above guarantees the folder did not exist, so a false from mkdirs means
                // it could not be created.
                if (!newDirectory.mkdirs()) {
                    Dialogs.showMessageDialog(AppBuild.getName() + " failed to create a new database at " +
                            newDirectory.getAbsolutePath() + ".\n\nPlease ensure that " +
                            newDirectory.getParentFile().getAbsolutePath() + " is writable and try again. " +
                            "If the problem persists, please contact support@vendor.example.", "Failed to Create Database", transientFrame, Dialogs.DialogIcon.ERROR);
                    return false;
                }
                DataLocation.useDataDirectory(newDirectory);
                successText = "Your new database has been created.";
            } else {
                // Without a backup and with a prompt, the data stays in place and is upgraded
                // there.
                if(allowBackupPrompt) {
                    successText = "Your data has been upgraded for this version of " + AppBuild.getName() + ".";
                }
                else {
                    newDirectory.getParentFile().mkdirs();
                    // Renames the current folder to the new name so the old path is left empty; if
                    // the rename fails the current folder is re-marked and kept in use.
                    if(!currentDirectory.renameTo(newDirectory)) {
                        DataLocation.markDataDirectory(currentDirectory);
                        successText = "Your data has been upgraded for this version of " + AppBuild.getName() + ".\n\nIf you downgrade, the previous version of " + AppBuild.getName() + " will not be able to access your data.";
                    }
                    else {
                        DataLocation.useDataDirectory(newDirectory);
                        successText = "Your data has been upgraded for this version of " + AppBuild.getName() + ".\n\nIf you downgrade, the previous version of " + AppBuild.getName() + " will start with no data.";
                    }
                }
            }
            if(haveGui) {
                Dialogs.showMessageDialog(successText, "Message", transientFrame, Dialogs.DialogIcon.INFORMATION);
            }
            else {
                ActivityLog.info(successText);
            }
            // Locks whichever folder is now the data location and reruns the writable and
            // verify-folder checks; a failure here makes handleVersionUpgrade report the upgrade
            // as declined.
            LockResult result = lockDataDirectory();
            if(result != LockResult.success) {
                Dialogs.showMessageDialog("Failed to lock new data location: " + result.getMessage(), "New Data location Lock Failed", transientFrame, Dialogs.DialogIcon.ERROR);
                return false;
            }
            return true;
        }
    }
}
