/*
 * Registers the FASTQ exporters with the host as a plugin, and reports its name, its version and
 * the API versions it works with.
 */
package com.nordedex.plugins.fileimportexport.fastqExporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;

/**
 * A Plugin to add 'Export FASTQ' support to Geneious.
 */
public class FastqExporterPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "FASTQ Exporter";
    }

    @Override
    public String getDescription() {
        return "Provides FASTQ file importing facilities";
    }

    @Override
    public String getVersion() {
        return "8.0.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.805";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;    
    }


    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // Offers two exporters: one writes a single file, the other splits mates into forward and
        // reverse files.
        return new DocumentFileExporter[] {
                new FastqExporter(),
                new FastqPairedExporter(),
        };
    }


}
