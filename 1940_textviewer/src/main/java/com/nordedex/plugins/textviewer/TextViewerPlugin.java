package com.nordedex.plugins.textviewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

/**
 * Plugin entry point that registers the single text viewer factory.
 */
public class TextViewerPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Text Viewer";
    }

    public String getDescription() {
        return "A viewer which shows a simply text view of any document type";
    }

    public String getVersion() {
        return "11.1.2";
    }

    /**
     * Supports plugin API major version 4 from minor version 4.1112 onwards.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.1112";
    }

    /**
     * Pull out the array of DocumentViewerFactories provided by this plugin.
     *
     * @return array of DocumentViewerFactories provided by this plugin.
     */
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[]{new TextViewerFactory()};
    }
}
