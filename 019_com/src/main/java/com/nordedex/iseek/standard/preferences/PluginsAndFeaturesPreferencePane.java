/*
 * Builds the preferences tab that lists downloadable and installed plugins, lets the user install,
 * uninstall or update them, controls how plugin updates and new-plugin announcements are checked,
 * and opens a dialog for enabling or disabling features. refresh empties and rebuilds the whole
 * panel, and it creates the two plugin tables that refreshPluginTables and every listener after it
 * depend on, so it must run before a drop or button can reach those tables. Install, uninstall,
 * file install and file drops all end in refreshPluginTables, which keeps both tables and their
 * heights in step with PluginManager. Settings are written only by savePlugins2, which reads the
 * check boxes, the combo box and, if it still exists, the feature table.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.components.GCheckBox;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.iseek.application.GeneiousDropTarget;
import com.nordedex.iseek.plugin.PluginDownloadManager;
import com.nordedex.iseek.plugin.PluginDownloadManager.AnnouncementType;
import com.nordedex.iseek.plugin.PluginInstaller;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.iseek.plugin.PluginRepository.DownloadablePlugin;
import com.nordedex.iseek.plugin.PluginTable;
import com.nordedex.iseek.plugin.PluginTable.PluginControl;
import com.nordedex.iseek.plugin.InstalledPlugin;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.virion.jam.util.SimpleListener;

import unnamed.PluginChangeNotifier;

public class PluginsAndFeaturesPreferencePane implements PreferencePane {

    /**
     * This panel is the component shown for the tab and also the drop target for plugin files;
     * refresh empties it each time, so only what refresh adds back survives.
     */
    OptionsPanel optionsPanel = new OptionsPanel();
    private PluginTable availablePluginTable;
    private PluginTable installedPluginTable;
    /**
     * Built lazily by customizeFeatureSet and reused between openings of that dialog; it is set
     * back to null on cancel and on every refresh, and savePlugins2 writes feature states only
     * while it is non-null.
     */
    private PluginTable featureTable;
    private JLabel installedLabel = new JLabel("Installed Plugins:");
    /**
     * The three check boxes are created once and added back to the panel on every refresh; refresh
     * loads their values from PluginDownloadManager and savePlugins2 writes them back.
     */
    private JCheckBox autoCheckBox = new GCheckBox("Automatically check for updates to installed plugins");
    private JCheckBox tellMeBox = new GCheckBox("Tell me when");
    private JCheckBox betaBox = new GCheckBox("Also check for beta releases of plugins");
    /**
     * Holds one of the two provider objects below; savePlugins2 compares the selection by identity
     * with excitingOnlyProvider to choose the announcement type.
     */
    private JComboBox releaseComboBox;
    /**
     * Static, so refresh and savePlugins2 compare against the same instance; both the description
     * and toString come from CHECK_FOR_EXCITING_ONLY.
     */
    private static final GComboBox.DescriptionProvider excitingOnlyProvider = new GComboBox.DescriptionProvider() {
        public String getDescription() {
            return AnnouncementType.CHECK_FOR_EXCITING_ONLY.getDescription();
        }

        @Override
        public String toString() {
            return AnnouncementType.CHECK_FOR_EXCITING_ONLY.toString();
        }
    };
    /**
     * Any combo selection other than excitingOnlyProvider is saved as CHECK_FOR_ANY, which this
     * provider wraps.
     */
    private static final GComboBox.DescriptionProvider anyReleaseProvider = new GComboBox.DescriptionProvider() {
        public String getDescription() {
            return AnnouncementType.CHECK_FOR_ANY.getDescription();
        }

        @Override
        public String toString() {
            return AnnouncementType.CHECK_FOR_ANY.toString();
        }
    };

    /**
     * The listeners registered here only change enabled states: betaBox follows autoCheckBox, and
     * the combo box follows tellMeBox.
     */
    public PluginsAndFeaturesPreferencePane() {
        autoCheckBox.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                betaBox.setEnabled(autoCheckBox.isSelected());
            }
        });
        tellMeBox.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                // releaseComboBox is assigned further down in this constructor; the listener only
                // runs once tellMeBox changes state, which first happens in refresh, so the field
                // is set by then.
                releaseComboBox.setEnabled(tellMeBox.isSelected());
            }
        });

        GeneiousDropTarget pluginDropTarget = new GeneiousDropTarget(optionsPanel, null, GeneiousDropTarget.DragTypes.GPLUGIN_FILES);
        // After a plugin file is dropped, both tables are reloaded; the tables exist only after
        // refresh has run once.
        pluginDropTarget.addDropCompleteListener(new SimpleListener() {
            public void objectChanged() {
                refreshPluginTables();
            }
        });
        optionsPanel.setDropTarget(pluginDropTarget);
        // gets added to the panel when refresh is called
        releaseComboBox = new GComboBox(new Object[]{excitingOnlyProvider, anyReleaseProvider});

        betaBox.setToolTipText("A beta version may be made available prior to the official release for the purposes of testing.");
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
     * Rebuilds everything from scratch in display order: the plugins heading, the available table,
     * the installed table, the install-from-file and update buttons, the update and announcement
     * settings, and then the features section.
     */
    public void refresh() {
        optionsPanel.removeAll();
        optionsPanel.addDividerWithLabel("Plugins");
        GLabel text = new GLabel("Plugins are downloadable modules which add new functionality to Geneious.", true);
        optionsPanel.addSpanningComponent(text);
        optionsPanel.addGap();
        optionsPanel.addSpanningComponent(new JLabel("Available Plugins:"));
        // A new available table is created on each refresh, and its plugin list is requested
        // straight away.
        availablePluginTable = new PluginTable(true, PluginControl.INSTALL_BUTTON, true, false, AnnouncementType.CHECK_FOR_ANY, true);
        availablePluginTable.downloadAvailablePluginInformation();
        availablePluginTable.setPreferredSize(new Dimension(700, 110));
        optionsPanel.addSpanningComponent(availablePluginTable, true, 10, 1.0d);
        availablePluginTable.setPluginInstalledListener(new PluginTable.PluginInstallListener() {
            @Override
            public void onPluginInstall(DownloadablePlugin newPlugin) {
                // If a plugin with the same descriptor name is already queued, only a message is
                // shown and no second download is started.
                if(PluginDownloadManager.isPending(newPlugin.getDescriptor().getName())) {
                    Dialogs.showMessageDialog(newPlugin.getDescriptor().getDisplayName() + " is already being download and installed.",
                            "Already Installing",
                            availablePluginTable, Dialogs.DialogIcon.INFORMATION);
                } else {
                    // Short-circuit order: a plugin that is not pro-only, or a pro license,
                    // proceeds without asking; only a pro-only plugin on a non-pro license shows
                    // the yes/no dialog, and answering no cancels the install.
                    if(!newPlugin.getDescriptor().isProOnly() || License.isProVersion() || Dialogs.showYesNoDialog(
                            "<html>This plugin is Pro Only. You will only be able to use it if you purchase a license (visit " +
                                    Program.URLs.asLink(Program.URLs.store()) + ").<br><br>" +
                                    "Do you wish to continue?</html>",
                            "Pro Only Plugin", availablePluginTable, Dialogs.DialogIcon.INFORMATION)) {
                        // The download covers just this one plugin, and when it finishes both
                        // tables are reloaded.
                        PluginDownloadManager.downloadAndInstall(Collections.singletonList(newPlugin), new SimpleListener() {
                            public void objectChanged() {
                                refreshPluginTables();
                            }
                        }, availablePluginTable);
                    }
                }
            }
        });

        List<InstalledPlugin> installedPlugins = PluginManager.getInstalledPlugins();
        installedPluginTable = new PluginTable(installedPlugins, true, PluginControl.UNINSTALL_BUTTON);
        installedPluginTable.setEmptyMessage("You have no plugins installed");
        installedPluginTable.setPluginUninstalledListener(new PluginTable.PluginUninstallListener() {
            @Override
            public void onPluginUninstall(InstalledPlugin pluginToUninstall) {
                // Nothing happens unless the user confirms; after uninstalling, change listeners
                // are notified and the table is reloaded, then refreshPluginTables also reloads
                // the available list and resizes both tables.
                boolean installConfirmed = Dialogs.showYesNoDialog("Are you sure you want to delete the plugin " + pluginToUninstall.getPlugin().getName() + "?", "Confirm Delete", installedPluginTable, Dialogs.DialogIcon.QUESTION);
                if(installConfirmed) {
                    PluginInstaller.uninstallPlugin(pluginToUninstall);
                    PluginChangeNotifier.notifyChanged();
                    installedPluginTable.setInstalledPluginsData(PluginManager.getInstalledPlugins());
                    refreshPluginTables();
                }
            }
        });
        installedPluginTable.setPreferredSize(new Dimension(700, 110));
        // Overrides the 110-pixel height set just above, choosing both heights from the number of
        // installed plugins.
        refreshPluginTables();  // This sets the preferred heights of the tables too
        optionsPanel.addSpanningComponent(installedLabel);
        optionsPanel.addSpanningComponent(installedPluginTable);
        //After calling this the install state may have changed, so we need to set this to null, to rebuild it
        featureTable = null;
        optionsPanel.addGap();
        GButton installFromFile = new GButton(new AbstractAction("Install plugin from a gplugin file...") {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // The tables are reloaded even if the user cancels the file prompt.
                installPluginFromFile(optionsPanel);
                refreshPluginTables();
            }
        });
        installFromFile.setIcon(StandardIcons.folder.getIcons().getIcon16());
        optionsPanel.addComponent(installFromFile, false);

        JButton updatePluginsButton = new GButton(new AbstractAction("Check for plugin updates now") {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                checkForUpdates();
            }
        });
        updatePluginsButton.setIcon(IconUtilities.getIcons("update16.png").getIcon16());
        optionsPanel.addComponent(updatePluginsButton, false);

        // Make both buttons the same width, with left-aligned text
        updatePluginsButton.setPreferredSize(new Dimension(installFromFile.getPreferredSize().width, updatePluginsButton.getPreferredSize().height));
        updatePluginsButton.setHorizontalAlignment(SwingConstants.LEFT);

        autoCheckBox.setSelected(PluginDownloadManager.isCheckForPluginUpdates());
        optionsPanel.addComponent(autoCheckBox, false);
        // Checked for any stored announcement type except CHECK_FOR_NONE.
        tellMeBox.setSelected(PluginDownloadManager.getCheckForNewPlugins() != AnnouncementType.CHECK_FOR_NONE);
        // Only CHECK_FOR_ANY selects anyReleaseProvider; CHECK_FOR_NONE and
        // CHECK_FOR_EXCITING_ONLY both show the exciting-only item. For example, a stored
        // CHECK_FOR_NONE gives an unchecked box and a disabled combo showing exciting-only.
        releaseComboBox.setSelectedItem(PluginDownloadManager.getCheckForNewPlugins() == AnnouncementType.CHECK_FOR_ANY ? anyReleaseProvider : excitingOnlyProvider);
        // Set directly because setSelected fires the change listener only when the value actually
        // changes, so a box that is already in the loaded state would leave a stale enabled state.
        releaseComboBox.setEnabled(tellMeBox.isSelected());
        JPanel announcementLine = new GPanel(new BorderLayout(4, 0));
        announcementLine.add(tellMeBox, BorderLayout.WEST);
        announcementLine.add(releaseComboBox, BorderLayout.CENTER);
        announcementLine.add(new JLabel("new plugins are released"), BorderLayout.EAST);
        optionsPanel.addComponent(announcementLine, false);
        betaBox.setSelected(PluginDownloadManager.isCheckForBetaPlugins());
        // Set directly for the same reason as the combo box: the listener on autoCheckBox does not
        // fire when its selection is unchanged.
        betaBox.setEnabled(autoCheckBox.isSelected());
        optionsPanel.addComponent(betaBox, false);
        optionsPanel.addGap();
        optionsPanel.addDividerWithLabel("Features");
        text = new GLabel("The set of features available in Geneious can be customized to suit your work.", true);
        optionsPanel.addSpanningComponent(text);
        optionsPanel.addGap();
        GButton button = new GButton(new AbstractAction("Customize Feature Set...") {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                customizeFeatureSet();
            }
        });

        button.setIcon(StandardIcons.tools.getIcons().getIcon16());
        optionsPanel.addComponent(button, false);
        optionsPanel.addGap();
    }

    /**
     * Asks again for the available plugins and reloads the installed ones. With fewer than two
     * installed plugins the available table gets 165 pixels and the installed table 55; otherwise
     * each gets 110. In both cases the total height is 220.
     */
    private void refreshPluginTables() {
        availablePluginTable.downloadAvailablePluginInformation(); // In case new plugins are present now
        List<InstalledPlugin> installedPlugins = PluginManager.getInstalledPlugins();
        installedPluginTable.setInstalledPluginsData(installedPlugins);
        //We want the available to be larger than installed
        if (installedPlugins.size() < 2) {
            availablePluginTable.setPreferredSize(new Dimension(700, 165));
            installedPluginTable.setPreferredSize(new Dimension(700, 55));
        }
        else {
            availablePluginTable.setPreferredSize(new Dimension(700, 110));
            installedPluginTable.setPreferredSize(new Dimension(700, 110));
        }
    }

    /**
     * Shows a separate update table in a modal dialog whose download action is enabled only while
     * at least one plugin in the table is marked true.
     */
    @SuppressWarnings({"FieldCanBeLocal"})
    private void checkForUpdates() {
        final PluginTable table = new PluginTable(true, PluginControl.UPDATE, true, true, null, true);
        table.downloadAvailablePluginInformation();
        final Dialogs.DialogAction updateAction = new Dialogs.DialogAction("Download and Install Updates") {
            @Override
            public boolean performed(GDialog dialog) {
                return true;
            }
        };
        updateAction.setEnabled(false);
        SimpleListener listener = new SimpleListener() {
            public void objectChanged() {
                Map<DownloadablePlugin, Boolean> installStates = table.getDownloadablePluginStates();
                boolean isAnyInstall = false;
                for (Boolean selected : installStates.values()) {
                    if (selected) {
                        isAnyInstall = true;
                        break;
                    }
                }
                updateAction.setEnabled(isAnyInstall);
            }
        };
        // Run once before registering it, so the action's enabled state matches the table's
        // initial selections.
        listener.objectChanged();
        table.addStateChangedListener(listener);
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(new Dialogs.DialogAction[]{updateAction, Dialogs.CANCEL}, "Plugin Updates", optionsPanel, Dialogs.DialogIcon.NO_ICON);
        options.setMaxWidth(700);
        options.setMaxHeight(440);
        // showDialog's result is compared with updateAction; only then are the plugins marked true
        // collected and sent for download, with no completion listener.
        if (updateAction.equals(Dialogs.showDialog(options, table))) {
            List<DownloadablePlugin> downloadablePlugins = new ArrayList<DownloadablePlugin>();
            Map<DownloadablePlugin,Boolean> states = table.getDownloadablePluginStates();
            for(Map.Entry<DownloadablePlugin, Boolean> state : states.entrySet()) {
                if(state.getValue()) {
                    downloadablePlugins.add(state.getKey());
                }
            }

            PluginDownloadManager.downloadAndInstall(downloadablePlugins, null, availablePluginTable);
        }
    }

    /**
     * Displays a dialog for choosing which features are enabled in Geneious
     */
    private void customizeFeatureSet() {
        // The user-visible plugin list is copied into a new list, but it is only used when the
        // table is being created; a reused table keeps the toggles from the last opening that was
        // not cancelled.
        List<InstalledPlugin> userVisiblePluginInstallations = new ArrayList<InstalledPlugin>(PluginManager.getUserVisiblePlugins());
        if(featureTable == null) {
            featureTable = new PluginTable(userVisiblePluginInstallations, true, PluginControl.ENABLE);
            featureTable.setEmptyMessage("You have no features!");
        }

        Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Customize Feature Set", optionsPanel, Dialogs.DialogIcon.NO_ICON);
        options.setMaxWidth(700);
        options.setMaxHeight(440);
        Object result = Dialogs.showDialog(options, featureTable);
        // Only a CANCEL result discards the table and its toggles; any other result keeps it for
        // savePlugins2.
        if (Dialogs.CANCEL.equals(result)) {
            featureTable = null;
        }
    }

    /**
     * PreferencesDialog.applyChanges never calls save on this pane; it calls savePlugins2 from a
     * background runnable instead.
     */
    public boolean save() {
        throw new UnsupportedOperationException("PluginsAndFeaturesPreferencePane.save() should not be called. Call savePlugins() from non-swing thread instead.");
    }

    /**
     * The announcement type is decided in this order: an unchecked tellMeBox gives CHECK_FOR_NONE,
     * the exciting-only item gives CHECK_FOR_EXCITING_ONLY, and anything else gives CHECK_FOR_ANY.
     */
    public void savePlugins2() {
        PluginDownloadManager.setCheckForPluginUpdates(autoCheckBox.isSelected());
        PluginDownloadManager.setCheckForBetaPlugins(betaBox.isSelected());
        AnnouncementType requestNewPlugins;
        if (!tellMeBox.isSelected()) {
            requestNewPlugins = AnnouncementType.CHECK_FOR_NONE;
        }
        else if (releaseComboBox.getSelectedItem() == excitingOnlyProvider) {
            requestNewPlugins = AnnouncementType.CHECK_FOR_EXCITING_ONLY;
        }
        else {
            requestNewPlugins = AnnouncementType.CHECK_FOR_ANY;
        }
        PluginDownloadManager.setCheckForNewPlugins(requestNewPlugins);
        if (featureTable != null) {
            // The thread assertion runs only when there are feature states to write; each entry
            // enables or disables one plugin by id.
            Utils.assertIsNotDispatchThread();
            Map<InstalledPlugin,Boolean> installStateMap = featureTable.getInstalledPluginStates();
            for(Map.Entry<InstalledPlugin, Boolean> entry : installStateMap.entrySet()) {
                PluginManager.setPluginEnabled(entry.getKey().getPluginId(), entry.getValue());
            }
        }
    }

    /**
     * The filter's description names gplugin files, but it accepts names ending in .zip, .jar or
     * .gplugin. The prompt allows one file, files only; it returns null when the selection is
     * null, otherwise the first selected file.
     */
    private static File promptForPluginFile() {
        List ff = new ArrayList();
        ff.add(new FileUtils.LoadFileNameFilter() {
            public String getDescription() {
                return "Plugin File (.gplugin)";
            }

            public boolean accept(java.io.File f, String file) {
                return file.endsWith(".zip") || file.endsWith(".jar") || file.endsWith(".gplugin");
            }
        });

        FileUtils.UserSelectedFiles selection = FileUtils.promptForLoadFile(ff, 0, false, false, FileUtils.FileSelectionType.FILES_ONLY, "Select Plugin File", "Select");
        return selection == null ? null : selection.getFiles()[0];
    }

    /**
     * Does nothing if no file was chosen; the installer shows its own dialog parented to the given
     * panel.
     */
    static void installPluginFromFile(JPanel parent) {
        File pluginFile = promptForPluginFile();
        if (pluginFile != null) {
            PluginInstaller.installPluginWithDialog(pluginFile, parent);
        }
    }
}
