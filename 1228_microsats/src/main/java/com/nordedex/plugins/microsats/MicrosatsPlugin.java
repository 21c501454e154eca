/*
 * Registers a Geneious plugin that offers one microsat file importer, but returns no importers
 * while an active plugin with a specific class name is loaded.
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
        return "11.0.5";
    }

    public String getMinimumApiVersion() {
        return "4.1105";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // The check runs on each call, so the result follows whichever plugins are active at that
        // moment.
        if (isMicrosatellitePluginActive()) {
            return new DocumentFileImporter[0];
        } else {
            return new DocumentFileImporter[]{new MicrosatsImporter()};
        }
    }

    public static boolean isMicrosatellitePluginActive() {
        // Matches by fully qualified class name string, so this code needs no compile-time
        // reference to that plugin class; the double cast only retypes the returned list.
        for (GeneiousPlugin plugin : (List<GeneiousPlugin>) (List) PluginUtilities.getActiveGeneiousPlugins()) {
            if(plugin.getClass().getName().equals("com.nordedex.plugins.microsatellite.MicrosatellitePlugin")) {
                return true;
            }
        }
        // Also reached when the active plugin list is empty.
        return false;
    }
}
