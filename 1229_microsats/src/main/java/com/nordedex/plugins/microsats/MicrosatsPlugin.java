/*
 * Registers a plugin that offers an importer for microsat data, but only while no active plugin
 * has the Microsatellite plugin's class name. Each call to getDocumentFileImporters runs that
 * check through hasMicrosatellitePlugin and returns an empty array when the plugin is found.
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
        return "2019.2.1";
    }

    public String getMinimumApiVersion() {
        return "4.201921";
    }

    @Override
    public int getMaximumApiVersion() {
        // Only the major API number is bounded here, while the minimum above also carries a minor
        // part.
        return 4;
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // The Microsatellite plugin supersedes this importer when it is active
        if(hasMicrosatellitePlugin()){
            return new DocumentFileImporter[0];
        }
        return new DocumentFileImporter[]{new MicrosatsImporter()};
    }

    public static boolean hasMicrosatellitePlugin() {
        // Matching on the fully qualified class name as a string needs no reference to that class
        // when compiling.
        for(GeneiousPlugin plugin : PluginUtilities.getActiveGeneiousPlugins()){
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
