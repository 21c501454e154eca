/*
 * Registers a plugin that contributes one document viewer factory, the text viewer, and reports
 * its display name, description, version and the range of API versions it supports.
 */
package com.nordedex.plugins.textviewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

public class TextViewerPlugin extends NordedexGeneiousPlugin {

    public TextViewerPlugin() {
    }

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
        return "2025.0.3";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202503";
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Each call builds a new one-element array holding a new TextViewerFactory, so no array or
        // factory instance is shared between callers.
        return new DocumentViewerFactory[] {new TextViewerFactory()};
    }
}
