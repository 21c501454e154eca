/*
 * Declares a Geneious plugin that offers a microsat file importer, but offers none while a plugin
 * of one specific class is active, which is checked on each request for importers.
 */
package com.nordedex.plugins.microsats;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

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
        return "9.1.8";
    }

    public String getMinimumApiVersion() {
        return "4.918";
    }

    public int getMaximumApiVersion() {
        return 4; 
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // When a plugin whose class is com.nordedex.plugins.microsatellite.MicrosatellitePlugin
        // is active, no importer is offered.
        if(isMicrosatellitePluginActive()) {
            return new DocumentFileImporter[0];
        }
        // A new importer instance is created on every call.
        return new DocumentFileImporter[]{new MicrosatsImporter()};
    }

    /**
     * Returns true as soon as one active plugin matches, and false when none match or no plugins
     * are active.
     */
    public static boolean isMicrosatellitePluginActive() {
        // The double cast through the raw List turns the returned list into a List of
        // GeneiousPlugin without a compile-time check.
        for(GeneiousPlugin plugin : (List<GeneiousPlugin>) (List) PluginUtilities.getActiveGeneiousPlugins()) {
            // Comparing class names as strings means the other plugin's class never has to be
            // loaded or on the classpath.
            if(plugin.getClass().getName().equals("com.nordedex.plugins.microsatellite.MicrosatellitePlugin")) {
                return true;
            }
        }
        return false;
    }
    
}
