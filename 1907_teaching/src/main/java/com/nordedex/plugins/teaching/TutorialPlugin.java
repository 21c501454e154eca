/*
 * Registers the tutorial feature with the host plugin framework by supplying fixed metadata, a
 * "Tutorial" document type, two viewer factories, one importer and one exporter. Each getter
 * builds new instances on every call and keeps no state.
 */
package com.nordedex.plugins.teaching;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

/**
 * Plugin for interactive tutorials.
 */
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
        // No help text is supplied, so callers receive null here.
        return null;
    }

    @Override
    public String getVersion() {
        return "2026.1.4";
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
       // Both a tutorial viewer and a blank-tutorial viewer factory are offered.
       return new DocumentViewerFactory[]{new TutorialDocumentViewerFactory(), new BlankTutorialDocumentViewerFactory()};
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{new TutorialDocumentImporter()};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{new TutorialPluginDocumentExporter()};
    }

    @Override
    public String getMinimumApiVersion() {
        // The minimum is a string whose major part, 4, equals the int maximum returned below.
        return "4.202614";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentType[] getDocumentTypes() {
        // Binds the type name "Tutorial" to TutorialPluginDocument, with two icon resources looked
        // up by file name.
        return new DocumentType[]{new DocumentType("Tutorial", TutorialPluginDocument.class, IconUtilities.getIcons("tutorial16.png", "tutorial32.png"))};
    }
}
