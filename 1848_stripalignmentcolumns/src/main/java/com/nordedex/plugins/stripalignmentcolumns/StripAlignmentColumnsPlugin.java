/*
 * Registers the column-stripping operation with the host as this plugin's only document operation,
 * together with the name, description, version and supported API range the host reads.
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
        return "5.4.4";
    }

    /**
     * A new operation instance is created on every call.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{
                new StripAlignmentColumnsOperation()
        };
    }

    public String getMinimumApiVersion() {
        return "4.44";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

}
