/*
 * Plugin descriptor that reports its name, description, version and supported API range to the
 * host, and supplies six FASTQ exporter instances built from two exporter classes with different
 * boolean settings.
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
        return "2020.0.4";
    }

    public String getMinimumApiVersion() {
        return "4.202004";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is a major version given as an int, while the minimum is a dotted string.
        return 4;
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        // One single exporter for each flag value, plus a paired exporter for each of the four
        // flag combinations.
        return new DocumentFileExporter[] {
                new FastqExporter(true),new FastqExporter(false),
                new FastqPairedExporter(true, false), new FastqPairedExporter(false, false),
                new FastqPairedExporter(true, true), new FastqPairedExporter(false, true)};
    }
}
