/*
 * Registers a plugin with the host framework that supplies FASTQ exporters, and reports a fixed
 * name, version and API version range for it.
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
        return "11.0.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.1105";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // Each call builds a new array of six exporters: the single exporter once for each value
        // of its flag, and the paired exporter once for each of the four combinations of its two
        // flags.
        return new DocumentFileExporter[]{
                new FastqExporter(true),
                new FastqExporter(false),
                new FastqPairedExporter(true, false),
                new FastqPairedExporter(false, false),
                new FastqPairedExporter(true, true),
                new FastqPairedExporter(false, true),
        };
    }
}
