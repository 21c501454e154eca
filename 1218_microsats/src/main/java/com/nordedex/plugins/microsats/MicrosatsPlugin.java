/*
 * Offers the Microsat file importer to the host only when no active plugin has the class name
 * checked in isMicrosatellitePluginActive; otherwise it offers no importers. The check is repeated
 * each time the host asks for importers, so the result follows the current set of active plugins.
 */
package com.nordedex.plugins.microsats;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import java.util.Collections;
import java.util.List;

/**
 * A plugin for importing and displaying data from the software program 'Microsat'.
 * 
 */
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
        return "2027.0.0";
    }

    public String getMinimumApiVersion() {
        return "4.202700";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is given as a bare major number, while the minimum above is a dotted string.
        return 4;
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        if(isMicrosatellitePluginActive()) {
            // An empty array, not null, tells the host this plugin contributes no importers.
            return new DocumentFileImporter[0];
        } else {
            return new DocumentFileImporter[] {
                    new MicrosatsImporter()
            };
        }
    }

    public static boolean isMicrosatellitePluginActive() {
        List<GeneiousPlugin> activePlugins = PluginUtilities.getActiveGeneiousPlugins();
        for(GeneiousPlugin plugin : activePlugins) {
            // The match is on the fully qualified class name, so that class need not be loadable
            // here.
            if(plugin.getClass().getName().equals("com.nordedex.plugins.microsatellite.MicrosatellitePlugin")) {
                return true;
            }
        }
        // Also reached when the active plugin list is empty.
        return false;
    }

    @Override
    public List<String> getDependencies() {
        return Collections.singletonList("Microsatellite Plugin");
    }
}
