/*
 * Describes the plugin with its name, description, version and supported API range, and supplies a
 * single FASTQ exporter as its only document file exporter.
 */
package com.nordedex.plugins.fileimportexport.fastqExporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;

public class FastqExporterPlugin extends NordedexGeneiousPlugin{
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
        return "5.5.7";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.57";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is a bare integer, unlike the dotted string returned for the minimum above.
        return 4;
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // Builds a new exporter instance on every call rather than reusing one.
        return new DocumentFileExporter[]{
                new FastqExporter(),
        };
    }


}
