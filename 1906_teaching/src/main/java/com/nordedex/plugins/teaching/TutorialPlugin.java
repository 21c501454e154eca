/*
 * Declares a plugin that reports its name, description, version and accepted API range, and
 * supplies its parts: two document viewer factories, one file importer, one file exporter and one
 * document type. Every array getter builds new component instances each time it is called.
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
        return null;
    }

    public String getVersion() {
        return "2025.1.3";
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[] { new TutorialDocumentViewerFactory(), new BlankTutorialDocumentViewerFactory() };
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] { new TutorialDocumentImporter() };
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] { new TutorialPluginDocumentExporter() };
    }

    /**
     * The minimum API version is a dotted string, while the maximum below is a single major
     * number.
     */
    public String getMinimumApiVersion() {
        return "4.202513"; 
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentType[] getDocumentTypes() {
        // Ties the label "Tutorial" to the TutorialPluginDocument class, with icons loaded from
        // two image resources.
        return new DocumentType[] { new DocumentType("Tutorial", TutorialPluginDocument.class, IconUtilities.getIcons("tutorial16.png", "tutorial32.png"))};
    }
}
