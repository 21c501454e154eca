/*
 * Registers the trace document type, the raw-trace viewer and, unless the pay-for microsatellite
 * plugin is active, the importer. isPayPluginInstalled is the shared check that the importer and
 * the viewer also consult, and it is recomputed on every call.
 */
package com.nordedex.plugins.microsats;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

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
        return "5.5.4";
    }

    public String getMinimumApiVersion() {
        return "4.54";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // With the pay-for plugin active no importer is offered, and
        // MicrosatsImporter.tentativeAutoDetect also rejects every file in that case.
        if(isPayPluginInstalled()) {
            // no importer when the pay-for microsatellite plugin is active
            return new DocumentFileImporter[0];
        }
        return new DocumentFileImporter[] { new MicrosatsImporter() };
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[] { new MicrosatGraphViewerFactory() };
    }

    /**
     * Compares each active plugin's fully qualified class name with the pay-for plugin's, so a
     * subclass or a renamed class would not count; returns true on the first match.
     */
    public static boolean isPayPluginInstalled() {
        for (GeneiousPlugin geneiousPlugin : PluginUtilities.getActiveGeneiousPlugins()) {
            if(geneiousPlugin.getClass().getName().equals("com.nordedex.plugins.microsatellite.MicrosatellitePlugin")) {
                return true;
            }
        }
        return false;
    }

    public DocumentType[] getDocumentTypes() {
        return new DocumentType[] { new DocumentType("Microsatellite Raw Trace", MicrosatsDocument.class, IconUtilities.getIcons("microsats_24.png")) };
    }
}
