/*
 * Declares a Geneious plugin that reports its name, description, version and API version bounds,
 * and contributes one document viewer factory that supplies the text view.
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
        return "2026.1.4";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202614";
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // A fresh array and factory are built on each call, so callers never share the same array
        // instance.
        return new DocumentViewerFactory[] {new TextViewerFactory()};
    }
}
