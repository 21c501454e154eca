/*
 * Supplies plugin metadata and registers six FASTQ exporters with the host: two single exporters
 * that differ by one boolean flag, and four paired exporters.
 */
package com.nordedex.plugins.fileimportexport.fastqExporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;

public class FastqExporterPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "FASTQ Exporter";
    }

    public String getDescription() {
        return "Provides FASTQ file importing facilities";
    }

    public String getVersion() {
        return "9.0.4";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.904";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is given as a bare major number, while the minimum is a dotted string.
        return 4;
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // Builds a new array on each call; the paired exporters cover all four combinations of
        // their two flags.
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
