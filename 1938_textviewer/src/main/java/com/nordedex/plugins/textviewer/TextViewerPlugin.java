/*
 * Registers a plugin that supplies one text viewer factory and reports its name, description,
 * version string and the range of plugin API versions it accepts.
 */
package com.nordedex.plugins.textviewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

public class TextViewerPlugin extends NordedexGeneiousPlugin {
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
        return "2021.0.1";
    }

    /**
     * The upper API bound is a whole major number, while the lower bound is a finer-grained
     * string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202101";
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // A new factory is created on every call.
        return new DocumentViewerFactory[] { new TextViewerFactory() };
    }
}
