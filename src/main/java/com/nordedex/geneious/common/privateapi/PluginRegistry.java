package com.nordedex.geneious.common.privateapi;

import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * The plugins loaded in the program.
 */
public class PluginRegistry {

    private PluginRegistry() {
    }

    /**
     * @return the names of the plugins that are running
     */
    public static List<String> getInstalledPluginNames() {
        List<String> names = new ArrayList<String>();
        for (GeneiousPlugin plugin : PluginUtilities.getActiveGeneiousPlugins()) {
            names.add(plugin.getName());
        }
        return names;
    }
}
