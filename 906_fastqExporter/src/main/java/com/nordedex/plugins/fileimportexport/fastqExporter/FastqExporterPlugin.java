/*
 * Declares a Geneious plugin that reports its name, description, version and supported API range,
 * and supplies a set of FASTQ exporters.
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
        return "2027.0.1";
    }

    public String getMinimumApiVersion() {
        return "4.202701";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // Returns six exporters: a single-file exporter for each value of its one flag, and a
        // paired exporter for each of the four combinations of its two flags.
        return new DocumentFileExporter[] {new FastqExporter(true), new FastqExporter(false),
                new FastqPairedExporter(true, false), new FastqPairedExporter(false, false),
                new FastqPairedExporter(true, true), new FastqPairedExporter(false, true)};
    }
}
