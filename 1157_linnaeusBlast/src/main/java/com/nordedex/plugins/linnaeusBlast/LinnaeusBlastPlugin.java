/*
 * Registers the Linnaeus search as a plugin whose only document operation is
 * LinnaeusBlastOperation, reusing that operation's description and reporting its own name, version
 * and supported API range.
 */
package com.nordedex.plugins.linnaeusBlast;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class LinnaeusBlastPlugin extends NordedexGeneiousPlugin {

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // A new operation instance is created on each call.
        return new DocumentOperation[] { new LinnaeusBlastOperation() };
    }

    @Override
    public String getName() {
        return "Linnaeus Search...";
    }

    @Override
    public String getDescription() {
        return LinnaeusBlastOperation.DESCRIPTION;
    }

    @Override
    public String getVersion() {
        return "2026.1.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202613";
    }

    @Override
    public int getMaximumApiVersion()  {
	    return 4;
    }
}
