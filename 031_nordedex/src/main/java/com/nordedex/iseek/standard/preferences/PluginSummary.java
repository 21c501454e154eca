/*
 * Copies one plugin entry into public fields for display in the plugins table. Name, version,
 * authors and description come from the plugin, while filename and enabled state come from the
 * entry.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.iseek.plugin.PluginManager;

/**
 * Kinda like a struct.
 *
 */
public class PluginSummary {
    public GeneiousPlugin plugin;
    public String filename;

    public String name;

    public String version;
    public String authors;
    /**
     * The table checkbox edits this flag, and savePlugins2 later writes it back by filename.
     */
    public boolean enabled;
    public String description;

    public PluginSummary(PluginManager.PluginEntry pluginEntry) {
        plugin = pluginEntry.getPlugin();
        filename = pluginEntry.getFilename();
        name = plugin.getName();
        version = plugin.getVersion();
        authors = plugin.getAuthors();
        enabled = pluginEntry.isEnabled();
        description = plugin.getDescription();
        
    }
}
