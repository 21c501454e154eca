/*
 * Declares a plugin that reports its name, description and supported API range to its host, and
 * hands the host a fixed set of FASTQ exporters.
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
        return "2026.1.5";
    }

    public String getMinimumApiVersion() {
        return "4.202615";
    }

    @Override
    public int getMaximumApiVersion() {
        // Gives the maximum as a bare integer, while the minimum above is a string.
        return 4;
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // Builds two single-file exporters, one per value of their flag, and four paired exporters
        // covering every combination of their two flags.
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
