package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.iseek.plugin.PluginManager;

import java.io.File;
import java.io.IOException;

/**
 * A wrapper plugin in the development folder: its folder, its data (null when the descriptor could
 * not be read) and, once started, the plugin registered with the plugin manager.
 */
class LoadedWrapperPlugin {
    private final File folder;
    private final WrapperPluginData pluginData;
    private WrapperPlugin plugin;

    /**
     * Reads the plugin in folder.
     */
    LoadedWrapperPlugin(File folder) {
        this.folder = folder;
        WrapperPluginData data = null;
        try {
            data = new WrapperPluginData(folder, new File(folder, WrapperPluginManager.DESCRIPTOR_FILE_NAME));
        } catch (DocumentOperationException e) {
            ActivityLog.warn("Failed to load wrapper plugin in " + folder + ": " + e.getMessage());
        }
        this.pluginData = data;
    }

    /**
     * Saves pluginData (with copies of its bundled files) into a folder of its own in
     * pluginsDirectory. A failure to save is reported; the plugin is still kept.
     */
    LoadedWrapperPlugin(File pluginsDirectory, WrapperPluginData pluginData) {
        this.folder = new File(pluginsDirectory, pluginData.getFolderName());
        this.pluginData = pluginData;
        try {
            pluginData.saveTo(folder);
        } catch (IOException e) {
            Dialogs.showMessageDialog("Failed to save wrapper plugin " + pluginData.getName() + ": " + e.getMessage());
        }
    }

    /**
     * @return the plugin's name, or its folder's name when it failed to load
     */
    String getName() {
        return pluginData != null ? pluginData.getName() : folder.getName();
    }

    File getFolder() {
        return folder;
    }

    /**
     * @return the plugin's data, or null if it failed to load
     */
    WrapperPluginData getPluginData() {
        return pluginData;
    }

    /**
     * Registers the plugin with the plugin manager and starts it.
     */
    void start() throws DocumentOperationException {
        if (pluginData == null) {
            throw new DocumentOperationException("The wrapper plugin in " + folder + " failed to load");
        }
        WrapperPlugin newPlugin = WrapperPlugin.create(pluginData);
        if (!PluginManager.enablePlugin(newPlugin, pluginData.getName())) {
            throw new DocumentOperationException("A plugin named " + pluginData.getName() + " is already loaded");
        }
        plugin = newPlugin;
        PluginManager.startPlugins();
    }

    /**
     * Removes the plugin from the plugin manager if it was started.
     */
    void unload() {
        if (plugin != null) {
            PluginManager.unloadPlugin(plugin.getName());
            plugin = null;
        }
    }

    @Override
    public String toString() {
        return pluginData == null ? getName() + " (failed to load)" : getName();
    }
}
