/*
 * Registers a plugin with the host application by supplying its display name, version strings, and
 * description and help text read from c.a and c.b. It also contributes one document operation and
 * one viewer factory.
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
        return "2027.0.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202701";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new array holding a new operation instance, so no instance is shared
        // between callers.
        return new DocumentOperation[]{new FastQCOperation()};
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[]{new FastQCDocumentViewerFactory()};
    }

    /**
     * Returns an int, unlike the String minimum version above.
     */
    public int getMaximumApiVersion() {
        return 4;
    }
}
