/*
 * Guards the user data directory with an operating-system lock on a file inside it and, once the
 * lock is held, compares the running program version with the last version recorded as using that
 * directory. lockDataDirectory is the entry point: it calls acquireLock, and for a newer version
 * may call userDeclinesUpgrade, which releases the lock, calls moveDataDirectory to back up or
 * rename the old data, and then locks again. The lock and its channel live in static fields shared
 * by acquireLock and releaseLock. The first-run flags are set by lockDataDirectory and read by
 * isFirstTimeRunningThisVersion, so that reader must run afterwards.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.LicenseDialogs;
import com.nordedex.iseek.license.LicenseTesting;
import com.nordedex.utilities.DataDirectory;
import com.nordedex.utilities.VersionNumberUtilities;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;

import jebl.util.ProgressListener;

public class DataDirectoryLock {
    /**
     * Held from a successful tryLock until releaseLock; null while unlocked, which releaseLock
     * uses to choose between deleting the file and releasing the lock.
     */
    private static FileLock lock;
    private static FileChannel channel;
    /**
     * Only meaningful once setFirstTimeRunningThisVersion is true; stays false when the lock could
     * not be acquired.
     */
    private static boolean isFirstTimeRunningThisVersion = false;
    /**
     * Set by lockDataDirectory before any of its returns, including a failure to lock, so
     * isFirstTimeRunningThisVersion can tell an unknown answer from false.
     */
    private static boolean setFirstTimeRunningThisVersion = false;


    public static final String LOCK_FILE_NAME = "application.lock";

    private DataDirectoryLock() {}

    /**
     * Outcome of locking plus the version check; lockDataDirectory calls releaseLock itself before
     * returning incompatibleVersion, and before returning cantWrite after a failed preference
     * write.
     */
    public enum LockResult {
        success,
        alreadyLocked,
        incompatibleVersion,
        upgradeDeclined,
        cantWrite,
    }

    /**
     * Looked up again on every call rather than cached, so a data directory changed by
     * moveDataDirectory between releaseLock and acquireLock is picked up.
     */
    static File getLockFile() {
        return DataDirectory.getFileInUserDataDirectory(LOCK_FILE_NAME);
    }

    /**
     * With no lock held, this deletes the lock file; with one, it releases the lock and closes the
     * channel but leaves the file in place. IOExceptions are printed, not rethrown.
     */
    public static void releaseLock() {
        try {
            if(lock == null) {
                getLockFile().delete();
            } else {
                lock.release();
                // Cleared before the channel is closed, so a failing close still leaves the class
                // marked as unlocked.
                lock = null;
                channel.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the lock file read-write and tries a non-blocking lock; a null result from tryLock
     * means another process holds the lock.
     */
    private static LockResult acquireLock() throws IOException {
        File lockFile = getLockFile();

        // On a Mac, a data directory under /Volumes is on a mounted volume. The loop walks up to
        // the direct child of /Volumes; for /Volumes/Disk/Data/application.lock it stops at
        // /Volumes/Disk. If that root is missing, cantWrite is returned before the mkdirs below
        // could create the path under /Volumes.
        if(lockFile.getParent().startsWith("/Volumes") && SystemUtilities.isMac() && lockFile.getParentFile().getParentFile().getParentFile() != null) {
            File parentToCheck = lockFile.getParentFile();
            while(parentToCheck.getParentFile().getParentFile().getParentFile() != null) {
                parentToCheck = parentToCheck.getParentFile();
            }


            assert parentToCheck.getParent().equals("/Volumes");
            if(!parentToCheck.exists()) {
                return LockResult.cantWrite;
            }
        }

        // Read before mkdirs and the RandomAccessFile open create the file, so the catch below can
        // tell a pre-existing lock file from one just made.
        boolean lockFileAlreadyExists = lockFile.exists();
        lockFile.getParentFile().mkdirs();
        channel = new RandomAccessFile(lockFile, "rw").getChannel();
        if (channel == null) {
            return LockResult.alreadyLocked;
        }

        try {
            lock = channel.tryLock();
        } catch (IOException e) {
            channel.close();
            // When locking throws, an existing file counts as in use. A newly made file lets the
            // run go on unlocked if it is writable; lock then stays null, so a later releaseLock
            // deletes the file.
            if(lockFileAlreadyExists) {
                return LockResult.alreadyLocked;
            }
            e.printStackTrace();
            return lockFile.canWrite() ? LockResult.success : LockResult.alreadyLocked;
        }

        if (lock == null) {
            return LockResult.alreadyLocked;
        }

        return LockResult.success;
    }

    /**
     * Acquires the lock and checks versions. Should only be called once - even by this class itself.
     * @throws IOException couldn't acquire the lock
     */
    public static LockResult lockDataDirectory(boolean silentVersionCheck) throws IOException {
        // Checked before acquireLock, whose mkdirs would create the directory, so a brand-new data
        // directory is never treated as a first run of a new version.
        boolean dataDirExisted = DataDirectory.getUserDataDirectory().exists();

        LockResult taken = acquireLock();
        if(taken != LockResult.success) {
            // Tests must obtain the lock, so any other result fails loudly there instead of being
            // returned.
            if(TestGeneious.isRunningTest()) {
                throw new IllegalStateException("Lock was not acquired during a test: " + taken);
            }
            // Marks the answer as known, leaving it false, even though no version check ran.
            setFirstTimeRunningThisVersion = true;
            return taken;
        }

        String latestKnownVersion = DataDirectory.getLatestVersionThatAccessedCurrentData();

        // A first run needs an existing directory and a program version strictly later than the
        // recorded one. comparison is 0 when the two versions differ only in minor numbers, which
        // userDeclinesUpgrade treats as the same family.
        boolean isFirstRunThisVersion = dataDirExisted && VersionNumberUtilities.compare(Program.version(), latestKnownVersion) > 0;

        isFirstTimeRunningThisVersion = isFirstRunThisVersion;
        setFirstTimeRunningThisVersion  = true;

        int comparison = VersionNumberUtilities.compareIgnoringMinorVersionNumbers(Program.version(), latestKnownVersion);

        if(LicenseTesting.testing) {//don't execute this.  leave the lock held until the tests exit.
            LicenseDialogs.show();
            return LockResult.success;
        }

        // A newer version may ask the user and move the data. A version older than the data's
        // family is refused and unlocked. Anything else proceeds with the directory unchanged.
        if(isFirstRunThisVersion) {
            if(userDeclinesUpgrade(comparison == 0, latestKnownVersion, silentVersionCheck)) {
                taken = LockResult.upgradeDeclined;
            }
        }
        else if(comparison < 0) {
            taken = LockResult.incompatibleVersion;
            releaseLock();
        }

        // Only on success is the directory saved as the preferred one and the current version
        // recorded, which makes the next start of this version a non-first run.
        if(taken == LockResult.success) {
            DataDirectory.setUserDataDirectoryPreference(DataDirectory.getUserDataDirectory());
            try {
                DataDirectory.setCurrentVersionAsLatestToAccessCurrentData();
            } catch (BackingStoreException e) {
                e.printStackTrace();
                releaseLock();
                taken = LockResult.cantWrite;
            }
        }
        return taken;
    }

    /**
     * Prompt the user to be sure they are okay with upgrading their data dir
     * @param upgradingFromSameVersionFamily true if the versions differ only in their minor version numbers
     * @param dataDirVersion the version that was last to access the data directory
     * @param silentVersionCheck if the program is running in 'quiet' mode and no visible windows should open when discovering incompatible data dirs.
     * @return true if the user declined the upgrade
     */
    private static boolean userDeclinesUpgrade(boolean upgradingFromSameVersionFamily, String dataDirVersion, boolean silentVersionCheck) {
        // A same-family upgrade is accepted without a dialog, unless the pro upgrade has expired
        // and the run is interactive; then the license notice path below is taken.
        boolean requiresLicensedKeyPlease = GeneiousLicenseImplementation.isProUpgradeExpired();
        if(!requiresLicensedKeyPlease || silentVersionCheck) {
            if(upgradingFromSameVersionFamily) {
                return false;
            }
        }
        
        // In interactive mode an undecorated, transparent frame with the program icon is shown to
        // own the dialogs below; it stays null when silent.
        JFrame f = null;
        if(!silentVersionCheck) {
            f = new JFrame("Geneious");
            f.setUndecorated(true);
            f.getContentPane().setBackground(new Color(0, 0, 0, 0));
            f.setIconImage(IconUtilities.getImage("geneious_32.png"));
            f.setLocationRelativeTo(null);
            f.setVisible(true);
            f.toFront();
        }
        // Per-user preferences for this package remember which key has already seen the
        // expired-upgrade notice.
        Preferences p = Preferences.userNodeForPackage(DataDirectoryLock.class);

        // The key hash, or "none" when there is no key, is stored after the notice, so a different
        // key sees the notice again.
        String key = GeneiousLicenseImplementation.hasKey() ? GeneiousLicenseImplementation.getKeyHash() : "none";
        String programName = Program.name();
        String proVersionName = License.proVersionSuffix();

        String text;
        String title = "Permanently Upgrade Data Location";
        boolean proKeyWasCaughtDodging = false;
        final String dialogContinue = "Continue";
        // An expired license in interactive mode switches to the license-required title, text and
        // warning icon.
        if(requiresLicensedKeyPlease && !silentVersionCheck) {
            proKeyWasCaughtDodging = true;
            String upgradeJustification = "<p>Your current license is not valid for this version of " + License.proVersionName() + ".</p>";
            upgradeJustification += "<p><b>IMPORTANT: " + proVersionName + " features will be disabled in this version until you ";
            upgradeJustification += "purchase an upgrade license</b>. Upgrades are available ";
            upgradeJustification += "at a fraction of the normal price from our ";
            upgradeJustification += "<a href=\"" + Program.URLs.store() + "\">online store</a>.</p>";
            text = upgradeJustification;

            title = "Upgrade License Required";

            // Within the same family no data is moved: the notice is shown at most once per key
            // and the method returns false, so the upgrade is not declined.
            if(upgradingFromSameVersionFamily) {
                final String key1 = "upgraded_and_lost_pro_with";
                if(!p.get(key1, "").equals(key)) {
                    text = upgradeJustification + "<p>Alternatively, you can re-install a previous " +
                            "version of " + programName +
                            " covered by your license.</p>";


                    Dialogs.showMessageDialog(text, License.proVersionSuffix() + " Upgrades Expired", f, Dialogs.DialogIcon.INFORMATION);
                    p.put(key1, key);
                }
                f.dispose();
                return false;//not upgrading so no biggie
            }
        }
        else if(silentVersionCheck) {
            text = "<p>The data location that you have selected was created by a previous of " + Program.name() + ".</p>";
        }
        else {
            text = "<p>Thank you for upgrading " + programName + ".</p>";
        }

        // Silent callers are offered Cancel and interactive ones Quit; either choice declines the
        // upgrade.
        String secondOption = silentVersionCheck ? "Cancel" : "Quit";
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[] { dialogContinue, secondOption }, title, f, proKeyWasCaughtDodging ? Dialogs.DialogIcon.WARNING : Dialogs.DialogIcon.QUESTION);

        String warning;
        if(silentVersionCheck) {
            warning = "<br><p>To be able to access this data it must be upgraded to the new data format. You will then lose the ability to access this data with a previous version. </p>";
        }
        else {
            warning = "<br><p>To be able to run the new version of Geneious, your data must be upgraded to the new data format. You will then lose the ability to access your data with a previous version. </p>";
        }

        JComponent textArea = Dialogs.createTextComponentForDialog(text + warning, true, options);
        OptionsPanel backupPanel = new OptionsPanel(true, false);
        backupPanel.addSpanningComponent(textArea);
        String backupText = silentVersionCheck ? "Keep a backup of the data (so that I can downgrade)" : "Keep a backup of my current data (so that I can downgrade)";
        final JCheckBox backupCheckbox = new JCheckBox(backupText, true);
        backupPanel.addSpanningComponent(backupCheckbox);
        // On Continue the lock is released first because the lock file sits inside the directory
        // being copied or renamed. Afterwards the lock is retaken in whatever directory is now
        // current.
        if(Dialogs.showDialog(options, backupPanel).equals(dialogContinue)) {
            boolean shouldBackupDataDirectory = backupCheckbox.isSelected();
            //unlock everything
            releaseLock();

            boolean success = moveDataDirectory(shouldBackupDataDirectory, f);

            // Only an IOException from acquireLock turns success to false; a non-success result it
            // returns is not inspected here.
            if(success) {
                try {
                    acquireLock();
                } catch (IOException e) {
                    success = false;
                }
            } else {
                releaseLock();
            }

            if(f != null) f.dispose();
            // A failed move or relock returns true, which lockDataDirectory reports as
            // upgradeDeclined.
            return !success;
        }
        else {
            //unlock everything
            releaseLock();
            if(f != null) f.dispose();
            return true;
        }

    }

    /**
     * Picks a free sibling directory from the default data directory name. i starts at 1 and is
     * pre-incremented, so if N and N 2 both exist the loop tries N 2, then settles on N 3.
     */
    private static boolean moveDataDirectory(boolean shouldBackupDataDirectory, JFrame f) {
        File dataDir = DataDirectory.getUserDataDirectory();
        String name = DataDirectory.getDefaultDataDirectoryName(false);
        File newDir = new File(dataDir.getParentFile(), name);
        int i =1;
        while(newDir.exists()) {
            newDir = new File(dataDir.getParentFile(), name + " " + ++i);
        }

        boolean moved;
        String message;
        // Backup path: copies everything into newDir and makes the copy the current data
        // directory, leaving the original in place as the downgrade copy named in the message.
        if(shouldBackupDataDirectory) {
            newDir.mkdirs();
            try {
                ProgressFrame pf = new ProgressFrame("Backing up data", "", 500, true);
                FileUtilities.copyDirectory(dataDir, newDir, false, pf);

                // A cancelled copy returns false, which userDeclinesUpgrade treats as a failed
                // move and so as declined.
                if(pf.isCanceled()) {
                    return false;
                }
            } catch (IOException e) {
                FileUtilities.deleteDirectory(newDir, ProgressListener.EMPTY);//delete any partially copied stuff if possible
                final String text = Program.name() + " failed to create a backup of your data. Do you wish to continue " +
                        "(and lose the ability to downgrade)?\n\nDetails: " + e.getMessage();

                // If the copy fails, Continue keeps the original directory as current and returns
                // true, so the upgrade proceeds without a backup.
                String option = (String) Dialogs.showDialog(new Dialogs.DialogOptions(new String[] { "Continue", "Quit" }, "Backup Failed", f, Dialogs.DialogIcon.WARNING), text);
                if(option.equals("Continue")) {
                    //let it continue.
                    DataDirectory.setUserDataDirectoryPreference(dataDir);
                    return true;
                }
                else {
                    return false;//quit.
                }
            }
            DataDirectory.setUserDataDirectory(newDir);
            message = "Your data was successfully backed up.\n\nIf you wish to downgrade in future, any changes you make in the new version will be lost.\n\n" +
                "If you decide to continue using this version you can safely delete the backup from " + dataDir;
        } else {
            // Without a backup the directory is renamed. If renameTo fails, for instance across
            // file systems, the data stays where it is and is upgraded in place.
            newDir.getParentFile().mkdirs();
            moved = dataDir.renameTo(newDir);
            if(!moved) {
                message = "Your data has been upgraded for this version of Geneious.\n\nIf you downgrade, the previous version of Geneious will not be able to access your data.";
                DataDirectory.setUserDataDirectoryPreference(dataDir);
            }
            else {
                message = "Your data has been upgraded for this version of Geneious.\n\nIf you downgrade, the previous version of Geneious will start with no data.";
                DataDirectory.setUserDataDirectory(newDir);
            }
        }


        // Reached only by paths that kept going; the early returns above show no completion
        // message.
        Dialogs.showMessageDialog(message, "Message", f, Dialogs.DialogIcon.INFORMATION);

        return true;
    }

    /**
     * Whether or not Geneious has been started for the first time by the current version of the application.
     * Calling this before the call to @link lockDataDirectory() will throw and IllegalStateException as
     * the answer will not be known yet.
     * @return true if Geneious has been started for the first time by the current version of the application.
     */
    public static boolean isFirstTimeRunningThisVersion() {
        // Throws until lockDataDirectory has set the answer.
        if(!setFirstTimeRunningThisVersion) {
            throw new IllegalStateException("Can call isFirstTimeRunningThisVersion this early");
        }

        return isFirstTimeRunningThisVersion;
    }
}
