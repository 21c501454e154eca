/*
 * Describes a text viewer plugin to the host, giving its name, description, version and supported
 * API range, and contributes one document viewer factory.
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
        return "8.0.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.805";
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Builds a new one-element array and a new factory on every call, so no instance is shared
        // between callers.
        return new DocumentViewerFactory[] { new TextViewerFactory() };
    }
}
