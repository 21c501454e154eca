/*
 * Plugin entry point for a Geneious-style host: it reports a fixed name, description, version and
 * supported API range, and hands the host six FASTQ exporter instances to offer for export.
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
        return "2026.1.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202613";
    }

    @Override
    public int getMaximumApiVersion() {
        // The upper API bound is an int, whereas the lower bound above is a string.
        return 4;
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // A new array is built on each call. It holds both single-flag variants of FastqExporter
        // and all four combinations of the two FastqPairedExporter flags.
        return new DocumentFileExporter[]{
                new FastqExporter(true),
                new FastqExporter(false),
                new FastqPairedExporter(true, false),
                new FastqPairedExporter(false, false),
                new FastqPairedExporter(true, true),
                new FastqPairedExporter(false, true)
        };
    }
}
