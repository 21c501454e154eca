/*
 * Registers a plugin with the host framework that offers one document operation for 16S rRNA
 * diversity analysis, plus its name, description and API version bounds.
 */
package com.nordedex.plugins._16sclient;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class _16SClientPlugin extends NordedexGeneiousPlugin{

    @Override
    public String getName() {
        return "16S Biodiversity Tool";
    }

    /**
     * Static so the summary text can be read without a plugin instance.
     */
    public static String getSummary(){
        return "Analyze 16S rRNA sequences from an environmental sample to determine the diversity of prokaryotic species";
    }

    @Override
    public String getDescription() {
        // Reuses the summary so both texts stay identical.
        return getSummary();
    }

    @Override
    public String getHelp() {
        return "";
    }

    @Override
    public String getVersion() {
        return "2020.0.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202005";
    }

    @Override
    public int getMaximumApiVersion() {
        // Returned as a bare int, unlike the string minimum above.
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a fresh one-element array holding a new operation.
        return new DocumentOperation[]{
            new _16SClientDocumentOperation()
        };
    }

}
