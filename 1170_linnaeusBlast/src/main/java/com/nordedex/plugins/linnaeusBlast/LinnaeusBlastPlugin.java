/*
 * Registers one LinnaeusBlastOperation with the host plugin framework and supplies the name,
 * description, version and supported API range the host reads.
 */
package com.nordedex.plugins.linnaeusBlast;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class LinnaeusBlastPlugin extends NordedexGeneiousPlugin {
    @Override
    public com.nordedex.geneious.publicapi.plugin.DocumentOperation[] getDocumentOperations() {
        // A new operation is created on each call and is the only one this plugin offers.
        return new com.nordedex.geneious.publicapi.plugin.DocumentOperation[]{new LinnaeusBlastOperation()};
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
        return "2021.0.3";
    }

    @Override
    public String getMinimumApiVersion() {
        // The minimum is a full version string while the maximum is only a major number, so any
        // API 4 release from this one onward is accepted.
        return "4.202103";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
