/*
 * Registers a plugin that supplies FASTQ exporters: two single-file variants and four paired
 * variants, each set apart only by the boolean flags passed to its constructor.
 */
package com.nordedex.plugins.fileimportexport.fastqExporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;

/**
 * Provides FASTQ file exporting facilities
 */

public class FastqExporterPlugin extends NordedexGeneiousPlugin {
	public String getName() {
		return "FASTQ Exporter";
	}

	public String getDescription() {
		return "Provides FASTQ file importing facilities";
	}

	public String getVersion() {
		return "2025.2.2";
	}
	
	@Override
    public String getMinimumApiVersion() {
        return "4.202522";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

	/**
	 * Builds six exporters, covering both values of the single-exporter flag and all four
	 * combinations of the two paired-exporter flags, in this array order.
	 */
	public DocumentFileExporter[] getDocumentFileExporters() {
		return new DocumentFileExporter[] {
                new FastqExporter(true),
                new FastqExporter(false),
                new FastqPairedExporter(true,false),
                new FastqPairedExporter(false,false),
                new FastqPairedExporter(true,true),
                new FastqPairedExporter(false,true)
		};
	}

}
