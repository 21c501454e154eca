/*
 * Registers the tutorial feature with the host by supplying two viewer factories, one importer and
 * one exporter, and a single "Tutorial" document type backed by TutorialPluginDocument. Each
 * getter builds new instances on every call rather than sharing them.
 */
package com.nordedex.plugins.teaching;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

public class TutorialPlugin extends NordedexGeneiousPlugin{

    @Override
    public String getName() {
        return "Geneious Education";

    }

    @Override
    public String getDescription() {
        return "Provides interactive teaching functionality.";

    }

    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public String getVersion() {
        return "5.6.2";
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Both viewer factories are offered together, in this order, and each call creates fresh
        // instances.
        return new DocumentViewerFactory[] { new TutorialDocumentViewerFactory(), new BlankTutorialDocumentViewerFactory()};
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] { new TutorialDocumentImporter() };
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] { new TutorialPluginDocumentExporter()};
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.62";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentType[] getDocumentTypes() {
        // Links the "Tutorial" label to TutorialPluginDocument, so documents of that class get the
        // 16 and 32 pixel icons loaded here.
        return new DocumentType[]{
                new DocumentType("Tutorial", TutorialPluginDocument.class, IconUtilities.getIcons("tutorial16.png", "tutorial32.png"))
        };
    }
}
