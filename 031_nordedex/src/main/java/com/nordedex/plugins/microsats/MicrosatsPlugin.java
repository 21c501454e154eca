/*
 * Registers the raw-trace document type, its viewer factory and its importer with the host
 * application. It also provides the static check other classes use to tell whether the separate
 * microsatellite plugin is loaded. While that plugin is active, no importer is offered, but the
 * viewer stays registered so traces imported earlier still open.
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
        return "5.6.2";
    }

    public String getMinimumApiVersion() {
        return "4.62";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }


    public DocumentFileImporter[] getDocumentFileImporters() {
        if(isMicrosatellitePluginActive()) {
            return new DocumentFileImporter[]{};
        }
        else {
            return new DocumentFileImporter[]{
                    new MicrosatsImporter()
            };
        }
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[]{
                new MicrosatGraphViewerFactory()
        };
    }

    /**
     * Matches the other plugin by its fully qualified class-name string, so this code needs
     * nothing from that plugin on its classpath. The active plugin list is scanned again on each
     * call.
     */
    public static boolean isMicrosatellitePluginActive() {
        for(GeneiousPlugin plugin : PluginUtilities.getActiveGeneiousPlugins()) {
            if(plugin.getClass().getName().equals("com.nordedex.plugins.microsatellite.MicrosatellitePlugin")) return true;
        }
        return false;
    }

    public DocumentType[] getDocumentTypes() {
        return new DocumentType[]{
           new DocumentType("Microsatellite Raw Trace",  MicrosatsDocument.class, IconUtilities.getIcons("microsats_24.png"))
        };
    }

}
