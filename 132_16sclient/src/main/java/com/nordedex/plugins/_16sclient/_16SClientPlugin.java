/*
 * Registers a plugin that names and describes a 16S rRNA diversity tool and offers one document
 * operation for running it.
 */
package com.nordedex.plugins._16sclient;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class _16SClientPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "16S Biodiversity Tool";
    }

    /**
     * Static so the text is available without a plugin instance; getDescription delegates here so
     * both return the same string.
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
        return "11.1.2";
    }

    public String getMinimumApiVersion() {
        return "4.1112";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Each call builds a new operation, so callers never share one instance.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] { new _16SClientDocumentOperation() };
    }
}
