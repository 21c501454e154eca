/*
 * Describes a plugin to the host: a fixed name, version and API range, description and help text
 * taken from FastQCPluginInfo, and the one document operation and one viewer factory it
 * contributes.
 */
package com.nordedex.plugins.fastqc;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

public class FastQCPlugin extends NordedexGeneiousPlugin{
    public String getName() {
        return  "FastQC QC Report";
    }

    public String getDescription() {
        return FastQCPluginInfo.description;
    }

    public String getHelp() {
        return FastQCPluginInfo.help;
    }

    public String getVersion() {
        return "2026.1.4";
    }

    public String getMinimumApiVersion() {
        return "4.202614";
    }
    
    /**
     * The maximum is given as the bare major number 4, while the minimum is a dotted string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new array holding a new operation instance.
        return new DocumentOperation[]{
                new FastQCOperation()
        };
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Each call likewise returns a new factory.
        return new DocumentViewerFactory[]{
                new FastQCDocumentViewerFactory()
        };
    }

}
