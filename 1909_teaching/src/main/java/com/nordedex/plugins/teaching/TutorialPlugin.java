/*
 * Registers the teaching features with the host plugin framework: a Tutorial document type, two
 * viewer factories, one importer and one exporter, plus the name, description, version and
 * supported API range. Each getter builds a new array of new instances on every call, so no state
 * is shared between calls.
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
        // Returns null, so the plugin supplies no help text.
        return null;
    }

    public String getVersion() {
        return "2026.0.2";
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Both factories are offered together.
        return new DocumentViewerFactory[]{new TutorialDocumentViewerFactory(), new BlankTutorialDocumentViewerFactory()};
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{new TutorialDocumentImporter()};
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{new TutorialPluginDocumentExporter()};
    }

    public String getMinimumApiVersion() {
        return "4.202602";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is the bare major number 4, which matches the major part of the minimum
        // "4.202602" above.
        return 4;
    }

    @Override
    public DocumentType[] getDocumentTypes() {
        return new DocumentType[]{
                new DocumentType("Tutorial", TutorialPluginDocument.class, IconUtilities.getIcons("tutorial16.png", "tutorial32.png")),
        };
    }

}
