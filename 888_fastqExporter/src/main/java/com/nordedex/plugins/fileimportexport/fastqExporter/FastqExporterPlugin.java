/*
 * Registers this package's exporters with the host: the single-file FASTQ exporter in compressed
 * and plain form, and the paired-read exporter for all four combinations of compression and FASTA
 * versus FASTQ output.
 */
package com.nordedex.plugins.fileimportexport.fastqExporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;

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
        return "2026.1.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202611";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
    
    /**
     * Each of the six instances returns a different unique id, so they can be registered side by
     * side.
     */
    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {
                new FastqExporter(true),
                new FastqExporter(false),
                new FastqPairedExporter(true, false),
                new FastqPairedExporter(false, false),
                new FastqPairedExporter(true, true),
                new FastqPairedExporter(false, true)
        };
    }
}
