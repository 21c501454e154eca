/*
 * Registers a plugin that names and describes the FASTQ importer, states its version and supported
 * API range, and hands the host one FastqImporter through getDocumentFileImporters.
 */
package com.nordedex.plugins.fileimportexport.fastq;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * Basic fastq importer
 */
public class FastqImporterPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "FASTQ Importer";
    }

    public String getDescription() {
        return "Provides FASTQ file importing facilities";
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

    public DocumentFileImporter[] getDocumentFileImporters() {
        // A new importer is built on each call.
        return new DocumentFileImporter[]{new FastqImporter()};
    }
}
