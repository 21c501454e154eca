/*
 * Registers a tutorial document type with the host application and supplies the two viewer
 * factories, the importer and the exporter that work with it. It also reports the plugin's name,
 * description, version and the API versions it accepts. Each array-returning method builds new
 * instances on every call.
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
        // No help text is supplied, so null is returned.
        return null;
    }

    @Override
    public String getVersion() {
        return "2026.1.2";
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Both viewer factories are offered together, and the host may pick either for a document.
        return new DocumentViewerFactory[]{
                new TutorialDocumentViewerFactory(),
                new BlankTutorialDocumentViewerFactory()
        };
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{
                new TutorialDocumentImporter()
        };
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{
                new TutorialPluginDocumentExporter()
        };
    }

    @Override
    public String getMinimumApiVersion() {
        // The minimum is a full version string while the maximum below is a bare major number;
        // both name major version 4.
        return "4.202612";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentType[] getDocumentTypes() {
        // Links the label Tutorial to TutorialPluginDocument, with two icons loaded by file name.
        return new DocumentType[]{
                new DocumentType("Tutorial", TutorialPluginDocument.class, IconUtilities.getIcons("tutorial16.png", "tutorial32.png"))
        };
    }
}
