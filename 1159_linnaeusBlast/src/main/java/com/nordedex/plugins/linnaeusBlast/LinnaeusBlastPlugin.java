/*
 * Registers the Linnaeus blast operation with the host as a plugin and supplies the name,
 * description, version and API range that the host shows and checks.
 */
package com.nordedex.plugins.linnaeusBlast;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class LinnaeusBlastPlugin extends NordedexGeneiousPlugin {
    public DocumentOperation[] getDocumentOperations() {
        // A new operation instance is created on each call. The name and description below repeat
        // the operation's NAME and DESCRIPTION as literals, so the two must be changed together.
        return new DocumentOperation[] {
                new LinnaeusBlastOperation()
        };
    }

    public String getName() {
        return "Linnaeus Search...";
    }

    public String getDescription() {
        return "Select a sequence to perform a standard NCBI Blast and show an evolutionary view of the results";
    }

    public String getVersion() {
        return "2020.0.5";
    }

    public String getMinimumApiVersion() {
        return "4.202005";
    }

    public int getMaximumApiVersion() {
        return 4;
    }


}
