/*
 * Registers the text viewer with the host application, giving its name, description, version and
 * supported API range, and supplying a TextViewerFactory as its only viewer factory.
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
        return "2026.1.2";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202612";
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // A new factory is created on each call.
        return new DocumentViewerFactory[] {new TextViewerFactory()};
    }
}
