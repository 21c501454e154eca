/*
 * Registers the plugin's name, description, version and supported API range, and exposes one
 * document operation, StripAlignmentColumnsOperation.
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
        return "5.6.2";
    }

    /**
     * Returns a new operation instance on each call.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{
                new StripAlignmentColumnsOperation()
        };
    }

    public String getMinimumApiVersion() {
        return "4.62";
    }

    /**
     * The maximum is a major version number, while the minimum is a string with a minor part.
     */
    public int getMaximumApiVersion() {
        return 4;
    }
}
