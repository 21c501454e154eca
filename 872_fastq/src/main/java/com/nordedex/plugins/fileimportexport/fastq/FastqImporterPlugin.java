/*
 * Registers a plugin that names and describes itself, declares the API version range it supports,
 * and hands the host a single FASTQ importer.
 */
package com.nordedex.plugins.fileimportexport.fastq;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * This plugin provides FASTQ file importing facilities for Geneious.
 *
 */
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
        return "2027.0.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202701";
    }

    @Override
    public int getMaximumApiVersion() {
        // Only the major API version is given as the upper bound, unlike the fuller version string
        // returned as the minimum.
        return 4;
    }
    
    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new array holding one new importer, so no instance is shared between
        // callers.
        return new DocumentFileImporter[]{
                new FastqImporter()
        };
    }
}
