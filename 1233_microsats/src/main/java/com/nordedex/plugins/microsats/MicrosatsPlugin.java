/*
 * Registers a Microsats importer with the host plugin framework and reports the plugin's name,
 * description, version and supported API range. The importer list is decided each time it is
 * requested, from a scan of the currently active plugins. When a plugin with one specific class
 * name is active, no importer is offered.
 */
package com.nordedex.plugins.microsats;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import java.util.Collections;
import java.util.List;

public class MicrosatsPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "Microsats";
    }

    @Override
    public String getDescription() {
        return "Enables the importing and viewing of Microsat data";
    }

    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public String getVersion() {
        return "2021.0.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202101";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // No importers are offered while the Microsatellite plugin is active
        if(isMicrosatellitePluginActive()) {
            // An empty array rather than null, so callers iterate nothing.
            return new DocumentFileImporter[0];
        }
        return new DocumentFileImporter[] {
                new MicrosatsImporter()
        };
    }

    /**
     * Compares fully qualified class names as strings, so this code needs no compile-time
     * reference to that class. It returns false when no plugins are active.
     */
    public static boolean isMicrosatellitePluginActive() {
        for(GeneiousPlugin plugin : PluginUtilities.getActiveGeneiousPlugins()) {
            if(plugin.getClass().getName().equals("com.nordedex.plugins.microsatellite.MicrosatellitePlugin")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<String> getDependencies() {
        // The dependency is named by a display string, not a class.
        return Collections.singletonList("Microsatellite Plugin");
    }
}
