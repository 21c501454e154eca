/*
 * Declares a Geneious plugin's name, description, version and supported API range, and hands the
 * host a fixed set of FASTQ exporters.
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
        return "2021.0.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202101";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // A new array is built on each call: two single-file exporters, one for each value of
        // their flag, and four paired exporters covering every combination of their two flags.
        return new DocumentFileExporter[]{new FastqExporter(true), new FastqExporter(false), new FastqPairedExporter(true, false), new FastqPairedExporter(false, false), new FastqPairedExporter(true, true), new FastqPairedExporter(false, true)};
    }
}
