/*
 * Builds and rebuilds a preferences panel with two sections: plugins, with tables of available and
 * installed plugins, install, update and announcement settings, and features, behind a dialog for
 * switching feature plugins on and off. refresh() must run before anything else, because it
 * creates both plugin tables that refreshInstalledPlugins(), the drop listener and the buttons all
 * use. Table actions, file drops and the install button all funnel into refreshInstalledPlugins().
 * Checkbox and combo values, plus any feature table kept from an accepted dialog, are only written
 * back when savePlugins2() is called; save() always throws.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.iseek.application.GeneiousDropTarget;
import com.nordedex.iseek.plugin.AvailablePlugin;
import com.nordedex.iseek.plugin.InstalledPlugin;
import com.nordedex.iseek.plugin.PluginAnnouncements;
import com.nordedex.iseek.plugin.PluginInstaller;
import com.nordedex.iseek.plugin.PluginRegistry;
import com.nordedex.iseek.plugin.PluginTable;
import com.nordedex.utilities.FileChooser;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.SettingsFlusher;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.virion.jam.util.SimpleListener;

import unnamed.PluginReloader;

/**
 * Combined preferences pane to manage whether different plugins are on, and what updates are available.
 */
public class PluginsAndFeaturesPane implements PreferencePane {

    /**
     * Drop target and dialog parent for every dialog this pane opens; its contents are cleared and
     * rebuilt on each refresh().
     */
    OptionsPanel optionsPanel = new OptionsPanel();
    PluginTable availablePluginsTable;
    private PluginTable installedPluginsTable;
    /**
     * Feature-toggle table kept between dialog openings so accepted edits survive until
     * savePlugins2(). Null means there are no pending feature changes.
     */
    private PluginTable featuresTable;

    private JLabel installedPluginsLabel = new JLabel("Installed Plugins:");

    private JCheckBox autoCheckBox = new GCheckBox("Automatically check for updates to installed plugins");
    private JCheckBox notifyNewPluginsBox = new GCheckBox("Tell me when");
    private JCheckBox includeBetaBox = new GCheckBox("Also check for beta releases of plugins");

    /**
     * Holds exactly the two static option objects below, so savePlugins2() can match the selection
     * by identity.
     */
    private JComboBox announcementCombo;

    /**
     * Combo entry for the exciting-only announcement type. Both its display text and its
     * description come from the enum constant.
     */
    private static final GComboBox.DescriptionProvider excitingOnlyOption = new GComboBox.DescriptionProvider() {
        public String getDescription() {
            return PluginAnnouncements.AnnouncementType.CHECK_FOR_EXCITING_ONLY.getDescription();
        }

        @Override
        public String toString() {
            return PluginAnnouncements.AnnouncementType.CHECK_FOR_EXCITING_ONLY.toString();
        }
    };
    /**
     * Combo entry for the any-announcement type, built the same way as the exciting-only entry.
     */
    private static final GComboBox.DescriptionProvider anyAnnouncementOption = new GComboBox.DescriptionProvider() {
        public String getDescription() {
            return PluginAnnouncements.AnnouncementType.CHECK_FOR_ANY.getDescription();
        }

        @Override
        public String toString() {
            return PluginAnnouncements.AnnouncementType.CHECK_FOR_ANY.toString();
        }
    };

    public PluginsAndFeaturesPane() {
        // Keeps the beta checkbox usable only while automatic update checking is on, so betas
        // cannot be chosen without auto-checking.
        autoCheckBox.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                includeBetaBox.setEnabled(autoCheckBox.isSelected());
            }
        });
        // Reads announcementCombo only when the box changes state, so the combo created further
        // down is already assigned by then.
        notifyNewPluginsBox.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                announcementCombo.setEnabled(notifyNewPluginsBox.isSelected());
            }
        });
        // Dropping gplugin files onto the panel is handled by the drop target; once a drop
        // completes, both plugin tables are reloaded.
        GeneiousDropTarget dropTarget = new GeneiousDropTarget(optionsPanel, null, GeneiousDropTarget.DragTypes.GPLUGIN_FILES);
        dropTarget.addDropCompleteListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                refreshInstalledPlugins();
            }
        });

        optionsPanel.setDropTarget(dropTarget);

        announcementCombo = new GComboBox(new Object[]{excitingOnlyOption, anyAnnouncementOption});
        includeBetaBox.setToolTipText("A beta version may be made available prior to the official release for the purposes of testing.");
    }

    public Component getComponent() {
        return optionsPanel;
    }

    public String getTitle() {
        return "Plugins and Features";
    }

    public Icon getIcon() {
        return null;
    }

    /**
     * Clears and rebuilds every control, so repeated calls never duplicate components. Stored
     * settings are reloaded into the checkboxes and combo, and any unsaved feature-table edits are
     * dropped.
     */
    public void refresh() {
        optionsPanel.removeAll();

        optionsPanel.addDividerWithLabel("Plugins");

        GLabel label = new GLabel("Plugins are downloadable modules which add new functionality to Geneious.", true);
        optionsPanel.addSpanningComponent(label);
        optionsPanel.addGap();

        optionsPanel.addSpanningComponent(new JLabel("Available Plugins:"));
        // Each refresh builds a new available-plugins table and starts fetching its plugin
        // information.
        availablePluginsTable = new PluginTable(true, PluginTable.PluginControl.INSTALL_BUTTON, true, false, PluginAnnouncements.AnnouncementType.CHECK_FOR_ANY, true);
        availablePluginsTable.downloadAvailablePluginInformation();

        availablePluginsTable.setPreferredSize(new Dimension(700, 110));
        optionsPanel.addSpanningComponent(availablePluginsTable, true, 10, 1.0);

        availablePluginsTable.setPluginInstalledListener(new PluginTable.InstallListener() {
            @Override
            public void onInstall(AvailablePlugin plugin, File downloadedFile, PluginAnnouncements.AnnouncementType type) {
                refreshInstalledPlugins();
            }
        });

        List<InstalledPlugin> installedPlugins = PluginRegistry.getInstalledPlugins();
        installedPluginsTable = new PluginTable(installedPlugins, true, PluginTable.PluginControl.UNINSTALL_BUTTON);
        installedPluginsTable.setEmptyMessage("You have no plugins installed");
        installedPluginsTable.setPluginUninstalledListener(new PluginTable.UninstallListener() {
            @Override
            public void onUninstall(InstalledPlugin plugin) {
                // Without write access to the plugin file, deletion cannot succeed, so the user is
                // shown the file's full path and nothing is changed.
                if (!plugin.getFile().canWrite()) {
                    Dialogs.showMessageDialog("<html><b>You do not have sufficient privileges to delete this plugin.</b><br><br>To remove the plugin, log in as an administrator or shut down Geneious and manually delete this file:<br><br>" + plugin.getFile().getAbsolutePath() + "</html>");
                    return;
                }
                if (Dialogs.showYesNoDialog("Are you sure you want to delete the plugin " + plugin.getPlugin().getName() + "?", "Confirm Delete", installedPluginsTable, Dialogs.DialogIcon.QUESTION)) {
                    // Steps run in order: delete the plugin, reload the plugin set, then reread
                    // the registry so the table no longer lists the removed entry.
                    PluginInstaller.uninstall(plugin);
                    PluginReloader.reloadPlugins();
                    installedPluginsTable.setInstalledPluginsData(PluginRegistry.getInstalledPlugins());
                    refreshInstalledPlugins();
                }
            }
        });

        installedPluginsTable.setPreferredSize(new Dimension(700, 110));
        // Both tables exist at this point, which refreshInstalledPlugins() needs. This call also
        // picks the starting table heights.
        refreshInstalledPlugins();

        optionsPanel.addSpanningComponent(installedPluginsLabel);
        optionsPanel.addSpanningComponent(installedPluginsTable);
        
        // Discards any feature table from an earlier refresh, so customizeFeatures() starts again
        // from the registry.
        featuresTable = null;

        optionsPanel.addGap();

        Action installFromFileAction = new AbstractAction("Install plugin from a gplugin file...") {
            public void actionPerformed(ActionEvent e) {
                installFromFile(optionsPanel);
                refreshInstalledPlugins();
            }
        };
        JButton installFromFileButton = new GButton(installFromFileAction);
        installFromFileButton.setIcon(StandardIcons.folder.getIcons().getIcon16());
        optionsPanel.addComponent(installFromFileButton, false);

        Action checkForUpdatesAction = new AbstractAction("Check for plugin updates now") {
            public void actionPerformed(ActionEvent e) {
                checkForUpdates();
            }
        };
        JButton checkForUpdatesButton = new GButton(checkForUpdatesAction);
        checkForUpdatesButton.setIcon(IconUtilities.getIcons("update16.png").getIcon16());
        optionsPanel.addComponent(checkForUpdatesButton, false);
        // Gives the update button the same width as the install button, and left-aligns its text
        // so the two buttons line up.
        checkForUpdatesButton.setPreferredSize(new Dimension(
                installFromFileButton.getPreferredSize().width,
                checkForUpdatesButton.getPreferredSize().height
        ));
        checkForUpdatesButton.setHorizontalAlignment(SwingConstants.LEFT);

        autoCheckBox.setSelected(PluginAnnouncements.isAutoCheckForUpdates());
        optionsPanel.addComponent(autoCheckBox, false);
        // A stored type of CHECK_FOR_NONE leaves the box unticked. The line below then shows the
        // exciting-only entry, disabled.
        notifyNewPluginsBox.setSelected(PluginAnnouncements.getAnnouncementType() != PluginAnnouncements.AnnouncementType.CHECK_FOR_NONE);
        // Every stored type other than CHECK_FOR_ANY, NONE included, selects the exciting-only
        // entry.
        announcementCombo.setSelectedItem(PluginAnnouncements.getAnnouncementType() == PluginAnnouncements.AnnouncementType.CHECK_FOR_ANY ? anyAnnouncementOption : excitingOnlyOption);
        announcementCombo.setEnabled(notifyNewPluginsBox.isSelected());

        JPanel newPluginOptions = new GPanel(new BorderLayout(4, 0));
        newPluginOptions.add(notifyNewPluginsBox, BorderLayout.WEST);
        newPluginOptions.add(announcementCombo, BorderLayout.CENTER);
        newPluginOptions.add(new JLabel("new plugins are released"), BorderLayout.EAST);

        optionsPanel.addComponent(newPluginOptions, false);

        includeBetaBox.setSelected(PluginAnnouncements.isCheckForBetas());
        // The change listener only fires on changes, so the enabled state is set directly after
        // loading the stored values.
        includeBetaBox.setEnabled(autoCheckBox.isSelected());
        optionsPanel.addComponent(includeBetaBox, false);

        optionsPanel.addGap();

        optionsPanel.addDividerWithLabel("Features");

        GLabel label2 = new GLabel("The set of features available in Geneious can be customized to suit your work.", true);
        optionsPanel.addSpanningComponent(label2);
        optionsPanel.addGap();

        Action customizeFeaturesAction = new AbstractAction("Customize Feature Set...") {
            public void actionPerformed(ActionEvent e) {
                customizeFeatures();
            }
        };
        JButton customizeFeaturesButton = new GButton(customizeFeaturesAction);
        customizeFeaturesButton.setIcon(StandardIcons.tools.getIcons().getIcon16());
        optionsPanel.addComponent(customizeFeaturesButton, false);

        optionsPanel.addGap();
    }

    /**
     * Refetches available-plugin information, reloads the installed list from the registry and
     * splits a fixed 220-pixel height between the two tables. For example, with one plugin
     * installed the available table gets 165 and the installed table 55; with two or more, each
     * gets 110.
     */
    final void refreshInstalledPlugins() {
        availablePluginsTable.downloadAvailablePluginInformation();
        List<InstalledPlugin> installedPlugins = PluginRegistry.getInstalledPlugins();
        installedPluginsTable.setInstalledPluginsData(installedPlugins);

        if (installedPlugins.size() < 2) {
            availablePluginsTable.setPreferredSize(new Dimension(700, 165));
            installedPluginsTable.setPreferredSize(new Dimension(700, 55));
        } else {
            availablePluginsTable.setPreferredSize(new Dimension(700, 110));
            installedPluginsTable.setPreferredSize(new Dimension(700, 110));
        }
    }

    /**
     * Opens a modal dialog with a temporary table of update candidates, each with a checkbox. Only
     * the plugins still ticked when the download button is pressed are handed to the announcements
     * code for download and installation.
     */
    private void checkForUpdates() {
        final PluginTable table = new PluginTable(true, PluginTable.PluginControl.UPDATE, true, true, null, true);
        table.downloadAvailablePluginInformation();
        final Dialogs.DialogAction downloadAction = new Dialogs.DialogAction("Download and Install Updates") {
            public boolean performed(GDialog source) {
                return true;
            }
        };
        // Disabled until the listener below finds at least one ticked update.
        downloadAction.setEnabled(false);

        SimpleListener tableListener = new SimpleListener() {
            public void objectChanged() {
                Map<AvailablePlugin, Boolean> states = table.getDownloadablePluginStates();
                boolean anyToUpdate = false;
                for (Boolean doUpdate : states.values()) {
                    if (doUpdate) {
                        anyToUpdate = true;
                        break;
                    }
                }
                downloadAction.setEnabled(anyToUpdate);
            }
        };

        // Run once by hand so the button's starting state matches the table's default ticks before
        // any change events arrive.
        tableListener.objectChanged();
        table.addStateChangedListener(tableListener);
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(
                new Dialogs.DialogAction[]{downloadAction, Dialogs.CANCEL}, "Plugin Updates", optionsPanel, Dialogs.DialogIcon.NO_ICON
        );
        options.setMaxWidth(700);
        options.setMaxHeight(440);
        Object selected = Dialogs.showDialog(options, table);

        // Cancel, or closing the dialog, leaves selected different from downloadAction, so nothing
        // is downloaded.
        if (downloadAction.equals(selected)) {
            // Do the download using the selected data
            List<AvailablePlugin> pluginsToDownload = new ArrayList<AvailablePlugin>();
            for (Map.Entry<AvailablePlugin, Boolean> stateEntry : table.getDownloadablePluginStates().entrySet()) {
                if (stateEntry.getValue()) {
                    pluginsToDownload.add(stateEntry.getKey());
                }
            }

            // Passing the available-plugins table lets the installer work against the same table
            // this pane shows.
            PluginAnnouncements.downloadAndInstall(pluginsToDownload, null, availablePluginsTable);
        }
    }

    /**
     * A new feature table is built only when none is pending. Reopening the dialog after OK
     * therefore shows the earlier edits, not the registry's current state.
     */
    private void customizeFeatures() {
        ArrayList features = new ArrayList(PluginRegistry.getFeaturePlugins());
        if (featuresTable == null) {
            featuresTable = new PluginTable(features, true, PluginTable.PluginControl.ENABLE);
            featuresTable.setEmptyMessage("You have no features!");
        }

        Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Customize Feature Set", optionsPanel, Dialogs.DialogIcon.NO_ICON);
        options.setMaxWidth(700);
        options.setMaxHeight(440);
        Object result = Dialogs.showDialog(options, featuresTable);

        // If they hit cancel, trash the temp PluginTable
        if (Dialogs.CANCEL.equals(result)) {
            featuresTable = null;
        }
    }

    /**
     * Saving is done only through savePlugins2(); any call to this method throws
     * UnsupportedOperationException.
     */
    public boolean save() {
        throw new UnsupportedOperationException("PluginsAndFeaturesPreferencePane.save() should not be called. Call savePlugins() from non-swing thread instead.");
    }

    /**
     * Writes the auto-check and beta flags and the announcement type from the controls. Feature
     * enable states are written only when a feature table is pending. An unticked notify box means
     * CHECK_FOR_NONE, whatever the combo shows.
     */
    public void savePlugins2() {
        PluginAnnouncements.setAutoCheckForUpdates(autoCheckBox.isSelected());
        PluginAnnouncements.setCheckForBetas(includeBetaBox.isSelected());

        PluginAnnouncements.AnnouncementType type;
        if (!notifyNewPluginsBox.isSelected()) {
            type = PluginAnnouncements.AnnouncementType.CHECK_FOR_NONE;
        }
        else if (announcementCombo.getSelectedItem() == excitingOnlyOption) {
            type = PluginAnnouncements.AnnouncementType.CHECK_FOR_EXCITING_ONLY;
        }
        else {
            type = PluginAnnouncements.AnnouncementType.CHECK_FOR_ANY;
        }
        PluginAnnouncements.setAnnouncementType(type);

        // Null when the feature dialog was never opened since the last refresh, or was cancelled,
        // so feature states stay as they are.
        if (featuresTable != null) {
            SettingsFlusher.flush();
            for (Map.Entry<InstalledPlugin, Boolean> stateEntry : featuresTable.getInstalledPluginStates().entrySet()) {
                PluginRegistry.setPluginEnabled(stateEntry.getKey().getId(), stateEntry.getValue());
            }
        }
    }

    private static File selectPluginFile() {
        List<FileChooser.NamedFileFilter> filters = new ArrayList<FileChooser.NamedFileFilter>();
        filters.add(new FileChooser.NamedFileFilter() {
            public String getDescription() {
                return "Plugin File (.gplugin)";
            }
            public boolean accept(File dir, String name) {
                // Accepts .zip and .jar as well as .gplugin. String.endsWith is case-sensitive, so
                // a name such as X.GPLUGIN is filtered out.
                return name.endsWith(".zip") || name.endsWith(".jar") || name.endsWith(".gplugin");
            }
        });
        FileChooser.FileSelection file = FileChooser.chooseFiles(filters, 0, false, false, FileUtils.FileSelectionType.FILES_ONLY, "Select Plugin File", "Select", null);
        // A null selection means the user cancelled; otherwise only the first chosen file is used.
        return file == null ? null : file.getFiles()[0];
    }

    /**
     * Static so it can be called without a pane instance. A cancelled chooser installs nothing.
     */
    static void installFromFile(JPanel dialogParent) {
        File pluginFile = selectPluginFile();
        if(pluginFile != null) {
            PluginInstaller.install(pluginFile, dialogParent);
        }
    }
}
