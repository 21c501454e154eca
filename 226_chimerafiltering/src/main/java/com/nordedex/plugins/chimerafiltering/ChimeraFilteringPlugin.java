/*
 * Describes a Geneious plugin through fixed metadata strings and hands the platform one document
 * operation, a fresh ChimeraFilteringOperation built on each call.
 */
package com.nordedex.plugins.chimerafiltering;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class ChimeraFilteringPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Chimera Filtering";
    }

    public String getDescription() {
        return "Search for chimeras using UCHIME.";
    }

    public String getHelp() {
        return "";
    }

    public String getAuthors() {
        return "Example Software Company";
    }

    public String getVersion() {
        return "2019.2.1";
    }

    public String getMinimumApiVersion() {
        return "4.201921";
    }

    /**
     * The upper bound is a bare major version as an int, while the lower bound above is a full
     * version string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] { new ChimeraFilteringOperation() };
    }
}
