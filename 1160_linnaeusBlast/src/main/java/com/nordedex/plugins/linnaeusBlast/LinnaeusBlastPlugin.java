/*
 * Plugin descriptor that supplies one document operation, LinnaeusBlastOperation, together with
 * fixed strings for its name, description, plugin version and lowest supported API version.
 */
package com.nordedex.plugins.linnaeusBlast;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class LinnaeusBlastPlugin extends NordedexGeneiousPlugin {

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // A new operation instance is built on every call, so no operation object is shared
        // between callers.
        return new DocumentOperation[] {new LinnaeusBlastOperation()};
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
        return "2025.2.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202522";
    }

    /**
     * Unlike the minimum, the upper API bound is returned as an int.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
