/*
 * Registers one document operation, a LinnaeusBlastOperation, with the host plugin framework, and
 * reports the plugin's name, description, version and supported API range through these getters.
 */
package com.nordedex.plugins.linnaeusBlast;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class LinnaeusBlastPlugin extends NordedexGeneiousPlugin{

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new operation, so returned arrays never share an operation instance.
        return new DocumentOperation[]{new LinnaeusBlastOperation()};
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        // The minimum is a string, while the maximum above is an int.
        return "4.202521";
    }

    @Override
    public String getDescription() {
        return "Select a sequence to perform a standard NCBI Blast and show an evolutionary view of the results";
    }
    
    @Override
    public String getName() {
        return "Linnaeus Search...";
    }
    
    @Override
    public String getVersion() {
        return "2025.2.1";
    }
}
