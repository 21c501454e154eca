package com.nordedex.plugins.translationalign;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

/**
 * Plugin entry point; its only job is to hand the Geneious host a single translation alignment
 * operation, with the name, description and version strings shown to users.
 */
public class TranslationAlignmentPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Translation Alignment";
    }

    public String getDescription() {
        return "Performs a Translation Alignment";
    }

    public String getVersion() {
        return "2025.0.3";
    }

    @Override
    public int getMaximumApiVersion() {
        // Paired with the minimum below, this limits loading to API major version 4, from release
        // 4.202503 onward.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202503";
    }


    /**
     * See {@link DocumentOperation} for a detailed explanation on what an operation is and how to implement one.
     *
     * This method should return all instances of {@link com.nordedex.geneious.publicapi.plugin.DocumentOperation} provided by this plugin.
     *
     * @return All instances of {@link com.nordedex.geneious.publicapi.plugin.DocumentOperation} provided by this plugin
     */
    @Override
    public DocumentOperation[] getDocumentOperations() {
        // A new operation instance is created on every call.
        return new DocumentOperation[]{
                new TranslationAlignmentOperation()
        };
    }
}
