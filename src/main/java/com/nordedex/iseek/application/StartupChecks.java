/*
 * Runs once at launch after loading user settings and, outside tests, takes the first matching
 * path: a welcome dialog when a data location must be chosen, an email prompt for the pro version,
 * a no-license dialog, or a reminder when the subscription ends within a week. The welcome dialog
 * is built on the event dispatch thread while the calling thread polls welcomeDialogShowing, which
 * a DialogChoice clears once the chosen data location is saved. As the path is edited,
 * DataLocationChecker threads update a warning label beneath it.
 */
package com.nordedex.iseek.application;

import com.nordedex.components.FileSelectionPanel;
import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.common.config.Configuration;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.Dialogs.DialogAction;
import com.nordedex.geneious.publicapi.components.Dialogs.DialogOptions;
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
import com.nordedex.utilities.DataDirectory;
import com.nordedex.utilities.Utils;

import java.awt.Color;
import java.awt.Component;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.virion.jam.util.SimpleListener;

/**
 * Contains various check that are performed when a user loads Geneious
 *
 */
class StartupChecks {

    /**
     * Set by checkStartup's calling thread, cleared from a dialog action and polled by the wait
     * loop; volatile makes the cleared value visible to the polling thread.
     */
    private static volatile boolean welcomeDialogShowing = false;

    static boolean isWelcomeDialogShowing() {
        return welcomeDialogShowing;
    }

    /**
     * Perform the startup checks for both pro and standard version.
     *
     * @param parent the parent component
     */
    static void checkStartup(final Component parent) {
        // Runs before the test check, so user settings are initialized under tests too.
        Utils.initializeUserSettings();

        if (TestGeneious.isRunningTest()) {
            return;
        }

        if (DataDirectory.isSelectionRequired()) {
            // The checkbox is created later inside the lambda, but the listener passed to
            // createWelcomeChoice is built first, so it reads the box through this holder when it
            // fires.
            final AtomicReference<JCheckBox> trackingNoticeRef = new AtomicReference<JCheckBox>();
            welcomeDialogShowing = true;
            // The whole dialog is built and shown on the event dispatch thread, while this
            // method's thread waits in the loop below.
            SwingUtilities.invokeLater(() -> {
                PluginDownloadManager.markAllPluginsAnnounced();
                if (ISeekFrame.isTesting) {
                    return;
                }
                final JLabel dataLocationWarningLabel = new JLabel("", StandardIcons.warning.getIcons().getIcon16(), SwingConstants.LEFT);
                dataLocationWarningLabel.setIconTextGap(8);
                dataLocationWarningLabel.setBorder(new EmptyBorder(0, 20, 0, 0));

                OptionsPanel optionsPanel = new OptionsPanel(true, true);
                final FileSelectionPanel fileSelectionPanel = FileSelectionPanel.forDataDirectory(DataDirectory.getDefault().getAbsolutePath());
                // When a choice completes, the listener stores the opt-in checkbox state and marks
                // the tracking notice as shown; with no checkbox, tracking settings are left as
                // they are.
                DialogChoice dialogChoice = createWelcomeChoice(fileSelectionPanel, new SimpleListener() {
                    @Override
                    public void objectChanged() {
                        if (trackingNoticeRef.get() != null) {
                            UsageTrackingSettings.setEnabled(trackingNoticeRef.get().isSelected());
                            UsageTrackingSettings.markDisplayed();
                        }
                    }
                }, parent);

                Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(dialogChoice.getActions(), "Welcome to " + Geneious.getName(), parent, Dialogs.DialogIcon.NO_ICON);
                dialogOptions.setDefaultButton(dialogChoice.getDefaultButton());
                // The dialog is non-modal; the calling thread waits through the polling loop
                // instead.
                dialogOptions.setModal(false);
                optionsPanel.addGap();
                optionsPanel.addSpanningComponent(new JLabel("<html>Choose a location to store your data:</html>"));
                fileSelectionPanel.setButtonText("Browse...");
                optionsPanel.addSpanningComponent(fileSelectionPanel);
                optionsPanel.addSpanningComponent(dataLocationWarningLabel);
                // Checks the default path once up front; each later filename change starts a fresh
                // checker thread.
                updateDataLocationWarning(dataLocationWarningLabel, fileSelectionPanel.getText());
                fileSelectionPanel.addFilenameChangeListener(new SimpleListener() {
                    @Override
                    public void objectChanged() {
                        updateDataLocationWarning(dataLocationWarningLabel, fileSelectionPanel.getText());
                    }
                });
                optionsPanel.addGap();
                // createOptInCheckBox may return null, in which case no checkbox or extra gap is
                // added.
                trackingNoticeRef.set(UsageTrackingSettings.createOptInCheckBox());
                if (trackingNoticeRef.get() != null) {
                    optionsPanel.addSpanningComponent(trackingNoticeRef.get());
                    optionsPanel.addGap();
                }
                JPanel optionsHintPanel = new JPanel();
                JComponent keyServerNotice = createKeyServerNotice();
                GTextPane pane = GTextPane.createHtmlPane("<html><span style=\"font-size:90%\"><a href=\"" + Configuration.getInstance().getUrl("PRIVACY") + "\">Privacy Policy</a></span></html>");
                optionsHintPanel.add(pane);
                if (keyServerNotice != null) {
                    optionsHintPanel.add(keyServerNotice);
                }
                Dialogs.showDialog(dialogOptions, optionsPanel, optionsHintPanel);
            });
            // Polls every 50 ms until a choice saves the data location; the caller must not be the
            // event dispatch thread, because the queued dialog code needs that thread to run.
            while (welcomeDialogShowing) {
                ThreadUtilities.sleep(50);
            }
        } else if (License.isProVersion()
                && Utils.isEmailRequested()
                && Utils.getEmail().isEmpty()) {
            // For the pro version with an email requested but none stored, the email prompt runs
            // on the UI thread.
            ThreadUtilities.invokeNowOrLater(() -> showEmailOptionDialog(parent));
        } else if (!License.isProVersion()
                && !LicenseDialogs.isRestrictedMode()
                && !GeneiousLicenseImplementation.isQueueing()
                && !PrivateApiUtilities.hasUserLoggedInAtLeastOnceToCloud()) {
            // A non-pro version with no restricted mode, no queueing and no cloud login yet is
            // treated as unlicensed.
            LicenseDialogs.showExpiredDialog("No License for " + ProductInfo.getLicensedProductName(),
                    parent, true);
        } else {
            long licenseRemainDays = GeneiousLicenseImplementation.getLicenseRemainDays();
            // Only 0 to 7 remaining days trigger the reminder; a negative value skips it.
            if(licenseRemainDays >= 0 && licenseRemainDays <= 7) {
                String title = "Subscription Expiring Soon";
                String daysRemaining;
                // Wording by count: 0 gives "less than 1 day.", 1 gives "1 day." and 5 gives "5
                // days."
                if(licenseRemainDays == 0) {
                    daysRemaining = "less than 1 day.";
                } else if(licenseRemainDays == 1) {
                    daysRemaining = "1 day.";
                } else {
                    daysRemaining = "" + licenseRemainDays + " days.";
                }

                DialogOptions options = new DialogOptions(new Dialogs.DialogAction[]{Dialogs.OK}, title, parent, Dialogs.DialogIcon.INFORMATION);
                String storeUrl = Configuration.getInstance().getDisplayUrl("STORE");
                String message = "<html><b>Your subscription to " + Geneious.getName() +
                        " will expire in " + daysRemaining + "</b>" +
                        "<br><br>To continue using " + Geneious.getName() + " after this date, " +
                        "renew your subscription (or request a quote) at <a href=\"" +
                        storeUrl + "\">" + storeUrl + "</a></html>";
                // Allows the dialog 50 pixels more width than its default maximum.
                options.setMaxWidth(options.getMaxDimensions().width+50);
                // The don't-show-again key includes the version key, so dismissing the reminder
                // applies to this version only.
                Dialogs.showDialogWithDontShowAgain(options, message,
                        "license_will_expire" + ProductInfo.getVersionKey(), "Don't show again");
            }
        }
    }

    private static void updateDataLocationWarning(JLabel dataLocationWarningLabel, String fileName) {
        // The path check runs on its own named thread, which keeps file-system queries off the UI
        // thread.
        new DataLocationChecker("displayDataLocationWarningIfNecessary", fileName, dataLocationWarningLabel).start();
    }

    private static JComponent createKeyServerNotice() {
        // Returns null when no KeyServer or Zalravio license exists; callers must check for null.
        if (!isZalravioLicense() && !KeyServerLicense.isAvailable()) {
            return null;
        }
        JLabel notice = new JLabel("KeyServer license found");
        notice.setForeground(Color.gray);
        notice.setToolTipText("<html>" + ProductInfo.getProductName() + " has detected that you have a license accessible via KeyServer.<p>This license will be used by default. You can choose a different license by<p>selecting Activate License in the Help menu.</html>");
        return notice;
    }

    private static DialogChoice createWelcomeChoice(final FileSelectionPanel fileSelectionPanel, final SimpleListener listener, final Component parent) {
        // A non-pro version without queueing gets a ListenerDialogChoice; otherwise it gets the
        // Continue choice, which also asks for an email before saving the location.
        if (!License.isProVersion() && !GeneiousLicenseImplementation.isQueueing()) {
            return new ListenerDialogChoice(listener, true) {
                @Override
                protected boolean applyDataLocation(GDialog dialog) {
                    // A failed save returns false and leaves welcomeDialogShowing set, so startup
                    // keeps waiting.
                    if (StartupChecks.saveDataLocation(dialog, fileSelectionPanel.getText())) {
                        welcomeDialogShowing = false;
                        return true;
                    }
                    return false;
                }
            };
        } else {
            return new ContinueDialogChoice(fileSelectionPanel, listener, parent);
        }
    }

    protected static boolean saveDataLocation(GDialog dialog, String path) {
        return GeneralPreferencePane.changeDataDirectory(dialog, path, true);
    }

    private static boolean isZalravioLicense() {
        return GeneiousLicenseImplementation.currentLicensingMethod() == LicensingMethod.Zalravio;
    }

    /**
     * Offers a single Continue button, which is also the default, whose action prompts for an
     * email, saves the data location and then fires the listener.
     */
    private static class ContinueDialogChoice extends DialogChoice {
        private final DialogAction continueAction;
        private final FileSelectionPanel fileSelectionPanel;

        ContinueDialogChoice(final FileSelectionPanel fileSelectionPanel, final SimpleListener listener, Component parent) {
            this.fileSelectionPanel = fileSelectionPanel;

            this.continueAction = new DialogAction("Continue") {
                @Override
                public boolean performed(GDialog dialog) {
                    showEmailOptionDialog(parent);
                    // The email prompt comes first; the listener then fires whether or not the
                    // save succeeded, and the save's outcome is returned.
                    final boolean completed = applyDataLocation(dialog);
                    listener.objectChanged();
                    return completed;
                }
            };
        }

        @Override
        public DialogAction[] getActions() {
            return new DialogAction[]{continueAction};
        }

        @Override
        public DialogAction getDefaultButton() {
            return continueAction;
        }

        @Override
        protected boolean applyDataLocation(GDialog dialog) {
            // As with the welcome choice, only a successful save ends the startup wait.
            if (StartupChecks.saveDataLocation(dialog, fileSelectionPanel.getText())) {
                welcomeDialogShowing = false;
                return true;
            }

            return false;
        }
    }

    /**
     * Does nothing unless an email is requested; the OK action succeeds only once the entered
     * email passes validation.
     */
    private static void showEmailOptionDialog(final Component parent) {
        final WelcomeEmailOption emailOption = new WelcomeEmailOption();
        if (Utils.isEmailRequested()) {
            DialogAction emailOptionOKAction = new DialogAction("OK") {
                @Override
                public boolean performed(GDialog dhi) {
                    JComponent mainComponent = null;
                    // The last JComponent child of the dialog becomes the parent of any error
                    // message.
                    for (Component c : dhi.getComponents()) {
                        if (c instanceof JComponent) {
                            mainComponent = (JComponent) c;
                        }
                    }
                    String invalidMsg = emailOption.verifyOptionsAreValid();
                    // A null message means the input is valid, so the email is stored; otherwise
                    // the reason is shown and false is returned.
                    if (invalidMsg == null) {
                        Utils.setEmail(emailOption.getEmail());
                        return true;
                    } else {
                        Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Invalid Email", mainComponent, Dialogs.DialogIcon.INFORMATION), invalidMsg);
                        return false;
                    }
                }
            };
            Dialogs.showDialog(new Dialogs.DialogOptions(new Dialogs.DialogAction[]{emailOptionOKAction}, "Email", parent, Dialogs.DialogIcon.QUESTION),
                    emailOption.createPanel(), new JLabel());
        }
    }
}
