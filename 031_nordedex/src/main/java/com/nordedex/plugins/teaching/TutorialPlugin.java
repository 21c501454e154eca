/*
 * Plugin entry point that registers two teaching viewer factories, a tutorial importer and
 * exporter, and a "Tutorial" document type backed by TutorialPluginDocument.
 */
package com.nordedex.plugins.teaching;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.utilities.GuiUtils;

public class TutorialPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Geneious Education";
    }

    public String getDescription() {
        return "Provides interactive teaching functionality.";
    }

    public String getHelp() {
        return null;
    }

    public String getVersion() {
        return "3.0.6";
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {

        // Each call creates new factory instances, but all TutorialDocumentViewerFactory instances
        // still share the static name field.
        return new DocumentViewerFactory[]{new TutorialDocumentViewerFactory(), new BlankTutorialDocumentViewerFactory()};
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // Returns a fresh importer instance on every call.
        return new DocumentFileImporter[]{new TutorialDocumentImporter()};
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{new TutorialPluginDocumentExporter()};

    }

    public String getMinimumApiVersion() {
        return "3.0";
    }

    public int getMaximumApiVersion() {
        return 3;
    }

    public DocumentType[] getDocumentTypes() {
        // Uses the same 16 and 32 pixel icon files as TutorialDocumentViewerFactory.getIcons.
        return new DocumentType[]{new DocumentType("Tutorial", TutorialPluginDocument.class, GuiUtils.getIcons("tutorial16.png", "tutorial32.png"))};
    }
}
