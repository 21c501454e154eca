/*
 * Registers the text viewer with the host application, giving its name, description, version and
 * supported API range. getDocumentViewerFactories supplies one TextViewerFactory.
 */
package com.nordedex.plugins.textviewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

public class TextViewerPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Text Viewer";
    }

    public String getDescription() {
        return "A viewer which shows a simply text view of any document type";
    }

    public String getVersion() {
        return "9.1.2";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.912";
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Each call creates a new factory instance.
        return new DocumentViewerFactory[] {
                new TextViewerFactory()
        };
    }

}
