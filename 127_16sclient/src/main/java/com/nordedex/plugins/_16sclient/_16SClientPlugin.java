/*
 * Registers the 16S client with the host application and exposes one document operation,
 * _16SClientDocumentOperation. It also supplies the name, description, version and API bounds that
 * the host reads.
 */
package com.nordedex.plugins._16sclient;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class _16SClientPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "16S Biodiversity Tool";
    }

    /**
     * Static so the same summary can serve as getDescription's text.
     */
    public static String getSummary() {
        return "Analyze 16S rRNA sequences from an environmental sample to determine the diversity of bacterial species";
    }

    @Override
    public String getDescription() {
        return getSummary();
    }

    @Override
    public String getHelp() {
        return "";
    }

    @Override
    public String getVersion() {
        return "8.0.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.805";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Builds a new operation instance on every call.
        return new DocumentOperation[] { new _16SClientDocumentOperation() };
    }
}
