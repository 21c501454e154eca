/*
 * Registers a text viewer with the host application, reporting its name, description, version,
 * supported API range and the one viewer factory it contributes.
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
        return "2026.1.1";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202611";
    }

    /**
     * Builds a new one-element array holding a fresh TextViewerFactory on every call.
     */
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[]{new TextViewerFactory()};
    }
}
