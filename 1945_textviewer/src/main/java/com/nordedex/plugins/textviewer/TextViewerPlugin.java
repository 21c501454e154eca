/*
 * Registers the text viewer with the host by giving the plugin's name, description, version and
 * API bounds.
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
        return "3.0.6";
    }

    public int getMaximumApiVersion() {
        return 3;
    }

    public String getMinimumApiVersion() {
        return "3.2";
    }

    /**
     * Offers one viewer factory, a new TextViewerFactory built on each call.
     */
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[] {
                new TextViewerFactory()
        };
    }
}
