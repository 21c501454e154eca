/*
 * Registers a teaching plugin with the host framework, giving its name, description, version and
 * supported API range. It also hands the framework two tutorial viewer factories, one importer,
 * one exporter and one document type that ties the tutorial document class to its icons.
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
        return "2025.2.2";
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Both factories are built fresh on each call and returned in this order.
        return new DocumentViewerFactory[]{new TutorialDocumentViewerFactory(), new BlankTutorialDocumentViewerFactory()};
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // The trailing comma is legal in a Java array initializer, so further importers can be
        // added inside these braces.
        return new DocumentFileImporter[]{new TutorialDocumentImporter(), };  //add importer here if ye want it
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{new TutorialPluginDocumentExporter()};
    }

    @Override
    public String getMinimumApiVersion() {
        // The minimum is a dotted string, while the maximum below is a bare integer.
        return "4.202522";
    }

   
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentType[] getDocumentTypes(){
        // A single type, labelled "Tutorial", links the tutorial document class to icons loaded
        // from two named image files.
        return new DocumentType[]{
            new DocumentType(
                    "Tutorial",
                    TutorialPluginDocument.class,
                    IconUtilities.getIcons("tutorial16.png", "tutorial32.png")
            )
        };
    }
}
