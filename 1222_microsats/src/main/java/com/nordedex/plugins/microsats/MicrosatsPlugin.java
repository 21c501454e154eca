/*
 * Supplies a Geneious plugin whose only importer is a Microsats importer, which it offers only
 * while no active plugin has the Microsatellite plugin's exact class name; the static check scans
 * the active plugin list on each request.
 */
package com.nordedex.plugins.microsats;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import java.util.Collections;
import java.util.List;

public class MicrosatsPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Microsats";
    }

    public String getDescription() {
        return "Enables the importing and viewing of Microsat data";
    }

    public String getHelp() {
        return null;
    }

    public String getVersion() {
        return "2025.1.3";
    }

    public String getMinimumApiVersion() {
        return "4.202513";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // The Microsatellite plugin provides its own importer, so stand aside when it is active
        if(isMicrosatellitePluginActive()) {
            // Returns an empty array rather than null, so callers receive no importers from this
            // plugin.
            return new DocumentFileImporter[0];
        }
        return new DocumentFileImporter[]{new MicrosatsImporter()};
    }

    public static boolean isMicrosatellitePluginActive() {
        List<GeneiousPlugin> activeGeneiousPlugins = PluginUtilities.getActiveGeneiousPlugins();
        for (GeneiousPlugin plugin : activeGeneiousPlugins) {
            // Matches the exact fully qualified class name, so a subclass or renamed class does
            // not count as active.
            if(plugin.getClass().getName().equals("com.nordedex.plugins.microsatellite.MicrosatellitePlugin")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<String> getDependencies() {
        // The dependency is named by display name, not by the class name checked above.
        return Collections.singletonList("Microsatellite Plugin");
    }
}
