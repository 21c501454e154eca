/*
 * Guards the application's data directory so that only one running copy works in it, and checks
 * that the folder really works before anything else uses it. checkAndLockDataDirectory gets an
 * exclusive lock on a lock file through lockDataDirectory and acquireFileLock. It then runs write,
 * rename, read and canonical-path probes and clears unexpected files from the verify folder. When
 * the stored user version is older, it offers to back up, move or upgrade the data through
 * promptDataUpgrade and moveDataDirectory. Two background threads from the static block share the
 * lockHeld flag under stateMonitor: one rewrites a verify file each minute, and the other checks
 * five times a second that the folder is still valid.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logging.ApplicationLog;
import com.nordedex.geneious.common.talkback.client.TalkbackIncidentFactory;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.sequence.OpenFilesManagerAccessor;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.publicapi.utilities.UtilitiesAccessor;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.LicenseFlags;
import com.nordedex.iseek.license.LicenseStartupActions;
import com.nordedex.utilities.DataDirectoryUtilities;
import com.nordedex.utilities.FilePreferencesFactory;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.VersionNumberUtilities;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JCheckBox;
import javax.swing.JFrame;

import jebl.util.ProgressListener;

import org.virion.jam.framework.JeblFrame;

/**
 *
 * Expected usage of this class:
 *
 *  1) To test to see if data directory can be locked - call:
 *  checkAndLockDataDirectory();
 *
 *  2) When it's definitely time to release the lock, call:
 *  unlockDataDirectory();
 */
public class DataDirectoryLock {
    /**
     * Lock held on lockChannel while this process owns the data directory, or null when none was
     * obtained; releaseLock treats non-null as the sign that there is a lock to release and a
     * channel to close.
     */
    private static FileLock lockChannelLock;
    /**
     * Read-write channel on the lock file, opened by acquireFileLock. It has to stay open for as
     * long as lockChannelLock is held, because closing a FileChannel releases the locks taken
     * through it.
     */
    private static FileChannel lockChannel;
    /**
     * Set by checkAndLockDataDirectory when the folder held more than one entry before locking and
     * the running version compares newer than the stored user version.
     */
    private static boolean upgradeRequired = false;
    /**
     * File name of the lock, resolved inside the current data directory by getLockFile.
     */
    public static final String lockFileName = "application.lock";
    /**
     * Number of write, rename, read and delete rounds that checkDataDirectoryWritable runs.
     */
    private static final int maxAttempts = 10;
    /**
     * Set true only after a successful lock where a non-trivial folder needing an upgrade came
     * from a version before 9.0.0 on Windows; reset to false on every other call that reaches the
     * end of checkAndLockDataDirectory.
     */
    private static boolean legacyUpgrade = false;
    /**
     * Sub-folder that holds verify.dat. Any other file found in it when the lock is taken is
     * treated as a conflict and deleted by checkConflictFolder.
     */
    private static final String verifyFolderName = "verify";
    private static final String verifyFileName = "verify.dat";

    /**
     * Guards lockHeld and serialises verify-file writes and the missing-folder check with changes
     * to the lock state.
     */
    private static final Object stateMonitor = new Object();
    /**
     * True only from the end of a successful checkAndLockDataDirectory until the next releaseLock;
     * both background threads do nothing while it is false.
     */
    private static boolean lockHeld = false;

    static {
        // With background checking disabled no watcher threads start, so neither the
        // minute-by-minute verify write nor the missing-folder dialog ever happens.
        if(!Utils.isBackgroundCheckingDisabled()) {
            Thread thread = new Thread("ConflictDetectionTimer") {
                @Override
                public void run() {
                    do {
                        ThreadUtilities.sleep(60 * 1000);   // sleep for one minute
                        // Both threads take the DataDirectoryUtilities class monitor before
                        // stateMonitor. Other code that takes both monitors should use the same
                        // order to avoid deadlock.
                        synchronized(DataDirectoryUtilities.class) {
                            verifyWritable(DataDirectoryUtilities.getDataDirectory());
                        }
                    } while(true);
                }
            };
            thread.start();
            Thread existsThread = new Thread("DataDirectoryExistsTimer") {
                @Override
                public void run() {
                    do {
                        // A 200 ms poll notices a deleted or moved data folder within a fraction
                        // of a second; the check itself costs little when lockHeld is false.
                        ThreadUtilities.sleep(200);
                        synchronized(DataDirectoryUtilities.class) {
                            watchDataDirectory(DataDirectoryUtilities.getDataDirectory());
                        }
                    } while(true);
                }
            };
            existsThread.start();
        }
    }

    private DataDirectoryLock() {
    }

    /**
     * Outcome of a lock attempt. Each constant carries the user-facing text returned by
     * getMessage, built from the application name when the enum is first loaded.
     */
    public enum LockResult {
        success("Success"),
        alreadyLocked("Another copy of "+ApplicationInfo.getApplicationName()+" is already using this data location.\n" +
                "\n" +
                "A data location can only be used by one copy of "+ApplicationInfo.getApplicationName()+" at a time. "+ApplicationInfo.getApplicationName()+" " +
                "may already be running on your computer or somebody else may be using the same data location if it is stored on a network drive."),
        invalidData("This is not a valid "+ApplicationInfo.getApplicationName()+" data folder"),
        incompatibleVersion("The data location contains data from a newer version of "+ApplicationInfo.getApplicationName()+" that can no longer be accessed by this version of "+ApplicationInfo.getApplicationName()+"."),
        upgradeDeclined("Chose not to upgrade the data to the newer version of "+ApplicationInfo.getApplicationName()+"."),
        cantWrite(ApplicationInfo.getApplicationName()+" is unable to write data to that location, probably because you do not have sufficient permissions or you are out of disk space. " +
                "Contact your system administrator or try another location.\n" +
                "\n" +
                "If you store your data on an external drive make sure the drive is connected before starting "+ApplicationInfo.getApplicationName()+"."),
        cantRead(ApplicationInfo.getApplicationName()+" is unable to read the contents of that location, probably because you do not have sufficient permissions. " +
                "Contact your system administrator or try another location."),
        badFileSystem("Most likely this is a network drive that is badly configured and would probably cause data loss and/or crashes " +
                "if "+ApplicationInfo.getApplicationName()+" tried to work with it.\n\nYou should put your data folder on a local disk drive and make regular backups to the network drive instead."),
        /**
         * The 10 MB in this text matches the 10 * 1000 * 1000 byte threshold in
         * checkDataDirectoryWritable.
         */
        notEnoughFreeSpace("There is less than 10 MB of available disk space on this drive. You'll need to free up some space before "+ApplicationInfo.getApplicationName()+
        " can work with it.");

        public String getMessage() {
            return message;
        }

        private final String message;

        LockResult(String message) {
            this.message = message;
        }
    }

    /**
     * Resolved through DataDirectoryUtilities on each call instead of being cached, so the path
     * follows whichever data directory is current at the time.
     */
    static File getLockFile() {
        return DataDirectoryUtilities.getDataFile(lockFileName);
    }

    /**
     * Full give-up of the directory: drops the file lock, then stops preference writes and closes
     * the open files. releaseLock(false) prints its own failures, so the catch here only satisfies
     * the checked exception.
     */
    public static void unlockDataDirectory() {
        try {
            releaseLock(false);
            FilePreferencesFactory.setAllowPreferenceWriting(false);
            OpenFilesManagerAccessor.closeAllOpenFiles();
        }
        catch(IOException e) {
            // we don't care we failed to release the lock
        }
    }

    /**
     * Clears lockHeld first, so the watcher threads stop checking before the lock and the lock
     * file go away. With throwError true an IOException is rethrown after lockHeld is already
     * false; with false it is only printed. The lock file is deleted whether or not a lock was
     * held.
     */
    public static void releaseLock(boolean throwError) throws IOException {
        setLockHeld(false);
        try {
            // Only the lock reference is nulled here; lockChannel keeps pointing to the closed
            // channel until the next acquireFileLock replaces it.
            if(lockChannelLock != null) {
                lockChannelLock.release();
                lockChannelLock = null;
                lockChannel.close();
            }
            getLockFile().delete();
        }
        catch(IOException e) {
            if(throwError) {
                throw e;
            }
            e.printStackTrace();
        }
    }

    /**
     * Prepares the data folder (initialising it when missing or empty), opens the lock file and
     * tries a non-blocking exclusive lock. It returns success, alreadyLocked, invalidData or
     * cantWrite, and leaves lockChannel and lockChannelLock set for releaseLock.
     */
    private static LockResult acquireFileLock() {
        boolean lockFileExisted;
        File lockFile = getLockFile();
        if(lockFile.getParent().startsWith("/Volumes") && SystemUtilities.isMac() && lockFile.getParentFile().getParentFile().getParentFile() != null) {      // on OSX find the top level volume folder (e.g. "/Volumes/MyDisk") so we can check that it exists
                File firstLevelVolumeFolder = lockFile.getParentFile();
                // Climbs until the folder sits directly under /Volumes. From /Volumes/MyDisk/Data,
                // one step gives /Volumes/MyDisk, whose parent's parent is the root and whose next
                // parent is null, so the loop stops there.
                while(firstLevelVolumeFolder.getParentFile().getParentFile().getParentFile() != null) {
                    firstLevelVolumeFolder = firstLevelVolumeFolder.getParentFile();
                }
                assert firstLevelVolumeFolder.getParent().equals("/Volumes");
                // An unmounted drive is reported as cantWrite before the mkdirs calls below could
                // create the same path on the boot disk.
                if(!firstLevelVolumeFolder.exists()) {
                    ApplicationLog.error("Invalid data directory: folder doesn't exist: "+firstLevelVolumeFolder);
                    return LockResult.cantWrite;
                }
        }
        // Recorded before the channel is opened, because opening with "rw" creates the file. It is
        // later used to decide whether a lock failure means someone else has the directory.
        lockFileExisted = lockFile.exists();
        File parentFile = lockFile.getParentFile();
        // The marker is written by watchDataDirectory when a folder reappears only partly rebuilt;
        // such a folder is refused until the marker is removed.
        if(hasInvalidFolderMarker(parentFile)) {
            return LockResult.invalidData;
        }
        // A missing folder is created and initialised, and so is an existing empty one. A folder
        // whose listing returns null is left for the later read checks.
        if(!parentFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            parentFile.mkdirs();
            boolean ok = DataDirectoryUtilities.initializeDataDirectory(parentFile);
            if(!ok) {
                return LockResult.cantWrite;
            }
        }
        else {
            String[] files = parentFile.list();
            if(files != null && files.length == 0) {
                boolean ok = DataDirectoryUtilities.initializeDataDirectory(parentFile);
                if(!ok) {
                    return LockResult.cantWrite;
                }
            }
        }

        //noinspection ResultOfMethodCallIgnored
        parentFile.mkdirs();
        try {
            //noinspection ResultOfMethodCallIgnored
            parentFile.getCanonicalFile();
            // The RandomAccessFile is not kept, because the channel holds the file open. Opening
            // in "rw" mode creates the lock file if it is absent.
            lockChannel = new RandomAccessFile(lockFile, "rw").getChannel();
        }
        catch(IOException e) {
            ApplicationLog.error("Data directory lock IOException: "+e.getMessage());
            return LockResult.cantWrite;
        }
        if(lockChannel == null) {
            ApplicationLog.error("Data directory already locked: channel == null");
            return LockResult.alreadyLocked;
        }
        try {
            // tryLock returns null at once when another program holds the lock. It throws
            // OverlappingFileLockException when this JVM already holds an overlapping lock, for
            // example after a second acquire without releaseLock.
            lockChannelLock = lockChannel.tryLock();
        }
        catch(IOException e) {
            GeneralUtilities.attemptClose(lockChannel);
            if(lockFileExisted) {    // the lock file was already there, so assume someone else is using the data directory
                ApplicationLog.error("Data directory already locked: lock file exists");
                return LockResult.alreadyLocked;
            }
            else {
                e.printStackTrace();
                // For a newly created lock file the result rests on writability alone: writable
                // gives success with lockChannelLock left null, and anything else gives
                // alreadyLocked.
                boolean writable = lockFile.canWrite();
                ApplicationLog.error("Data directory lock: IOException. canWrite="+writable+" msg="+e.getMessage());
                return writable ? LockResult.success : LockResult.alreadyLocked;
            }

        }
        catch(OverlappingFileLockException e) {
            ApplicationLog.error("Data directory already locked: OverlappingFileLockException: "+e.getMessage());
            e.printStackTrace();
            return LockResult.alreadyLocked;
        }
        if(lockChannelLock == null) {
            ApplicationLog.error("Data directory already locked: lock == null");
            return LockResult.alreadyLocked;
        }
        return LockResult.success;
    }


    /**
     * Takes the file lock, logs the JVM details, then probes writability and the verify folder.
     * Any probe failure calls unlockDataDirectory before returning, so a failed call does not keep
     * the lock.
     */
    private static LockResult lockDataDirectory() {
        File dataDirectory = DataDirectoryUtilities.getDataDirectory();
        LockResult result = acquireFileLock();
        ApplicationLog.info("lockDataDirectory result="+result+" for "+dataDirectory+". Running under "+(SystemUtilities.is64BitVM() ? "64" : "32")+" bit Java "+ System.getProperty("java.version")+" with max memory="+ StringUtilities.commaFormat(Runtime.getRuntime().maxMemory()));
        // On a server every lock outcome, including alreadyLocked, is replaced by success, so the
        // probes below always run there.
        if(Geneious.isServer()) {
            result = LockResult.success;
        }

        if (result != LockResult.success) {
            return result;
        }


        // A null result means every probe passed; any other value is the reason the directory is
        // unusable.
        LockResult writableResult = checkDataDirectoryWritable(dataDirectory);
        if (writableResult != null) {
            unlockDataDirectory();
            return writableResult;
        }
        else if(!checkConflictFolder(dataDirectory)) {
            unlockDataDirectory();
            return LockResult.cantWrite;
        }

        return result;
    }

    /**
     * Locks the data directory and, if the data comes from an older version, offers to upgrade it.
     * @param promptIfUpgradeAvailable passed on to the data upgrade prompt; when true no loading frame is shown
     * @return the result of locking, e.g. LockResult.success, LockResult.alreadyLocked or LockResult.upgradeDeclined.
     */
    public static LockResult checkAndLockDataDirectory(boolean promptIfUpgradeAvailable) {
        // Locks the folder, loads preferences, compares versions and either accepts, offers an
        // upgrade or refuses. On every failure path after locking, preference writing is switched
        // off and reading is restored to its earlier setting.
        File dataDirectory = DataDirectoryUtilities.getDataDirectory();
        // A data path containing this exact folder name returns notEnoughFreeSpace without
        // touching the disk.
        if(dataDirectory.toString().contains("specialFolderNameThatCausesNotEnoughFreeSpaceFailure")) {
            return LockResult.notEnoughFreeSpace;
        }
        String[] files = dataDirectory.list();
        // Counted before locking, because locking initialises an empty folder and adds the lock
        // file and verify folder. For example, a folder holding one file counts as trivial and is
        // never offered an upgrade.
        boolean nonTrivial = dataDirectory.exists() && files != null && files.length > 1;
        LockResult result = lockDataDirectory();
        if(result != LockResult.success) {
            return result;
        }
        // The earlier reading permission is saved so it can be put back if this call fails.
        boolean allowPreferenceReading = FilePreferencesFactory.isAllowPreferenceReading();
        FilePreferencesFactory.setAllowPreferenceReading(true);
        try {
            // Touching the preferences node forces the preferences to load now. An IOException at
            // the root cause becomes cantWrite, and any other runtime failure is rethrown.
            Preferences.userNodeForPackage(DataDirectoryLock.class);
        }
        catch(RuntimeException e) {
            Throwable cause = ErrorUtilities.getRootCause(e);
            if(cause instanceof IOException) {
                ApplicationLog.error("Cannot start "+ Geneious.getName()+" due to preference failure.  Reason: "+cause.getMessage());
                return LockResult.cantWrite;
            }
            throw e;
        }
        String userVersion = DataDirectoryUtilities.getUserVersion();
        // This local shadows the field of the same name and is copied into it on the next line.
        // For example, application 10.1.0 against stored 9.1.2 compares greater than zero, so an
        // upgrade is required if the folder was non-trivial.
        boolean upgradeRequired =  nonTrivial && VersionNumberUtilities.compare(ApplicationInfo.getVersion(), userVersion) > 0 ;
        DataDirectoryLock.upgradeRequired = upgradeRequired;
        // Zero means the two versions match when minor numbers are ignored, which makes
        // promptDataUpgrade return at once without a prompt. A negative value means the data comes
        // from a newer version.
        int minorVersionCompare = VersionNumberUtilities.compareIgnoringMinorVersionNumbers(ApplicationInfo.getVersion(), userVersion);

        // The bypass flag skips the upgrade prompt, the version save, markDataDirectoryInUse and
        // the legacy and lockHeld updates below.
        if(LicenseFlags.bypassDataUpgrade) {
            LicenseStartupActions.perform();
            FilePreferencesFactory.setAllowPreferenceWriting(true);
            return LockResult.success;
        }

        // An upgrade is offered only when an existing preferences file was really found and
        // loaded. Otherwise, data from a newer version is refused and the lock is released.
        if(upgradeRequired && FilePreferencesFactory.isSuccessfullyFoundAndLoadedFromExistingUserRootPreferencesFile()) {
            // promptDataUpgrade returns true when the user declined or the move failed; by then it
            // has already released the lock itself.
            if(promptDataUpgrade(minorVersionCompare == 0, userVersion, promptIfUpgradeAvailable)) {
                result = LockResult.upgradeDeclined;
            }
        }
        else if(minorVersionCompare < 0) {
            result = LockResult.incompatibleVersion;
            unlockDataDirectory();
        }

        // On acceptance, preference writing is enabled and the folder is marked in use, except for
        // a headless run outside a servlet. The current version is then saved; if that save fails,
        // the lock is released and the result becomes cantWrite.
        if(result == LockResult.success) {
            FilePreferencesFactory.setAllowPreferenceWriting(true);
            UtilitiesAccessor.clearIconUrlCache();
            if (Geneious.isHeadless() && !PrivateApiUtilities.isRunningFromServlet()) {
                ApplicationLog.info("Thinks this is a debugging version of server");
            }
            else {
                DataDirectoryUtilities.markDataDirectoryInUse(DataDirectoryUtilities.getDataDirectory());
            }
            try {
                DataDirectoryUtilities.saveVersion();
            }
            catch(BackingStoreException e) {
                e.printStackTrace();
                // if we can't save the version the data location can't be used
                unlockDataDirectory();
                result = LockResult.cantWrite;
            }
        }
        // Reading is switched back off only if it was off before this call, so a caller that had
        // enabled reading keeps it.
        if(result != LockResult.success) {
            if(!allowPreferenceReading) {
                FilePreferencesFactory.setAllowPreferenceReading(false);
            }
            FilePreferencesFactory.setAllowPreferenceWriting(false);
        }
        // For example, on Windows a successful upgrade of a non-trivial folder whose stored
        // version compares below 9.0.0, such as 8.1.5, marks a legacy upgrade.
        if(result == LockResult.success && upgradeRequired && nonTrivial && SystemUtilities.isWindows() && VersionNumberUtilities.compareIgnoringMinorVersionNumbers(userVersion, "9.0.0") < 0) {
            setLegacyUpgrade(true);
        }
        else {
            setLegacyUpgrade(false);
        }
        if(result == LockResult.success) {
            // lockHeld is set last, after every failure path, so the watcher threads act only on a
            // directory that was fully accepted.
            setLockHeld(true);
        }
        return result;
    }

    /**
     * Reflects the most recent checkAndLockDataDirectory call that got past the bypass branch.
     */
    public static boolean isLegacyUpgrade() {
        return legacyUpgrade;
    }

    public static void setLegacyUpgrade(boolean legacyUpgrade) {
        DataDirectoryLock.legacyUpgrade = legacyUpgrade;
    }

    /**
     * Its existence inside a data folder makes acquireFileLock return invalidData for that folder.
     */
    private static File getInvalidFolderMarker(File dataDirectory) {
        return new File(dataDirectory, "invalidGeneiousFolder.txt");
    }

    /**
     * Only the file's existence matters, not its content; a write failure is logged and otherwise
     * ignored.
     */
    private static void writeInvalidFolderMarker(File dataDirectory) {
        try {
            FileUtilities.writeTextToFile(getInvalidFolderMarker(dataDirectory), "x");
        }
        catch(IOException e) {
            ApplicationLog.error("Can't write to data directory "+dataDirectory+": "+e.getMessage());
            e.printStackTrace();
        }
    }

    private static boolean hasInvalidFolderMarker(File dataDirectory) {
        return getInvalidFolderMarker(dataDirectory).exists();
    }

    /**
     * While the lock is held and the folder is not valid, shows a modal dialog in a loop: Continue
     * rechecks the folder, and any other answer exits the process. stateMonitor is held
     * throughout, so setLockHeld, verifyWritable and writeVerifyFile all wait until the loop ends.
     */
    private static void watchDataDirectory(File dataDirectory) {
        synchronized(stateMonitor) {
            String message;
            if(lockHeld) {
                while(!DataDirectoryUtilities.isValidDataDirectory(dataDirectory)) {
                    // If the folder exists but is not valid, some write has partly rebuilt it. The
                    // marker makes the next launch reject it with invalidData.
                    boolean coordinatedChange = dataDirectory.exists();
                    if(coordinatedChange && !DataDirectoryUtilities.isValidDataDirectory(dataDirectory)) {
                        writeInvalidFolderMarker(dataDirectory);
                    }

                    boolean initialized = ISeekFrame.IsFinishedInitializing();
                    message = "<html>" +
                            "<b>Your data location at " + dataDirectory + " can't be found!</b><br>" +
                            "<br>" +
                            "Unfortunately " + ApplicationInfo.getApplicationName() + " can't handle your data being externally deleted or moved while it's running.";
                    if(coordinatedChange) {
                        message += "<br><br>An operation in "+ApplicationInfo.getApplicationName()+" was writing a file at the time the data location disappeared, so " +
                                "an invalid and incomplete data folder has been recreated as a side effect of that.";
                    }
                    message += "<br><br>";
                    String exitLabel = "Quit";
                    String restoredLabel = "Continue";
                    String[] options;
                    // Continue is offered only after initialisation has finished and no partial
                    // folder was rebuilt; in every other case Quit is the only option.
                    if(initialized && !coordinatedChange) {
                        TalkbackIncidentFactory.reportIncident("DataDirectoryDisappearedAfterInitializing");
                        // let the user restore the data location and continue, or quit
                        options = new String[] {restoredLabel, exitLabel};
                        message += "<b>We strongly recommend restarting "+ApplicationInfo.getApplicationName()+"</b>, but if you can restore your data location and then click continue, " +
                                ApplicationInfo.getApplicationName()+" might recover, but could still run into problems later.";
                    }
                    else {
                        // only offer to quit
                        TalkbackIncidentFactory.reportIncident("DataDirectoryDisappearedWhileInitializing");
                        options = new String[] {exitLabel};
                        message += "You'll need to restart "+ApplicationInfo.getApplicationName()+".";
                    }
                    ApplicationLog.error(message);
                    Dialogs.DialogOptions insecureClientTalkback = new Dialogs.DialogOptions(options, ApplicationInfo.getApplicationName()+" Data Missing");
                    // Quit is the default button; any returned value other than the Continue label
                    // leads to exit.
                    insecureClientTalkback.setDefaultButton(exitLabel);
                    insecureClientTalkback.setModal(true);
                    String selected = (String) Dialogs.showDialog(insecureClientTalkback, message);
                    if(!restoredLabel.equals(selected)) {
                        // Checked again after the dialog because the folder may have reappeared
                        // partly rebuilt while the dialog was open.
                        if(dataDirectory.exists() && !DataDirectoryUtilities.isValidDataDirectory(dataDirectory)) {
                            writeInvalidFolderMarker(dataDirectory);
                        }

                        System.exit(0);
                    }
                }
            }
        }
    }

    /**
     * Taking stateMonitor makes a release wait for any running missing-folder check or verify
     * write, including one that is blocked on the missing-data dialog.
     */
    private static void setLockHeld(boolean lockHeld) {
        synchronized(stateMonitor) {
            DataDirectoryLock.lockHeld = lockHeld;
        }
    }

    /**
     * Runs each minute from the timer thread and does nothing unless the lock is held.
     */
    private static void verifyWritable(File dataDirectory) {
        synchronized(stateMonitor) {
            if(lockHeld) {
                writeVerifyFile(dataDirectory);
            }
        }
    }

    /**
     * @param dataDirectory - the data directory
     * @return false on failure
     */
    public static boolean writeVerifyFile(File dataDirectory) {
        // Writes the current nanoTime into verify/verify.dat, so every call really changes the
        // file. A missing verify folder counts as a failure and is not created here. An
        // OutOfMemoryError is logged and returned as false instead of being propagated.
        synchronized(stateMonitor) {
            File verifyFolder = new File(dataDirectory, verifyFolderName);
            File verifyFile = new File(verifyFolder, verifyFileName);
            try {
                if(!verifyFolder.exists()) {
                    throw new IOException("folder doesn't exist");
                }
                FileUtilities.writeTextToFile(verifyFile, ""+System.nanoTime());
                return true;
            }
            catch(IOException e) {
                ApplicationLog.error("Failed to write to "+verifyFile+": "+e.getMessage()+
                        " dataDirectory.exists="+dataDirectory.exists()+" folder.exists="+verifyFolder.exists()+" file.exists="+verifyFile.exists());
                e.printStackTrace();
                return false;
            }
            catch(OutOfMemoryError e) {
                ApplicationLog.error("Failed to write to "+verifyFile+": "+"OutOfMemoryError: "+e.getMessage());
                return false;
            }
        }
    }

    /**
     * @param dataDirectory
     * @return false if the conflict folder can't be created, written or listed
     */
    private static boolean checkConflictFolder(File dataDirectory) {
        // Creates the verify folder, proves it can be written through writeVerifyFile, then looks
        // for unexpected files in it. It still returns true after reporting and deleting such
        // files; it returns false only when the folder can't be created, written or listed.
        File conflictFolder = new File(dataDirectory, verifyFolderName);
        conflictFolder.mkdirs();
        if(!conflictFolder.exists()) {
            ApplicationLog.error("Invalid data directory: conflict folder missing: "+conflictFolder);
            return false;
        }
        if(!writeVerifyFile(dataDirectory)) {
            return false;
        }

        String[] contents = conflictFolder.list();
        if(contents == null) {
            ApplicationLog.error("Invalid data directory: conflict folder contents can't be listed: "+conflictFolder);
            return false;
        }
        List<String> files = new ArrayList<String>(Arrays.asList(contents));
        // Finder's .DS_Store and the expected verify file are ignored. Names in one listing are
        // unique, so each remove drops at most one entry.
        files.remove(".DS_Store");
        files.remove(verifyFileName);
        if(!files.isEmpty()) {
            // Only the first unexpected name is shown and recorded, but every unexpected file is
            // deleted, and delete failures are not checked.
            String problem = files.get(0);
            String msg = "<html>"+ApplicationInfo.getApplicationName()+" has detected that an unknown file called \""+conflictFolder.getName()+ File.separator +problem+"\"" +
                    " has appeared in your Geneious data location.<br>" +
                    "<br>";
            msg +=" This may be caused by the use of file synchronization software (e.g. Dropbox or Google drive) on your data location. We strongly advise against this because if these programs are unable to fully synchronize all your data before you use it from another location, you can end up with conflicting files such as this which can lead to data loss and crashes.<br><br>"+
                    ApplicationInfo.getApplicationName()+" will attempt to delete any problematic files it finds (including this one), but it is not always possible to recover from this situation.<html>";
            ApplicationLog.error(msg);
            DataDirectoryUtilities.recordConflictFile(problem);
            Dialogs.showMessageDialog(msg, "Potential Data Problem");
            for(String fileToDelete : files) {
                new File(conflictFolder, fileToDelete).delete();
            }
        }
        return true;
    }

    /**
     *
     * @param dataDirectory
     * @return null if the data directory is in a usable state, otherwise the reason it isn't
     */
    private static LockResult checkDataDirectoryWritable(File dataDirectory) {
        // Example: 9,500,000 usable bytes fails as notEnoughFreeSpace, while 0, which
        // getUsableSpace also returns when it can't tell, skips this check.
        long freeSpace = dataDirectory.getUsableSpace();
        if(freeSpace > 0 && freeSpace < 10 * 1000 * 1000) {
            ApplicationLog.error("Invalid data directory: not enough free space: "+freeSpace);
            return LockResult.notEnoughFreeSpace;        // getUsableSpace returns 0 if unable to determine
        }
        //noinspection ResultOfMethodCallIgnored
        dataDirectory.mkdirs();
        if(!dataDirectory.exists()) {
            ApplicationLog.error("Invalid data directory: folder doesn't exist: "+dataDirectory);
            return LockResult.cantWrite;
        }
        // A null listing means the folder exists but can't be read, which is reported as cantRead
        // rather than cantWrite.
        if(dataDirectory.list() == null) {
            ApplicationLog.error("Invalid data directory: can't list contents of top level data location: "+dataDirectory);
            return LockResult.cantRead;
        }

        // can we write in this directory?
        File fileInDataDirectory = new File(dataDirectory, "testCanWrite.txt");
        try {
            FileUtilities.writeTextToFile(fileInDataDirectory, "testCanWrite");
        } catch (IOException e) {
            ApplicationLog.error("Invalid data directory: IOException writing to file 1: "+fileInDataDirectory+": " + e.getMessage());
            e.printStackTrace();
            // A full disk that getUsableSpace did not detect is still reported as
            // notEnoughFreeSpace from the write error text.
            if(e.getMessage() != null && e.getMessage().contains("No space left on device")) {
                return LockResult.notEnoughFreeSpace;
            }
            return LockResult.cantWrite;
        }

        // Sequence: write, confirm it exists, delete, confirm it is gone, then write it again with
        // different text. The second copy of testCanWrite.txt stays in the folder.
        if(!fileInDataDirectory.exists()) {
            ApplicationLog.error("Invalid data directory: test file doesn't exist 1: "+fileInDataDirectory);
            return LockResult.cantWrite;
        }
        //noinspection ResultOfMethodCallIgnored
        fileInDataDirectory.delete();
        if(fileInDataDirectory.exists()) {
            ApplicationLog.error("Invalid data directory: test file not deleted: "+fileInDataDirectory);
            return LockResult.cantWrite;
        }
        // This text differs from the "testCanWrite" written first, so the rewrite is not identical
        // to the earlier content.
        String testFileContext = "testCanWriteFile";
        try {
            FileUtilities.writeTextToFile(fileInDataDirectory, testFileContext);
        } catch (IOException e) {
            ApplicationLog.error("Invalid data directory: IOException writing to file 2: "+fileInDataDirectory+": " + e.getMessage());
            e.printStackTrace();
            return LockResult.cantWrite;
        }
        if(!fileInDataDirectory.exists()) {
            ApplicationLog.error("Invalid data directory: test file doesn't exist 2: "+fileInDataDirectory);
            return LockResult.cantWrite;
        }

        File testSubFolder1;

        {
            // Sub-folder probe: clears leftovers from an earlier run, creates the folder, writes
            // and size-checks a file, lists it, then deletes the file and the folder, checking
            // each step.
            testSubFolder1 = new File(dataDirectory, "testCanWrite.folder");
            FileUtilities.deleteDirectory(testSubFolder1, ProgressListener.EMPTY);
            if(testSubFolder1.exists()) {
                ApplicationLog.error("Invalid data directory: test folder not deleted 1: "+testSubFolder1);
                return LockResult.cantWrite;
            }
            boolean ok = testSubFolder1.mkdirs();
            if(!ok) {
                ApplicationLog.error("Invalid data directory: can't make dir: "+testSubFolder1);
                return LockResult.cantWrite;
            }
            if(!testSubFolder1.exists()) {
                ApplicationLog.error("Invalid data directory: test folder doesn't exist: "+testSubFolder1);
                return LockResult.cantWrite;
            }
            File fileInTestSubFolder1 = new File(testSubFolder1, "testCanWrite");
            try {
                FileUtilities.writeTextToFile(fileInTestSubFolder1, testFileContext);
            } catch (IOException e) {
                ApplicationLog.error("Invalid data directory: IOException writing to file 3: "+fileInTestSubFolder1+": " + e.getMessage());
                e.printStackTrace();
                return LockResult.cantWrite;
            }
            if(!fileInTestSubFolder1.exists()) {
                ApplicationLog.error("Invalid data directory: test file doesn't exist 3: "+fileInTestSubFolder1);
                return LockResult.cantWrite;
            }
            // "testCanWriteFile" is 16 characters, so the file must be 16 bytes long assuming one
            // byte per character; any other size means the write was not stored intact.
            if(fileInTestSubFolder1.length() != testFileContext.length()) {
                ApplicationLog.error("Invalid data directory: Size="+fileInTestSubFolder1.length()+" but expected "+testFileContext.length()+" for "+fileInTestSubFolder1);
                return LockResult.cantWrite;
            }
            if(testSubFolder1.list() == null) {
                ApplicationLog.error("Invalid data directory: Can't list contents of data location sub-folder: "+testSubFolder1);
                return LockResult.cantRead;
            }
            //noinspection ResultOfMethodCallIgnored
            fileInTestSubFolder1.delete();
            if(fileInTestSubFolder1.exists()) {
                ApplicationLog.error("Invalid data directory: test file in subfolder not deleted: "+fileInTestSubFolder1);
                return LockResult.cantWrite;
            }
            FileUtilities.deleteFileOrDirectory(testSubFolder1, FileUtilities.RetryPolicy.Now);
            if(testSubFolder1.exists()) {
                ApplicationLog.error("Invalid data directory: test folder not deleted 2: "+testSubFolder1+" contents:"+Arrays.toString(testSubFolder1.list()));
                return LockResult.cantWrite;
            }
        }

        // The second sub-folder probe also tests overwriting and recreating a file, and writing
        // into .localDatabase when it exists.
        if(!checkSubFolderWritable(dataDirectory, testFileContext)) {
            return LockResult.cantWrite;
        }
        {
            // Deleted first, so the canonical-path check runs on a name that does not exist yet.
            File testCanonicalPath = new File(dataDirectory, "testCanonicalPath.txt");
            testCanonicalPath.delete();
            if(testCanonicalPath.exists()) {
                ApplicationLog.error("Invalid data directory: canonical path doesn't exist: "+testCanonicalPath);
                return LockResult.cantWrite;
            }

            // Failure to resolve a canonical path is treated as a badly behaving file system
            // rather than a permissions problem.
            if(!checkCanonicalPath(testCanonicalPath)) {
                return LockResult.badFileSystem;
            }

            // Also check the canonical path of an old style .localDatabase index
            File localDatabaseIndex = new File(dataDirectory, ".localDatabase/index");
            if(!checkCanonicalPath(localDatabaseIndex)) {
                return LockResult.badFileSystem;
            }
        }



        // repeatedly test writing, renaming, reading and deleting files
        for(int i = 0; i < maxAttempts; i++) {
            // Rounds 0, 3, 6 and 9 use files suffixed with the round number. The other rounds
            // reuse testWriteAndRenameA.txt and B.txt, so those names are deleted and recreated in
            // quick succession.
            String id = i % 3 == 0 ? ""+i :"";

            File testAnnotatedFile = new File(dataDirectory, "testWriteAndRenameA"+id+".txt");
            File testNewAnnotatedFile = new File(dataDirectory, "testWriteAndRenameB"+id+".txt");
            // Both names are cleared first so leftovers from an interrupted run cannot make the
            // rename or the existence checks fail.
            testAnnotatedFile.delete();
            testNewAnnotatedFile.delete();
            if(testAnnotatedFile.exists()) {
                logRenameFailure(i, "1", testAnnotatedFile, testNewAnnotatedFile);
                return LockResult.cantWrite;
            }
            if(testNewAnnotatedFile.exists()) {
                logRenameFailure(i, "2", testAnnotatedFile, testNewAnnotatedFile);
                return LockResult.cantWrite;
            }
            String textToSave = "GATTACA";
            // Rounds 6 to 9 write "GATTACA" repeated 10000 times, which is 70,000 characters
            // instead of 7.
            if(i > 5) {
                textToSave = CharSequenceUtilities.toString(CharSequenceUtilities.repeatedCharSequence(textToSave, 10000)); // also test larger files
            }
            try {
                FileUtilities.writeTextToFile(testAnnotatedFile, textToSave);
            } catch (IOException e) {
                logRenameFailure(i, "3:"+e.getMessage(), testAnnotatedFile, testNewAnnotatedFile);
                e.printStackTrace();
                return LockResult.cantWrite;
            }
            // Failures after a successful write or rename mean the file system misreports state,
            // so they return badFileSystem; failures to pre-delete, write or rename return
            // cantWrite.
            if(!testAnnotatedFile.exists()) {
                logRenameFailure(i, "4", testAnnotatedFile, testNewAnnotatedFile);
                return LockResult.badFileSystem;
            }
            if(testAnnotatedFile.length() != textToSave.length()) {
                logRenameFailure(i, "5", testAnnotatedFile, testNewAnnotatedFile);
                return LockResult.badFileSystem;
            }
            if(!FileUtilities.renameToWithRetry(testAnnotatedFile, testNewAnnotatedFile)) {
                logRenameFailure(i, "6", testAnnotatedFile, testNewAnnotatedFile);
                return LockResult.cantWrite;
            }
            if(testAnnotatedFile.exists()) {
                logRenameFailure(i, "7", testAnnotatedFile, testNewAnnotatedFile);
                // we just renamed it.  Fail
                return LockResult.badFileSystem;
            }
            if(!testNewAnnotatedFile.exists()) {
                logRenameFailure(i, "8", testAnnotatedFile, testNewAnnotatedFile);
                // we just renamed this.  Fail
                return LockResult.badFileSystem;
            }
            if(testNewAnnotatedFile.length() != textToSave.length()) {
                logRenameFailure(i, "9", testAnnotatedFile, testNewAnnotatedFile);
                // we just renamed it.  Fail
                return LockResult.badFileSystem;
            }
            try {
                // The renamed file is read back in full and compared, not just checked for length.
                if(!textToSave.equals(FileUtilities.getTextFromFile(testNewAnnotatedFile))) {
                    logRenameFailure(i, "10", testAnnotatedFile, testNewAnnotatedFile);
                    // we just renamed it.  Fail
                    return LockResult.badFileSystem;
                }
            } catch (IOException e) {
                logRenameFailure(i, "11:"+e.getMessage(), testAnnotatedFile, testNewAnnotatedFile);
                e.printStackTrace();
                // we just renamed it.  Fail
                return LockResult.badFileSystem;
            }
            FileUtilities.deleteFileOrDirectory(testNewAnnotatedFile, FileUtilities.RetryPolicy.Now);
            if(testNewAnnotatedFile.exists()) {
                logRenameFailure(i, "12", testAnnotatedFile, testNewAnnotatedFile);
                return LockResult.badFileSystem;
            }
        }

        // Reaching here means every probe passed. testCanWrite.txt and
        // testCanWrite.subFolder/testCanWrite are left in place.
        return null;
    }

    /**
     * Step labels 1 to 12, some carrying the exception message, identify which check failed.
     * File.length reports 0 for a missing file.
     */
    private static void logRenameFailure(int i, String step, File testAnnotatedFile, File testNewAnnotatedFile) {
        ApplicationLog.error("Invalid data directory: test name fail iteration "+i+" step "+step+" "+testAnnotatedFile+" exists="+testAnnotatedFile.exists()+" length="+testAnnotatedFile.length()+" "+testNewAnnotatedFile+" exists="+testNewAnnotatedFile.exists()+" length="+testNewAnnotatedFile.length());
    }

    /**
     * Tries up to 10 times to get the canonical path of the given file.
     * @param canonicalPathTestFile a file in the data directory
     * @return true on success
     */
    private static boolean checkCanonicalPath(File canonicalPathTestFile) {
        // Worst case is 10 failed tries 100 ms apart, about one second. The file does not need to
        // exist, because only path resolution is tested.
        boolean canonicalFileOK = false;
        for(int i = 0; i < 10 && !canonicalFileOK; i++) {
            try {
                canonicalPathTestFile.getCanonicalPath();
                canonicalFileOK = true;
            } catch (IOException e) {
                ApplicationLog.error("getCanonicalPath("+canonicalPathTestFile+") failed: "+e.getMessage());
                ThreadUtilities.sleep(100);
            }
        }
        if(!canonicalFileOK) {
            ApplicationLog.error("Invalid data directory: canonical path didn't work: "+canonicalPathTestFile);
        }
        return canonicalFileOK;
    }

    /**
     * Confirms that we can write into a sub-folder of the data directory.  Now also tests to see if that we
     * can modify existing files.
     * @param dataLocation          the data directory
     * @param testFileContext       the text to write to the test file
     * @return true on success
     */
    private static boolean checkSubFolderWritable(File dataLocation, String testFileContext) {
        // Writes and size-checks a file, rewrites it one character longer, deletes it and writes
        // it again, checking existence and size at each step. The final file is left in place. If
        // .localDatabase already exists, it also replaces testCanWrite.dat inside it.
        File testSubFolder2;
        File fileInTestSubFolder2;
        {
            testSubFolder2 = new File(dataLocation, "testCanWrite.subFolder");
            //noinspection ResultOfMethodCallIgnored
            testSubFolder2.mkdirs();
            if(!testSubFolder2.exists()) {
                ApplicationLog.error("Invalid data directory: testSubFolder2 doesn't exist: "+testSubFolder2);
                return false;
            }
            fileInTestSubFolder2 = new File(testSubFolder2, "testCanWrite");
            try {
                FileUtilities.writeTextToFile(fileInTestSubFolder2, testFileContext);
            } catch (IOException e) {
                ApplicationLog.error("Invalid data directory: IOException writing to fileInTestSubFolder2: "+fileInTestSubFolder2+": " + e.getMessage());
                e.printStackTrace();
                return false;
            }
            if(!fileInTestSubFolder2.exists()) {
                ApplicationLog.error("Invalid data directory: fileInTestSubFolder2 doesn't exist: "+fileInTestSubFolder2);
                return false;
            }
            if(fileInTestSubFolder2.length() != testFileContext.length()) {
                ApplicationLog.error("Invalid data directory: Size="+fileInTestSubFolder2.length()+" but expected "+testFileContext.length()+" for "+fileInTestSubFolder2);
                return false;
            }
            // This changes only the local copy, because Java passes the String reference by value:
            // "testCanWriteFile" (16) becomes "testCanWriteFilex" (17), so the size check proves
            // the existing file was overwritten.
            testFileContext += "x";
            try {
                FileUtilities.writeTextToFile(fileInTestSubFolder2, testFileContext);
            } catch (IOException e) {
                ApplicationLog.error("Invalid data directory: IOException writing to fileInTestSubFolder2 2: "+fileInTestSubFolder2+": " + e.getMessage());
                e.printStackTrace();
                return false;
            }
            if(!fileInTestSubFolder2.exists()) {
                ApplicationLog.error("Invalid data directory: fileInTestSubFolder2 doesn't exist 2: "+fileInTestSubFolder2);
                return false;
            }
            if(fileInTestSubFolder2.length() != testFileContext.length()) {
                ApplicationLog.error("Invalid data directory: 2 Size="+fileInTestSubFolder2.length()+" but expected "+testFileContext.length()+" for "+fileInTestSubFolder2);
                return false;
            }
            //noinspection ResultOfMethodCallIgnored
            fileInTestSubFolder2.delete();
            if(fileInTestSubFolder2.exists()) {
                ApplicationLog.error("Invalid data directory: fileInTestSubFolder2 not deleted: "+fileInTestSubFolder2);
                return false;
            }
            try {
                FileUtilities.writeTextToFile(fileInTestSubFolder2, testFileContext);
            } catch (IOException e) {
                ApplicationLog.error("Invalid data directory: IOException writing to fileInTestSubFolder2 3: "+fileInTestSubFolder2+": " + e.getMessage());
                e.printStackTrace();
                return false;
            }
            if(!fileInTestSubFolder2.exists()) {
                ApplicationLog.error("Invalid data directory: fileInTestSubFolder2 doesn't exist 3: "+fileInTestSubFolder2);
                return false;
            }
            if(fileInTestSubFolder2.length() != testFileContext.length()) {
                ApplicationLog.error("Invalid data directory: 3 Size="+fileInTestSubFolder2.length()+" but expected "+testFileContext.length()+" for "+fileInTestSubFolder2);
                return false;
            }

            //check that we can write to files in the local database
            File localDatabaseFolder = new File(dataLocation, ".localDatabase");
            // The local database folder is never created here; the probe runs only when it already
            // exists.
            if(localDatabaseFolder.exists()) {
                File fileInLocalDatabase = new File(localDatabaseFolder, "testCanWrite.dat");
                if(!FileUtilities.deleteFileOrDirectory(fileInLocalDatabase, true)) {
                    ApplicationLog.error("Invalid data directory: Can't delete testCanWriteFileInLocalDatabase: "+fileInLocalDatabase);
                    return false;
                }
                try {
                    FileUtilities.writeTextToFile(fileInLocalDatabase, "testData");
                }
                catch(IOException e) {
                    ApplicationLog.error("Invalid data directory: IOException writing to testCanWriteFileInLocalDatabase: "+fileInLocalDatabase+": "+e.getMessage());
                    return false;
                }
            }

        }

        return true;
    }

    /**
     * Returns true when the upgrade was declined or failed, and false when no prompt was needed or
     * the move succeeded. Matching versions return false before anything else. A headless run
     * releases the lock and moves the data without a backup or any dialog.
     */
    private static boolean promptDataUpgrade(boolean minorVersionMatch, String userVersion, boolean promptIfUpgradeAvailable) {
        if(minorVersionMatch) {
            return false;
        }
        if(Geneious.isHeadless()) {
            unlockDataDirectory();
            return !moveDataDirectory(BackupChoice.dontBackup, false, null);
        }
        boolean ultraLicenseAvailable = !GeneiousLicenseImplementation.licenseUnavailablePurelyBecauseOfTheUltraVersion();
        final JFrame loadingDialog;
        final boolean soleRemainingUser;
        // When true, no loading frame is created, and the same flag makes moveDataDirectory
        // upgrade in place; with no frame, moveDataDirectory logs instead of showing dialogs.
        if(promptIfUpgradeAvailable) {
            loadingDialog = null;
            soleRemainingUser = false;
        }
        else {
            // An undecorated, transparent frame serves as the parent for later dialogs. Passing it
            // to moveDataDirectory is what turns on progress frames and result messages there.
            loadingDialog = new JeblFrame(ApplicationInfo.getApplicationName());
            loadingDialog.setUndecorated(true);
            loadingDialog.getContentPane().setBackground(new Color(0,0,0,0));
            GuiUtils.prepareFrame(loadingDialog);
            loadingDialog.setLocationRelativeTo(null);
            loadingDialog.setVisible(true);
            loadingDialog.toFront();
            // True only for a multi-user install with no other users; in that case the chosen
            // multi-user option is applied after the dialog is confirmed.
            soleRemainingUser = Utils.isMultiUserInstall() && Utils.getOtherUsers().isEmpty();
        }

        // If the options component puts a check box here, its state later switches usage tracking
        // on or off and marks that choice as shown.
        final AtomicReference<JCheckBox> checkBoxHolder = new AtomicReference<JCheckBox>();

        final DataUpgradeOptions dataUpgrageOptions = new DataUpgradeOptions(promptIfUpgradeAvailable, ultraLicenseAvailable, soleRemainingUser, getMajorMinorVersion(userVersion), checkBoxHolder);
        final AtomicBoolean dialogOK = new AtomicBoolean(false);
        // invokeNowOrWait runs the dialog on the event thread and waits for it; the answer comes
        // back through an AtomicBoolean because the anonymous Runnable can only capture final
        // variables.
        ThreadUtilities.invokeNowOrWait(new Runnable() {
                @Override
                public void run() {
                    dialogOK.set(Dialogs.showOptionsDialog(dataUpgrageOptions, "Data Upgrade", false, null));
                }
        });

        if(dialogOK.get()) {
            // The lock is released before any copy or rename of the folder, and moveDataDirectory
            // takes it again afterwards through lockDataDirectory.
            unlockDataDirectory();
            if(!promptIfUpgradeAvailable && soleRemainingUser) {
                Utils.applyMultiUserChoice(dataUpgrageOptions.getMultiUserChoice());
            }
            boolean success = moveDataDirectory(dataUpgrageOptions.getBackupChoice(), promptIfUpgradeAvailable, loadingDialog);
            if(checkBoxHolder.get() != null) {
                com.nordedex.plugins.usageTracking.UsageTrackingSettings.setEnabled(checkBoxHolder.get().isSelected());
                com.nordedex.plugins.usageTracking.UsageTrackingSettings.markDisplayed();
            }
            // Inverted because this method reports a decline: a successful move returns false.
            return !success;
        }
        else {
            // Cancelling releases the lock and counts as declining the upgrade.
            unlockDataDirectory();
            return true;
        }
    }

    /**
     * Convert from (for example) 8.0.10 to 8.0
     *
     * @param userVersion the version to convert - e.g. 7.0.0
     * @return the major minor version
     */
    public static String getMajorMinorVersion(String userVersion) {
        // Examples: "8.0.10" gives "8.0"; "10.2.1-beta" gives "10.2" because only the start is
        // anchored; "8.0", with no third number, is returned unchanged.
        Pattern str = Pattern.compile("^(\\d+\\.\\d+)\\.\\d+");
        Matcher matcher = str.matcher(userVersion);
        if(matcher.find()) {
            return matcher.group(1);
        }
        return userVersion;
    }

    /**
     * Carries out the chosen backup option and then locks whichever folder is current. It returns
     * true when a usable data folder remains, and false when the user cancels or a step fails.
     */
    private static boolean moveDataDirectory(BackupChoice selectedOption, boolean upgradeInPlace, JFrame loadingDialog) {
        // GUI is used only when a loading frame exists, so headless and in-place upgrades log
        // their result instead of showing it.
        boolean haveGui = loadingDialog != null && !Geneious.isHeadless();
        File currentDirectory = DataDirectoryUtilities.getDataDirectory();
        String backupDirectoryName = DataDirectoryUtilities.getBackupDirectoryName(false);
        // An in-place backup is named after the folder plus " backup"; every other case uses the
        // name supplied by DataDirectoryUtilities.
        if(upgradeInPlace && selectedOption.equals(BackupChoice.backup)) {
            backupDirectoryName = currentDirectory.getName()+" backup";
        }
        File newDirectory;
        File parent = currentDirectory.getParentFile();
        // A folder at the root of a drive has no parent to hold a sibling folder. For backup or
        // new-database choices the user confirms with OK or Cancel, any other choice continues,
        // and the method returns here.
        if(parent == null) {
            String message = "because your existing data folder is at the root of a hard drive. Earlier versions of "+ ApplicationInfo.getApplicationName()+" will not be " +
                    "able to access this data folder if you continue now. It is recommended to manually back up your data before proceeding.";
            final boolean result;
            if (selectedOption.equals(BackupChoice.backup)) {
                message = ApplicationInfo.getApplicationName() + " can't create a backup of your data " + message;
                result = Dialogs.showOkCancelDialog(message, "Can't create backup", loadingDialog, Dialogs.DialogIcon.WARNING);  // ask the user if this is alright
            } else if (selectedOption.equals(BackupChoice.newDatabase)) {
                message = ApplicationInfo.getApplicationName() + " can't create a new empty database " + message;
                result = Dialogs.showOkCancelDialog(message, "Can't create new empty database", loadingDialog, Dialogs.DialogIcon.WARNING);    // ask the user if this is alright
            } else {
                result = true;
            }
            return result;
        }
        newDirectory = new File(parent, backupDirectoryName);
        int attempts = 1;
        // Example: if "Data backup" already exists, the next name tried is "Data backup 2", then
        // "Data backup 3", and so on.
        while(newDirectory.exists()) {
            newDirectory = new File(parent, backupDirectoryName+" "+(++attempts));
        }
        ApplicationLog.info("moveDataDirectory from "+currentDirectory+" to "+newDirectory+" backupChoice="+selectedOption);
        String resultMessage;
        if(selectedOption.equals(BackupChoice.backup)) {
            //noinspection ResultOfMethodCallIgnored
            newDirectory.mkdirs();
            try {
                ProgressListener progress = haveGui ? new ProgressFrame("Backing up data", "") : ProgressFrame.EMPTY;
                FileUtilities.copyDirectory(currentDirectory, newDirectory, false, progress);
                // A cancelled copy deletes the partial backup, releases the lock and returns
                // false.
                if(progress.isCanceled()) {
                    FileUtilities.deleteDirectory(newDirectory, new ProgressFrame("Backup canceled", "Cleaning up...."));
                    unlockDataDirectory();
                    return false;
                }
            } catch (IOException e) {
                // After a failed copy the partial backup is deleted. Without a GUI the upgrade
                // continues with no backup; with a GUI the user picks Continue or Quit.
                ApplicationLog.error("backup failed: "+e.getMessage()+" currentDirectory.exists="+currentDirectory.exists()+" newDirectory.exists="+newDirectory.exists()+" haveGui="+haveGui);
                FileUtilities.deleteDirectory(newDirectory, ProgressListener.EMPTY);
                boolean confirmed;
                if(haveGui) {
                    String message = ApplicationInfo.getApplicationName()+" failed to create a backup of your data. Do you wish to continue (and lose the ability to downgrade)?" +
                            "\n\nDetails: "+e.getMessage();
                    confirmed = "Continue".equals(Dialogs.showDialog(new Dialogs.DialogOptions(new String[] {"Continue", "Quit"}, "Backup Failed", loadingDialog, Dialogs.DialogIcon.WARNING), message));
                }
                else {
                    confirmed = true;
                }
                if(!confirmed) {
                    unlockDataDirectory();
                    return false;
                }
                // Work continues in the original folder. The lock is taken again directly through
                // acquireFileLock, accepting alreadyLocked too, and the method returns without the
                // writability probes.
                DataDirectoryUtilities.markDataDirectoryInUse(currentDirectory);
                // current directory continues to be in use
                LockResult result = acquireFileLock();
                if(result != LockResult.success && result != LockResult.alreadyLocked) {
                    Dialogs.showMessageDialog("Failed to lock original data location: "+result.getMessage(), "Data location Lock Failed", loadingDialog, Dialogs.DialogIcon.ERROR);
                    return false;
                }
                return true;
            }
            // In place, the original stays current and the copy is the backup; otherwise the copy
            // becomes the data directory and the original is left for older versions.
            if(upgradeInPlace) {
                resultMessage = "Your data was successfully backed up to "+newDirectory;
            }
            else {
                DataDirectoryUtilities.setDataDirectory(newDirectory);     // make sure that the new directory is now being used
                resultMessage = "Your data was successfully backed up.\n"+
                        "\n" +
                        "If you wish to downgrade in future, any changes you make in the new version will be lost.\n" +
                        "\n" +
                        "If you decide to continue using this version you can safely delete the backup from "+currentDirectory;
            }
        }
        else if(selectedOption.equals(BackupChoice.newDatabase)) {
            // A new, empty folder becomes the data directory and the old folder is left untouched.
            if(!newDirectory.mkdirs()) {
                Dialogs.showMessageDialog(ApplicationInfo.getApplicationName() + " failed to create a new database at " + newDirectory.getAbsolutePath() + ".\n\nPlease ensure that " + newDirectory.getParentFile().getAbsolutePath() + " is writable and try again. If the problem persists, please contact support@vendor.example.", "Failed to Create Database", loadingDialog, Dialogs.DialogIcon.ERROR);
                return false;
            }
            DataDirectoryUtilities.setDataDirectory(newDirectory);
            resultMessage = "Your new database has been created.";
        }
        else {
            // Without a backup: in place, nothing moves. Otherwise the old folder is renamed to
            // the new name and used from there, or, if the rename fails, it is kept under its old
            // name.
            if(upgradeInPlace) {
                resultMessage = "Your data has been upgraded for this version of "+ApplicationInfo.getApplicationName()+".";
                // no need to move
            }
            else {
                newDirectory.getParentFile().mkdirs();      // make sure the parent directories are in place
                if(!currentDirectory.renameTo(newDirectory)) {    // if we can't move the directory keep using it
                    DataDirectoryUtilities.markDataDirectoryInUse(currentDirectory);
                    // current directory continues to be in use;
                    resultMessage = "Your data has been upgraded for this version of "+ApplicationInfo.getApplicationName()+".\n" +
                        "\n" +
                        "If you downgrade, the previous version of "+ApplicationInfo.getApplicationName()+" will not be able to access your data.";
                }
                else {
                    DataDirectoryUtilities.setDataDirectory(newDirectory);     // make sure that the new directory is now being used
                    resultMessage = "Your data has been upgraded for this version of "+ApplicationInfo.getApplicationName()+".\n" +
                        "\n" +
                        "If you downgrade, the previous version of "+ApplicationInfo.getApplicationName()+" will start with no data.";
                }
            }
        }
        if(haveGui) {
            Dialogs.showMessageDialog(resultMessage, "Message", loadingDialog, Dialogs.DialogIcon.INFORMATION);
        }
        else {
            ApplicationLog.info(resultMessage);
        }

        // Runs the full lock and probe sequence again on whichever folder is now current; failure
        // is shown to the user and returns false.
        LockResult result = lockDataDirectory();
        if(result != LockResult.success) {
            Dialogs.showMessageDialog("Failed to lock new data location: "+result.getMessage(), "New Data location Lock Failed", loadingDialog, Dialogs.DialogIcon.ERROR);
            return false;
        }
        return true;
    }
}
