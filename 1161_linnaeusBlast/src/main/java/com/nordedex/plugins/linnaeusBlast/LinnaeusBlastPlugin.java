/*
 * Registers one Linnaeus BLAST document operation with the host plugin framework and supplies the
 * name, description, version and API bounds it reads.
 */
package com.nordedex.plugins.linnaeusBlast;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class LinnaeusBlastPlugin extends NordedexGeneiousPlugin {

    public DocumentOperation[] getDocumentOperations() {
        // Builds a fresh one-element array and operation instance on every call.
        return new DocumentOperation[] { new LinnaeusBlastOperation() };
    }

    public String getName() {
        return "Linnaeus Search...";
    }

    public String getDescription() {
        return "Select a sequence to perform a standard NCBI Blast and show an evolutionary view of the results";
    }

    public String getVersion() {
        return "2026.1.5";
    }

    public String getMinimumApiVersion() {
        return "4.202615";
    }

    @Override
    public int getMaximumApiVersion() {
        // An int major version, unlike the dotted string minimum above.
        return 4;
    }


}
