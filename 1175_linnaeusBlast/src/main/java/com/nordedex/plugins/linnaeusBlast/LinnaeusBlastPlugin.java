/*
 * Registers one document operation that runs a sequence search and shows an evolutionary view of
 * the hits, and supplies the name, description and API bounds the host plugin framework reads.
 */
package com.nordedex.plugins.linnaeusBlast;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

/**
 * Search an NCBI BLAST database using a sequence and display an evolutionary view of the results.
 */
public class LinnaeusBlastPlugin extends NordedexGeneiousPlugin {

    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a fresh operation instance, and the array always holds exactly that one
        // entry.
        return new DocumentOperation[]{new LinnaeusBlastOperation()};
    }

    public String getName() {
        return "Linnaeus Search...";
    }

    public String getDescription() {
        return "Select a sequence to perform a standard NCBI Blast " +
                        "and show an evolutionary view of the results";
    }

    public String getVersion() {
        return "8.0.5";
    }

    public String getMinimumApiVersion() {
        return "4.805";
    }
    /**
     * The minimum is a dotted string, but the maximum is a bare integer major version.
     */
    public int getMaximumApiVersion() {
        return 4;
    }
}
