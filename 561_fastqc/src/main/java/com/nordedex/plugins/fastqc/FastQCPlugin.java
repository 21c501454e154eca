/*
 * Describes the FastQC QC report plugin to its host: a fixed name, version and API range, help and
 * description text from PluginTexts, and one document operation and one viewer factory.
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
        return PluginTexts.DESCRIPTION;
    }

    public String getHelp() {
        return PluginTexts.HELP;
    }

    public String getVersion() {
        return "2026.0.1";
    }

    public String getMinimumApiVersion() {
        return "4.202601";
    }

    /**
     * The maximum API version is a bare major number as an int, while the minimum is a dotted
     * string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Each call builds a new array and a new operation.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] { new FastQCOperation() };
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[] { new FastQCDocumentViewerFactory() };
    }
}
