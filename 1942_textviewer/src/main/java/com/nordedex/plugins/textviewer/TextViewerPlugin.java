/*
 * Registers the text viewer with the host application by supplying a single TextViewerFactory. It
 * also declares the plugin's name, description, version, and the range of API versions it
 * supports.
 */
package com.nordedex.plugins.textviewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

/**
 * A plugin that creates a viewer that shows annotated documents as plain HTML
 *
 */
public class TextViewerPlugin extends NordedexGeneiousPlugin {


    public String getName() {
        return "Text Viewer";
    }

    public String getDescription() {
        return "A viewer which shows a simply text view of any document type";
    }

    public String getVersion() {
        return "5.5.4";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.54";
    }

    /**
     * Each call builds a new factory instance inside a one-element array.
     */
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[] {
            new TextViewerFactory()
        };
    }
}
