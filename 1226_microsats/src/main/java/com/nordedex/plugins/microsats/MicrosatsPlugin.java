/*
 * Describes a Geneious plugin for microsat data and offers its single file importer only when no
 * active plugin carries the Microsatellite plugin's class name.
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

    @Override
    public String getVersion() {
        return "2026.0.2";
    }

    public String getMinimumApiVersion() {
        return "4.202602";
    }

    /**
     * The maximum is a whole major API version, while the minimum is a string with a finer-grained
     * version.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // When the other plugin is active, this returns an empty array rather than null, so no
        // importer is offered. The check runs on each call, so the result follows the current list
        // of active plugins.
        return isMicrosatellitePluginActive() ? new DocumentFileImporter[0] : new DocumentFileImporter[]{new MicrosatsImporter()};
    }

    // The importer is only offered when the Microsatellite plugin is not active.
    public static boolean isMicrosatellitePluginActive() {
        boolean active = false;
        for(GeneiousPlugin plugin : PluginUtilities.getActiveGeneiousPlugins()) {
            // Matching on the class name as a string needs no compile-time reference to that
            // class. Only an exact name match counts.
            if(plugin.getClass().getName().equals("com.nordedex.plugins.microsatellite.MicrosatellitePlugin")) {
                active = true;
                break;
            }
        }
        return active;
    }

    @Override
    public List<String> getDependencies() {
        return Collections.singletonList("Microsatellite Plugin");
    }
}
