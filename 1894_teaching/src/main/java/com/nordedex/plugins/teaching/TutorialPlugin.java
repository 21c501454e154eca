/*
 * Registers the tutorial plugin with the host application. It supplies the display strings and two
 * viewer factories, one importer and one exporter, and declares the Tutorial document type backed
 * by TutorialPluginDocument. Each getter builds new factory, importer and exporter instances on
 * every call.
 */
package com.nordedex.plugins.teaching;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

/**
 * The main plugin class which registers the teaching document type and lets the viewer know the supported importer
 * and exporters.
 */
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
        return "2026.0.1";
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[] {new TutorialDocumentViewerFactory(), new BlankTutorialDocumentViewerFactory()};
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{new TutorialDocumentImporter()};
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{new TutorialPluginDocumentExporter()};
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202601";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is the bare major number 4, while the minimum names a full 4.x release
        // string.
        return 4;
    }

    @Override
    public DocumentType[] getDocumentTypes() {
          // Binds the type name Tutorial to TutorialPluginDocument, with icon files looked up by
          // name at 16 and 32 pixels.
          return new DocumentType[] {
              new DocumentType("Tutorial", TutorialPluginDocument.class, IconUtilities.getIcons("tutorial16.png", "tutorial32.png"))
          };
    }
}
