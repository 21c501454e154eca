/*
 * Declares to the host application a tutorial document type, two viewer factories, one importer
 * and one exporter; the host reads these getters to learn what the plugin contributes, and the
 * version getters report the API range the plugin declares.
 */
package com.nordedex.plugins.teaching;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

/**
 * This plugin defines the tutorial document type together with its viewers, importer and exporter.
 */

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
        return "2019.2.1";
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Both viewer factories are offered together, and each call builds a new instance of each.
        return new DocumentViewerFactory[] {
                new TutorialDocumentViewerFactory(),
                new BlankTutorialDocumentViewerFactory(),
        };
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a fresh array and importer, so no instance is shared between calls.
        return new DocumentFileImporter[]{new TutorialDocumentImporter()};
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{new TutorialPluginDocumentExporter()};
    }

    public String getMinimumApiVersion() {
        // The minimum is given as a version string, while the maximum is a bare integer.
        return "4.201921";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentType[] getDocumentTypes() {
        // Binds the name "Tutorial" to TutorialPluginDocument, with icons loaded from the two
        // named image files.
        return new DocumentType[]{
                new DocumentType("Tutorial", TutorialPluginDocument.class, IconUtilities.getIcons("tutorial16.png", "tutorial32.png"))
        };
    }
}
