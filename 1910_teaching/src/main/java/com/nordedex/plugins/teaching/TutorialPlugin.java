/*
 * Declares a teaching plugin to the host application. Fixed text and version strings describe it,
 * and the array getters hand over what it contributes: two viewer factories, one file importer,
 * one file exporter and one document type tied to TutorialPluginDocument.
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
        // Returning null gives no help text for this plugin.
        return null;
    }

    @Override
    public String getVersion() {
        return "2027.0.0";
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Each call builds a new array of fresh factory instances, with the tutorial viewer listed
        // before the blank one.
        return new DocumentViewerFactory[] {new TutorialDocumentViewerFactory(), new BlankTutorialDocumentViewerFactory()};
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{
                new TutorialDocumentImporter(),
        };
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {
                new TutorialPluginDocumentExporter(),
        };
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202700";
    }

    /**
     * The maximum is given as an int major number, while the minimum is a dotted string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentType[] getDocumentTypes() {
        // Registers "Tutorial" as the name for TutorialPluginDocument, with icons looked up from
        // two image names.
        return new DocumentType[] {new DocumentType("Tutorial", TutorialPluginDocument.class,  IconUtilities.getIcons("tutorial16.png", "tutorial32.png"))};
    }
}
