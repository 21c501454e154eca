/*
 * Plugs a FASTQ importer into the host plugin framework by reporting its name, description,
 * version and accepted API range, then handing over one FastqImporter.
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
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a fresh array with a new FastqImporter, so no instance is shared
        // between calls.
        return new DocumentFileImporter[] {
                new FastqImporter()
        };
    }
}
