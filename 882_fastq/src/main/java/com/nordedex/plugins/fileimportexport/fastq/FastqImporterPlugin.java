/*
 * Registers a plugin that gives the host one FASTQ document importer, along with its name,
 * description, version and the API version range it accepts.
 */
package com.nordedex.plugins.fileimportexport.fastq;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class FastqImporterPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "FASTQ Importer";
    }

    public String getDescription() {
        return "Provides FASTQ file importing facilities";
    }

    @Override
    public String getVersion() {
        return "2021.0.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202103";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is a bare major number, while the minimum above is a full version string.
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new importer instance.
        return new DocumentFileImporter[] {new FastqImporter()};
    }
}
