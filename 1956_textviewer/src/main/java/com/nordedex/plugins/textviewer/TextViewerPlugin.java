/*
 * Describes a plugin to its host. Name, description, version and the supported API range come from
 * plain getters, and the plugin contributes one viewer through a TextViewerFactory.
 */
package com.nordedex.plugins.textviewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

/**
 * TextViewerPlugin provides a plain text view of any document
 */
public class TextViewerPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Text Viewer";
    }

    @Override
    public String getDescription() {
        return "A viewer which shows a simply text view of any document type";
    }

    public String getVersion() {
        return "11.1.5";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.1115";
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Each call builds a fresh factory instance, and the returned array always holds exactly
        // one entry.
        return new DocumentViewerFactory[]{new TextViewerFactory()};
    }
}
