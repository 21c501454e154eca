/*
 * Plugs tutorial support into the host application. The host reads the name, description and API
 * range through these getters, and gets from them two document viewer factories, one importer, one
 * exporter and a single "Tutorial" document type backed by TutorialPluginDocument. Each getter
 * builds new arrays and objects on every call, so no state is shared between calls.
 */
package com.nordedex.plugins.teaching;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

public class TutorialPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Geneious Education";
    }

    public String getDescription() {
        return "Provides interactive teaching functionality.";
    }

    public String getHelp() {
        // Null is returned rather than an empty string, so no help text is supplied.
        return null;
    }

    public String getVersion() {
        return "2026.1.3";
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[]{
                new TutorialDocumentViewerFactory(),
                new BlankTutorialDocumentViewerFactory()
        };
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{new TutorialDocumentImporter()};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{new TutorialPluginDocumentExporter()};
    }

    /**
     * The minimum is given as a dotted string, while the maximum below is a plain int; both sit at
     * major version 4.
     */
    public String getMinimumApiVersion() {
        return "4.202613";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentType[] getDocumentTypes() {
        return new DocumentType[]{
                new DocumentType("Tutorial", TutorialPluginDocument.class,IconUtilities.getIcons("tutorial16.png", "tutorial32.png"))
        };
    }
}
