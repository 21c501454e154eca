/*
 * Identifies a Geneious plugin by name, description and version, declares the API range it
 * accepts, and hands the host one TextViewerFactory.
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
        return "2026.0.1";
    }

    /**
     * The upper bound is a bare major number, while the lower bound below is a string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202601";
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Builds a new factory and array on every call.
        return new DocumentViewerFactory[]{new TextViewerFactory()};
    }
}
