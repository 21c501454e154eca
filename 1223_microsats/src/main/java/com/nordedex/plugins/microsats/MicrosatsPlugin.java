/*
 * Registers the Microsats plugin with the host and supplies its importer, offering none while a
 * plugin with one specific class name is active so only that plugin imports.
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
        return "2025.2.2";
    }

    public String getMinimumApiVersion() {
        return "4.202522";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Checked on every call rather than cached, so the result follows the current active
        // plugin set; an empty array offers no importer.
        if(isMicrosatellitePluginActive()) {
            return new DocumentFileImporter[0];
        }
        return new DocumentFileImporter[] {new MicrosatsImporter()};
    }

    public static boolean isMicrosatellitePluginActive() {
        // The Microsatellite plugin takes over importing when it is active.
        for (GeneiousPlugin plugin : PluginUtilities.getActiveGeneiousPlugins()) {
            // Matches the exact fully qualified class name as a string, so this code needs no
            // compile-time reference to that class.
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
