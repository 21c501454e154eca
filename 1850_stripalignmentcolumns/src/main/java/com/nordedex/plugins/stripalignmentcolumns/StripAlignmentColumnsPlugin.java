/*
 * Registers the plugin with the host, giving its name, description, version and supported API
 * range, and contributes a single document operation, StripAlignmentColumnsOperation.
 */
package com.nordedex.plugins.stripalignmentcolumns;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class StripAlignmentColumnsPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "Strip Alignment columns";
    }

    @Override
    public String getDescription() {
        return "strips columns from an alignment";
    }

    @Override
    public String getVersion() {
        return "8.0.5";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // A new operation instance is created on each call.
        return new DocumentOperation[] {new StripAlignmentColumnsOperation()};
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.805";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
