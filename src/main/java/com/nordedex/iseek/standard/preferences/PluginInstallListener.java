/*
 * Handles a request from the available-plugins table to install one plugin version. It checks in
 * turn whether installation is disabled, whether the plugin is already being downloaded, and
 * whether a restricted plugin is wanted without a pro licence, and only then starts the download.
 * The pending version sits in the pane's installingPlugins set until the download listener fires.
 * The pane's tables are refreshed at every exit except the already-installing one.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.iseek.plugin.DownloadablePluginInformation;
import com.nordedex.iseek.plugin.LoadPlugins;
import com.nordedex.iseek.plugin.PluginDownloadManager;
import com.nordedex.iseek.plugin.PluginInstaller;
import com.nordedex.iseek.plugin.PluginTable;

import java.util.Collections;

import org.virion.jam.util.SimpleListener;

class PluginInstallListener extends PluginTable.InstallListener {
    /**
     * Shared with the pane: this listener reads its availablePluginTable and installingPlugins and
     * calls its updateTableSizes.
     */
    final PluginsAndFeaturesPreferencePane pane;

    PluginInstallListener(PluginsAndFeaturesPreferencePane pane) {
        this.pane = pane;
    }

    @Override
    public void installRequested(final DownloadablePluginInformation.PluginVersion toInstall) {
        final String pluginId = toInstall.getPluginInformation().getPluginId();
        // If plugin installation is disabled, the reason is shown and nothing is installed.
        if(!LoadPlugins.isPluginInstallationEnabled()) {
            //plugin installation is disabled, so report the cause instead of installing
            PluginInstaller.InstallResult result = PluginInstaller.pluginInstallationDisabledResult();
            Dialogs.showMessageDialog(result.errorMessage + "\n\n" + result.errorDetails);
            pane.updateTableSizes();
            return;
        }

        // A plugin id the download manager is ignoring counts as an install already under way, so
        // no second download starts and the tables are left untouched.
        if (PluginDownloadManager.isIgnoredPlugin(pluginId)) {
            Dialogs.showMessageDialog(toInstall.getPluginInformation().getName() + " is already being download and installed.", "Already Installing", pane.availablePluginTable, Dialogs.DialogIcon.INFORMATION);
            return;
        }

        // Without a pro licence a restricted plugin can still be installed, but only after the
        // user answers yes; answering no refreshes the tables and stops here.
        if (toInstall.getPluginInformation().isRestricted() && !License.isProVersion()) {
            if(!Dialogs.showYesNoDialog("<html>This plugin is Restricted. You will only be able to use it if you purchase a license (visit " + AppBuild.Links.toHyperlink(AppBuild.Links.purchaseUrl()) + ").<br><br>Do you wish to continue?</html>", "Restricted Plugin", pane.availablePluginTable, Dialogs.DialogIcon.INFORMATION)) {
                pane.updateTableSizes();
                return;
            }
        }

        // Added before the download starts so that any updateTableSizes call in the meantime
        // passes this version to the available table's information download.
        pane.installingPlugins.add(toInstall);
        PluginDownloadManager.downloadAndInstall(Collections.singletonList(toInstall), new SimpleListener() {
            public void objectChanged() {
                // Runs when the download manager reports a change, and undoes the add above so the
                // version is no longer passed along as pending.
                pane.installingPlugins.remove(toInstall);
                pane.updateTableSizes();
            }
        }, pane.availablePluginTable, false);
    }
}
