/*
 * Describes the Microsats plugin to the host and supplies its file importers: one
 * MicrosatsImporter, or none when hasMicrosatellitePlugin finds the named microsatellite plugin
 * among the active plugins, which it checks by scanning them on each call.
 */
package com.nordedex.plugins.microsats;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import java.util.List;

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
        return "9.0.4";
    }

    public String getMinimumApiVersion() {
        return "4.904";
    }

    /**
     * The upper bound is a bare major number, 4, while the lower bound is a dotted string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // When a plugin of class com.nordedex.plugins.microsatellite.MicrosatellitePlugin is
        // active, no importer is offered, so this plugin and that one never both register a
        // microsat importer.
        if(hasMicrosatellitePlugin()) {
            return new DocumentFileImporter[0];
        } else {
            return new DocumentFileImporter[]{
                    new MicrosatsImporter()
            };
        }
    }

    public static boolean hasMicrosatellitePlugin() {
        for(GeneiousPlugin plugin : (List<GeneiousPlugin>) PluginUtilities.getActiveGeneiousPlugins()) {
            // Matches the exact runtime class name, so a subclass of that plugin does not count;
            // an empty active list yields false.
            if(plugin.getClass().getName().equals("com.nordedex.plugins.microsatellite.MicrosatellitePlugin")) {
                return true;
            }
        }
        return false;
    }
}
