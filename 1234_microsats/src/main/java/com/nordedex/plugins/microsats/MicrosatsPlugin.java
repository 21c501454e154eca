/*
 * Supplies the plugin's name, version and API range to the host, and decides its importers on each
 * call by scanning the active plugins. MicrosatsImporter is offered only when no active plugin's
 * class has the name checked in isMicrosatellitePluginActive.
 */
package com.nordedex.plugins.microsats;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import java.util.Collections;
import java.util.List;

/**
 * Plugin entry point that registers MicrosatsImporter, but only while the class
 * com.nordedex.plugins.microsatellite.MicrosatellitePlugin is not among the active plugins.
 */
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
        return "2021.0.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202103";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is a bare major version number, while the minimum is a version string.
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // An empty array, not null, is returned when the match is found, so the host receives no
        // importers.
        return isMicrosatellitePluginActive() ? new DocumentFileImporter[0] : new DocumentFileImporter[] { new MicrosatsImporter() };
    }

    static public boolean isMicrosatellitePluginActive() {
        List<GeneiousPlugin> active = PluginUtilities.getActiveGeneiousPlugins();
        for(GeneiousPlugin plugin : active) {
            // Matching is by exact fully qualified class-name string, so a subclass under another
            // name does not count.
            if(plugin.getClass().getName().equals("com.nordedex.plugins.microsatellite.MicrosatellitePlugin"))  {
                return true;
            }
        }
        return false;
    }

    @Override
    public java.util.List<String> getDependencies() {
        return Collections.singletonList("Microsatellite Plugin");
    }
}
