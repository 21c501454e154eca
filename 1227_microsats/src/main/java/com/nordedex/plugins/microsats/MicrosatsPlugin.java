/*
 * Registers a plugin that offers a microsat file importer only when no active plugin has the
 * Microsatellite plugin's class name, and offers none otherwise. Each call to
 * getDocumentFileImporters re-checks the active plugin list, so the result follows the current
 * state of the host rather than a cached one.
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
        return "2025.2.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202521";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // The Microsatellite plugin provides its own importer, so don't offer a second one
        if (isMicrosatellitePluginActive()) {
            // An empty array, not null, signals that this plugin contributes no importers.
            return new DocumentFileImporter[0];
        } else {
            return new DocumentFileImporter[]{new MicrosatsImporter()};
        }
    }

    public static boolean isMicrosatellitePluginActive() {
        // Matching on the fully qualified class name as a string needs no compile-time reference
        // to that class. The loop returns at the first match, and returns false for an empty list.
        for (GeneiousPlugin plugin : PluginUtilities.getActiveGeneiousPlugins()) {
            if (plugin.getClass().getName().equals("com.nordedex.plugins.microsatellite.MicrosatellitePlugin")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<String> getDependencies() {
        // The single dependency is given by a label, which differs from the class name that
        // isMicrosatellitePluginActive checks.
        return Collections.singletonList("Microsatellite Plugin");
    }
}
