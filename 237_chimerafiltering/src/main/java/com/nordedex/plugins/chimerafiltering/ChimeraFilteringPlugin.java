/*
 * Registers a plugin that reports fixed name, description, author and version-compatibility values
 * and offers one chimera-filtering document operation to the host.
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
        return "Example Labs Ltd.";
    }

    @Override
    public String getVersion() {
        return "2020.0.4";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202004";
    }

    /**
     * The maximum is given as a bare major number, while the minimum above is a dotted string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Each call builds a new operation instance, so the returned array always holds exactly one
     * entry.
     */
    @Override
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{new ChimeraFilteringOperation()};
    }
}
