/*
 * Registers a plugin offering a single 16S rRNA analysis operation, plus its name, description,
 * version and supported API range.
 */
package com.nordedex.plugins._16sclient;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class _16SClientPlugin extends NordedexGeneiousPlugin {


    public String getName() {
        return "16S Biodiversity Tool";
    }

    /**
     * Static so the text can be read without a plugin instance; getDescription returns it
     * unchanged.
     */
    public static String getDescriptionText() {
        return "Analyze 16S rRNA sequences from an environmental sample to determine the diversity of prokaryotic species";
    }

    public String getDescription() {
        return getDescriptionText();
    }

    public String getHelp() {
        return "";
    }

    public String getVersion() {
        return "11.0.5";
    }

    public String getMinimumApiVersion() {
        return "4.1105";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new operation, so callers never share one instance.
        return new DocumentOperation[] {new _16SClientDocumentOperation()};
    }
}
