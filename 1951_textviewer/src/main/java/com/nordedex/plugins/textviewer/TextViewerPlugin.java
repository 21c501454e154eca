/*
 * Describes a plugin to its host: a display name, a description, version strings and an API
 * version range, plus one viewer factory, TextViewerFactory.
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
        return "2027.0.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202702";
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Each call builds a new array holding a new factory, so callers never share an instance
        // between calls.
        return new DocumentViewerFactory[] {
                new TextViewerFactory(),
        };
    }
}
