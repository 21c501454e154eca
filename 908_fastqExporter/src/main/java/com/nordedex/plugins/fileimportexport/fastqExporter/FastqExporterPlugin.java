/*
 * Registers the FASTQ export plugin with the host, reporting its name, description and supported
 * API range and supplying the exporters it contributes.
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
        return "11.1.2";
    }
    
    public String getMinimumApiVersion() {
        return "4.1112";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Returns six exporters: FastqExporter once for each value of its single boolean, and
     * FastqPairedExporter for all four combinations of its two booleans; each call builds a new
     * array and new instances.
     */
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {
             new FastqExporter(true),
             new FastqExporter(false),
             new FastqPairedExporter(true, false),
             new FastqPairedExporter(false, false),
             new FastqPairedExporter(true, true),
             new FastqPairedExporter(false, true),
        };
    }


}
