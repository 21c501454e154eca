/*
 * Registers the FastQC operation and report viewer with the host and supplies the plugin's name,
 * texts, version and the API range it accepts.
 */
package com.nordedex.plugins.fastqc;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

public class FastQCPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "FastQC QC Report";
    }

    public String getDescription() {
        return FastQcRunner.description;
    }

    public String getHelp() {
        // Help uses the short description, while getDescription uses the long one.
        return FastQcRunner.shortDescription;
    }

    public String getVersion() {
        return "2026.0.2";
    }

    @Override
    public String getMinimumApiVersion() {
        // Paired with a maximum major API version of 4.
        return "4.202602";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {
                new FastQCOperation()
        };
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[] {
                new FastQCDocumentViewerFactory()
        };
    }
}
