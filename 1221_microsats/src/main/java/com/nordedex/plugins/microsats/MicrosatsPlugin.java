/*
 * Registers a plugin that offers a microsat file importer only while no plugin of class
 * com.nordedex.plugins.microsatellite.MicrosatellitePlugin is active, declares a dependency on
 * "Microsatellite Plugin", and reports its name, description, version and API bounds.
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
        return "2020.0.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202005";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Checked on every call, so the result follows whichever plugins are active at that
        // moment; a new MicrosatsImporter is created each time one is returned.
        if (isMicrosatellitePluginActive()) {
            return new DocumentFileImporter[0];
        } else {
            return new DocumentFileImporter[]{new MicrosatsImporter()};
        }
    }

    public static boolean isMicrosatellitePluginActive() {
        // Casting through the raw List type lets the returned list be iterated as GeneiousPlugin.
        List<GeneiousPlugin> activePlugins = (List<GeneiousPlugin>) (List) PluginUtilities.getActiveGeneiousPlugins();
        for (GeneiousPlugin plugin : activePlugins) {
            // Matches the exact fully qualified class name string, so this class needs no
            // compile-time reference to that plugin, and subclasses of it do not match.
            if (plugin.getClass().getName().equals("com.nordedex.plugins.microsatellite.MicrosatellitePlugin")) {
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
