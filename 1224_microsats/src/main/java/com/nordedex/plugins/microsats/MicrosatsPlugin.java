package com.nordedex.plugins.microsats;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import java.util.Collections;
import java.util.List;

/**
 * Offers its own importer only when the Microsatellite plugin is not active, so the same data is
 * never imported by both.
 */
public class MicrosatsPlugin extends NordedexGeneiousPlugin {

    static final String VERSION = "2025.0.3";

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
        return VERSION;
    }

    @Override
    public String getMinimumApiVersion() {
        // Minimum and maximum API versions together bound which hosts load this plugin; the
        // maximum is compared as a major version only.
        return "4.202503";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Provides no importer while the Microsatellite plugin is active, since it handles this data itself.
     */
    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        if(isMicrosatellitePluginActive()) {
            return new DocumentFileImporter[0];
        }
        return new DocumentFileImporter[] { new MicrosatsImporter() };
    }

    public static boolean isMicrosatellitePluginActive() {
        List<GeneiousPlugin> plugins = PluginUtilities.getActiveGeneiousPlugins();
        for (GeneiousPlugin plugin : plugins) {
            // Matches on the fully qualified class name string rather than a type reference, so no
            // compile-time link to that plugin is needed; a rename of that class would silently
            // make this always false.
            if(plugin.getClass().getName().equals("com.nordedex.plugins.microsatellite.MicrosatellitePlugin")) {
                return true;
            }
        }
        return false;
    }

    public List<String> getDependencies() {
        return Collections.singletonList("Microsatellite Plugin");
    }
}
