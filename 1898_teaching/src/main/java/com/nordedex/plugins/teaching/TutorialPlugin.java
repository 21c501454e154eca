/*
 * Registers a tutorial document type with the plugin host, along with two viewer factories, one
 * importer and one exporter for it. The host reads each getter to discover these parts, and the
 * array getters build new instances on every call.
 */
package com.nordedex.plugins.teaching;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

public class TutorialPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Geneious Education";
    }

    @Override
    public String getDescription() {
        return "Provides interactive teaching functionality.";
    }

    @Override
    public String getHelp(){
        // Returning null means the plugin supplies no help text.
        return null;
    }

    @Override
    public String getVersion() {
        return "2021.0.1";
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Both a tutorial viewer and a blank-tutorial viewer are offered.
        return new DocumentViewerFactory[] {new TutorialDocumentViewerFactory(), new BlankTutorialDocumentViewerFactory()};
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {new TutorialDocumentImporter()};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {new TutorialPluginDocumentExporter()};
    }



    @Override
    public String getMinimumApiVersion() {
        // The minimum API version is a dotted string, while the maximum below is only the major
        // number as an int.
        return "4.202101";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentType[] getDocumentTypes() {
        // Ties the type name "Tutorial" to TutorialPluginDocument, with icons loaded by file name
        // at 16 and 32 pixels.
        return new DocumentType[] {new DocumentType("Tutorial", TutorialPluginDocument.class, IconUtilities.getIcons("tutorial16.png", "tutorial32.png"))};
    }
}
