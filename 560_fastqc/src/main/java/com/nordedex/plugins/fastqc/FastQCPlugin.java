/*
 * Plugin entry point that tells the host how to describe this plugin, which API versions it
 * accepts, and what it contributes: a single document operation and a single viewer factory.
 * Description and help text come from FastQCStrings rather than being written inline.
 */
package com.nordedex.plugins.fastqc;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

/**
 * Core plugin class for the FastQC Geneious plugin.
 * <p>
 * Registers:
 * <ul>
 *   <li>{@link FastQCDocumentViewerFactory}</li>
 *   <li>{@link FastQCOperation}</li>
 * </ul>
 */
public class FastQCPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "FastQC QC Report";
    }

    @Override
    public String getDescription() {
        return FastQCStrings.DESCRIPTION;
    }

    @Override
    public String getHelp() {
        return FastQCStrings.HELP;
    }

    @Override
    public String getVersion() {
        return "2026.1.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202611";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new array and a new operation instance.
        return new DocumentOperation[] { new FastQCOperation() };
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Each call builds a new array and a new viewer factory.
        return new DocumentViewerFactory[] { new FastQCDocumentViewerFactory() };
    }

}
