/*
 * Describes a plugin that offers a single microsat file importer, plus fixed name, version and
 * dependency metadata. The importer list is decided on each call by scanning the active plugins,
 * and the importer is withheld whenever the microsatellite plugin class is found among them.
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
        return "2026.1.5";
    }

    public String getMinimumApiVersion() {
        return "4.202615";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Gives an empty array, not null, when stepping aside, and otherwise a fresh importer instance
     * on every call.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        // The Microsatellite plugin provides its own importer, so this one steps aside when it is active
        if(isMicrosatellitePluginActive()) {
            return new DocumentFileImporter[0];
        }
        return new DocumentFileImporter[]{new MicrosatsImporter()};
    }

    /**
     * Matches on the exact runtime class name, so a subclass or renamed class would not count, and
     * returns at the first match.
     */
    public static boolean isMicrosatellitePluginActive() {
        for(GeneiousPlugin plugin : PluginUtilities.getActiveGeneiousPlugins()) {
            if(plugin.getClass().getName().equals("com.nordedex.plugins.microsatellite.MicrosatellitePlugin")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The dependency is named by display name in an immutable one-element list.
     */
    public List<String> getDependencies() {
        return Collections.singletonList("Microsatellite Plugin");
    }
}
