/*
 * Declares a Geneious plugin that contributes a single FASTQ document importer, with its display
 * text, version and the API version range it accepts.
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
        return "5.5.7";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.57";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum API version is a bare major number, unlike the dotted minimum returned as a
        // string.
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new importer array.
        return new DocumentFileImporter[] {new FastqImporter()};
    }
}
