/*
 * Plugin descriptor that registers the placeholder importer only while the full microsatellite
 * plugin is absent. It also exposes the static check that the importer's auto-detection uses.
 */
package com.nordedex.plugins.microsats;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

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
        return "8.0.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.805";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // With the full plugin loaded, this returns an empty array, so no importer is registered
        // from here.
        if(isMicrosatellitePluginActive()) {
            return new DocumentFileImporter[0];
        }
        return new DocumentFileImporter[] {new MicrosatsImporter()};
    }

    // True when the full microsatellite plugin is loaded, in which case this importer stays out of the way.
    public static boolean isMicrosatellitePluginActive() {
        for(GeneiousPlugin plugin : PluginUtilities.getActiveGeneiousPlugins()) {
            // Matching uses the exact runtime class name of each active plugin, so a subclass or
            // renamed class would not count as active.
            if(plugin.getClass().getName().equals("com.nordedex.plugins.microsatellite.MicrosatellitePlugin")) {
                return true;
            }
        }
        return false;
    }

}
