/*
 * Registers a plugin that offers the host a single chimera-filtering document operation, plus the
 * name, description and API-version bounds the host reads.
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
        return "Sample Plugin Authors";
    }

    @Override
    public String getVersion() {
        return "2021.0.3";
    }

    @Override
    public String getMinimumApiVersion() {
        // The minimum is a dotted string, while the maximum below is the bare major number 4.
        return "4.202103";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }


    @Override
    public DocumentOperation[] getDocumentOperations() {
        // A fresh operation instance is built on every call rather than cached.
        return new DocumentOperation[]{new ChimeraFilteringOperation()};
    }



}
