/*
 * Registers a plugin that describes itself by name, description, version and API bounds, and
 * offers one document operation, a _16SClientDocumentOperation, to the host.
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
     * Static so the text can be read without a plugin instance; getDescription returns this same
     * text.
     */
    public static String getDescriptionText() {
        return "Analyze 16S rRNA sequences from an environmental sample to determine the diversity of prokaryotic species";
    }

    @Override
    public String getDescription() {
        return getDescriptionText();
    }

    @Override
    public String getHelp() {
        return "";
    }

    @Override
    public String getVersion() {
        return "2021.0.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202101";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new array and a new operation instance.
        return new DocumentOperation[]{new _16SClientDocumentOperation()};
    }
}
