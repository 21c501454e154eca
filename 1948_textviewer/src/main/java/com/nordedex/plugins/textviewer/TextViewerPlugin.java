/*
 * Declares a plugin with its name, description and version text, the API version range it accepts,
 * and a single TextViewerFactory as its only document viewer factory.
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
        return "2020.0.5";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The minimum API version is a string, unlike the integer maximum above.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.202005";
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Each call builds a new array holding a new factory.
        return new DocumentViewerFactory[] {
                new TextViewerFactory()
        };
    }
}
