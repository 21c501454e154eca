/*
 * Registers a plugin that contributes one file importer, along with the fixed name, description,
 * help text, version and supported API range reported to the host.
 */
package com.nordedex.plugins.fileimportexport.artemisimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class ArtemisImporterPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Artemis importer";
    }

    @Override
    public String getDescription() {
        return "Imports files produced by Artemis";
    }

    @Override
    public String getHelp() {
        return "Imports files produced by Artemis";
    }

    @Override
    public String getVersion() {
        return "2026.1.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202613";
    }

    @Override
    public int getMaximumApiVersion() {
        // The upper bound is a bare major number, unlike the dotted string given as the minimum.
        return 4;
    }


    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // A fresh array and importer instance are created on every call.
        return new DocumentFileImporter[] { new ArtemisAggregateImporter() };
    }



}
