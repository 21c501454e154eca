/*
 * Plugin entry point that supplies the FASTQ exporter to the host framework. Every other method
 * returns fixed metadata for the plugin.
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
        return "5.4.4";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.44";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // Each call creates a new exporter instance, and this array is the plugin's only
        // contribution of exporters.
        return new DocumentFileExporter[] {
                new FastqExporter()
        };
    }
}
