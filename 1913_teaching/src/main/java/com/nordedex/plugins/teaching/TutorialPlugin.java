/*
 * Registers a "Tutorial" document type with the host, along with two viewer factories, one
 * importer, one exporter, and the plugin's name, description, version and accepted API range. Each
 * getter builds a fresh array on every call.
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
        // No help text is offered.
        return null;
    }

    public String getVersion() {
        return "11.1.5";
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Both factories are returned in this order.
        return new DocumentViewerFactory[]{
                new TutorialDocumentViewerFactory(),
                new BlankTutorialDocumentViewerFactory()
        };
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {
                new TutorialDocumentImporter()
        };
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {
                new TutorialPluginDocumentExporter()
        };
    }

    @Override
    public String getMinimumApiVersion() {
        // The minimum is a version string with a minor part.
        return "4.1115";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is only a major version number, given as an int.
        return 4;
    }

    @Override
    public DocumentType[] getDocumentTypes() {
        // Binds the name "Tutorial" to TutorialPluginDocument and loads its icons from the two
        // image files named here.
        return new DocumentType[] {
                new DocumentType("Tutorial", TutorialPluginDocument.class, IconUtilities.getIcons("tutorial16.png", "tutorial32.png"))
        };
    }
}
