/*
 * Describes a FastQC quality-control report plugin to its host by returning its name, description,
 * help text, version and API bounds, and by supplying one document operation and one document
 * viewer factory.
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
        // The description and help strings come from shared constants in PluginText, not from
        // literals here.
        return PluginText.DESCRIPTION;
    }

    @Override
    public String getHelp() {
        return PluginText.HELP;
    }

    @Override
    public String getVersion() {
        return "2026.1.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202613";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds fresh instances instead of returning cached arrays.
        return new DocumentOperation[]{new FastQCOperation()};
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[]{new FastQCDocumentViewerFactory()};
    }
}
