/*
 * Registers one Linnaeus Blast document operation with the host plugin framework and reports the
 * plugin's name, description, own version and the API version bounds it declares.
 */
package com.nordedex.plugins.linnaeusBlast;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class LinnaeusBlastPlugin extends NordedexGeneiousPlugin {
    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new one-element array holding a fresh operation instance.
        return new DocumentOperation[]{
                new LinnaeusBlastOperation()
        };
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
        return "2026.1.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202612";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
