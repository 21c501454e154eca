/*
 * Registers a plugin with the host, reporting its name, description, version and supported API
 * range, and supplying the FASTQ exporters it contributes.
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
        return "2027.0.0";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202700";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // Builds a new array on each call: single-file exporters for both values of their flag,
        // and paired exporters for all four combinations of their two flags.
        return new DocumentFileExporter[]{new FastqExporter(true), new FastqExporter(false), new FastqPairedExporter(true, false), new FastqPairedExporter(false, false), new FastqPairedExporter(true, true), new FastqPairedExporter(false, true)};
    }
}
