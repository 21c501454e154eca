/*
 * Builds and runs the Plugins and Features preferences page. load rebuilds the whole options panel
 * with an available-plugins table, an installed-plugins table, update and announcement settings,
 * and a button that opens a feature dialog. updateTableSizes re-fetches both plugin lists and
 * resizes the tables, and runs after installs from the table, a file or a drop, and after
 * uninstalls. It needs load to have run first, since load creates both tables. The
 * installingPlugins set is shared with PluginInstallListener. savePlugins2 writes the check-box
 * and combo choices to PluginDownloadManager, and writes the feature states if the feature dialog
 * was opened and not cancelled.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.common.branding.BrandingProperties;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTable;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.application.GeneiousDropTarget;
import com.nordedex.iseek.application.versioncheck.VersionCheckSettings;
import com.nordedex.iseek.plugin.DownloadablePluginInformation;
import com.nordedex.iseek.plugin.InstalledPlugin;
import com.nordedex.iseek.plugin.PluginDownloadManager;
import com.nordedex.iseek.plugin.PluginDownloadManager.AnnouncementType;
import com.nordedex.iseek.plugin.PluginInstaller;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.iseek.plugin.PluginTable;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.virion.jam.util.SimpleListener;

public class PluginsAndFeaturesPreferencePane implements PreferencePane {

    /**
     * The single root component: it is rebuilt by load, accepts dropped plugin files and is the
     * owner of the update and feature dialogs.
     */
    OptionsPanel optionsPanel = new OptionsPanel();
    /**
     * Package-private because PluginInstallListener uses it as the parent for its dialogs and
     * downloads.
     */
    PluginTable availablePluginTable;
    private PluginTable installedPluginTable;
    private PluginTable featuresTable;
    /**
     * Static, so every pane reads its row height from one hidden table.
     */
    private static JTable rowSizeTable = new GTable();//used to get fonts and such to work out row heights

    private JLabel installedPluginsLabel = new JLabel("Installed Plugins:");
    private JCheckBox checkForUpdatesCheckBox = new GCheckBox("Automatically check for updates to installed plugins");
    private JCheckBox tellMeWhenCheckBox = new GCheckBox("Tell me when");
    private JCheckBox betaCheckBox = new GCheckBox("Also check for beta releases of plugins");
    private JComboBox announcementComboBox;
    /**
     * Plugin versions whose download has been started but not yet reported back;
     * PluginInstallListener adds and removes entries, and every refresh passes the set to the
     * table's information download.
     */
    final Set<DownloadablePluginInformation.PluginVersion> installingPlugins = new HashSet<DownloadablePluginInformation.PluginVersion>();

    /**
     * The two listeners keep the beta box enabled only while update checking is ticked, and the
     * combo enabled only while "Tell me when" is ticked. The combo is assigned at the end of this
     * constructor, and its listener only reads it on a later check-box change.
     */
    public PluginsAndFeaturesPreferencePane() {
        checkForUpdatesCheckBox.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                betaCheckBox.setEnabled(checkForUpdatesCheckBox.isSelected());
            }
        });

        tellMeWhenCheckBox.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                announcementComboBox.setEnabled(tellMeWhenCheckBox.isSelected());
            }
        });

        // Lets GPLUGIN_FILES drags land on the panel; once a drop completes the tables are
        // refreshed so a newly installed plugin shows up.
        GeneiousDropTarget geneiousDropTarget = new GeneiousDropTarget(optionsPanel, null, GeneiousDropTarget.DragTypes.GPLUGIN_FILES);
        geneiousDropTarget.addDropCompleteListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                updateTableSizes();
            }
        });
        optionsPanel.setDropTarget(geneiousDropTarget);
        // The combo holds the two static provider instances; savePlugins2 identifies the choice by
        // comparing the selected item to excitingOnlyProvider by reference.
        announcementComboBox = new GComboBox(new Object[]{excitingOnlyProvider, anyAnnouncementProvider});
        betaCheckBox.setToolTipText("A beta version may be made available prior to the official release for the purposes of testing.");
    }

    @Override
    public Component getComponent() {
        return optionsPanel;
    }

    @Override
    public String getTitle() {
        return "Plugins and Features";
    }

    @Override
    public Icon getIcon() {
        return null;
    }

    /**
     * Removes every component and rebuilds from current settings, so calling it again replaces
     * both tables with new ones.
     */
    @Override
    public void load() {
        //clear everything
        optionsPanel.removeAll();

        //plugins
        optionsPanel.addDividerWithLabel("Plugins");
        GLabel descriptionLabel = new GLabel("Plugins are downloadable modules which add new functionality to " + Geneious.getName() + ".", true);
        optionsPanel.addSpanningComponent(descriptionLabel);
        optionsPanel.addGap();

        optionsPanel.addSpanningComponent(new JLabel("Available Plugins:"));
        //add a "available plugins" table.
        availablePluginTable = new PluginTable(true, PluginTable.PluginControl.INSTALL_BUTTON, true, false, PluginDownloadManager.AnnouncementType.CHECK_FOR_ANY, true);
        availablePluginTable.downloadAvailablePluginInformation(installingPlugins);
        //set the table to a fixed size
        availablePluginTable.setPreferredSize(new Dimension(700, 110));
        optionsPanel.addSpanningComponent(availablePluginTable, true, 10, 1.0);
        // Routes each install click to PluginInstallListener, which runs the disabled, in-progress
        // and restricted checks.
        availablePluginTable.setPluginInstalledListener(new PluginInstallListener(this));

        // An optional branding message; when the property is absent, no extra pane is added.
        String extraPlugins = BrandingProperties.getInstance().getProperty("EXTRA_PLUGINS_MESSAGE");
        if(extraPlugins != null) {
            GTextPane extraPluginsLabel = GTextPane.createHtmlPane(extraPlugins);
            optionsPanel.addSpanningComponent(extraPluginsLabel);
        }

        List<InstalledPlugin> installedPlugins = PluginManager.getAllPluginWrappers();
        installedPluginTable = new PluginTable(installedPlugins, true, PluginTable.PluginControl.UNINSTALL_BUTTON);
        installedPluginTable.setEmptyMessage("You have no plugins installed");
        installedPluginTable.setPluginUninstalledListener(new PluginTable.UninstallListener() {
            @Override
            public void uninstallRequested(final InstalledPlugin uninstalledPlugin) {
                // If the plugin file is not writable, only instructions for manual removal are
                // shown and nothing is deleted or refreshed.
                if(!uninstalledPlugin.getFile().canWrite()) {
                    Dialogs.showMessageDialog("<html><b>You do not have sufficient privileges to delete this plugin.</b><br><br>" +
                            "To remove the plugin, log in as an administrator or shut down " + Geneious.getName() + " and manually delete this file:<br><br>" +
                            uninstalledPlugin.getFile().getAbsolutePath() + "</html>");
                } else {
                    boolean confirm = Dialogs.showYesNoDialog("Are you sure you want to delete the plugin " +
                            uninstalledPlugin.getPlugin().getName() + "?", "Confirm Delete", installedPluginTable, Dialogs.DialogIcon.QUESTION);
                    if(confirm) {
                        DelayDialog.executeTask(installedPluginTable, "Uninstalling Plugin", new Runnable() {
                            public void run() {
                                PluginInstaller.uninstallPlugin(uninstalledPlugin);
                            }
                        });
                        // After the uninstall the plugin change is announced, and the installed
                        // table is reloaded from PluginManager before the sizes are recomputed.
                        com.nordedex.core.plugins.PluginChangeRegistry.firePluginsChanged();
                        installedPluginTable.setInstalledPluginsData(PluginManager.getAllPluginWrappers());
                        updateTableSizes();
                    }
                }
            }
        });
        installedPluginTable.setPreferredSize(new Dimension(700, 110));

        // Placed after both tables exist, because updateTableSizes dereferences each of them.
        updateTableSizes();

        optionsPanel.addSpanningComponent(installedPluginsLabel);
        optionsPanel.addSpanningComponent(installedPluginTable, true, 10, 1.0);
        //re-create the features table
        featuresTable = null;
        //add extras
        optionsPanel.addGap();


        JButton installFileButton = new GButton(new AbstractAction("Install plugin from a gplugin file...") {
            public void actionPerformed(ActionEvent e) {
                installFromFile(optionsPanel);
                updateTableSizes();
            }
        });
        installFileButton.setIcon(StandardIcons.folder.getIcons().getIcon16());
        optionsPanel.addComponent(installFileButton, false);
        JButton checkForUpdatesButton = new GButton(new AbstractAction("Check for plugin updates now") {
            public void actionPerformed(ActionEvent e) {
                checkForUpdates();
            }
        });
        // Checking for updates by hand is only possible when VersionCheckSettings allows version
        // checks.
        checkForUpdatesButton.setEnabled(VersionCheckSettings.isCheckAllowed());
        checkForUpdatesButton.setIcon(IconUtilities.getIcons("update16.png").getIcon16());
        optionsPanel.addComponent(checkForUpdatesButton, false);

        // Gives the update button the width of the file button, with its text left-aligned, so the
        // two buttons line up.
        checkForUpdatesButton.setPreferredSize(new Dimension(installFileButton.getPreferredSize().width, checkForUpdatesButton.getPreferredSize().height));
        checkForUpdatesButton.setHorizontalAlignment(SwingConstants.LEFT);

        checkForUpdatesCheckBox.setSelected(PluginDownloadManager.shouldCheckForPluginUpdates());
        optionsPanel.addComponent(checkForUpdatesCheckBox, false);
        // Ticked for any stored announcement type except CHECK_FOR_NONE.
        tellMeWhenCheckBox.setSelected(PluginDownloadManager.getAnnouncementType() != PluginDownloadManager.AnnouncementType.CHECK_FOR_NONE);

        // Only CHECK_FOR_ANY selects the "any" item. Every other type, including CHECK_FOR_NONE,
        // shows exciting-only; with NONE stored the box is unticked and the combo shows
        // exciting-only, greyed out.
        announcementComboBox.setSelectedItem(PluginDownloadManager.getAnnouncementType() == PluginDownloadManager.AnnouncementType.CHECK_FOR_ANY ? anyAnnouncementProvider : excitingOnlyProvider);
        // Set explicitly because the change listener only fires when the selection actually
        // changes, and setSelected with an unchanged value would leave the enabled state stale.
        announcementComboBox.setEnabled(tellMeWhenCheckBox.isSelected());
        JPanel announcementTypeComboBoxPanel =  new GPanel(new BorderLayout(4, 0));
        announcementTypeComboBoxPanel.add(tellMeWhenCheckBox, BorderLayout.WEST);
        announcementTypeComboBoxPanel.add(announcementComboBox, BorderLayout.CENTER);
        announcementTypeComboBoxPanel.add(new JLabel("new plugins are released"), BorderLayout.EAST);
        optionsPanel.addComponent(announcementTypeComboBoxPanel, false);
        betaCheckBox.setSelected(PluginDownloadManager.shouldCheckForBetaPlugins());
        // Same reason as the combo above: the change listener only fires on a real change.
        betaCheckBox.setEnabled(checkForUpdatesCheckBox.isSelected());
        optionsPanel.addComponent(betaCheckBox, false);


        optionsPanel.addGap();

        optionsPanel.addDividerWithLabel("Features");
        GLabel descriptionLabel2 = new GLabel("The set of features available in " + Geneious.getName() + " can be customized to suit your work.", true);
        optionsPanel.addSpanningComponent(descriptionLabel2);
        optionsPanel.addGap();

        JButton internalPluginsButton = new GButton(new AbstractAction("Customize Feature Set...") {
            public void actionPerformed(ActionEvent e) {
                customizeFeatures();
            }
        });
        internalPluginsButton.setIcon(StandardIcons.tools.getIcons().getIcon16());
        optionsPanel.addComponent(internalPluginsButton, false);
        //bottom gap
        optionsPanel.addGap();
    }

    /**
     * Sizes depend on the installed count n. With n < 2 the available table is max(165,
     * 5*rowHeight) tall, and the installed table is 3*rowHeight tall, or 55 on Mac. Otherwise the
     * available table is max(110, 5*rowHeight), and off Mac the installed table grows as
     * rowHeight*(n+2), capped at 5 rows; with rowHeight 16 that gives n=2 → 64, n=3 → 80 and n=10
     * → 80. Mac uses a fixed 110.
     */
    final void updateTableSizes() {
        //this method also updates the installed plugins list.

        availablePluginTable.downloadAvailablePluginInformation(installingPlugins);

        List<InstalledPlugin> curInstalledPlugins = PluginManager.getAllPluginWrappers();
        installedPluginTable.setInstalledPluginsData(curInstalledPlugins);

        //set the tables to a variable size
        int rowHeight = rowSizeTable.getRowHeight();
        if (curInstalledPlugins.size() < 2) {
            availablePluginTable.setPreferredSize(new Dimension(700, Math.max(165, rowHeight * 5)));
            if(!SystemUtilities.isMac()) {
                installedPluginTable.setPreferredSize(new Dimension(700, rowHeight * 3));
            } else {
                installedPluginTable.setPreferredSize(new Dimension(700, 55));
            }
        } else {
            availablePluginTable.setPreferredSize(new Dimension(700, Math.max(110, rowHeight * 5)));
            if(!SystemUtilities.isMac()) {
                installedPluginTable.setPreferredSize(new Dimension(700, Math.min(rowHeight * (curInstalledPlugins.size() + 2), rowHeight * 5)));
            } else {
                installedPluginTable.setPreferredSize(new Dimension(700, 110));
            }
        }
    }

    /**
     * Opens a separate table of updates in a dialog. Once the update action is chosen, every
     * ticked version is downloaded and installed in one call, with the available table as the
     * dialog parent.
     */
    private void checkForUpdates() {
        final PluginTable updateTable = new PluginTable(true, PluginTable.PluginControl.UPDATE, true, true, null, true);
        updateTable.downloadAvailablePluginInformation(installingPlugins);

        Dialogs.DialogAction updateAction = new Dialogs.DialogAction("Download and Install Updates") {
            public boolean performed(GDialog dialog) {
                return true;
            }
        };
        // Starts disabled, and the listener keeps the action enabled only while at least one row
        // in the update table is ticked.
        updateAction.setEnabled(false);
        SimpleListener checkHaveSelectionListener = new SimpleListener() {
            public void objectChanged() {
                Map<DownloadablePluginInformation.PluginVersion, Boolean> states = updateTable.getDownloadablePluginStates();
                boolean foundSelected = false;
                for(boolean selected : states.values()) {
                    if(selected) {
                        foundSelected = true;
                        break;
                    }
                }
                updateAction.setEnabled(foundSelected);
            }
        };
        // Run once by hand before registering, so the action's starting state matches whatever the
        // table already has ticked.
        checkHaveSelectionListener.objectChanged();
        updateTable.addStateChangedListener(checkHaveSelectionListener);
        Dialogs.DialogOptions updateOptions = new Dialogs.DialogOptions(new Dialogs.DialogAction[]{updateAction, Dialogs.CANCEL}, "Plugin Updates", optionsPanel, Dialogs.DialogIcon.NO_ICON);
        updateOptions.setMaxWidth(700);
        updateOptions.setMaxHeight(440);
        Object choice = Dialogs.showDialog(updateOptions, updateTable);
        if(updateAction.equals(choice)) {
            List<DownloadablePluginInformation.PluginVersion> toInstall = new ArrayList<DownloadablePluginInformation.PluginVersion>();
            // Collects only the entries whose state is true; unticked versions are skipped.
            for(Map.Entry<DownloadablePluginInformation.PluginVersion, Boolean> entry : updateTable.getDownloadablePluginStates().entrySet()) {
                if(entry.getValue()) {
                    toInstall.add(entry.getKey());
                }
            }
            PluginDownloadManager.downloadAndInstall(toInstall, null, availablePluginTable, true);
        }

    }

    /**
     * The table is kept between openings while the dialog is not cancelled, so edits made under OK
     * survive until savePlugins2. Cancel drops the table, so the next opening rebuilds it from
     * PluginManager's usable plugins and savePlugins2 writes no feature states.
     */
    private void customizeFeatures() {
        List<InstalledPlugin> installedFeatures = new ArrayList<InstalledPlugin>(PluginManager.getUsablePluginWrappers());
        if (featuresTable == null) {
            featuresTable = new PluginTable(installedFeatures, true, PluginTable.PluginControl.ENABLE);
            featuresTable.setEmptyMessage("You have no features!");
        }

        Dialogs.DialogOptions featureOptions = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Customize Feature Set", optionsPanel, Dialogs.DialogIcon.NO_ICON);
        featureOptions.setMaxWidth(700);
        featureOptions.setMaxHeight(440);
        Object choice = Dialogs.showDialog(featureOptions, featuresTable);
        if (Dialogs.CANCEL.equals(choice)) {
            featuresTable = null;
        }

        //do not update featuresTable for OK.  The user can click the cancel button to roll back
        //all the selections on the active table.
    }

    @Override
    public boolean isValid() {
        // Always throws; this pane's settings are written through savePlugins2 instead.
        throw new UnsupportedOperationException("PluginsAndFeaturesPreferencePane.save() should not be called. Call savePlugins() from non-swing thread instead.");
    }

    /**
     * Writes the UI choices to PluginDownloadManager. When the feature table exists it also writes
     * each feature's enabled state, and it asserts that this part runs off the Swing event thread.
     */
    public void savePlugins2() {
        PluginDownloadManager.setCheckForPluginUpdates(checkForUpdatesCheckBox.isSelected());
        PluginDownloadManager.setCheckForBetaPlugins(betaCheckBox.isSelected());
        AnnouncementType announcementType;
        // An unticked "Tell me when" stores CHECK_FOR_NONE whatever the combo shows; when ticked,
        // the combo item picks EXCITING_ONLY or ANY.
        if(!tellMeWhenCheckBox.isSelected()) {
            announcementType = AnnouncementType.CHECK_FOR_NONE;
        } else if(announcementComboBox.getSelectedItem() == excitingOnlyProvider) {
            announcementType = AnnouncementType.CHECK_FOR_EXCITING_ONLY;
        } else {
            announcementType = AnnouncementType.CHECK_FOR_ANY;
        }
        PluginDownloadManager.setAnnouncementType(announcementType);

        //update the feature enabled states
        if (featuresTable != null) {
            Utils.assertIsNotDispatchThread();
            Map<InstalledPlugin, Boolean> internalPluginMap = featuresTable.getInstalledPluginStates();
        	for(Map.Entry<InstalledPlugin, Boolean> entry : internalPluginMap.entrySet()) {
                PluginManager.setPluginEnabled(entry.getKey().getClassName(), entry.getValue());
            }
        }
    }

    /**
     * Combo item whose text and description both come from the CHECK_FOR_EXCITING_ONLY constant.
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
     * Combo item whose text and description both come from the CHECK_FOR_ANY constant.
     */
    private static final GComboBox.DescriptionProvider anyAnnouncementProvider = new GComboBox.DescriptionProvider() {
        public String getDescription() {
            return AnnouncementType.CHECK_FOR_ANY.getDescription();
        }

        @Override
        public String toString() {
            return AnnouncementType.CHECK_FOR_ANY.toString();
        }
    };

    /**
     * Prompts for one plugin file and returns it, or null if the prompt returns no result.
     */
    private static File selectPluginFile() {
        List<FileUtils.LoadFileNameFilter> filters = new ArrayList<FileUtils.LoadFileNameFilter>();
        filters.add(new FileUtils.LoadFileNameFilter() {
            public String getDescription() {
                return "Plugin File (.gplugin)";
            }

            public boolean accept(File dir, String fileName) {
                // Besides .gplugin, names ending in .zip or .jar also pass; the match is
                // case-sensitive.
                return fileName.endsWith(".zip") || fileName.endsWith(".jar") || fileName.endsWith(".gplugin");
            }
        });

        FileUtils.UserSelectedFiles result = FileUtils.promptForLoadFile(
				filters,
				0,
				false,
				false,
				FileUtils.FileSelectionType.FILES_ONLY,
				"Select Plugin File",
				"Select");

        // A null result yields null, and otherwise only the first selected file is returned.
        return result == null ? null : result.getFiles()[0];
    }

	/**
	 * Static and package-private; it does nothing when no file is chosen, and otherwise installs
	 * with dialogs parented to the given panel.
	 */
	static void installFromFile(JPanel targetForDialogs) {
        File f = selectPluginFile();
        if(f != null) {
            PluginInstaller.installPluginWithDialog(f, targetForDialogs);
        }
    }
}
