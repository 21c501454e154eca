/*
 * Registers the tutorial plugin with the host. It supplies two viewer factories, an importer, an
 * exporter and a "Tutorial" document type for TutorialPluginDocument, using the same icons as the
 * viewer. The supported API range is given as a minimum string "4.1112" and a maximum major
 * version 4.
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
        return "11.1.2";
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[]{new TutorialDocumentViewerFactory(),new BlankTutorialDocumentViewerFactory()};
    }
    
    public DocumentFileImporter[] getDocumentFileImporters(){
        return new DocumentFileImporter[] { new TutorialDocumentImporter() };
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] { new TutorialPluginDocumentExporter() };
    }

    /**
     * The minimum includes a minor part, while the maximum at getMaximumApiVersion is only the
     * major number.
     */
    public String getMinimumApiVersion(){
        return "4.1112";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentType[] getDocumentTypes(){
        return new DocumentType[] { new DocumentType("Tutorial", TutorialPluginDocument.class, IconUtilities.getIcons("tutorial16.png","tutorial32.png")) };
    }
}
