/*
 * Describes a teaching plugin to its host by returning fixed metadata strings and the components
 * it contributes: two viewer factories, one importer, one exporter and one document type. Each
 * component getter builds a new array and new instances on every call, so nothing is shared
 * between calls.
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

    @Override
    public String getHelp() {
        // No help text is supplied.
        return null;
    }

    public String getVersion() {
        return "2025.0.3";
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Both viewer factories are registered together in one array.
        return new DocumentViewerFactory[] {new TutorialDocumentViewerFactory(), new BlankTutorialDocumentViewerFactory()};
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {new TutorialDocumentImporter()};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {new TutorialPluginDocumentExporter()};
    }

    public String getMinimumApiVersion() {
        return "4.202503";
    }

    /**
     * The maximum is the bare major number 4, matching the leading part of the minimum version
     * string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentType[] getDocumentTypes() {
        // Registers a single document type named "Tutorial", backed by TutorialPluginDocument,
        // with its two icons looked up by file name.
        return new DocumentType[]{new DocumentType("Tutorial", TutorialPluginDocument.class, IconUtilities.getIcons("tutorial16.png", "tutorial32.png"))};
    }
}
