/*
 * Registers the teaching plugin with its host by reporting fixed name, description and version
 * strings and returning new tutorial viewer factories, an importer, an exporter and a document
 * type. The getters keep no state, so each call builds fresh arrays.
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
    public String getHelp() {
        // No help text is supplied, so callers get null rather than an empty string.
        return null;
    }

    @Override
    public String getVersion() {
        return "9.1.8";
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Both tutorial viewer factories are returned, in this order.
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
        return new DocumentFileExporter[]{
                new TutorialPluginDocumentExporter()
        };
    }

    @Override
    public String getMinimumApiVersion() {
        // The lower bound is a dotted version string, while the upper bound below is a bare
        // integer.
        return "4.918";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentType[] getDocumentTypes() {
        return new DocumentType[]{
                new DocumentType("Tutorial", TutorialPluginDocument.class, IconUtilities.getIcons("tutorial16.png", "tutorial32.png"))
        };
    }
}
