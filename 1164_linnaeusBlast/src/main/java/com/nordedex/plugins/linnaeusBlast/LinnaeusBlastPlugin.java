/*
 * Registers one Blast document operation with the host plugin framework and reports the plugin's
 * display name, description, version and supported API range.
 */
package com.nordedex.plugins.linnaeusBlast;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class LinnaeusBlastPlugin extends NordedexGeneiousPlugin {


    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Builds a new operation object on every call, so separate calls share no operation state.
        return new DocumentOperation[]{new LinnaeusBlastOperation()};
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
        return "9.1.8"; 
    }

   @Override

    public String getMinimumApiVersion() {
        return "4.918";
    }

/**
 * Gives only a whole major number, whereas the minimum is a dotted string.
 */
public int getMaximumApiVersion() {
    return 4;
}


}
