package com.nordedex.iseek.application;

import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.common.BuildType;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.LicenseFlags;
import com.nordedex.iseek.license.LicenseMessages;
import com.nordedex.utilities.DataLocation;
import com.nordedex.utilities.VersionUtilities;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JRadioButton;

import jebl.util.ProgressListener;

import unnamed.Log;

/**
 * Handles the coordination when there are multiple instances of Geneious pointed at the same data directory.
 * <p>
 * Locks are stored in the directory specified by {@link DataLocation#getDataDirectory()}.
 */
public class DataDirectoryLock {
    private static FileLock lock;        // the lock on the lock file
    private static FileChannel lockChannel;    // the channel of the lock file
    private static boolean firstTimeRunning = false;
    private static boolean initialized = false;
    public static final String LOCK_FILE_NAME = "application.lock";


    private DataDirectoryLock() {
    }

    public enum LockResult {
        success,
        alreadyLocked,
        incompatibleVersion,
        upgradeDeclined,
        cantWrite
    }

    /** Gets the file that we use for our multi-process lock */
    static File getLockFile() {
        return DataLocation.getDataFile(LOCK_FILE_NAME);
    }

    /** Delete the lock file but don't tell anyone if there is a problem */
    public static void unlockQuietly() {
        try {
            unlock(false);
        } catch (IOException e) {
            // ignore
        }
    }

    /** Delete the lock file */
    public static void unlock(boolean reportErrors) throws IOException {
        try {
            // lock is null when no lock was taken or locking wasn't supported, so the channel is
            // only closed when a lock was held; the file is deleted either way.
            if (lock != null) {
                lock.release();
                lock = null;
                lockChannel.close();
            }
            // Deleting the file does not depend on the lock state, so calling this twice is
            // harmless apart from a failed delete.
            getLockFile().delete();
        } catch (IOException e) {
            if (reportErrors) {
                throw e;
            } else {
                e.printStackTrace(); // don't rethrow errors, but at least log something
            }
        }
    }


    /**
     * Acquires the lock file in the data directory specified by {@link DataLocation}.
     * <p/>
     * Callers <b>MUST</b> call {@link #unlock(boolean)} when they have finished using the data location and exiting.
     *
     * @return {@link LockResult#success} if the lock was acquired,
     *         {@link LockResult#alreadyLocked} if the lock file is held by another process or could not be locked,
     *         {@link LockResult#cantWrite} if the volume holding the data directory is not attached.
     */
    private static LockResult acquireLock() throws IOException {
        // Create/acquire the lock file before any other file.
        File lockFile = getLockFile();
        if (lockFile.getParent().startsWith("/Volumes") && SystemUtilities.isMac()) {
            // Check whether the volume holding the data directory is attached before anything else.
            if (lockFile.getParentFile().getParentFile().getParentFile() != null) {
                File volumeDir = lockFile.getParentFile();
                // Climbs until the grandparent of volumeDir is the filesystem root, so volumeDir
                // ends as the top directory under /Volumes; e.g. /Volumes/Ext/a/b/application.lock
                // stops at /Volumes/Ext.
                while (volumeDir.getParentFile().getParentFile().getParentFile() != null) {
                    volumeDir = volumeDir.getParentFile();
                }
                assert volumeDir.getParent().equals("/Volumes");
                // A detached volume leaves its mount point missing, so this returns before mkdirs
                // could create the data directory on the system disk under /Volumes.
                if (!volumeDir.exists()) {
                    return LockResult.cantWrite;
                }
            }
        }
        // Recorded before mkdirs and opening the channel, because opening in "rw" mode creates the
        // file and would hide whether it was there already.
        boolean lockFileExisted = lockFile.exists();
        lockFile.getParentFile().mkdirs();
        lockChannel = new RandomAccessFile(lockFile, "rw").getChannel();
        if (lockChannel == null) {
            return LockResult.alreadyLocked;
        }
        try {
            // The lock lives as long as the channel stays open, so lockChannel must remain
            // referenced and open until unlock.
            lock = lockChannel.tryLock();  // the lock will hold until closing channel and process termination
            // tryLock returns null if the lock already exists

            if (lock == null) {
                // another process is already holding the lock
                return LockResult.alreadyLocked;
            }
        } catch (IOException e) {
            lockChannel.close();
            // A pre-existing lock file whose lock attempt failed is treated as held elsewhere,
            // since file systems that reject locking can't tell us otherwise.
            if (lockFileExisted) {
                // we don't know if the lock file is locked by the OS because it could be on a network share
                // which don't always support locks
                return LockResult.alreadyLocked;
            } else {
                // lock file could not be created, but it did not exist before locking. Assume that the location does
                // not exist and any error is due to different reasons (such as network failure for a network location)
                e.printStackTrace();
                // With a freshly created lock file, a failed lock still counts as success when the
                // file is writable; lock stays null in that case, so unlock only deletes the file.
                return lockFile.canWrite() ? LockResult.success : LockResult.alreadyLocked;
            }
        }
        catch(OverlappingFileLockException e) {
            // JVM already locks the file
            return LockResult.alreadyLocked;
        }
        return LockResult.success;
    }

    /**
     * Called every time the app starts up to check that the data directory specified by {@link DataLocation} can be
     * used by <em>this version</em> of Geneious.
     *
     * @param forceBackup passed on to the upgrade confirmation as the flag for a data location selected by the user
     * @return a {@link DataDirectoryLock.LockResult} indicating whether the lock could be acquired and whether a data upgrade was necessary.
     * @throws IOException Some error calling {@link #acquireLock()}
     */
    public static LockResult prepareDataLocation(boolean forceBackup) throws IOException {
        File dataDir = DataLocation.getDataDirectory();
        String[] dataDirListing = dataDir.list();
        // Computed before acquireLock, which creates application.lock and would otherwise make
        // every directory look non-empty.
        boolean dataExists = dataDir.exists() && dataDirListing != null && dataDirListing.length > 0;
        LockResult lockResult = acquireLock();
        // Server mode proceeds whatever the lock outcome, so several server processes may share
        // one directory.
        if (Geneious.isServer()) {
            lockResult = LockResult.success;
        }
        if (lockResult != LockResult.success) {
            if (TestGeneious.isRunningTest()) {
                throw new IllegalStateException("Lock was not acquired during a test: " + lockResult);
            }
            // Marked initialized even on failure so isFirstTimeRunningThisVersion can be called on
            // the failure path; it then reports false.
            initialized = true;
            return lockResult;
        }
        String dataVersion = DataLocation.getDataVersion();
        // True when this build's version compares greater than the version recorded in existing
        // data, i.e. the data came from an older build and needs upgrading.
        boolean dataPossiblyfromHigherVersion = dataExists && VersionUtilities.compare(BuildInfo.getVersion(), dataVersion) > 0;
        firstTimeRunning = dataPossiblyfromHigherVersion;
        initialized = true;
        // Major-version comparison; below zero means the data was written by a newer major version
        // and can't be opened here.
        int compare = VersionUtilities.compareMajor(com.nordedex.geneious.common.BuildInfo.getVersion(), dataVersion);
        // Skips both the upgrade prompt and recording the current version into the data location.
        if (LicenseFlags.skipUpgradeCheck) {
            LicenseMessages.show();
            return LockResult.success;
        }

        if (dataPossiblyfromHigherVersion) {
            // confirmUpgrade returns true when the upgrade did not go ahead, which maps to
            // upgradeDeclined.
            if (confirmUpgrade(compare == 0, dataVersion, forceBackup)) {
                lockResult = DataDirectoryLock.LockResult.upgradeDeclined;
            }
        } else if (compare < 0) {
            lockResult = DataDirectoryLock.LockResult.incompatibleVersion;
            // The lock is dropped so another, matching version can use the directory.
            unlockQuietly();
        }

        // Reached when no upgrade was needed or the upgrade succeeded, so the current version is
        // stamped only on data this build can use.
        if(lockResult == LockResult.success) {
            DataLocation.recordCurrentVersion(DataLocation.getDataDirectory());
            try {
                DataLocation.flushPreferences();
            } catch (BackingStoreException e) {
                e.printStackTrace();
                unlockQuietly();
                // If preferences can't be written the version stamp is lost, so the location is
                // reported as unwritable and released.
                lockResult = LockResult.cantWrite;
            }
        }
        return lockResult;
    }

    /**
     * Returns true when the caller should treat the upgrade as declined or failed, false when
     * startup may continue; the third argument is the caller's forceBackup flag.
     */
    private static boolean confirmUpgrade(boolean sameVersion, String previousVersionString, final boolean dataExists) {
        // Headless runs never prompt: a same-major upgrade is accepted silently and anything else
        // is backed up automatically.
        if (Geneious.isHeadless()) {
            if (sameVersion) {
                return false;
            }
            // The lock is released before copying or moving the directory; performUpgrade takes it
            // again at its new location.
            unlockQuietly();
            return !performUpgrade(BackupChoice.backup, false, null);
        }
        final boolean keepBackup;
        boolean hasProAlready = !GeneiousLicenseImplementation.doesntProvideProPurelyBecauseOfTheBuildDate();
        // Precedence is (!hasProAlready && !dataExists) || !sameVersion.
        boolean warnAboutUpgrade = !hasProAlready && !dataExists || !sameVersion;
        JFrame modlessFrame = null;
        if (warnAboutUpgrade) {
            if (!dataExists) {
                modlessFrame = new JFrame("Geneious");
                modlessFrame.setUndecorated(true);
                modlessFrame.getContentPane().setBackground(new Color(0, 0, 0, 0));
                modlessFrame.setIconImage(IconUtilities.getImage("geneious_32.png"));
                modlessFrame.setLocationRelativeTo(null);
                modlessFrame.setVisible(true);
                modlessFrame.toFront();
            }

            final Preferences preferences = Preferences.userNodeForPackage(DataDirectoryLock.class);
            final String thisLicenseKey = GeneiousLicenseImplementation.hasLicensee() ? GeneiousLicenseImplementation.getLicenseKeyHash() : "none";
            final String currentVersion = BuildInfo.getApplicationName();
            final String proVersionSuffix = License.proVersionSuffix();

            //We need to warn the user about upgrade status
            String dataUpgradeWarning;
            String dialogTitle = "Permanently Upgrade Data Location";
            final boolean upgradeRequired;
            if (!hasProAlready && !dataExists) {
                upgradeRequired = true;
                dataUpgradeWarning = "<p>Your current license is not valid for this version of " + License.proVersionName() + ".</p>" +
                        "<p><b>IMPORTANT: " + proVersionSuffix + " features will be disabled in this version until you " +
                        "purchase an upgrade license</b>. Upgrades are available " +
                        "at a fraction of the normal price from our " +
                        "<a href=\"" + BuildInfo.current.getStoreUrl() + "\">online store</a>.</p>";
                dialogTitle = "Upgrade License Required";
            } else if (dataExists) {
                dataUpgradeWarning = "<p>The data location that you have selected was created by a previous versions of " + BuildInfo.getApplicationName() + ".</p>";
                upgradeRequired = false;
            } else {
                upgradeRequired = false;
                dataUpgradeWarning = "<p>Thank you for upgrading " + currentVersion + ".</p>";
            }

            // Same major version: only an informational message is shown, once per license key
            // hash stored in preferences, and startup continues without a data upgrade.
            if (sameVersion) {
                if (!preferences.get("upgraded_and_lost_pro_with", "").equals(thisLicenseKey)) {
                    Dialogs.showMessageDialog(dataUpgradeWarning + "<p>Alternatively, you can re-install a previous version of " + currentVersion + " covered by your license.</p>", License.proVersionSuffix() + " Upgrades Expired", modlessFrame, Dialogs.DialogIcon.INFORMATION);
                    preferences.put("upgraded_and_lost_pro_with", thisLicenseKey);
                }
                if (modlessFrame != null) {
                    modlessFrame.dispose();
                }
                return false;
            }
            String proceed = "Continue";
            String cancel = dataExists ? "Cancel" : "Quit";
            final Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[]{proceed, cancel}, dialogTitle, modlessFrame, upgradeRequired ? Dialogs.DialogIcon.WARNING : Dialogs.DialogIcon.QUESTION);
            String warningMessage;

            if (dataExists) {
                warningMessage = "<br><p>To be able to access this data it must be upgraded to the new data format. You will" +
                        " then lose the ability to access this data with a previous version. </p>";
            } else {
                warningMessage = "<br><p>To be able to run the new version of Geneious, your data must be upgraded" +
                        " to the new data format. You will then lose the ability to access your data with a previous version. </p>";
            }
            // A beta build upgrading the default location must keep a backup, so radio buttons
            // replace the opt-out checkbox.
            keepBackup = !TestGeneious.isRunningTest() && BuildType.isBeta() && !dataExists;
            if (keepBackup) {
                warningMessage += "<p>A backup of your data will be kept so you can downgrade (compulsory for Beta)</p>";
            }
            final String message = dataUpgradeWarning + warningMessage;
            final AtomicReference<BackupChoice> confirmed = new AtomicReference<BackupChoice>();
            // The dialog is built and shown on the event thread; the AtomicReference carries the
            // choice back, with null meaning the user cancelled or quit.
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    JComponent textPanel = Dialogs.createTextComponentForDialog(message, true, options);
                    OptionsPanel optionsPanel = new OptionsPanel(true, false);
                    optionsPanel.addSpanningComponent(textPanel);
                    String checkBoxText = dataExists ? "Keep a backup of the data (so that I can downgrade)" : "Keep a backup of my current data (so that I can downgrade)";
                    if (keepBackup) {
                        JRadioButton backupRoButton = new JRadioButton(checkBoxText, true);
                        JRadioButton emptyRoButton = new JRadioButton("Create a new empty database", false);
                        ButtonGroup group = new ButtonGroup();
                        group.add(backupRoButton);
                        group.add(emptyRoButton);
                        optionsPanel.addSpanningComponent(backupRoButton);
                        optionsPanel.addSpanningComponent(emptyRoButton);
                        if (Dialogs.showDialog(options, optionsPanel).equals("Continue")) {
                            confirmed.set(backupRoButton.isSelected() ? BackupChoice.backup : BackupChoice.newDatabase);
                        } else {
                            confirmed.set(null);
                        }
                    } else {
                        JCheckBox backup = new JCheckBox(checkBoxText, true);
                        optionsPanel.addSpanningComponent(backup);
                        if (Dialogs.showDialog(options, optionsPanel).equals("Continue")) {
                            confirmed.set(backup.isSelected() ? BackupChoice.backup : BackupChoice.dontBackup);
                        } else {
                            confirmed.set(null);
                        }
                    }
                }
            });

            if (confirmed.get() == null) {
                unlockQuietly();
                if (modlessFrame != null) {
                    modlessFrame.dispose();
                }
                return true;
            } else {
                // Released before the upgrade copies, renames or switches the data directory.
                unlockQuietly();

                boolean success = performUpgrade(confirmed.get(), dataExists, modlessFrame);
                if (modlessFrame != null) {
                    modlessFrame.dispose();
                }
                return !success;
            }
        }
        return false;

    }

    private enum BackupChoice {
        backup,
        dontBackup,
        newDatabase
    }

    /**
     * @param backupChoice  The users choice on what to do with their data
     * @param dataExists    true when upgrading a data location selected by the user; the data location is then left unchanged
     * @param modlessFrame The frame prompting the user (could be null in headless)
     * @return true if the upgrade went ahead and the lock was acquired again
     */
    private static boolean performUpgrade(BackupChoice backupChoice, boolean dataExists, JFrame modlessFrame) {
        boolean displayDialogs = modlessFrame != null && !Geneious.isHeadless();
        File dataDir = DataLocation.getDataDirectory();
        String backupDirName = DataLocation.getDefaultDirectoryName(false);

        // Only a user-selected location gets a backup named after itself; otherwise the default
        // directory name is used and becomes the new data location.
        if (dataExists && backupChoice.equals(BackupChoice.backup)) {
            backupDirName = dataDir.getName() + " backup";
        }

        File backupDir = new File(dataDir.getParentFile(), backupDirName);
        int cruncher = 1;
        // Appends a counter starting at 2 until the name is free, e.g. "X backup", "X backup 2",
        // "X backup 3".
        while (backupDir.exists()) {
            backupDir = new File(dataDir.getParentFile(), backupDirName + " " + (++cruncher));
        }
        String completionMessage;
        if (backupChoice.equals(BackupChoice.backup)) {
            backupDir.mkdirs();

            try {
                ProgressListener progressListener = displayDialogs ? new ProgressFrame("Backing up data", "") : ProgressFrame.EMPTY;
                FileUtilities.copyDirectory(dataDir, backupDir, false, progressListener);
                // Cancelling discards the partial copy and returns false without taking the lock
                // again.
                if (progressListener.isCanceled()) {
                    FileUtilities.deleteDirectory(backupDir, new ProgressFrame("Backup canceled", "Cleaning up...."));
                    unlockQuietly();
                    return false;
                }
            } catch (IOException e) {
                FileUtilities.deleteDirectory(backupDir, ProgressListener.EMPTY);
                boolean successfullyProceeded = false;
                if (displayDialogs) {
                    String message = BuildInfo.getApplicationName() + " failed to create a backup of your data. Do you wish to continue (and lose the ability to downgrade)?" +
                            "\n\nDetails: " + e.getMessage();
                    String option = Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{"Continue", "Quit"}, "Backup Failed", modlessFrame, Dialogs.DialogIcon.WARNING), message);
                    successfullyProceeded = "Continue".equals(option);
                }
                else {
                    // Without dialogs a failed backup is ignored and the upgrade continues in
                    // place.
                    successfullyProceeded = true;
                }
                if (successfullyProceeded) {
                    // The version is stamped in place because the data stays where it was when the
                    // backup fails.
                    DataLocation.recordCurrentVersion(dataDir);
                    try {
                        acquireLock();
                        return true;
                    } catch (IOException e1) {
                        return false;
                    }
                }else {
                    unlockQuietly();
                    return false;
                }
            }
            if (dataExists) {
                completionMessage = "Your data was successfully backed up to " + backupDir;
            } else {
                // For the default location the copy becomes the live data directory, so the
                // original keeps the old format for downgrading.
                DataLocation.setDataDirectory(backupDir);
                completionMessage = "Your data was successfully backed up." +
                        "\n\nIf you wish to downgrade in future, any changes you make in the new version will be lost." +
                        "\n\nIf you decide to continue using this version you can safely delete the backup from " + dataDir;
            }
        } else if (backupChoice.equals(BackupChoice.newDatabase)) {
            backupDir.mkdirs();
            DataLocation.setDataDirectory(backupDir);
            completionMessage = "Your new database has been created.";
        } else {
            if (dataExists) {
                //nothing to do
                completionMessage = "Your data has been upgraded for this version of Geneious.";
            } else {
                // Moves the existing data to the new name; if the rename fails the data is
                // upgraded in place and stamped, so an older version can no longer read it.
                backupDir.getParentFile().mkdirs();

                boolean fileMoved = dataDir.renameTo(backupDir);
                if (!fileMoved) {
                    DataLocation.recordCurrentVersion(dataDir);
                    completionMessage = "Your data has been upgraded for this version of Geneious." +
                            "\n\nIf you downgrade, the previous version of Geneious will not be able to access your data.";
                } else {
                    DataLocation.setDataDirectory(backupDir);
                    completionMessage =
                            "Your data has been upgraded for this version of Geneious.\n\nIf you downgrade, the previous version of Geneious will start with no data.";
                }

            }
        }

        if (displayDialogs) {
            Dialogs.showMessageDialog(completionMessage, "Message", modlessFrame, Dialogs.DialogIcon.INFORMATION);
        } else {
            Log.info(completionMessage);
        }
        try {
            // Locks whichever directory DataLocation now points to; a non-success LockResult is
            // not checked and still returns true.
            acquireLock();
        } catch (IOException e) {
            return false;
        }
        return true;
    }


    public static boolean isFirstTimeRunningThisVersion() {
        // Only valid after prepareDataLocation has run.
        if(!initialized) {
            throw new IllegalStateException("Can't call isFirstTimeRunningThisVersion this early");
        }
        return firstTimeRunning;
    }
}
