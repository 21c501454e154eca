/*
 * Describes the plugin with fixed metadata and exposes one document operation, a new
 * ChimeraFilteringOperation, which carries out the chimera search.
 */
package com.nordedex.plugins.chimerafiltering;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class ChimeraFilteringPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Chimera Filtering";
    }

    @Override
    public String getDescription() {
        return "Search for chimeras using UCHIME.";
    }

    @Override
    public String getHelp() {
        return "";
    }

    @Override
    public String getAuthors() {
        return "Example Labs";
    }

    @Override
    public String getVersion() {
        return "2025.0.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202503";
    }

    /**
     * The maximum is only a major API number held as an int, while the minimum is a full version
     * string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Each call builds a new array with a new operation instance, so no operation object is shared
     * between callers.
     */
    @Override
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {new ChimeraFilteringOperation()};
    }
}
