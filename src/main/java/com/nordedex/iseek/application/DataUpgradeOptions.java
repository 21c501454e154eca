package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JCheckBox;

/**
 * The choices offered when the data folder has to be upgraded for this version: whether to back
 * it up first (or start a new empty database instead), and whether a shared data folder stays
 * shared when this is its only remaining user.
 */
class DataUpgradeOptions extends Options {
    private static final OptionValue BACKUP = new OptionValue(BackupChoice.backup.name(), "Back up my data first (recommended)");
    private static final OptionValue DONT_BACKUP = new OptionValue(BackupChoice.dontBackup.name(), "Upgrade my data without a backup");
    private static final OptionValue NEW_DATABASE = new OptionValue(BackupChoice.newDatabase.name(), "Keep my data as it is and start with a new empty database");

    private final RadioOption<OptionValue> backupOption;
    private final BooleanOption keepSharedOption;

    /**
     * @param upgradeInPlace         whether the data is upgraded where it is (rather than copied for this version)
     * @param licenseCoversVersion   whether the licence allows this version to be used
     * @param soleRemainingUser      whether this is the only user left of a shared data folder
     * @param version                the version the data is upgraded for, e.g. "2024.1"
     * @param trackingCheckBoxHolder receives the usage statistics check box shown in the options
     */
    DataUpgradeOptions(boolean upgradeInPlace, boolean licenseCoversVersion, boolean soleRemainingUser, String version, AtomicReference<JCheckBox> trackingCheckBoxHolder) {
        super(DataUpgradeOptions.class);
        addLabel("<html>Your data needs to be upgraded for version " + version + ". Once upgraded, earlier versions cannot open it.</html>", false, true);
        if (!licenseCoversVersion) {
            addLabel("<html><b>Your license does not cover version " + version + ".</b> Keep a backup so that you can go back to the version you have a license for.</html>", false, true);
        }
        backupOption = addRadioOption("backupChoice", "", upgradeInPlace ? Arrays.asList(BACKUP, DONT_BACKUP) : Arrays.asList(BACKUP, DONT_BACKUP, NEW_DATABASE), BACKUP, Alignment.VERTICAL_ALIGN);
        if (!upgradeInPlace && soleRemainingUser) {
            keepSharedOption = addBooleanOption("keepShared", "Keep the data folder shared with other users of this computer", true);
        } else {
            keepSharedOption = null;
        }
        JCheckBox trackingCheckBox = new JCheckBox("Send anonymous usage statistics to help improve the program", true);
        addCustomComponent(trackingCheckBox);
        trackingCheckBoxHolder.set(trackingCheckBox);
    }

    BackupChoice getBackupChoice() {
        return BackupChoice.valueOf(backupOption.getValue().getName());
    }

    /**
     * @return whether a shared data folder should stay shared
     */
    boolean getMultiUserChoice() {
        return keepSharedOption == null || keepSharedOption.getValue();
    }
}
