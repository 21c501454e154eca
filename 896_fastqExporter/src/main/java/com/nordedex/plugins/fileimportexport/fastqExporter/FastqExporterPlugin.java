/*
 * Registers a plugin that reports its name, description, version and supported API range, and
 * supplies FASTQ exporters when asked.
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
        return "2026.1.2";
    }

    public String getMinimumApiVersion() {
        return "4.202612";
    }

    public int getMaximumApiVersion() {
        return 4;
    }


    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // Builds a new array and new exporters on each call: two single exporters, one per flag
        // value, and four paired exporters covering every combination of their two flags.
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
