/*
 * Declares a plugin whose descriptive getters return fixed strings and whose one document
 * operation is a ChimeraFilteringOperation, handed to the host through getDocumentOperations.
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
        return "Example Software Ltd.";
    }

    public String getVersion() {
        return "2026.1.2";
    }

    public String getMinimumApiVersion() {
        return "4.202612";
    }

    /**
     * Only a bare major number is given here, while the minimum bound above is a dotted string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new operation instance, so separate calls never share one.
        return new DocumentOperation[]{new ChimeraFilteringOperation()};
    }
}
