/*
 * Registers the strip-alignment-columns operation as a plugin with its name, description and API
 * version bounds; getDocumentOperations returns one new StripAlignmentColumnsOperation on each
 * call.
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
        return "5.5.7";
    }

    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {
                new StripAlignmentColumnsOperation()
        };
    }

    public String getMinimumApiVersion() {
        return "4.57";
    }

    public int getMaximumApiVersion() {
        return 4;
    }
}
