/*
 * Declares the plugin's display name, description and version bounds, and supplies one document
 * operation to the host.
 */
package com.nordedex.plugins._16sclient;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class _16SClientPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "16S Biodiversity Tool";
    }

    /**
     * Static so the text can be read without a plugin instance; getDescription delegates here so
     * both return the same string.
     */
    public static String getDescriptionText() {
        return  "Analyze 16S rRNA sequences from an environmental sample to determine the diversity of prokaryotic species";
    }

    public String getDescription() {
          return getDescriptionText();
    }

    public String getHelp() {
        return "";
    }

    public String getVersion() {
        return "9.1.8";
    }

    public String getMinimumApiVersion() {
        return "4.918";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Builds a new operation instance on every call instead of reusing one.
     */
    public DocumentOperation[] getDocumentOperations() {
          return new DocumentOperation[]{new _16SClientDocumentOperation()};
    }
}
