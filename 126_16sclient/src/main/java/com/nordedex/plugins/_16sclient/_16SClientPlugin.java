/*
 * Registers the 16S biodiversity plugin with the host application, giving its display name,
 * description, version and supported API range. Its only work is done by the single
 * _16SClientDocumentOperation returned from getDocumentOperations.
 */
package com.nordedex.plugins._16sclient;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

/**
 * @noinspection UnusedDeclaration
 */
public class _16SClientPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "16S Biodiversity Tool";
    }

    /**
     * The description is static so that it can be read without a plugin instance; getDescription
     * returns the same text.
     */
    public static String getPluginDescription() {
        return "Analyze 16S rRNA sequences from an environmental sample to determine the diversity of prokaryotic species";
    }

    public String getDescription() {
        return getPluginDescription();
    }

    public String getHelp() {
        return "";
    }


    public String getVersion() {
        return "2021.0.3";
    }

    public String getMinimumApiVersion() {
        return "4.202103";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * A new operation instance is created on each call.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] { new _16SClientDocumentOperation() };
    }

}
