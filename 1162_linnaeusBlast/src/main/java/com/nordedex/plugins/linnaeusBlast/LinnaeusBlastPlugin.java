/*
 * Declares a plugin for the Geneious host that offers one document operation, a Linnaeus BLAST
 * search, plus the name, description and API version range the host reads.
 */
package com.nordedex.plugins.linnaeusBlast;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class LinnaeusBlastPlugin extends NordedexGeneiousPlugin {
    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new array holding a new operation instance, so this is the plugin's
        // only operation.
        return new DocumentOperation[] {new LinnaeusBlastOperation()};
    }

    @Override
    public String getName() {
        return "Linnaeus Search...";
    }

    @Override
    public String getDescription() {        
        return "Select a sequence to perform a standard NCBI Blast and show an evolutionary view of the results";
    }

    @Override
    public String getVersion() {
        return "11.0.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.1105";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
