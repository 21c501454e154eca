/*
 * Registers a plugin that supplies one document operation for stripping alignment columns, and
 * reports its name, description, version and supported API range.
 */
package com.nordedex.plugins.stripalignmentcolumns;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class StripAlignmentColumnsPlugin extends NordedexGeneiousPlugin{

    public String getName() {
        return "Strip Alignment columns";
    }

    public String getDescription() {
        return "strips columns from an alignment";
    }

    public String getVersion() {
        return "9.0.4";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new operation instance.
        return new DocumentOperation[] {new StripAlignmentColumnsOperation()};
    }

    public String getMinimumApiVersion() {
        return "4.904";
    }

    /**
     * Only the major API number is given here, unlike the dotted minimum version.
     */
    public int getMaximumApiVersion() {
        return 4;
    }
}
