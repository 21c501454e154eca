/*
 * Keeps the wrapper plugins stored as subfolders of one plugins directory and drives the dialog
 * that creates, edits, copies, exports and deletes them. The constructor loads one
 * LoadedWrapperPlugin per subfolder and registers a runnable so other code can open the dialog,
 * which then runs on the UI thread. The plugins list is shared state: the inner list model reads
 * and changes it directly and fires Swing events, so the dialog actions make their changes through
 * the model. The pluginList and pluginListModel fields are only set when the dialog builds its
 * list panel, so the selection-based actions and addPlugin depend on showManagerDialog having run.
 * After each change the affected plugin is started again through activatePlugin, while
 * initializePlugins starts every plugin loaded from disk.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.privateApi.plugin.WrapperPluginUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.plugin.InstalledPlugin;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.utilities.DataLocation;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractListModel;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import jebl.util.ProgressListener;

public class WrapperPluginManager {
    public static final String DESCRIPTOR_FILE_NAME = "pluginWrapper.xml";
    private final File pluginsDirectory;
    /**
     * Backing list shared by the list model; its order is the order shown in the dialog.
     */
    private List<LoadedWrapperPlugin> plugins = new ArrayList<LoadedWrapperPlugin>();
    private JList pluginList;
    private WrapperPluginListModel pluginListModel;

    /**
     * Each change updates the shared list and then fires an event for just that one index, so the
     * JList repaints only that row.
     */
    private class WrapperPluginListModel extends AbstractListModel {
        public int getSize() {
            return plugins.size();
        }

        public Object getElementAt(int index) {
            return plugins.get(index);
        }

        public void add(LoadedWrapperPlugin newPlugin) {
            plugins.add(newPlugin);
            fireIntervalAdded(this, plugins.size() - 1, plugins.size() - 1);
        }

        public void set(int index, LoadedWrapperPlugin newPlugin) {
            plugins.set(index, newPlugin);
            fireContentsChanged(this, index, index);
        }

        public void remove(int index) {
            plugins.remove(index);
            fireIntervalRemoved(this, index, index);
        }

        public LoadedWrapperPlugin get(int index) {
            return plugins.get(index);
        }
    }

    /**
     * Exact, case-sensitive name match, unlike isNameTaken, which ignores case.
     */
    public boolean containsPlugin(String pluginId) {
        for (LoadedWrapperPlugin plugin : plugins) {
            if (plugin.getName().equals(pluginId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A release build is never a development environment, a running test always is, and otherwise
     * it depends on whether the plugin-creator class can be loaded.
     */
    private static boolean isDevelopmentEnvironment() {
        if (AppBuild.isReleaseBuild()) {
            return false;
        } else if (TestGeneious.isRunningTest()) {
            return true;
        }

        // Development mode when the wrapper plugin creator is on the classpath
        try {
            Class.forName("com.nordedex.plugins.wrapperPluginCreator.WrapperPluginCreatorPlugin");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public WrapperPluginManager() {
        // In development the relative path is resolved against the process working directory;
        // otherwise a named data directory is used.
        this(isDevelopmentEnvironment() ? new File("../wrapperPlugins") : DataLocation.getDirectory("WrapperPluginDevelopment"));
    }

    public WrapperPluginManager(File pluginsDirectory) {
        this.pluginsDirectory = pluginsDirectory;
        // Plugins are loaded before the dialog runnable is registered, so the list is already
        // filled when the dialog can first open.
        loadPlugins();

        WrapperPluginUtilities.setShowWrapperPluginGuiRunnable(new Runnable() {
            @Override
            public void run() {
                // Moves the dialog onto the UI thread whichever thread asked for it.
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    @Override
                    public void run() {
                        showManagerDialog();
                    }
                });
            }
        });
    }

    /**
     * A plugin that fails to start is reported on its own and the loop goes on with the rest.
     */
    public void initializePlugins() {
        for (LoadedWrapperPlugin plugin : plugins) {
            try {
                plugin.start();
            } catch (DocumentOperationException e) {
                ErrorUtilities.displayExceptionMessage("Failed to initialize WrapperPlugin " + plugin.getName(), e);
            }
        }
    }

    private void loadPlugins() {
        // A missing or unreadable directory leaves the list empty; nothing is created here, and
        // copyPlugin creates the directory when it needs it.
        if(!pluginsDirectory.exists()) {
            return;
        }

        File[] files = pluginsDirectory.listFiles();
        if(files == null) {
            return;
        }

        for (File file : files) {
            // Only subdirectories become plugins; plain files and ".svn" folders are skipped.
            if (file.isDirectory() && !file.getName().equals(".svn")) {
                plugins.add(new LoadedWrapperPlugin(file));
            }
        }
    }

    /**
     * The list panel must be built before updateActionStates, because that call reads pluginList,
     * which createPluginListPanel assigns.
     */
    public void showManagerDialog() {
        JPanel mainPanel = new JPanel(new BorderLayout());
        GeneiousActionToolbar toolbar = createToolbar();

        JPanel actionsPanel = new JPanel(new BorderLayout());
        JPanel lineBox = new JPanel();
        // A strip one pixel high and grey that acts as a dividing line under the toolbar.
        lineBox.setPreferredSize(new Dimension(100, 1));
        lineBox.setBackground(Color.GRAY);
        actionsPanel.add(toolbar, BorderLayout.CENTER);
        actionsPanel.add(lineBox, BorderLayout.SOUTH);
        mainPanel.add(actionsPanel, BorderLayout.NORTH);

        mainPanel.add(createPluginListPanel(), BorderLayout.CENTER);
        updateActionStates();

        Dialogs.showDialog(new Dialogs.DialogOptions(
                Dialogs.OK_ONLY, "Create/Edit Wrapper Plugins"
        ), mainPanel);
    }

    /**
     * Static, so the setting is shared by all managers and lasts while the process runs, but it is
     * not saved.
     */
    private static boolean debugMode = false;
    public static boolean isDebugMode() {
        return debugMode;
    }

    private JPanel createPluginListPanel() {
        JPanel mainPanel = new JPanel(new BorderLayout());

        mainPanel.add(new GLabel("<html>Wrapper Plugins allow anyone without programming experience" +
                " to wrap an existing command line program to create a Geneious plugin.<br><br>The" +
                " only knowledge you need is how to use the command line program you want to wrap." +
                "<br><br>Create your plugin from here (or copy and edit any installed wrapper plugin), test it out" +
                " in Geneious and once you are happy with it, export it as a gplugin for distribution to other people." +
                "<br></html>"), BorderLayout.NORTH);
        // Each time the dialog opens it gets a new JList and model that both wrap the same plugins
        // list.
        pluginList = new JList();
        pluginListModel = new WrapperPluginListModel();
        pluginList.setModel(pluginListModel);
        pluginList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        pluginList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                onSelectionChanged();
            }
        });
        pluginList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double-click does the same as the Edit button, acting on the current
                // selection.
                if(e.getClickCount() == 2) {
                    editAction.actionPerformed(null);
                }
            }
        });
        pluginList.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                // The Delete key starts the same confirm-then-delete flow as the toolbar button.
                if(e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyChar() == (char) KeyEvent.VK_DELETE) {
                    deleteAction.actionPerformed(null);
                }
            }
        });
        mainPanel.add(new JScrollPane(pluginList), BorderLayout.CENTER);

        final JCheckBox debugCheckBox = new JCheckBox("Debugging mode: show command line arguments before running", debugMode);
        mainPanel.add(debugCheckBox, BorderLayout.SOUTH);
        debugCheckBox.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                debugMode = debugCheckBox.isSelected();
            }
        });

        // Selecting the first entry fires the selection listener, which turns on the
        // selection-based actions.
        if(plugins.size() > 0) {
            pluginList.setSelectedIndex(0);
        }

        return mainPanel;
    }
    private void onSelectionChanged() {
        updateActionStates();
    }


    private GeneiousAction newAction = new GeneiousAction("New...", "Create a new Wrapper Plugin",
            StandardIcons.plus.getIcons()) {
        public void actionPerformed(ActionEvent e) {
            // A null data argument makes the editor start a new plugin; the result is only read
            // when the dialog is confirmed.
            WrapperPluginEditor pluginEditor = new WrapperPluginEditor(WrapperPluginManager.this, null);
            if(pluginEditor.showDialog()) {
                addPlugin(pluginEditor.getPluginData());
            }
        }
    };

    /**
     * Builds the plugin under the plugins directory, appends it to the list through the model so
     * the dialog updates, and starts it.
     */
    public void addPlugin(WrapperPluginData pluginData) {
        LoadedWrapperPlugin newPlugin = new LoadedWrapperPlugin(pluginsDirectory, pluginData);
        pluginListModel.add(newPlugin);
        activatePlugin(newPlugin);
    }

    private void activatePlugin(LoadedWrapperPlugin plugin) {
        try {
            plugin.start();
            // Sequence annotator plugins also clear the current document selection once they
            // start.
            if(plugin.getPluginData().getType() == WrapperPluginData.PluginType.SequenceAnnotator) {
                DocumentUtilities.unselectDocuments();
            }
        } catch (DocumentOperationException e) {
            // A start failure is reported, but the plugin stays in the list.
            ErrorUtilities.displayExceptionMessage("Failed to activate plugin " + plugin.getName() + ": " + e.getMessage(), e);
        }
    }

    private GeneiousAction editAction = new GeneiousAction("Edit...", "Edits an existing Wrapper Plugin",
            StandardIcons.edit.getIcons()) {
        public void actionPerformed(ActionEvent e) {
            // With single selection the lead index is the selected row, or -1 when nothing is
            // selected.
            int selectedIndex = pluginList.getSelectionModel().getLeadSelectionIndex();
            if(selectedIndex < 0) {
                return;
            }

            LoadedWrapperPlugin plugin = pluginListModel.get(selectedIndex);
            WrapperPluginData data = plugin.getPluginData();
            // Null data marks a plugin that failed to load.
            if(data == null) {
                Dialogs.showMessageDialog("This wrapper plugin can't be edited because it failed to load");
                return;
            }
            if(!data.isEditableInThisVersion()) {
                Dialogs.showMessageDialog(data.getName() + " was last edited in a more recent version of " +
                        "Geneious. Sorry, you can't edit it here");
                return;
            }

            WrapperPluginEditor pluginEditor = new WrapperPluginEditor(WrapperPluginManager.this, data);
            if(pluginEditor.showDialog()) {
                // The old plugin is unloaded before its replacement is built and started.
                plugin.unload();

                WrapperPluginData newPluginData = pluginEditor.getPluginData();
                // A rename clears the cached files and then deletes the whole old folder, because
                // the edited plugin is built from the new name.
                boolean nameChanged = !newPluginData.getName().equals(plugin.getName());
                if(nameChanged) {
                    newPluginData.clearCachedFiles();
                }
                LoadedWrapperPlugin editedPlugin = new LoadedWrapperPlugin(pluginsDirectory, newPluginData);

                if(nameChanged) {
                    ActivityLog.log("will delete folder " + plugin.getFolder());
                    FileUtilities.deleteDirectory(plugin.getFolder(), ProgressListener.EMPTY);
                }
                else {
                    // Without a rename only the files that the old data referenced and the new
                    // data no longer references are removed: old values {"a.jar", "b.txt"} and new
                    // {"a.jar"} delete just b.txt. Empty names are skipped so the folder itself is
                    // never targeted.
                    Set<String> newReferencedFiles = new HashSet<String>(newPluginData.getFileNameMap().values());
                    for (String referencedFile : plugin.getPluginData().getFileNameMap().values()) {
                        if(!referencedFile.isEmpty() && !newReferencedFiles.contains(referencedFile)) {
                            File toDelete = new File(plugin.getFolder(), referencedFile);
                            ActivityLog.log("will delete file " + toDelete);
                            FileUtilities.deleteFileOrDirectory(toDelete, FileUtilities.RetryPolicy.Now);
                        }
                    }
                }

                // Replacing at the same index keeps the row position and selection.
                pluginListModel.set(selectedIndex, editedPlugin);

                activatePlugin(editedPlugin);
            }
        }
    };

    private GeneiousAction copyAction = new GeneiousAction("Copy Selected Wrapper Plugin",
            "Copies an existing Wrapper Plugin") {
        public void actionPerformed(ActionEvent e) {
            int selectedIndex = pluginList.getSelectionModel().getLeadSelectionIndex();
            if(selectedIndex < 0) {
                return;
            }

            LoadedWrapperPlugin plugin = pluginListModel.get(selectedIndex);
            WrapperPluginData data = plugin.getPluginData();

            copyPlugin(data);
        }
    };

    /**
     * Refuses plugins from newer versions, then copies the folder under a unique name and gives
     * the copy that name as both its display name and folder name. The copy is appended, selected
     * and started, and copy failures are shown in a message dialog.
     */
    private void copyPlugin(WrapperPluginData data) {
        if(!data.isEditableInThisVersion()) {
            Dialogs.showMessageDialog(data.getName() + " was last edited in a more recent version of " +
                    "Geneious. Sorry, you can't copy it.");
            return;
        }

        File existingPluginFolder = data.getFolder();

        String newName = uniqueName(data.getName());

        // Creates the plugins directory if it is missing so the copy has somewhere to go.
        pluginsDirectory.mkdirs();
        File newFolder = new File(pluginsDirectory, newName);
        try {
            FileUtilities.copyDirectory(existingPluginFolder, newFolder, false, ProgressListener.EMPTY);
            WrapperPluginData data2 = new WrapperPluginData(newFolder, data.getCreationInfo());
            data2.setName(newName);
            data2.setFolderName(newName);
            LoadedWrapperPlugin newPlugin = new LoadedWrapperPlugin(pluginsDirectory, data2);
            pluginListModel.add(newPlugin);
            pluginList.setSelectedIndex(pluginListModel.getSize() - 1);
            activatePlugin(newPlugin);
        } catch (IOException e) {
            Dialogs.showMessageDialog("Failed to copy plugin: " + e.getMessage());
        } catch (DocumentOperationException e) {
            Dialogs.showMessageDialog("Failed to copy plugin: " + e.getMessage());
        }
    }

    /**
     * The first entry copies the selected list entry, followed by one entry per installed plugin
     * that is a WrapperPlugin. If there are none, a single disabled entry is shown instead. The
     * installed plugins are read when the toolbar is built, so the menu reflects them as they were
     * when the dialog opened.
     */
    private GeneiousAction createCopyMenu() {
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        actions.add(copyAction);

        boolean availableToCopy = false;
        for (final InstalledPlugin installedPlugin : PluginManager.getUsablePluginWrappers()) {
            if(installedPlugin.getPlugin() instanceof WrapperPlugin) {
                final WrapperPlugin wrapperPlugin = (WrapperPlugin)installedPlugin.getPlugin();
                availableToCopy = true;
                actions.add(new GeneiousAction("Copy Installed Wrapper Plugin: " + installedPlugin.getPlugin().getName()) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        copyPlugin(wrapperPlugin.getPluginData());
                    }
                });
            }
        }
        if(!availableToCopy) {
            GeneiousAction copyInstalledPlugin = new GeneiousAction("Copy Installed Wrapper Plugin") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    Dialogs.showMessageDialog("How did you click a disabled action?");
                }
            };
            copyInstalledPlugin.setEnabled(false);
            actions.add(copyInstalledPlugin);
        }

        GeneiousActionOptions copyActionOptions = new GeneiousActionOptions("Copy", "Copies an existing Wrapper Plugin",
                StandardIcons.plugin.getIcons());

        return new GeneiousAction.SubMenu(copyActionOptions, actions);
    }

    /**
     * Appends " Copy" until the name is free: if "Tool" and "Tool Copy" are both taken, the result
     * is "Tool Copy Copy".
     */
    private String uniqueName(String name) {
        while(isNameTaken(name)) {
            name += " Copy";
        }

        return name;
    }

    /**
     * Ignores case and checks both the local wrapper plugins and the installed ones.
     */
    public boolean isNameTaken(String name) {
        for (LoadedWrapperPlugin plugin : plugins) {
            if(plugin.getName().equalsIgnoreCase(name)) {
                return true;
            }
        }

        for (InstalledPlugin installedPlugin : PluginManager.getUsablePluginWrappers()) {
            if(installedPlugin.getPlugin().getName().equalsIgnoreCase(name)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The suggested file name is name_version.gplugin. The archive holds the plugin folder and
     * everything under it, named relative to the folder's parent so that the archive root is the
     * plugin folder itself.
     */
    private GeneiousAction exportAction = new GeneiousAction("Export",
            "Exports to a gplugin file for sharing with other people", IconUtilities.getIcons(
            new String[]{"export16.png", "export24.png", "export32.png", "export48.png", "export64.png"})) {
        public void actionPerformed(ActionEvent e) {
            int selectedIndex = pluginList.getSelectionModel().getLeadSelectionIndex();
            if(selectedIndex < 0) {
                return;
            }
            LoadedWrapperPlugin plugin = pluginListModel.get(selectedIndex);

            final File folder = plugin.getFolder();
            File saveTo = FileUtilities.getUserSelectedSaveFile("Export", "Export " + plugin.getName(),
                    plugin.getName() + "_" + plugin.getPluginData().getVersion() + ".gplugin", ".gplugin");
            if(saveTo != null) {
                List<File> toZip = new ArrayList<File>();
                // The folder goes in first so its directory entry comes before its contents.
                toZip.add(folder);
                try {
                    collectFiles(folder, toZip);

                    writeZip(saveTo, folder.getParentFile(), toZip);
                } catch (IOException e1) {
                    ErrorUtilities.displayExceptionMessage("Failed to save plugin", e1);
                }

            }
        }
    };

    /**
     * Adds entries depth-first, each directory before its contents, and skips ".svn" entries and
     * everything under them at any depth; throws if a directory cannot be listed.
     */
    private static void collectFiles(File rootDirectory, List<File> destination) throws IOException {
        File[] files = rootDirectory.listFiles();
        if(files == null) {
            throw new IOException("Can't list contents of " + rootDirectory);
        }
        for (File file : files) {
            if(file.getName().equals(".svn")) {
                continue;
            }
            destination.add(file);
            if(file.isDirectory()) {
                collectFiles(file, destination);
            }
        }
    }

    private GeneiousAction deleteAction = new GeneiousAction("Delete", "Deletes the selected wrapper plugin",
            StandardIcons.delete.getIcons()) {
        public void actionPerformed(ActionEvent e) {
            int selectedIndex = pluginList.getSelectionModel().getLeadSelectionIndex();
            if(selectedIndex < 0) {
                return;
            }
            final LoadedWrapperPlugin plugin = pluginListModel.get(selectedIndex);

            String option1 = "Delete";
            String option2 = "Cancel";
            Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[] { option1, option2 }, "Delete " + plugin.getName() + "?");
            // Cancel is both the default and the cancel button, so Enter or Escape does not
            // delete.
            options.setDefaultButton(option2);
            options.setCancelButton(option2);

            Object answer = Dialogs.showDialog(options,  "Are you sure you want to delete plugin " +
                    "" + plugin.getName() + "?");
            if(option1.equals(answer)) {
                // Unloads the plugin, deletes its folder, then removes the row, all at the index
                // read before the dialog was shown.
                plugin.unload();
                FileUtilities.deleteDirectory(plugin.getFolder(), ProgressListener.EMPTY);

                pluginListModel.remove(selectedIndex);
            }
        }
    };

    private GeneiousActionToolbar createToolbar() {
        GeneiousActionToolbar toolbar = new GeneiousActionToolbar(Preferences.userNodeForPackage(getClass()),
                false, true, true);
        toolbar.setPopupEnabled(false);

        toolbar.addAction(newAction);
        toolbar.addAction(editAction);
        toolbar.addAction(createCopyMenu());
        toolbar.addAction(exportAction);
        toolbar.addAction(deleteAction);

        return toolbar;
    }

    /**
     * Only these four actions depend on a selection; New stays enabled.
     */
    private void updateActionStates() {
        boolean pluginIsSelected = !pluginList.getSelectionModel().isSelectionEmpty();

        editAction.setEnabled(pluginIsSelected);
        copyAction.setEnabled(pluginIsSelected);
        exportAction.setEnabled(pluginIsSelected);
        deleteAction.setEnabled(pluginIsSelected);
    }

    /**
     * Each entry name is the file path minus the root path and its separator, with backslashes
     * turned into '/', and directories get a trailing '/'. For root /p, the file /p/Tool/x.txt is
     * stored as "Tool/x.txt". Every file must lie under the root, or an IllegalArgumentException
     * is thrown.
     */
    private static void writeZip(File saveTo, File rootDirectory, List<File> toZip) throws IOException {
        byte[] buffer = new byte[1024];
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(saveTo));

        for (File toZipFile : toZip) {
            String nameInZip = toZipFile.getPath();
            if(!nameInZip.startsWith(rootDirectory.getPath())) {
                throw new IllegalArgumentException("nameInZipFile=" + nameInZip + " but rootDirectory=" + rootDirectory.getPath());
            }
            // The +1 drops the separator that follows the root path.
            nameInZip = nameInZip.substring(rootDirectory.getPath().length() + 1).replace('\\', '/');
            if(toZipFile.isDirectory()) {
                nameInZip += "/";
            }
            out.putNextEntry(new ZipEntry(nameInZip));

            if(!toZipFile.isDirectory()) {
                FileInputStream in = new FileInputStream(toZipFile);
                int len;
                // Copies the file contents in chunks the size of the buffer until read reports the
                // end of the file.
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }

                in.close();
            }

            out.closeEntry();
        }

        out.close();
    }
}
