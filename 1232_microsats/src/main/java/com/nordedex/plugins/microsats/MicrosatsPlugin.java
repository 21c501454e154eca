package com.nordedex.plugins.microsats;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import java.util.Collections;
import java.util.List;

/**
 * Plugin object for the Microsats plugin
 */
public class MicrosatsPlugin extends NordedexGeneiousPlugin {

    /**
     * Gets the name of the plugin
     *
     * @return Name of the plugin
     */
    @Override
    public String getName() {
        return "Microsats";
    }

    /**
     * @return description of the plugin
     */
    @Override
    public String getDescription() {
        return "Enables the importing and viewing of Microsat data";
    }

    /**
     * @return Help text for the plugin
     */
    @Override
    public String getHelp() {
        return null;
    }

    /**
     * Gets the plugin version
     *
     * @return The plugin version
     */
    @Override
    public String getVersion() {
        return "2026.1.2";
    }

    @Override
    public String getMinimumApiVersion() {
        // The minimum is a dotted string while the maximum is an int; both must stay consistent
        // with major version 4.
        return "4.202612";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // The Microsatellite plugin takes over importing when it is present
        if (isMicrosatellitePluginActive()) {
            // An empty array, not null, means this plugin offers no importer at all.
            return new DocumentFileImporter[0];
        }
        return new DocumentFileImporter[]{new MicrosatsImporter()};
    }

    public static boolean isMicrosatellitePluginActive() {
        // Scans the active plugin list on every call, so the answer follows whatever is loaded at
        // that moment rather than a cached value.
        for (GeneiousPlugin plugin : PluginUtilities.getActiveGeneiousPlugins()) {
            // Matches by fully qualified class name as a string, so no compile-time dependency on
            // that class is needed; a rename or move of that class makes this return false.
            if (plugin.getClass().getName().equals("com.nordedex.plugins.microsatellite.MicrosatellitePlugin")) {
                return true;
            }
        }
        return false;
    }

    public List<String> getDependencies() {
        return Collections.singletonList("Microsatellite Plugin");
    }
}
