/*
 * Registers a plugin that contributes six file exporters: two FastqExporter instances, built with
 * true and with false, and four FastqPairedExporter instances.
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
        return "2019.2.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.201921";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // FastqPairedExporter takes (compressed, fastaInstead), so the four paired entries cover
        // every combination of gzip compression and FASTA-versus-FASTQ output.
        return new DocumentFileExporter[] {new FastqExporter(true), new FastqExporter(false),
                new FastqPairedExporter(true, false), new FastqPairedExporter(false, false),
                new FastqPairedExporter(true, true), new FastqPairedExporter(false, true)};
    }
}
