/*
 * Describes a plugin to the host application through fixed name, description, help and version
 * strings and a declared API version range, and contributes exactly one document operation,
 * ExportConsensusOperation, which performs the consensus extraction and export.
 */
package com.nordedex.plugins.exportConsensus;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

/**
 * Provides a DocumentOperation for extracting consensus sequenes and exporting them.
 */
public class ExportConsensusPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "Export Consensus";
    }

    @Override
    public String getDescription() {
        return "Provides a single operation that extracts consensus sequences and exports them.";
    }

    @Override
    public String getHelp() {
        // Returns the same text as getDescription, so a change to one should be mirrored in the
        // other.
        return "Provides a single operation that extracts consensus sequences and exports them.";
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
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Builds a new operation instance on every call, so separate calls never share an
        // operation object.
        return new DocumentOperation[]{new ExportConsensusOperation()};
    }
}
