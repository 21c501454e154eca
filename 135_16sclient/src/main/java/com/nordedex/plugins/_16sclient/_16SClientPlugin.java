/*
 * Registers a plugin with the host application: it returns its name, description, help, version
 * and API bounds as fixed values, and exposes one document operation that does the analysis.
 */
package com.nordedex.plugins._16sclient;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class _16SClientPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "16S Biodiversity Tool";
    }

    @Override
    public String getDescription() {
        // Delegates to the static method so code without a plugin instance can reuse the same
        // description.
        return getDescriptionText();
    }

    @Override
    public String getHelp() {
        // Returns an empty string, so no help text is supplied.
        return "";
    }

    @Override
    public String getVersion() {
        return "2019.2.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.201921";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new operation instance.
        return new DocumentOperation[]{new _16SClientDocumentOperation()};
    }

    public static String getDescriptionText() {
        return "Analyze 16S rRNA sequences from an environmental sample to determine the diversity of prokaryotic species";
    }
}
