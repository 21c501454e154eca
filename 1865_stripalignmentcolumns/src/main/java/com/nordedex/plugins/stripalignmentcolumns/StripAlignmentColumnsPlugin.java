/*
 * Registers a Geneious plugin that exposes one document operation, StripAlignmentColumnsOperation,
 * along with its display name, description, version and supported API version range.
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
        return "5.5.4";
    }

    /**
     * Each call builds a new array that holds a new operation instance.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {
            new StripAlignmentColumnsOperation()
        };
    }

    /**
     * The minimum is given as a major.minor string, while the maximum below is only a major
     * number.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.54";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
