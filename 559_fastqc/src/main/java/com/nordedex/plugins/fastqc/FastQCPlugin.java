/*
 * Declares a plugin to the host by overriding its hook methods, returning fixed name and version
 * values, description and help text read from c, and one operation plus one viewer factory.
 */
package com.nordedex.plugins.fastqc;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

public class FastQCPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "FastQC QC Report";
    }

    @Override
    public String getDescription() {
        return c.a;
    }

    @Override
    public String getHelp() {
        return c.b;
    }

    @Override
    public String getVersion() {
        return "2026.1.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202612";
    }

    @Override
    public int getMaximumApiVersion() {
        // The upper API bound is an int, while the lower bound above is a string.
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a fresh instance in a one-element array, as the viewer factory below
        // does.
        return new DocumentOperation[]{new FastQCOperation()};
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[]{new FastQCDocumentViewerFactory()};
    }
}
