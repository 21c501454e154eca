/*
 * Describes a plugin that contributes one document viewer factory, and reports its name,
 * description, version and supported API range through overrides of the plugin base class.
 */
package com.nordedex.plugins.textviewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

/**
 * A View plugin which simply shows the document as text
 */
public class TextViewerPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Text Viewer";
    }

    public String getDescription() {
        return "A viewer which shows a simply text view of any document type";
    }

    @Override
    public String getVersion() {
        return "2027.0.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202701";
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Each call returns a new one-element array with its own new factory instance.
        return new DocumentViewerFactory[]{new TextViewerFactory()};
    }
}
