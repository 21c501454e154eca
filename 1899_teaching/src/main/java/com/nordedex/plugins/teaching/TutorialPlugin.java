/*
 * Registers a teaching plugin with its host by answering the host's getter calls. It names and
 * versions the plugin, supplies two viewer factories, one importer and one exporter, and declares
 * a single "Tutorial" document type. Each array getter builds new instances on every call, so
 * nothing is shared between calls.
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
        return null;
    }

    @Override
    public String getVersion() {
        return "2025.2.1";
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[] {
                new TutorialDocumentViewerFactory(),
                new BlankTutorialDocumentViewerFactory()
        };
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {
                new TutorialDocumentImporter()
        };
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] { new TutorialPluginDocumentExporter() };
    }

    /**
     * The minimum is a string with a part after the dot, while the maximum below is only the major
     * number 4, so together they keep the plugin within API major version 4.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.202521";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The label "Tutorial" is bound to TutorialPluginDocument, with both icon files loaded by name
     * through IconUtilities.
     */
    public DocumentType[] getDocumentTypes() {
        return new DocumentType[] {
                new DocumentType("Tutorial", TutorialPluginDocument.class, IconUtilities.getIcons("tutorial16.png", "tutorial32.png"))
        };
    }
}
