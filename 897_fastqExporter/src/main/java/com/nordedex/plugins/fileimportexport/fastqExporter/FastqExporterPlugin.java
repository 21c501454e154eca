/*
 * Registers FASTQ export support with the host plugin framework by reporting its name, version and
 * supported API range, and by handing over six exporter instances: two single-file variants and
 * four paired variants.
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
        return "2026.0.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202601";
    }

    /**
     * The maximum is an int while the minimum is a string; together they bound the accepted API
     * versions.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // Each call builds fresh exporters, and every flag combination appears exactly once.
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
