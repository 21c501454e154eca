/*
 * Registers StripAlignmentColumnsOperation as this plugin's only document operation, together with
 * its name, description, version and supported API range.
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
        return "4.7.5";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // A new operation instance is created on each call.
        return new DocumentOperation[]{new StripAlignmentColumnsOperation()};
    }

    @Override
    public String getMinimumApiVersion() {
        // The minimum API version is a string, "4.8", while the maximum below is the whole number
        // 4.
        return "4.8";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
