/*
 * Runs the startup checks that may show a dialog before startup proceeds. With a custom data
 * location, it shows a non-modal welcome dialog for choosing the data folder and the
 * usage-tracking opt-in. It then blocks the calling thread, polling the volatile startupPending
 * flag, until a dialog action saves the location and clears the flag. Otherwise it shows a
 * no-license dialog for unlicensed non-pro users, or a subscription reminder when at most seven
 * days remain. While the path is edited, a background thread looks for network drives or sync
 * folders and updates a warning label on the event thread.
 */
package com.nordedex.iseek.application;

import com.nordedex.components.FileSelectionPanel;
import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.common.links.WebLinks;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.KeyServerLicense;
import com.nordedex.iseek.license.LicenseDialogs;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.plugin.PluginDownloadManager;
import com.nordedex.iseek.standard.preferences.GeneralPreferencePane;
import com.nordedex.plugins.usageTracking.UsageTrackingSettings;
import com.nordedex.utilities.DataLocation;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.Utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.virion.jam.util.SimpleListener;

/**
 * Contains all the code we need to deal with Dialogs that need to be displayed at startup.
 *
 */
class StartupDialogs {
    /**
     * Written by dialog actions on the event thread and read by the polling startup thread, hence
     * volatile. It is cleared only after the data location is saved successfully.
     */
    private static volatile boolean startupPending = false;

    static boolean isStartupPending() {
        return startupPending;
    }

    static void runStartupChecks(final Component mainFrame) {
        Utils.prepareForStartup();

        // Under tests no startup dialog is shown, though prepareForStartup has already run.
        if (TestGeneious.isRunningTest()) {
            return;
        }

        if(DataLocation.isCustomLocation()) {
            // Holds the opt-in checkbox, which is created only after the Continue listener that
            // reads it, so the listener looks it up through this holder. Its value may be null and
            // is checked before use.
            final AtomicReference<JCheckBox> reference = new AtomicReference<>();
            // Don't proceed until the data location dialog is done
            startupPending = true;
            // The dialog is built on the event thread while this thread waits in the loop below.
            // For that reason runStartupChecks must not itself run on the event thread, or the
            // loop would keep the queued Runnable from ever running.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    PluginDownloadManager.markAllPluginsAnnounced();
                    if(ISeekFrame.isTesting) {
                        return;
                    }

                    final JLabel dataLocationWarning = new JLabel("", StandardIcons.warning.getIcons().getIcon16(), JLabel.LEFT);
                    dataLocationWarning.setIconTextGap(8);
                    dataLocationWarning.setBorder(new EmptyBorder(0, 20, 0, 0));

                    OptionsPanel options = new OptionsPanel(true, true);

                    final FileSelectionPanel fileSelectionPanel = FileSelectionPanel.forDataDirectory(DataLocation.getDataDirectory().getAbsolutePath());

                    DialogButtons buttonList = createDataLocationAction(fileSelectionPanel, new SimpleListener() {
                        public void objectChanged() {
                            // Saves the tracking choice only when a checkbox was shown; with no
                            // checkbox the stored settings are left alone.
                            if (reference.get() != null) {
                                UsageTrackingSettings.setEnabled(reference.get().isSelected());
                                UsageTrackingSettings.markDisplayed();
                            }
                        }
                    });

                    Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(buttonList.getButtons(), "Welcome to " + Geneious.getName(), mainFrame, Dialogs.DialogIcon.NO_ICON);
                    dialogOptions.setDefaultButton(buttonList.getDefaultButton());
                    // The dialog is non-modal; the waiting is done by the poll loop below rather
                    // than by the dialog.
                    dialogOptions.setModal(false);

                    options.addGap();
                    options.addSpanningComponent(new JLabel("<html>Choose a location to store your data:</html>"));
                    fileSelectionPanel.setButtonText("Browse...");
                    options.addSpanningComponent(fileSelectionPanel);
                    options.addSpanningComponent(dataLocationWarning);
                    // Checks the initial path once; the listener below repeats the check on every
                    // path change.
                    checkDataLocationWarning(dataLocationWarning, fileSelectionPanel.getText());
                    fileSelectionPanel.addFilenameChangeListener(new SimpleListener() {
                        @Override
                        public void objectChanged() {
                            checkDataLocationWarning(dataLocationWarning, fileSelectionPanel.getText());
                        }
                    });
                    options.addGap();

                    reference.set(UsageTrackingSettings.createOptInCheckBox());

                    if (reference.get() != null) {
                        options.addSpanningComponent(reference.get());
                        options.addGap();
                    }
                    JComponent keyServerLabel = createKeyServerLabel();


                    GTextPane privacyPolicy = GTextPane.createHtmlPane("<html><span style=\"font-size:90%\"><a href=\"" + WebLinks.getInstance().getUrl("PRIVACY") + "\">Privacy Policy</a></span></html>");
                    JPanel jPanel = new JPanel();
                    jPanel.add(privacyPolicy);

                    if(keyServerLabel != null) {
                        jPanel.add(keyServerLabel);
                    }

                    Dialogs.showDialog(dialogOptions, options, jPanel);

                }
            });

            // Polls every 50 ms until a successful Continue clears startupPending.
            while (startupPending) {
                ThreadUtilities.sleep(50);
            }
        }

        else if (!License.isProVersion() && !LicenseDialogs.isLicenseChecked() && !GeneiousLicenseImplementation.isQueueing() && !PrivateApiUtilities.hasUserLoggedInAtLeastOnceToCloud()) {
            // Reached only without a custom data location. The no-license dialog goes to a non-pro
            // user whose license wasn't checked, who isn't queueing and who has never logged into
            // the cloud.
            LicenseDialogs.showExpiredDialog("No License for " + AppBuild.getProductName(), mainFrame, true);
        }
        else {
            long remain = GeneiousLicenseImplementation.getLicenseRemainDays();
            // A negative count means no reminder, as does more than 7 days; only 0 through 7 days
            // fall through to the reminder.
            if(remain < 0) {
                return;
            }
            else if (remain > 7) {
                return;
            }
            String title = "Subscription Expiring Soon";
            String daysString;
            // Wording examples: 0 gives "less than 1 day.", 1 gives "1 day.", and 5 gives "5
            // days.".
            if(remain == 0) {
                daysString = "less than 1 day.";
            }
            else if(remain == 1) {
                daysString = "1 day.";
            }
            else {
                daysString = ""+remain+" days.";
            }
            Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new Dialogs.DialogAction[]{Dialogs.OK}, title, mainFrame, Dialogs.DialogIcon.INFORMATION);
            String geneiousStoreUrl = WebLinks.getInstance().getWebsiteUrl("STORE");
            String subcription = "<html><b>Your subscription to " + Geneious.getName()+" will expire in "+ daysString + "</b><br><br>"
                    + "To continue using " + Geneious.getName() + " after this date, renew your subscription (or request a quote) at <a href=\""+geneiousStoreUrl+"\">"+geneiousStoreUrl+"</a></html>";
            dialogOptions.setMaxWidth(dialogOptions.getMaxDimensions().width + 50);
            // The suppression key is built from AppBuild.getVersionKey, so a separate
            // don't-show-again choice is kept for each distinct version key.
            Dialogs.showDialogWithDontShowAgain(dialogOptions, subcription, "license_will_expire" + AppBuild.getVersionKey(), "Don't show again");
        }
    }

    private static void checkDataLocationWarning(final JLabel dataLocationWarning, final String filepath) {
        // Each call starts a new thread so the file checks run off the event thread; only the
        // label update is handed back to it.
        new Thread("displayDataLocationWarningIfNecessary") {
            @Override
            public void run() {
                final File f = new File(filepath);
                final String locationDescription;
                final String syncDescription;
                // A network drive takes precedence: a sync folder is only looked for when the path
                // is not on one. With neither, both descriptions stay null and the label is
                // hidden.
                if (FileUtils.isOnNetworkDrive(f)) {
                    locationDescription = "on a network drive";
                    syncDescription = GeneralPreferencePane.describeSyncRisk(null, true);
                }
                else {
                    String sync = FileUtils.getSyncServiceName(f);
                    if(sync != null) {
                        syncDescription = GeneralPreferencePane.describeSyncRisk(sync, true);
                        locationDescription = "in a "+sync+" folder";
                    }
                    else {
                        locationDescription = null;
                        syncDescription = null;
                    }
                }
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    @Override
                    public void run() {
                        // Repacks only when the label's visibility flips, either hidden to shown
                        // or shown to hidden. The window then resizes when the warning appears or
                        // disappears, but not when only its text changes.
                        boolean needsRepack = false;
                        if (locationDescription != null) {
                            String warning = "<html>Data location appears to be " + locationDescription + ".<br>"
                                    +"This " + syncDescription + "</html>";

                            dataLocationWarning.setText(warning);
                            needsRepack = !dataLocationWarning.isVisible();
                            dataLocationWarning.setVisible(true);
                        } else {
                            needsRepack = dataLocationWarning.isVisible();
                            dataLocationWarning.setVisible(false);
                        }
                        // Packing needs a Window ancestor; while the label is not yet inside a
                        // window, the repack is skipped.
                        if(needsRepack && dataLocationWarning.getTopLevelAncestor() instanceof Window) {
                            ((Window)dataLocationWarning.getTopLevelAncestor()).pack();
                        }

                    }
                });
            }
        }.start();
    }

    /**
     * Returns null when there is neither a Zalravio license nor a KeyServer license. Callers must
     * skip the label then.
     */
    static JComponent createKeyServerLabel() {
        // Either the Zalravio licensing method or an available KeyServer license produces the same
        // KeyServer label.
        if(!isZalravioLicense() && !KeyServerLicense.isAvailable()) {
            return null;
        }
        JLabel keyServerLabel = new JLabel("KeyServer license found");
        keyServerLabel.setForeground(Color.gray);
        keyServerLabel.setToolTipText("<html>" + AppBuild.getApplicationName() + " has detected that you have a license accessible via KeyServer.<p>This license will be used by default. You can choose a different license by<p>selecting Activate License in the Help menu.</html>");
        return keyServerLabel;

    }

    private static DialogButtons createDataLocationAction(final FileSelectionPanel locationPanel, final SimpleListener additionalListener) {
        // Pro or queueing users get only a Continue button. Others get the TrialDialog buttons,
        // whose action likewise saves the location and clears startupPending only on success.
        if (License.isProVersion() || GeneiousLicenseImplementation.isQueueing()) {
            return new DataLocationAction(locationPanel, additionalListener);
        } else {
            return new TrialDialog(additionalListener, true) {
                @Override
                protected boolean performDialogAction(GDialog dialog) {
                    boolean continueWithDataLocation = saveDataLocation(dialog, locationPanel.getText());
                    if (continueWithDataLocation) {
                        startupPending = false;
                    }
                    return continueWithDataLocation;
                }
            };
        }
    }

    protected static boolean saveDataLocation(GDialog dialog, String dataDirPath) {
        // Hands the dialog and path to the preferences pane; its boolean result decides whether
        // startup continues.
        return GeneralPreferencePane.changeDataDirectory(dialog, dataDirPath, true);
    }

    private static boolean isZalravioLicense() {
        return GeneiousLicenseImplementation.currentLicensingMethod() == LicensingMethod.Zalravio;
    }

    /**
     * Button set for pro or queueing users: a single Continue action, which is also the default
     * button.
     */
    private static class DataLocationAction extends DialogButtons {
        private final Dialogs.DialogAction continueAction;
        private final FileSelectionPanel locationPanel;

        DataLocationAction(final FileSelectionPanel locationPanel, final SimpleListener additionalListener) {
            this.locationPanel = locationPanel;
            this.continueAction = new Dialogs.DialogAction("Continue") {
                public boolean performed(GDialog dialog) {
                    // The additional listener runs after the save attempt whether or not it
                    // succeeded, so the opt-in choice is stored even when the location is
                    // rejected.
                    boolean continueWithDataLocation = performDialogAction(dialog);
                    additionalListener.objectChanged();
                    return continueWithDataLocation;
                }
            };
        }

        public Dialogs.DialogAction[] getButtons() {
            return new Dialogs.DialogAction[]{continueAction};
        }

        public Dialogs.DialogAction getDefaultButton() {
            return continueAction;
        }

        @Override
        protected boolean performDialogAction(GDialog dialog) {
            // Clearing startupPending here is what releases the startup thread's poll loop.
            boolean continueWithDataLocation = saveDataLocation(dialog, locationPanel.getText());
            if (continueWithDataLocation) {
                startupPending = false;
            }
            return continueWithDataLocation;
        }
    }

}
