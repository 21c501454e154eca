/*
 * Describes a plugin to its host (name, description, help, authors, version and supported API
 * range) and offers one chimera-filtering document operation.
 */
package com.nordedex.plugins.chimerafiltering;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class ChimeraFilteringPlugin extends NordedexGeneiousPlugin{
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
        return "Example Labs Ltd.";
    }

    public String getVersion() {
        return "2025.1.3";
    }

    public String getMinimumApiVersion() {
        return "4.202513";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Each call builds a new array holding a new ChimeraFilteringOperation, so callers never share
     * an operation instance between calls.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {new ChimeraFilteringOperation()};
    }
}
