/*
 * Registers a plugin that supplies one FASTQ importer, along with the name, description, version
 * and API version bounds the host reads.
 */
package com.nordedex.plugins.fileimportexport.fastq;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class FastqImporterPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "FASTQ Importer";
    }

    @Override
    public String getDescription() {
        return "Provides FASTQ file importing facilities";
    }

    @Override
    public String getVersion() {
        return "2027.0.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202702";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new array holding a new FastqImporter, so no importer instance is
        // shared between calls.
        return new DocumentFileImporter[]{new FastqImporter()};
    }
}
