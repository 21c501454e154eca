/*
 * Builds and shows the dialog offering an available update described by an UpgradeVersion, and
 * records the user's remind-later and skip choices in UpdateChecker's preferences. The constructor
 * fixes four flags from the version: beta, an .msi installer, a major.minor matching the running
 * one, and download-only because no installer file exists yet. createPanel uses those flags to
 * pick inline release notes or a bug-fix message with a link, and which notices to add.
 * getDialogOptions offers Install or Download plus Remind Me Later, and showUpdateDialog adds a
 * Skip button and shows it all on the Swing thread.
 */
package com.nordedex.iseek.application.versioncheck;

import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.GeneiousUtilities;
import com.nordedex.geneious.common.config.Configuration;
import com.nordedex.geneious.publicapi.components.DefaultHyperlinkListener;
import com.nordedex.geneious.publicapi.components.DialogButtonPanel;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GEditorPane;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.DataDirectoryLock;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

public class NewUpdateDialog extends Options {

    /**
     * Minute-precision pattern used both to write and to parse the next-reminder time, so the two
     * always agree. The value carries no time zone.
     */
    static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private final UpgradeVersion version;
    private final String installerPath;
    private final boolean beta;
    private final boolean msiInstaller;
    private final boolean sameDataDirectory;
    private final boolean downloadOnly;

    private final static int DIALOG_WIDTH = 500;

    public NewUpdateDialog(final UpgradeVersion maximumVersion) {
        this.version = maximumVersion;
        installerPath = maximumVersion.getInstallerPath();
        beta = maximumVersion.isBeta();
        msiInstaller = maximumVersion.getName().endsWith(".msi");
        // True when the update shares the running major.minor version, which the panel then treats
        // as a bug-fix release.
        sameDataDirectory = DataDirectoryLock.getMajorMinorVersion(maximumVersion.getVersion()).equals(ApplicationInfo.getMajorMinorVersion());

        // With no downloaded installer yet, the dialog offers Download instead of Install.
        this.downloadOnly = maximumVersion.getExistingInstallerFile() == null;
    }

    public Dialogs.DialogOptions getDialogOptions() {
        final String dialogTitle = "Software Update";
        final Dialogs.DialogAction firstOption = downloadOnly ? createDownloadAction() : createInstallAction();
        final Dialogs.DialogAction cancelAction = createRemindLaterAction();
        final Dialogs.DialogAction[] dialogOptions = {firstOption, cancelAction};
        return new Dialogs.DialogOptions(dialogOptions, dialogTitle, null, Dialogs.DialogIcon.NO_ICON);
    }

    @Override
    protected JPanel createPanel() {
        OptionsPanel optionsPanel = new OptionsPanel();
        optionsPanel.setVerticalSpacing(0, 2);

        addHeader(optionsPanel);
        // A release with a different major.minor shows its notes inline; a matching one only gets
        // a link further down.
        if(!sameDataDirectory) {
            addReleaseNotes(optionsPanel);
        }
        if(beta) {
            addBetaNotice(optionsPanel);
        }


        // The branches are exclusive. A same-version MSI with an installer shows both messages in
        // one pane, and any other same-version update shows only the bug-fix line. A different
        // version shows the restart line only when an MSI installer is present.
        if(sameDataDirectory && msiInstaller && !downloadOnly) {
            final String message = getBugFixMessage() + " " + getRestartMessage();
            GTextPane explanation = GTextPane.createHtmlPane(message);
            explanation.setPreferredSize(new Dimension(DIALOG_WIDTH, 50));
            optionsPanel.addSpanningComponent(explanation);
        } else if(sameDataDirectory) {
            optionsPanel.addSpanningComponent(GTextPane.createHtmlPane(getBugFixMessage()));
        } else if(msiInstaller && !downloadOnly) {
            optionsPanel.addSpanningComponent(GTextPane.createHtmlPane(getRestartMessage()));
        }

        if (sameDataDirectory) {
            addReleaseNotesLink(optionsPanel);
        }

        return optionsPanel;
    }

    private void addHeader(OptionsPanel optionsPanel) {
        final String urlLabelString = "<h3>" + ApplicationInfo.getApplicationName() + " " + version.getVersion() + " is now available</h3>";
        final String currentVersionString = "You currently have " + ApplicationInfo.getApplicationName() + " " + ApplicationInfo.getVersion() + "<br>";
        GTextPane explanation = GTextPane.createHtmlPane(urlLabelString + currentVersionString);
        optionsPanel.addSpanningComponent(explanation);
    }

    private void addBetaNotice(OptionsPanel optionsPanel) {
        GTextPane betaVersionPanel = GTextPane.createHtmlPane("<b>What is a beta?</b> A version that has been made " +
                "available prior to official release for the purpose of testing. The level of quality may not be as high as " +
                "an official release so we recommend backing up all data before upgrading.");
        betaVersionPanel.setPreferredSize(new Dimension(DIALOG_WIDTH, 50));
        optionsPanel.addSpanningComponent(betaVersionPanel);
        optionsPanel.addGap();
    }

    private void addReleaseNotes(OptionsPanel optionsPanel) {
        GTextPane releaseNotesLabel = GTextPane.createHtmlPane("<h3>Release Notes:</h3>");
        optionsPanel.addSpanningComponent(releaseNotesLabel);
        // The notes location comes from configuration with [major-version] replaced by the
        // update's major.minor, so each minor line has its own notes page.
        final String urlString = Configuration.getInstance().getString("WHATS_NEW_FILE").replace("[major-version]", DataDirectoryLock.getMajorMinorVersion(version.getVersion()));
        final GEditorPane releaseNotesViewer = new GEditorPane("text/html", "<html>" + GuiUtilities.getHtmlHead() + "Loading...</html>");
        releaseNotesViewer.setEditable(false);
        GuiUtilities.addPopupEditMenu(releaseNotesViewer);

        releaseNotesViewer.addHyperlinkListener(new DefaultHyperlinkListener());
        JScrollPane scrollPane = new JScrollPane(releaseNotesViewer, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setPreferredSize(new Dimension(DIALOG_WIDTH, 200));
        optionsPanel.addSpanningComponent(scrollPane, true, GridBagConstraints.WEST, 1);
        optionsPanel.addGap();
        InputStream input = null;
        try {
            final URL url = new URL(urlString);
            final Object content = url.openConnection().getContent();
            if(content instanceof InputStream) {
                input = (InputStream) content;
            }
            releaseNotesViewer.setPage(url);
        } catch (IOException e) {
            releaseNotesViewer.setText("<html>" + GuiUtilities.getHtmlHead() + "<b>Release Notes couldn't be loaded</b><br><br><font color=#888888>" +
                    e.getClass().getSimpleName() + " - " + e.getMessage() + "</font></html>");
        } finally {
            // The stream obtained from getContent is closed whether or not loading succeeded.
            GeneralUtilities.attemptClose(input);
        }
        // Queued on the event thread to scroll the viewer to its top-left corner once the current
        // work has finished.
        ThreadUtilities.invokeLater(() -> releaseNotesViewer.scrollRectToVisible(new Rectangle(0,0,0,0)));
    }

    private void addReleaseNotesLink(OptionsPanel optionsPanel) {
        GTextPane releaseNotesLabel = GTextPane.createHtmlPane("<a href=\"https://docs.vendor.example/release_notes.html\">Release Notes<a>");
        optionsPanel.addSpanningComponent(releaseNotesLabel);
    }

    private String getBugFixMessage() {
        return "<b>This is a bug fix release, we strongly recommend upgrading.</b>";
    }

    private String getRestartMessage() {
        return "<b>Please restart " + ApplicationInfo.getApplicationName() + " when the installation is complete</b>";
    }

    private Dialogs.DialogAction createInstallAction() {
        final Dialogs.DialogAction installAction = new Dialogs.DialogAction("Install Update") {
            @Override
            public boolean performed(GDialog dialog) {
                // Whether the action counts as performed depends on what runInstaller returns for
                // the path captured in the constructor.
                return GeneiousUtilities.runInstaller(installerPath);
            }
        };
        installAction.setTooltip("This will close Geneious and install the update");
        return installAction;
    }

    private Dialogs.DialogAction createDownloadAction() {
        final Dialogs.DialogAction downloadAction = new Dialogs.DialogAction("Download") {
            @Override
            public boolean performed(GDialog dialog) {
                // The download runs on its own thread, so the action returns at once. When the
                // download yields a non-null result, the version's update dialog is shown again;
                // an IOException is reported in an error dialog instead.
                new Thread(() -> {
                    try {
                        if(version.downloadInstaller(version.getDownloadUrl()) != null) {
                            version.showUpdateDialog();
                        }
                    } catch (IOException e) {
                        ErrorUtilities.showErrorWithDetails("An error occurred while trying to check for the latest Geneious Update. Please Try Again.",
                                e, "Geneious Update Check Failed",
                                "If this error persists you can download the latest update by going to the Geneious Website: <a href=\"https://www.vendor.example/download/\">https://www.vendor.example/download/</a>",
                                Dialogs.DialogIcon.INFORMATION, true);
                    }
                }).start();
                return true;
            }
        };
        downloadAction.setTooltip("You will be notified again once the update is complete.");
        return downloadAction;
    }

    Dialogs.DialogAction createRemindLaterAction() {
        final Dialogs.DialogAction notNowAction = new Dialogs.DialogAction("Remind Me Later") {
            @Override
            public boolean performed(GDialog dialog) {
                // Stores the current local time plus one week in DATE_TIME_FORMAT, and
                // isReminderDue compares against that value.
                final LocalDateTime oneWeek = LocalDateTime.now().plusWeeks(1);
                UpdateChecker.getPreferences().put("DateForNextUpdateNotification", oneWeek.format(DATE_TIME_FORMAT));
                return true;
            }
        };
        notNowAction.setTooltip("This will remind you 1 week from now");
        return notNowAction;
    }

    AbstractAction createSkipVersionAction() {
        return new AbstractAction("Skip This Version") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The skip key is the version text followed by the beta flag, so "11.1" with beta
                // true gives "11.1true". Skipping a beta therefore does not skip the full release
                // of the same version.
                UpdateChecker.getPreferences().put("updateToBeSkipped", version.getVersion() + version.isBeta());
                // Closes the current modal dialog, if there is one.
                final Dialog currentModalDialog = Dialogs.getCurrentModalDialog();
                if(currentModalDialog != null) {
                    currentModalDialog.dispose();
                }
            }
        };
    }

    public void showUpdateDialog()  {
        DialogButtonPanel dialogButtonPanel = new DialogButtonPanel(createSkipVersionAction(), null);
        // The panel and options are built on the event thread, immediately if the caller is
        // already on it, otherwise queued.
        ThreadUtilities.invokeNowOrLater(() -> Dialogs.showDialog(getDialogOptions(), createPanel(), dialogButtonPanel));
    }

    public boolean isVersionSkipped() {
        String skippedVersion = UpdateChecker.getPreferences().get("updateToBeSkipped", null);
        // Compares against the same version-plus-beta key written by the skip action.
        return (version.getVersion() + version.isBeta()).equals(skippedVersion);
    }

    public boolean isReminderDue() {
        String utcDateString = UpdateChecker.getPreferences().get("DateForNextUpdateNotification", null);
        // A missing date counts as due, as does one that fails to parse below.
        if(utcDateString == null) {
            return true;
        }
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime notificationDate;
        try {
            notificationDate = LocalDateTime.parse(utcDateString, DATE_TIME_FORMAT);
        } catch (DateTimeParseException e) {
            return true;
        }
        // The comparison is strict, so at the exact stored minute the reminder is not yet due.
        return now.compareTo(notificationDate) > 0;
    }

    public boolean isBeta() {
        return beta;
    }

    public boolean isMsi() {
        return msiInstaller;
    }

    public boolean isSameDataDirectory() {
        return sameDataDirectory;
    }

    public boolean isDownloadOnly() {
        return downloadOnly;
    }
}
