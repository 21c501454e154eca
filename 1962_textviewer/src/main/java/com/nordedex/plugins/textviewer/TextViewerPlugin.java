/*
 * Declares a plugin that reports its name, description, version and supported API range, and
 * supplies exactly one document viewer factory.
 */
package com.nordedex.plugins.textviewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

public class TextViewerPlugin extends NordedexGeneiousPlugin{

    @Override
    public String getName() {
        return "Text Viewer";
    }

    @Override
    public String getDescription() {
        return "A viewer which shows a simply text view of any document type";
    }

    @Override
    public String getVersion() {
        return "4.6.5";
    }

    /**
     * The upper API bound is a whole major number, while the lower bound is a dotted version
     * string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.6";
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Each call builds a new factory in a fresh one-element array.
        return new DocumentViewerFactory[]{new TextViewerFactory()};
    }
}
