/*
 * Registers one BLAST document operation with the host plugin framework, and supplies the name,
 * description, version and supported API range that describe it.
 */
package com.nordedex.plugins.linnaeusBlast;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class LinnaeusBlastPlugin extends NordedexGeneiousPlugin {

    public LinnaeusBlastPlugin() {
    }


    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new operation instance, so no instance is shared between calls
        // through this method.
        return new DocumentOperation[]{new LinnaeusBlastOperation()};
    }

    public String getName() {
        return "Linnaeus Blast...";
    }

    public String getDescription() {
        return "Select a sequence to perform a standard NCBI Blast and show an evolutionary view of" +
                " the results";
    }

    public String getVersion() {
        return "5.4.4";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.44";
    }

    @Override
    public int getMaximumApiVersion() {
        // Unlike the dotted minimum string, the maximum is given as a bare major version number,
        // 4.
        return 4;
    }
}
