/*
 * Registers one document operation with the host plugin framework and reports the plugin's name,
 * description, version and the range of host API versions it accepts.
 */
package com.nordedex.plugins.linnaeusBlast;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class LinnaeusBlastPlugin extends NordedexGeneiousPlugin {
    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new array holding a fresh operation instance.
        return new DocumentOperation[] {
                new LinnaeusBlastOperation()
        };
    }

    public String getName() {
        return "Linnaeus Search...";
    }

 public String getDescription() {
        return "Select a sequence to perform a standard NCBI Blast and show an evolutionary view of the results" ;
    }


    @Override
    public String getVersion() {
        return "2027.0.1";
    }

    @Override
    public String getMinimumApiVersion() {
        // The minimum is a dotted string, while the maximum below is a plain major number.
        return "4.202701";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
