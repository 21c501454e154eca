/*
 * Describes a FASTQ export plugin to the host, giving its name, description, version and supported
 * API range, and supplies the exporters it adds; the host calls these overridden methods rather
 * than this class calling them itself.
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
        return "2020.0.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202005";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Builds a new array on each call: two single-file exporters, one for each flag value, and
     * four paired exporters, one for each combination of the two flags.
     */
    public DocumentFileExporter[] getDocumentFileExporters() {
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
