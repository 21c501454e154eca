/*
 * Describes a plugin to the host framework through its name, description, version and supported
 * API range, and hands the framework one document operation that does the plugin's work.
 */
package com.nordedex.plugins._16sclient;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class _16SClientPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "16S Biodiversity Tool";
    }

    /**
     * Static so the text can be read without an instance; getDescription returns the same text.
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
        return "9.0.4";
    }

    public String getMinimumApiVersion() {
        return "4.904";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Builds a new one-element array holding a fresh operation on every call.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{new _16SClientDocumentOperation()};
    }    
}
