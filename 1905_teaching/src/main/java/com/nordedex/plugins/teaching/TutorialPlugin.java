/*
 * Registers the tutorial plugin with the host application by exposing two viewer factories, one
 * importer, one exporter and a "Tutorial" document type backed by TutorialPluginDocument. The host
 * reads these through the getters, and each getter builds a new array of new instances on every
 * call, so no state is shared between calls.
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
        // No help text is supplied, so callers get null here.
        return null;
    }

    public String getVersion() {
        return "2026.1.5";
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Both viewer factories are returned together, in the order listed in this array.
        return new DocumentViewerFactory[]{new TutorialDocumentViewerFactory(), new BlankTutorialDocumentViewerFactory()};
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{new TutorialDocumentImporter()};
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{new TutorialPluginDocumentExporter()};
    }

    public String getMinimumApiVersion() {
        return "4.202615";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentType[] getDocumentTypes() {
        // The two icon resources are loaded by file name, and the DocumentType is built anew on
        // each call rather than cached.
        DocumentType tutorialType = new DocumentType("Tutorial", TutorialPluginDocument.class, IconUtilities.getIcons("tutorial16.png", "tutorial32.png"));
        return new DocumentType[]{tutorialType};
    }
}
