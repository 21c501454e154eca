/*
 * Registers a plugin named "Text Viewer" with the host. It reports its version and its API version
 * bounds, and supplies a TextViewerFactory as its only document viewer factory.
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

    @Override
    public String getVersion() {
        return "4.7.5";
    }



    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.8";
    }

    /**
     * Each call builds a new array holding one new factory instance.
     */
    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[] {
                new TextViewerFactory()
        };
    }
}
