/*
 * Runs the first-run welcome flow for the application. On a clean install outside tests, it builds
 * a dialog on the event dispatch thread that asks for a data location and adds licensing text, a
 * store link, plugin browsing and a support email link. Meanwhile the calling background thread
 * polls a shared volatile flag until one of the dialog's actions succeeds. Otherwise it only shows
 * the welcome license dialog, and only when a license is needed and this version runs for the
 * first time. The dialog buttons come from a DialogActionGetter chosen by License.isProVersion();
 * each button that succeeds saves the data location and clears the flag, which releases the
 * waiting thread.
 */
package com.nordedex.iseek.application;

import com.nordedex.components.FileSelectionPanel;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.DefaultHyperlinkListener;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.LicenseDialogs;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.registration.LicenseRegistrar;
import com.nordedex.iseek.plugin.PluginDescriptor.DownloadablePlugin;
import com.nordedex.iseek.plugin.PluginDownloadManager;
import com.nordedex.iseek.plugin.PluginTable;
import com.nordedex.iseek.standard.preferences.GeneralPreferencePane;
import com.nordedex.utilities.DataDirectory;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.html.HTMLEditorKit;

import org.virion.jam.util.SimpleListener;

/**
 * Shows the first-run welcome dialog, which asks for a data location and offers licensing and plugin options.
 */
class WelcomeDialogShower {
    /**
     * Volatile because the dialog actions write it on the event dispatch thread while show() reads
     * it from its polling thread.
     */
    private static volatile boolean isWelcomeDialogShowing = false;

    /**
     * True from the moment show() commits to building the welcome dialog until an action succeeds,
     * so other code can tell the first-run dialog is still pending.
     */
    static boolean isWelcomeDialogShowing() {
        return isWelcomeDialogShowing;
    }

    /**
     * Must not run on the event dispatch thread, because in the clean-install case it spins until
     * the flag clears; on that thread the queued runnable building the dialog could never run. It
     * returns only after a dialog action succeeds.
     */
    static void show(final Component owner) {
        Utils.assertIsNotDispatchThread();

        // Test runs and existing installs skip the data-location dialog entirely.
        if(TestGeneious.isRunningTest() || !PrivateApiUtilities.isCleanInstall()) {
            // Both conditions must hold, so the license prompt appears at most on the first run of
            // a version and only when a license is required.
            if (GeneiousLicenseImplementation.isLicenseNeeded() && DataDirectoryLock.isFirstTimeRunningThisVersion()) {
                LicenseDialogs.showWelcomeLicenseDialog("Welcome to " + Program.nameAndVersion(), owner, "Use " + License.freeVersionName());
            }
        } else {
            // Set before queuing the runnable so the polling loop below already sees true, even
            // while the dialog has not yet been built.
            isWelcomeDialogShowing = true;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // Runs before the testing check, so plugins are marked announced even when no
                    // dialog is shown.
                    PluginDownloadManager.markAllPluginsAnnounced();
                    if (ISeekFrame.isTesting) {
                        return;
                    }
                    String programName = Program.name();
                    final OptionsPanel panel = new OptionsPanel(true, true);
                    // Prefilled with the current user data directory's absolute path; each action
                    // reads the field's text at the moment it is pressed, so user edits are picked
                    // up.
                    FileSelectionPanel databaseLocation = new FileSelectionPanel(DataDirectory.getUserDataDirectory().getAbsolutePath(), 1);

                    // Pro versions get a single Continue button; others get Enter a License, the
                    // free-version button and Start Trial.
                    DialogActionGetter dialogActionGetter = getActionGetter(panel, databaseLocation);

                    Dialogs.DialogOptions options = new Dialogs.DialogOptions(dialogActionGetter.getAllActions(), "Welcome to Geneious", owner, Dialogs.DialogIcon.NO_ICON);
                    // The default button is the getter's ok action: Continue for Pro, Start Trial
                    // otherwise.
                    options.setDefaultButton(dialogActionGetter.getOkAction());
                    options.setModal(false);
                    Icon dot = IconUtilities.getIcons("dot.png").getOriginalIcon();
                    panel.addGap();

                    // The dot icon is embedded as an image URL so every HTML line in the dialog
                    // starts with the same bullet.
                    String dotImageTag = "<img src=\"" + IconUtilities.createIconUrl(dot) + "\">";
                    String htmlFontSize = "<font size=\"3\">";
                    String welcomeString = "<html>"
                            + htmlFontSize
                            + dotImageTag
                            + "&nbsp;" + "Please choose a location to store your " + programName + " data:</font></html>";
                    panel.addSpanningComponent(new JLabel(welcomeString));

                    databaseLocation.setButtonText("Browse...");
                    panel.addSpanningComponent(databaseLocation);

                    // Null when Zalravio is not in use and this is a Pro version, in which case
                    // no licensing line is added.
                    String licenseMessage = getLicenseMessage();

                    // A null message adds neither the gap nor the line.
                    if (licenseMessage != null) {
                        panel.addGap();
                        panel.addSpanningComponent(new JLabel("<html>" + htmlFontSize + dotImageTag + "&nbsp;" + licenseMessage));
                    }

                    // For non-Pro versions the trial text ends with "purchasing a license from",
                    // and the store link placed right after it supplies the destination.
                    if (!License.isProVersion()) {
                        addStoreLink(panel);
                    }

                    panel.addGap();
                    JPanel pluginPanel = new GPanel(new BorderLayout(5, 5));
                    String qualifier = " specialized functionality";
                    String text = "<html>" + htmlFontSize + dotImageTag + "&nbsp;Add" + qualifier + " by installing plugins:</font></html>";
                    pluginPanel.add(new JLabel(text), BorderLayout.WEST);

                    // The plugin dialog is parented to the options panel so it opens over the
                    // welcome dialog.
                    Action openAction = new AbstractAction("Browse Plugins...") {
                        public void actionPerformed(ActionEvent e) {
                            showBrowsePluginsDialog(panel);
                        }
                    };
                    JButton browseButton = new GButton(openAction);
                    browseButton.setIcon(StandardIcons.plugin.getIcons().getIcon16());

                    JPanel flow = new GPanel(new FlowLayout(7, 0, 0));
                    flow.add(browseButton);
                    pluginPanel.add(flow, BorderLayout.CENTER);

                    panel.addSpanningComponent(pluginPanel);

                    panel.addGap();
                    String label = "Need help? Email ";
                    String email = "<a href=\"mailto:" + Program.supportEmail() + "\">" + Program.supportEmail() + "</a>";
                    String labelText = "<html>" + htmlFontSize + dotImageTag + "&nbsp;"
                            + label + "</font></html>";
                    // A non-editable HTML text pane is used instead of a label so the mailto link
                    // is clickable through DefaultHyperlinkListener.
                    final JTextPane emailComp = getTextPane();
                    emailComp.addHyperlinkListener(new DefaultHyperlinkListener());
                    emailComp.setText(GuiUtilities.getHtmlHead() + "<font size=\"3\">" + email + "</font>");

                    GPanel emailPanel = new GPanel(new BorderLayout(5, 5));
                    emailPanel.add(new JLabel(labelText), BorderLayout.WEST);
                    emailPanel.add(emailComp, BorderLayout.CENTER);
                    panel.addSpanningComponent(emailPanel);
                    panel.addGap();

                    Dialogs.showDialog(options, panel);
                }
            });

            // Block the calling (non-dispatch) thread until one of the dialog actions succeeds.
            while(isWelcomeDialogShowing) {
                // Polls every 50 ms; the loop ends only when an action's success sets the flag to
                // false.
                ThreadUtilities.sleep(50);
            }
        }
    }

    /**
     * Uses the same non-editable transparent HTML pane as the email link so the store URL can be
     * followed.
     */
    private static void addStoreLink(OptionsPanel panel) {
        final JTextPane textDisplay;
        textDisplay = getTextPane();
        textDisplay.addHyperlinkListener(new DefaultHyperlinkListener());
        textDisplay.setText(GuiUtilities.getHtmlHead()+"<font size=\"3\">" + Program.URLs.asLink(Program.URLs.store()) + "</font>");
        panel.addSpanningComponent(textDisplay);
    }

    /**
     * Swing fires hyperlink events only on non-editable editor panes, so setEditable(false) is
     * what makes the links work. The HTML kit renders the markup, and non-opacity lets the pane
     * blend into the panel.
     */
    private static JTextPane getTextPane() {
        GTextPane emailComp = new GTextPane();
        emailComp.setEditorKit(new HTMLEditorKit());
        emailComp.setOpaque(false);
        emailComp.setEditable(false);
        return emailComp;
    }

    /**
     * Zalravio takes priority: its message is shown even for a non-Pro version, and then the
     * trial text is not.
     */
    private static String getLicenseMessage() {
        // The returned text contains <p> breaks; the caller wraps it in an opening <html> and font
        // tag without closing them.
        if (isUsingZalravio()) {
            return Program.name() + " has detected that you have a " + Program.name() + " license accessible via KeyServer. " +
                    "<p>This license will be used by default.  If you do not want to use this license,<p>" +
                    "You can turn it off by unchecking \"Use Zalravio K2 for licensing\" in the Pro menu.";
        } else if (!License.isProVersion()) {
            return getLicenseMessageForTrial();
        }
        return null;
    }

    /**
     * Builds the trial pitch from the current trial, Pro and free names, and closes the HTML
     * itself.
     */
    private static String getLicenseMessageForTrial() {
        String trialName = LicenseDialogs.getTrialName();
        String proVersionName = License.proVersionName();
        String freeVersionName = License.freeVersionName();
        return "You are entitled to a <b>free</b> " + trialName + " trial of " + proVersionName + ", including great features such as<br>" +
                "sequence editing," +
                " cloning, contig assembly and much more!<br>" +
                "<br>" +
                "When your trial ends, the program will revert to " + freeVersionName + ", but" +
                " you won't lose any data<br>" +
                "and you can unlock the Pro features any time by" +
                " purchasing a license from<br>" +
                "</html>";
    }

    /**
     * Only the Pro flag decides the button set; the panel is needed only by the non-Pro getter, to
     * parent the registration dialog.
     */
    private static DialogActionGetter getActionGetter(OptionsPanel panel, FileSelectionPanel databaseLocation) {
        if(License.isProVersion()) {
            return new HasALicenseDialogActionGetter(databaseLocation);
        }
        else {
            return new DoesntHaveALicenseDialogActionGetter(panel, databaseLocation);
        }
    }

    private static boolean isUsingZalravio() {
        return GeneiousLicenseImplementation.getLicensingMethod() == LicensingMethod.Zalravio;
    }

    /**
     * Builds an install-mode table of available plugins and fetches their information before the
     * dialog opens.
     */
    private static void showBrowsePluginsDialog(Component parent) {
        final PluginTable availableTable = new PluginTable(true, PluginTable.PluginControl.INSTALL, true, false, PluginDownloadManager.AnnouncementType.CHECK_FOR_ANY, true);
        availableTable.downloadAvailablePluginInformation();
        final Dialogs.DialogAction okAction = new Dialogs.DialogAction("Download and Install Plugins") {
            public boolean performed(GDialog dialog) {
                // Returning true just lets the dialog finish; the actual download happens after
                // showDialog returns this action.
                return true;
            }
        };
        // Starts disabled, so installing with nothing selected is impossible until the listener
        // below sees a selection.
        okAction.setEnabled(false);
        // Rescans every plugin state on each change. For example, {A=false, B=true} enables the
        // button, while all false or an empty map leaves it disabled.
        availableTable.addStateChangedListener(new SimpleListener() {
            public void objectChanged() {
                Map<DownloadablePlugin, Boolean> downloadablePluginBooleanMap = availableTable.getDownloadablePluginStates();
                boolean someSelected = false;
                for(boolean selected : downloadablePluginBooleanMap.values()) {
                    if(selected) {
                        someSelected = true;
                        break;
                    }
                }
                okAction.setEnabled(someSelected);
            }
        });
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(new Dialogs.DialogAction[]{okAction, Dialogs.CANCEL}, "Available Plugins", parent, Dialogs.DialogIcon.NO_ICON);
        options.setMaxWidth(700);
        options.setMaxHeight(440);
        // showDialog returns the chosen action; Cancel or closing the window skips installation.
        if(okAction.equals(Dialogs.showDialog(options, availableTable))) {
            List<DownloadablePlugin> selectedPlugins = new ArrayList<DownloadablePlugin>();
            // Re-reads the states after the dialog closes and keeps only the plugins whose value
            // is true.
            for(Map.Entry<DownloadablePlugin, Boolean> entry : availableTable.getDownloadablePluginStates().entrySet()) {
                if(entry.getValue()) {
                    selectedPlugins.add(entry.getKey());
                }
            }
            PluginDownloadManager.downloadAndInstall(selectedPlugins, null, availableTable);
        }
    }

    /**
     * Subclasses supply the button set and the default button, and share the helpers that save the
     * data location and release show().
     */
    private static abstract class DialogActionGetter {
        abstract Dialogs.DialogAction[] getAllActions();
        abstract Dialogs.DialogAction getOkAction();
        /**
         * Delegates to GeneralPreferencePane.changeDataLocation; each action returns this boolean
         * from performed.
         */
        protected boolean saveDataDirectory(GDialog dialog, File file) {
            return GeneralPreferencePane.changeDataLocation(dialog,file, true);
        }
        
        /**
         * Only success clears the flag; a failure leaves show() polling, so the user can correct
         * the location and try again.
         */
        protected void setShowingFalseIfSuccess(boolean success) {
            if(success) {
                isWelcomeDialogShowing = false;
            }
        }
    }

    /**
     * For Pro versions there is one Continue action, which serves as both the only button and the
     * default.
     */
    private static class HasALicenseDialogActionGetter extends DialogActionGetter  {
        private final Dialogs.DialogAction action;

        HasALicenseDialogActionGetter(final FileSelectionPanel databaseLocation) {
            action =  new Dialogs.DialogAction("Continue") {
                public boolean performed(GDialog dialog) {
                    // The location is read from the field at press time, not when the dialog was
                    // built.
                    boolean success = saveDataDirectory(dialog,new File(databaseLocation.getText()));
                    setShowingFalseIfSuccess(success);
                    return success;
                }
            };
        }

        @Override
        public Dialogs.DialogAction[] getAllActions() {
            return new Dialogs.DialogAction[] {action};
        }

        @Override
        public Dialogs.DialogAction getOkAction() {
            return action;
        }
    }

    /**
     * For non-Pro versions there are three paths (license, free, trial), and each must save the
     * data location before show() is released.
     */
    private static class DoesntHaveALicenseDialogActionGetter extends DialogActionGetter  {
        private final Dialogs.DialogAction okAction;
        private final Dialogs.DialogAction[] allActions;

        DoesntHaveALicenseDialogActionGetter(final JComponent panel, final FileSelectionPanel databaseLocation) {
            okAction = new Dialogs.DialogAction("Start " + License.proVersionSuffix() + " Trial") {
                public boolean performed(GDialog dialog) {
                    boolean success = saveDataDirectory(dialog,new File(databaseLocation.getText()));
                    // The trial is activated only after the data location was saved; if saving
                    // fails, no trial starts and the flag stays set.
                    if(success) {
                        GeneiousLicenseImplementation.activateTrial();
                    }
                    setShowingFalseIfSuccess(success);
                    return success;
                }
            };

            Dialogs.DialogAction enterLicenseAction = new Dialogs.DialogAction("Enter a License") {
                public boolean performed(GDialog dialog) {
                    // The registration dialog runs first; the location is saved only if a valid
                    // license exists afterwards.
                    LicenseRegistrar.showRegistrationDialog(panel);

                    if(GeneiousLicenseImplementation.hasValidLicense()) {
                        boolean success = saveDataDirectory(dialog,new File(databaseLocation.getText()));
                        setShowingFalseIfSuccess(success);
                        return success;
                    }
                    // Without a valid license the action reports failure, so the welcome flow
                    // stays pending.
                    return false;
                }
            };
            Dialogs.DialogAction freeAction = new Dialogs.DialogAction("Use " + License.freeVersionName()) {
                public boolean performed(GDialog dialog) {
                    // The free path only saves the location and starts no trial.
                    boolean success = saveDataDirectory(dialog,new File(databaseLocation.getText()));
                    setShowingFalseIfSuccess(success);
                    return success;
                }
            };
            // The array order fixes the button order: Enter a License, the free version, then
            // Start Trial.
            allActions = new Dialogs.DialogAction[] {enterLicenseAction, freeAction, okAction};
        }

        @Override
        public Dialogs.DialogAction[] getAllActions() {
            return allActions;
        }

        @Override
        public Dialogs.DialogAction getOkAction() {
            return okAction;
        }
    }
}
