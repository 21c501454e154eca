/*
 * Describes a plugin to the host by a name, description, version and supported API range, and
 * supplies one document viewer factory, a TextViewerFactory.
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
        return "2025.2.2";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is reported as an int while the minimum below is a string.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202522";
    }
    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Each call builds a new single-element array holding a new factory.
        return new DocumentViewerFactory[]{
                new TextViewerFactory()
        };
    }
}
