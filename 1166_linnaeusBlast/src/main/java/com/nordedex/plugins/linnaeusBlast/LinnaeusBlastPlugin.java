/*
 * Declares a plugin that provides one document operation, together with the display name,
 * description, version and API version range it reports.
 */
package com.nordedex.plugins.linnaeusBlast;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class LinnaeusBlastPlugin extends NordedexGeneiousPlugin{

    public DocumentOperation[] getDocumentOperations() {
            // A new operation instance is built on each call, so no state is shared between calls.
            return new DocumentOperation[] {new LinnaeusBlastOperation()};
    }

    public String getName() {
        return "Linnaeus Search...";
    }

    public String getDescription() {
        return "Select a sequence to perform a standard NCBI Blast and show an evolutionary view of the results";
    }
    
    public String getVersion() {
        return "9.1.2";
    }

    public String getMinimumApiVersion() {
        return  "4.912";
    }

    @Override
    public int getMaximumApiVersion() {
        // The upper bound is given as an integer.
        return 4;
    }
}
