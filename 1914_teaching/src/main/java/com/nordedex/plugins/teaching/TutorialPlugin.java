/*
 * Declares a plugin that equips the host application to handle tutorial documents, supplying two
 * viewer factories, one importer, one exporter and one document type. The host reads each
 * capability through these getters, and every call builds fresh instances.
 */
package com.nordedex.plugins.teaching;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

public class TutorialPlugin extends NordedexGeneiousPlugin{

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
      
        return "2026.1.1";
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
       
        // Both factories are returned in this order, so the regular tutorial viewer factory comes
        // before the blank one.
        return new DocumentViewerFactory[] {new TutorialDocumentViewerFactory(), new BlankTutorialDocumentViewerFactory()};
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {new TutorialDocumentImporter()};
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {new TutorialPluginDocumentExporter()};
    }

    @Override
    public String getMinimumApiVersion() {
       
        // The minimum is given as a dotted string, while the maximum below is a plain int.
        return "4.202611";
    }

    public int getMaximumApiVersion() {
        return 4;
    }
    @Override
    public DocumentType[] getDocumentTypes(){
        // Registers a single type named "Tutorial" backed by TutorialPluginDocument, with two icon
        // files looked up by name.
        return new DocumentType[]{
               new DocumentType("Tutorial", TutorialPluginDocument.class,IconUtilities.getIcons("tutorial16.png", "tutorial32.png"))
        };
        
    }
    
}
