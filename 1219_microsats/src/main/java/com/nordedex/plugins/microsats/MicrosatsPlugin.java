package com.nordedex.plugins.microsats;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import java.util.Collections;
import java.util.List;

/**
 * Supplies only an importer, and only while no Microsatellite Plugin is active.
 */
public class MicrosatsPlugin extends NordedexGeneiousPlugin {
    // configure these methods to supply the plugin properties

    public String getName(){
        return "Microsats";
    }

    public String getDescription(){
        return "Enables the importing and viewing of Microsat data";
    }

    public String getHelp() {
        return null;  //turns the help action off, otherwise supply a help description string, or a details url
    }

    public String getVersion(){
         return "2026.1.4";
    }

    public String getMinimumApiVersion(){  // the oldest version of the API we require to run
        return "4.202614";
    }

    // the newest version of the API we require to run
    public int getMaximumApiVersion(){
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // An empty array, never null, is returned when the other plugin is active, so Geneious
        // offers no second importer for the same files; the check runs each time importers are
        // requested.
        if(hasMicrosatellitePlugin()) { // don't add the Microsats importer if the Microsatellite Plugin is active
            return new DocumentFileImporter[0];
        }
        return new DocumentFileImporter[] {new MicrosatsImporter()};
    }

    /**
     * Checks the active plugins by class name.
     *
     * @return True if a Microsatellite Plugin is installed
     */
    public static boolean hasMicrosatellitePlugin() {
        for(GeneiousPlugin plugin : PluginUtilities.getActiveGeneiousPlugins()) {
            // Matching is by exact fully qualified class name, so the other plugin's class need
            // not be on this plugin's classpath; a renamed or relocated class is not detected.
            if(plugin.getClass().getName().equals("com.nordedex.plugins.microsatellite.MicrosatellitePlugin")) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return Dependency on the Microsatellite Plugin.
     */
    @Override
    public List<String> getDependencies() {
        // The listed name is matched as a plugin name, not a class name.
        return Collections.singletonList("Microsatellite Plugin");
    }
}
