/*
 * Describes the Microsats plugin to the host and offers its single placeholder importer only while
 * the Microsatellite plugin is inactive. The static activity check is shared with
 * MicrosatsImporter's auto-detection, so both stand aside together.
 */
package com.nordedex.plugins.microsats;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

public class MicrosatsPlugin extends NordedexGeneiousPlugin{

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
        return "9.1.2";
    }

    public String getMinimumApiVersion() {
        return "4.912";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // Evaluated on each call, so the result follows the active plugin list at the moment the
        // host asks.
        if(isMicrosatellitePluginActive()) {
            return new DocumentFileImporter[0];
        }
        return new DocumentFileImporter[] {new MicrosatsImporter()};
    }

    /**
     * Tests whether the Microsatellite plugin is active.
     */
    public static boolean isMicrosatellitePluginActive() {
        // Compares fully qualified class names as strings, so no reference to the other plugin's
        // type is needed.
        for(GeneiousPlugin plugin : PluginUtilities.getActiveGeneiousPlugins()) {
            if(plugin.getClass().getName().equals("com.nordedex.plugins.microsatellite.MicrosatellitePlugin")) {
                return true;
            }
        }
        return false;
    }
}
