/*
 * Declares the teaching plugin's identity, version range and the tutorial components it supplies:
 * one document type, two viewer factories, one importer and one exporter. Each getter builds fresh
 * instances on every call, so no state is shared between calls or between the returned objects
 * here.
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
        // Returns null, so the plugin supplies no help text.
        return null;
    }

    @Override
    public String getVersion() {
        return "2020.0.5";
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Both tutorial viewer factories are offered together; either can be used for tutorial
        // documents.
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
        // The minimum is a string with a finer part after the major number, while the maximum is a
        // plain int, so both bounds stay within major version 4.
        return "4.202005";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentType[] getDocumentTypes() {
        // Binds the "Tutorial" type name to TutorialPluginDocument and its two icon files.
        return new DocumentType[]{
            new DocumentType("Tutorial", TutorialPluginDocument.class,
                    IconUtilities.getIcons("tutorial16.png", "tutorial32.png"))

        };
    }
}
