/*
 * Registers the Microsats plugin with the host: it reports its name, description, version and
 * supported API range, and offers a MicrosatsImporter only when no active plugin has the
 * Microsatellite plugin's class name, so at most one of the two supplies the importer.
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
        return "2026.0.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202601";
    }

    @Override
    public int getMaximumApiVersion() {
        // Together with the minimum version above, this bounds the host API versions the plugin
        // accepts.
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // The Microsatellite plugin supersedes this importer when it is active
        if (isMicrosatellitePluginActive()) {
            // Returns an empty array rather than null, so the host simply gets no importers.
            return new DocumentFileImporter[0];
        }
        return new DocumentFileImporter[]{new MicrosatsImporter()};
    }

    /**
     * Matches on the fully qualified class name string, so no compile-time reference to that
     * plugin is needed; it rescans the active list on each call and returns false when the list is
     * empty.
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
        return Collections.singletonList("Microsatellite Plugin");
    }
}
