/*
 * Registers a plugin with the host, reporting its name, description, version and accepted API
 * range, and supplies six file exporters: two single exporters differing by one flag, and paired
 * exporters covering all four flag combinations.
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
        return "2025.1.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202513";
    }

    /**
     * The maximum is an integer, while the minimum is a version string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // Each call builds a new array of new exporter instances.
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
