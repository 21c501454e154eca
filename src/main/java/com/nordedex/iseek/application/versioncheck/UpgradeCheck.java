/*
 * Runs as a background thread that checks for newer software and plugins, and does nothing when
 * the admin property for internet version checks is off. It first asks UpdateChecker to run its
 * scheduled application check, and looks at plugins only when that call returns false: updates
 * first, then newly announced plugins. Each plugin search gets a list from PluginDownloadManager
 * and passes it to a dialog through ThreadUtilities.invokeNowOrWait. One entry gets a two-button
 * dialog, and several get a table where the user ticks which to install. Every listed plugin is
 * marked as announced once its dialog returns, whatever the user chose.
 */
package com.nordedex.iseek.application.versioncheck;

import com.nordedex.geneious.common.log.ApplicationLog;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.plugin.DownloadablePluginInformation;
import com.nordedex.iseek.plugin.PluginDownloadManager;
import com.nordedex.iseek.plugin.PluginTable;
import com.nordedex.utilities.AdminProperties;

import java.awt.Color;
import java.awt.Dimension;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

import org.virion.jam.util.SimpleListener;

/**
 * Checks to see if a new version of the software is available.
 */
public class UpgradeCheck extends Thread {
    public UpgradeCheck() {
    }

    /**
     * The plugin checks run only when runScheduledCheck returns false, and a true result ends the
     * run with no plugin dialogs. Updates are handled before new plugins, so their dialogs can
     * appear one after the other.
     */
    public void run() {
        if (!isCheckEnabled()) {
            return;
        }
        UpdateChecker updateChecker = new UpdateChecker(true);
        boolean runScheduled = updateChecker.runScheduledCheck();
        if(runScheduled) {
            return;
        }
        checkForPluginUpdates();
        checkForNewPlugins();
    }
    public static boolean isCheckEnabled() {
        return AdminProperties.getBoolean("enable-check-internet-for-new-versions");
    }

    /**
     * Returns at once when the announcement type is CHECK_FOR_NONE, which is the same value the
     * dialogs' "don't check" box stores. Otherwise that type and the nightly-build flag are passed
     * to the announcement query, and an IOException from it is only logged.
     */
    private static void checkForNewPlugins() {
        final boolean nightly = PluginDownloadManager.includeNightlyBuilds();
        PluginDownloadManager.AnnouncementType announceSetting = PluginDownloadManager.getAnnouncementType();
        boolean promptNewVersions = announceSetting != PluginDownloadManager.AnnouncementType.CHECK_FOR_NONE;
        if(!promptNewVersions) {
            return;
        }
        //Prompt only for new plugins
        try {
            final List<DownloadablePluginInformation.PluginVersion> plugins = PluginDownloadManager.getNewPluginAnnouncements(nightly, announceSetting, false);
            // An empty list shows no dialog, and the marking loop below then has nothing to mark.
            if(plugins.size() == 1) {
                ThreadUtilities.invokeNowOrWait(new Runnable() {
                    public void run() {
                        showSinglePluginDialog(false, plugins.get(0));
                    }
                });
            } else if(plugins.size() > 1) {
                ThreadUtilities.invokeNowOrWait(new Runnable() {
                    public void run() {
                        showPluginListDialog(false, plugins);
                    }
                });
            }
            // Marking happens after the dialog has returned and does not depend on the button
            // pressed, so declined plugins are marked as well.
            for(DownloadablePluginInformation.PluginVersion plugin : plugins) {
                PluginDownloadManager.markAsAnnounced(plugin);
            }
        } catch (IOException e) {
            ApplicationLog.info("UpgradeCheck IOException: " + e.getMessage());
        }
    }

    /**
     * The same flow as checkForNewPlugins, but gated on shouldCheckForPluginUpdates and querying
     * getPluginUpdates. The nightly flag is read before the gate is tested.
     */
    private static void checkForPluginUpdates() {
        boolean checkForUpdates = PluginDownloadManager.shouldCheckForPluginUpdates();
        final boolean nightly = PluginDownloadManager.includeNightlyBuilds();
        if(!checkForUpdates) {
            return;
        }
        try {
            final List<DownloadablePluginInformation.PluginVersion> plugins =
                    PluginDownloadManager.getPluginUpdates(nightly, false);
            if(plugins.size() == 1) {
                ThreadUtilities.invokeNowOrWait(new Runnable() {
                    public void run() {
                        showSinglePluginDialog(true, plugins.get(0));
                    }
                });
            } else if(plugins.size() > 1) {
                ThreadUtilities.invokeNowOrWait(new Runnable() {
                    public void run() {
                        showPluginListDialog(true, plugins);
                    }
                });
            }
            for(DownloadablePluginInformation.PluginVersion plugin : plugins) {
                PluginDownloadManager.markAsAnnounced(plugin);
            }
        } catch (IOException e) {
            ApplicationLog.info("UpgradeCheck IOException: " + e.getMessage());
        }
    }

    /**
     * The update flag picks both the wording and the text shown. For example, update=true gives
     * the title "New Plugin Update Available" and uses getUpdateSummary, while false gives "New
     * Plugin Available" and uses getSummary.
     */
    private static void showSinglePluginDialog(boolean update, DownloadablePluginInformation.PluginVersion plugin) {
        String type = update ? "plugin update" : "plugin";
        String typeUp = update ? "Plugin Update" : "Plugin";
        final List<DownloadablePluginInformation.PluginVersion> plugins = Collections.singletonList(plugin);
        String installOption = "Download and Install";
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(
                new String[] {
                        installOption,
                        "Don't Install"
                },
                "New " + typeUp + " Available");
        // Widens the dialog by 30 pixels beyond the maximum width the options compute by default.
        dialogOptions.setMaxWidth(dialogOptions.getMaxDimensions().width + 30);


        OptionsPanel optionsPanel = new OptionsPanel();
        optionsPanel.addSpanningComponent(new JLabel("A new " + type + " is available for download:"));

        String summary = update ? plugin.getUpdateSummary() : plugin.getSummary();
        JComponent descriptionPanel = Dialogs.createTextComponentForDialog(summary, true, dialogOptions);
        // Borrows a fresh JScrollPane's border so the summary looks framed. When the component is
        // a scroll pane, its view is painted white, and setOpaque(true) is needed for that
        // background to be drawn at all.
        descriptionPanel.setBorder(new JScrollPane().getBorder());
        if(descriptionPanel instanceof JScrollPane) {
            JScrollPane scrollComponent = (JScrollPane)descriptionPanel;
            scrollComponent.getViewport().getView().setBackground(Color.white);
            if(scrollComponent.getViewport().getView() instanceof JComponent) {
                ((JComponent)scrollComponent.getViewport().getView()).setOpaque(true);
            }
        }
        optionsPanel.addSpanningComponent(descriptionPanel);

        JCheckBox dontAskAgain = new GCheckBox("Don't check for new " + type + "s");
        Object response = Dialogs.showDialog(dialogOptions, optionsPanel, dontAskAgain);
        // The box is read after the dialog closes, whichever button was pressed. For updates it
        // turns the update check off, and for new plugins it sets the announcement type to
        // CHECK_FOR_NONE.
        if(dontAskAgain.isSelected()) {
            if(update) {
                PluginDownloadManager.setCheckForPluginUpdates(false);
            } else {
                PluginDownloadManager.setAnnouncementType(PluginDownloadManager.AnnouncementType.CHECK_FOR_NONE);
            }
        }
        // The response is compared with the button label, so "Don't Install" or any other response
        // installs nothing.
        if(installOption.equals(response)) {
            PluginDownloadManager.downloadAndInstall(plugins, null, null, update);
        }
    }

    /**
     * The multi-plugin dialog: the user ticks entries in a PluginTable, and only the ticked ones
     * are installed.
     */
    private static void showPluginListDialog(boolean update, List<DownloadablePluginInformation.PluginVersion> plugins) {
        String type = update ? "plugin updates" : "plugins";
        String typeUp = update ? "Plugin Updates" : "Plugins";
        OptionsPanel optionsPanel = new OptionsPanel();
        optionsPanel.addSpanningComponent(new JLabel("New " + type + " are available for download:"));
        PluginTable.PluginControl control = update ? PluginTable.PluginControl.UPDATE :
                PluginTable.PluginControl.INSTALL;
        // The only arguments that vary with update are the row control (UPDATE or INSTALL) and the
        // announcement type, which is null for updates and CHECK_FOR_ANY for new plugins. An empty
        // set is passed as the second data argument.
        PluginTable table = new PluginTable(true, control, true,
                update, update ? null : PluginDownloadManager.AnnouncementType.CHECK_FOR_ANY, false);
        table.setDownloadablePluginsData(plugins, Collections.emptySet());
        table.setPreferredSize(new Dimension(700, 220));
        optionsPanel.addSpanningComponent(table);

        Dialogs.DialogAction downloadAction = new Dialogs.DialogAction("Download and Install " + typeUp) {
            // Returning true lets the dialog close. Which action was chosen is recovered
            // afterwards by comparing the response with the action object.
            public boolean performed(GDialog dialog) {
                return true;
            }
        };
        // The install button starts disabled, and the listener enables it while at least one table
        // row is ticked.
        downloadAction.setEnabled(false);
        SimpleListener listener = new SimpleListener() {
            public void objectChanged() {
                Map<DownloadablePluginInformation.PluginVersion, Boolean> states = table.getDownloadablePluginStates();
                boolean enabled = false;
                for(boolean state : states.values()) {
                    if(state) {
                        enabled = true;
                        break;
                    }
                }
                downloadAction.setEnabled(enabled);
            }
        };
        // Called once before being registered so the button matches the table's initial ticks
        // rather than waiting for the first change.
        listener.objectChanged();
        table.addStateChangedListener(listener);
        Dialogs.DialogAction dontInstallAction = new Dialogs.DialogAction("Don't Install") {
            public boolean performed(GDialog dialog) {
                return true;
            }
        };
        JCheckBox dontAskAgain = new GCheckBox("Don't check for new " + type);
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(
                new Dialogs.DialogAction[] {
                        downloadAction, dontInstallAction
                },
                "New " + typeUp + " Available", optionsPanel, Dialogs.DialogIcon.NO_ICON);
        dialogOptions.setMaxWidth(1400);
        dialogOptions.setMaxHeight(440);

        Object response = Dialogs.showDialog(dialogOptions, optionsPanel, dontAskAgain);
        // Collects the rows whose state is true, then passes the table itself to
        // downloadAndInstall, unlike the single dialog, which passes null.
        if(downloadAction.equals(response)) {
            List<DownloadablePluginInformation.PluginVersion> chosenPlugins = new ArrayList<>();
            for(Map.Entry<DownloadablePluginInformation.PluginVersion, Boolean> entry : table.getDownloadablePluginStates().entrySet()) {
                if(entry.getValue()) {
                    chosenPlugins.add(entry.getKey());
                }
            }
            PluginDownloadManager.downloadAndInstall(chosenPlugins, null, table, update);
        }
        // Here the "don't check" choice is applied after any install starts, whereas the
        // single-plugin dialog applies it before.
        if(dontAskAgain.isSelected()) {
            if(update) {
                PluginDownloadManager.setCheckForPluginUpdates(false);
            } else {
                PluginDownloadManager.setAnnouncementType(PluginDownloadManager.AnnouncementType.CHECK_FOR_NONE);
            }
        }
    }

    /**
     * When non-null, shouldCheckForNewVersions returns this value instead of asking
     * UpdateSettings. It is public, static and mutable.
     */
    public static Boolean cachedOverride=null;
    static boolean shouldCheckForNewVersions() {
        if (cachedOverride!=null) {
            return cachedOverride;
        }
        return com.nordedex.geneious.common.UpdateSettings.isCheckingEnabled();
    }
}
