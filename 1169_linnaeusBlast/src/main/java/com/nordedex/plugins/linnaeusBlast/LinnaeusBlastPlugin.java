/*
 * Registers one document operation with the host plugin framework and supplies its display name,
 * description, version and the range of host API versions it declares support for.
 */
package com.nordedex.plugins.linnaeusBlast;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class LinnaeusBlastPlugin extends NordedexGeneiousPlugin {

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new operation instance in a one-element array.
        return new DocumentOperation[]{new LinnaeusBlastOperation()};
    }

    public String getName() {
        return "Linnaeus Search...";
    }
    public String getDescription() {
        return "Select a sequence to perform a standard NCBI Blast and "
                + "show an evolutionary view of the results";
    }

    @Override
    public String getVersion() {
        return "2020.0.4";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202004";
    }

    @Override
    public int getMaximumApiVersion() {
        // Given as a bare major number, unlike the dotted string form of the minimum.
        return 4;
    }
}
