/*
 * Registers the Linnaeus BLAST operation as the plugin's only document operation. The plugin
 * reuses the operation's name and description, and reports its own version along with the minimum
 * and maximum API versions it supports.
 */
package com.nordedex.plugins.linnaeusBlast;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class LinnaeusBlastPlugin extends NordedexGeneiousPlugin {
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{new LinnaeusBlastOperation()};
    }

    public String getName() {
        return LinnaeusBlastOperation.NAME;
    }

    public String getDescription() {
        return LinnaeusBlastOperation.DESCRIPTION;
    }

    public String getVersion() {
        return "5.6.2";
    }

    public String getMinimumApiVersion() {
        return "4.62";
    }

    public int getMaximumApiVersion() {
        return 4;
    }
}
