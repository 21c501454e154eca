/*
 * Declares a plugin that gives the host its name, description, version, supported API range and
 * one document operation, StripAlignmentColumnsOperation.
 */
package com.nordedex.plugins.stripalignmentcolumns;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class StripAlignmentColumnsPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Strip Alignment columns";
    }

    public String getDescription() {
        return "strips columns from an alignment";
    }

    public String getVersion() {
        return "9.1.8";
    }

    /**
     * Each call builds a fresh array holding a new operation instance, so no operation object is
     * shared between callers.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] { new StripAlignmentColumnsOperation() };
    }

    public String getMinimumApiVersion() {
        return "4.918";
    }

    @Override
    public int getMaximumApiVersion() { return 4; }
}
