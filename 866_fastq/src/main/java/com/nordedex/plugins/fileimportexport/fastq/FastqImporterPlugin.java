/*
 * Registers FastqImporter as the plugin's only document file importer, and reports the plugin's
 * name, description, version and the API version range it supports.
 */
package com.nordedex.plugins.fileimportexport.fastq;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * Provides plugin that imports FASTQ files
 */
public class FastqImporterPlugin extends NordedexGeneiousPlugin {


    public String getName() {
        return "FASTQ Importer";
    }

    public String getDescription() {
        return "Provides FASTQ file importing facilities";
    }

    public String getVersion() {
        return "9.1.2";
    }

    public String getMinimumApiVersion() {
        return "4.912";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // A new importer instance is created on every call.
        return new DocumentFileImporter[]{new FastqImporter()};
    }
}
