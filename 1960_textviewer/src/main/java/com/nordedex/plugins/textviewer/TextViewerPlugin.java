/*
 * Registers a plugin whose only contribution is one document viewer factory, along with its name,
 * description, version and supported API range.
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
        return "2021.0.3";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202103";
    }

    /**
     * Each call builds a new one-element array holding a fresh TextViewerFactory, so callers never
     * share an instance.
     */
    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[]{new TextViewerFactory()};
    }
}
