/*
 * Registers the plugin with the host and supplies its exporters: single-file FASTQ, and paired
 * forward/reverse output in FASTQ or FASTA, each in a plain and a gzip-compressed form.
 */
package com.nordedex.plugins.fileimportexport.fastqExporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;

/**
 * Fastq and paired fasta export
 */
public class FastqExporterPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "FASTQ Exporter";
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


    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // FastqExporter takes (compressed) and FastqPairedExporter takes (compressed, fasta), so
        // this yields six distinct exporters: every format paired with both compression settings.
        return new DocumentFileExporter[] {
            new FastqExporter(true), new FastqExporter(false),
            new FastqPairedExporter(true, false), new FastqPairedExporter(false, false),
            new FastqPairedExporter(true, true), new FastqPairedExporter(false, true)
        };
    }
}
