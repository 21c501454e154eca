/*
 * Registers the plugin with the host by giving its name, description, supported API range and a
 * single alignment operation.
 */
package com.nordedex.plugins.clustal;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class ClustalPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "ClustalW";
    }

    public String getDescription() {
        return "Builds alignments using ClustalW";
    }

    public String getVersion() {
        return "3.0.6";
    }

    public int getMaximumApiVersion() {
        return 3;
    }

    public String getMinimumApiVersion() {
        return "3.2";
    }

    /**
     * A new ClustalOperation is built on every call, so callers do not share one instance.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {
                new ClustalOperation()
        };
    }
}
