/*
 * Registers the view-only importer only when the full microsatellite plugin is not among the
 * active plugins. The same isMicrosatellitePluginActive check is also used by the importer's
 * detection. So a plugin activated after registration still makes detection reject files.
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
        return "2026.1.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202611";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // An empty array registers no importer at all.
        return isMicrosatellitePluginActive() ? new DocumentFileImporter[0] : new DocumentFileImporter[]{
                new MicrosatsImporter()
        };
    }

    /**
     * Matches by fully qualified class name string, so this code needs no compile-time reference
     * to that plugin; it scans the active plugin list on each call.
     */
    public static boolean isMicrosatellitePluginActive() {
        for (GeneiousPlugin plugin : PluginUtilities.getActiveGeneiousPlugins()) {
            if (plugin.getClass().getName().equals("com.nordedex.plugins.microsatellite.MicrosatellitePlugin")) {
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
