/*
 * Registers a plugin with the host by subclassing the base plugin class, supplying its name, text
 * and version bounds, and exposing one document operation and one viewer factory.
 */
package com.nordedex.plugins.fastqc;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

public class FastQCPlugin extends NordedexGeneiousPlugin {

    public String getName() { return "FastQC QC Report"; }

    /**
     * Description and help text are read from fields of class c.
     */
    public String getDescription() { return c.a; }

    public String getHelp() { return c.b; }

    public String getVersion() { return "2026.1.5"; }

    public String getMinimumApiVersion() { return "4.202615"; }

    public int getMaximumApiVersion() { return 4; }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new operation instance.
        return new DocumentOperation[] {new FastQCOperation()};
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[] {new FastQCDocumentViewerFactory()};
    }
}
