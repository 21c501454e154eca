/*
 * Runs the background update pass: unless configuration disables update checks, it first runs the
 * scheduled application check. Only when that check reports no notification does it look for
 * plugin updates and then for new plugins. Both plugin checks follow the same path: they fetch a
 * list from PluginDownloadManager, show one dialog on the UI thread and wait for it (a
 * single-plugin dialog for one entry, a table dialog for several), then mark every fetched entry
 * as announced, whatever the user chose. The dialogs may install the chosen plugins, and their
 * don't-check-again box can switch off further checks of that kind.
 */
package com.nordedex.iseek.application.versioncheck;

import com.nordedex.geneious.common.VersionChecks;
import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.plugin.DownloadablePluginInformation;
import com.nordedex.iseek.plugin.PluginDownloadManager;
import com.nordedex.iseek.plugin.PluginTable;
import com.nordedex.utilities.ConfigOptions;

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
 * Runs the application upgrade check and, if no upgrade was announced, checks for plugin updates and new plugins.
 */
public class UpgradeCheckThread extends Thread {
    @Override
    public void run() {
        // UpgradeCheck.processVersions checks this same switch, so disabling it stops both the
        // plugin checks and the application check.
        if (!isUpdateCheckEnabled()) return;
        boolean notifiedOfUpgrades;
        notifiedOfUpgrades = new UpdateChecker(true).runScheduledCheck();
        // When the scheduled check returns true, no plugin dialogs follow in the same pass.
        if (!notifiedOfUpgrades) {
            checkPluginUpdates();
            checkNewPlugins();
        }
    }

    public static boolean isUpdateCheckEnabled() {
        // Only an explicit "false", in any letter case, disables checking; a missing option or any
        // other value leaves it on.
        return !"false".equalsIgnoreCase(ConfigOptions.getValue("enable-check-internet-for-new-versions"));
    }

    private static void checkNewPlugins() {

        final boolean shouldCheckForBetaPlugins = PluginDownloadManager.shouldCheckForBetaPlugins();
        PluginDownloadManager.AnnouncementType announcementType = PluginDownloadManager.getAnnouncementType();
        boolean doAnnouncement = announcementType != PluginDownloadManager.AnnouncementType.CHECK_FOR_NONE;
        // CHECK_FOR_NONE turns announcements off entirely; any other type is passed to
        // getNewPluginAnnouncements.
        if(!doAnnouncement) return;

        try {
            final List<DownloadablePluginInformation.PluginVersion> announcements = PluginDownloadManager.getNewPluginAnnouncements(shouldCheckForBetaPlugins, announcementType, false);
            // invokeNowOrWait blocks this thread until the dialog closes, so the marking below
            // happens after the user has answered; an empty list shows nothing.
            if (announcements.size() == 1) {
                ThreadUtilities.invokeNowOrWait(new Runnable() {
                    @Override
                    public void run() {
                        showSinglePluginDialog(false, announcements.get(0));
                    }
                });
            }
            else if (announcements.size() > 1) {
                ThreadUtilities.invokeNowOrWait(new Runnable() {
                    @Override
                    public void run() {
                        showPluginListDialog(false, announcements);
                    }
                });
            }

            // Every fetched entry is marked as announced, including entries the user declined or
            // did not install.
            for (DownloadablePluginInformation.PluginVersion announcement : announcements) {
                PluginDownloadManager.markAsAnnounced(announcement);
            }
        } catch (IOException e) {
            ActivityLog.log("UpgradeCheck IOException: " + e.getMessage());
        }
    }

    private static void checkPluginUpdates() {
        boolean shouldCheckForUpdates = PluginDownloadManager.shouldCheckForPluginUpdates();
        boolean shouldCheckForBetas = PluginDownloadManager.shouldCheckForBetaPlugins();
        // The beta flag is read before this early return but is used only when updates are being
        // checked.
        if (!shouldCheckForUpdates) return;
        try {
            final List<DownloadablePluginInformation.PluginVersion> updates = PluginDownloadManager.getPluginUpdates(shouldCheckForBetas, false);
            if (updates.size() == 1) {
                ThreadUtilities.invokeNowOrWait(new Runnable() {
                    @Override
                    public void run() {
                        showSinglePluginDialog(true, updates.get(0));
                    }
                });
            }
            else if (updates.size() > 1) {
                ThreadUtilities.invokeNowOrWait(new Runnable() {
                    @Override
                    public void run() {
                        showPluginListDialog(true, updates);
                    }
                });
            }
            // As with new plugins, the marking does not depend on the outcome of the dialog.
            for (DownloadablePluginInformation.PluginVersion update : updates) {
                PluginDownloadManager.markAsAnnounced(update);
            }
        } catch (IOException e) {
            ActivityLog.log("UpgradeCheck IOException: " + e.getMessage());
        }
    }

    private static void showSinglePluginDialog(boolean isUpdate, DownloadablePluginInformation.PluginVersion plugin) {
        String thingName = isUpdate ? "plugin update" : "plugin";
        String announcementTitle = isUpdate ? "Plugin Update" : "Plugin";

        final List<DownloadablePluginInformation.PluginVersion> singlePluginList = Collections.singletonList(plugin);
        String downloadAndInstall = "Download and Install";
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[]{downloadAndInstall, "Don't Install"}, "New " + announcementTitle + " Available");
        // The dialog's maximum width is set to 30 more than the width the options report.
        int width = dialogOptions.getMaxDimensions().width + 30;
        dialogOptions.setMaxWidth(width);

        OptionsPanel optionsPanel = new OptionsPanel();
        optionsPanel.addSpanningComponent(new JLabel("A new " + thingName + " is available for download:"));

        String description = isUpdate ? plugin.getUpdateDescription() : plugin.getDescription();
        JComponent comp = Dialogs.createTextComponentForDialog(description, true, dialogOptions);
        // The text component takes a scroll pane's default border, and when it is a scroll pane,
        // its view is made white and opaque.
        comp.setBorder(new JScrollPane().getBorder());
        if (comp instanceof JScrollPane) {
            ((JScrollPane)comp).getViewport().getView().setBackground(Color.white);
            if (((JScrollPane)comp).getViewport().getView() instanceof JComponent) {
                ((JComponent) ((JScrollPane) comp).getViewport().getView()).setOpaque(true);
            }
        }
        optionsPanel.addSpanningComponent(comp);

        JCheckBox dontCheckAgain = new GCheckBox("Don't check for new " + thingName + "s");
        Object status = Dialogs.showDialog(dialogOptions, optionsPanel, dontCheckAgain);
        // The checkbox takes effect before any install and whichever button was pressed. For
        // updates it turns off update checks; otherwise it sets the announcement type to
        // CHECK_FOR_NONE, which makes checkNewPlugins return early on later passes.
        if (dontCheckAgain.isSelected()) {
            if (isUpdate) {
                PluginDownloadManager.setCheckForPluginUpdates(false);
            }
            else {
                PluginDownloadManager.setAnnouncementType(PluginDownloadManager.AnnouncementType.CHECK_FOR_NONE);
            }
        }
        // The status is compared with the button label, because these options were built from
        // plain strings.
        if (downloadAndInstall.equals(status)) {
            PluginDownloadManager.downloadAndInstallPlugins(singlePluginList, null, null, isUpdate);
        }
    }


    private static void showPluginListDialog(boolean isUpdate, List<DownloadablePluginInformation.PluginVersion> plugins) {
        String thingName = isUpdate ? "plugin updates" : "plugins";
        String announcementTitle = isUpdate ? "Plugin Updates" : "Plugins";

        OptionsPanel optionsPanel = new OptionsPanel();
        optionsPanel.addSpanningComponent(new JLabel("New " + thingName + " are available for download:"));

        final PluginTable.PluginControl pluginControl = isUpdate ? PluginTable.PluginControl.UPDATE : PluginTable.PluginControl.INSTALL;
        // Update tables pass no announcement type; new-plugin tables pass CHECK_FOR_ANY.
        final PluginTable pluginTable = new PluginTable(true, pluginControl, true, isUpdate, isUpdate ? null : PluginDownloadManager.AnnouncementType.CHECK_FOR_ANY, false);
        pluginTable.setDownloadablePluginsData(plugins, Collections.<DownloadablePluginInformation.PluginVersion>emptySet());
        pluginTable.setPreferredSize(new Dimension(700, 220));
        optionsPanel.addSpanningComponent(pluginTable);

        // Both actions just return true to close the dialog; the chosen action is identified
        // afterwards by comparing the status with okAction.
        Dialogs.DialogAction okAction = new Dialogs.DialogAction("Download and Install " + announcementTitle) {
            @Override
            public boolean performed(GDialog dialog) {
                return true;
            }
        };
        // The button stays disabled until at least one table row is set for download; e.g. three
        // rows that are all false keep it off, and one true row enables it.
        okAction.setEnabled(false);
        SimpleListener plugingListChanged = new SimpleListener() {
            @Override
            public void objectChanged() {
                Map<DownloadablePluginInformation.PluginVersion, Boolean> downloadableStates = pluginTable.getDownloadablePluginStates();
                boolean enableOkButton = false;
                for (Boolean state : downloadableStates.values()) {
                    if (state) {
                        enableOkButton = true;
                        break;
                    }
                }
                okAction.setEnabled(enableOkButton);
            }
        };
        // Calling the listener once before registering it sets the button from the table's initial
        // states, so rows that start selected enable the button at once.
        plugingListChanged.objectChanged();
        pluginTable.addStateChangedListener(plugingListChanged);


        Dialogs.DialogAction cancel = new Dialogs.DialogAction("Don't Install") {
            @Override
            public boolean performed(GDialog dialog) {
                return true;
            }
        };
        JCheckBox dontCheckAgain = new GCheckBox("Don't check for new " + thingName);

        // Create dialog
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new Dialogs.DialogAction[]{ okAction, cancel},
                "New " + announcementTitle + " Available", optionsPanel, Dialogs.DialogIcon.NO_ICON);
        dialogOptions.setMaxWidth(1400);
        dialogOptions.setMaxHeight(440);

        // Show dialog
        Object status = Dialogs.showDialog(dialogOptions, optionsPanel, dontCheckAgain);
        // Only entries whose state is true are installed, and the table itself is passed along
        // with them.
        if (okAction.equals(status)) {
            List<DownloadablePluginInformation.PluginVersion> pluginsToUpdate = new ArrayList<>();
            Map<DownloadablePluginInformation.PluginVersion, Boolean> downloadableStates = pluginTable.getDownloadablePluginStates();
            for(Map.Entry<DownloadablePluginInformation.PluginVersion, Boolean> entry : downloadableStates.entrySet()) {
                if (entry.getValue()) pluginsToUpdate.add(entry.getKey());
            }
            PluginDownloadManager.downloadAndInstallPlugins(pluginsToUpdate, null, pluginTable, isUpdate);
        }
        // Unlike the single-plugin dialog, this one applies the checkbox after the install call.
        if (dontCheckAgain.isSelected()) {
            if (isUpdate) {
                PluginDownloadManager.setCheckForPluginUpdates(false);
            }
            else {
                PluginDownloadManager.setAnnouncementType(PluginDownloadManager.AnnouncementType.CHECK_FOR_NONE);
            }
        }
    }

    /**
     * A non-null value makes isPluginUpdateAllowed return it instead of asking VersionChecks.
     */
    public static Boolean pluginUpdateOverride = null;

    static boolean isPluginUpdateAllowed() {
        if (pluginUpdateOverride != null) return pluginUpdateOverride;
        return VersionChecks.arePluginUpdatesAllowed() ;
    }
}
