/*
 * Registers the FastQC plugin with a fixed name and version, help and description text from b, an
 * API version range, the report operation and its viewer factory.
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
        String str = b.a;
        return str;
    }

    @Override
    public String getHelp() {
        String str = b.b;
        return str;
    }

    @Override
    public String getVersion() {
        return "2025.0.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202503";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Each call creates a new operation instance; the viewer finds it again through its unique id.
     */
    @Override
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{
                new FastQCOperation()
        };
    }

    /**
     * A new factory instance is created on each call.
     */
    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[] {
                new FastQCDocumentViewerFactory()
        };
    }

}
