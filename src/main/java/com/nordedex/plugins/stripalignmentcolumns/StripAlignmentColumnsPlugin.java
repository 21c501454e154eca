/*
 * Registers the single strip-columns operation with the host application and declares its name,
 * version and supported API range.
 */
package com.nordedex.plugins.stripalignmentcolumns;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class StripAlignmentColumnsPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "Strip Alignment columns";
    }

    public String getDescription() {
        return "strips columns from an alignment";
    }

    public String getVersion() {
        return "4.6.5";
    }

    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {new StripAlignmentColumnsOperation()};
    }

    public String getMinimumApiVersion() {
        return "4.6";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is the major version 4, paired with the minimum "4.6".
        return 4;
    }
}
