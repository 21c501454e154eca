/*
 * Declares a plugin that reports its name, description, version and accepted API range, and offers
 * a single FastqImporter as its only document file importer.
 */
package com.nordedex.plugins.fileimportexport.fastq;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class FastqImporterPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "FASTQ Importer";
    }

    public String getDescription() {
        return "Provides FASTQ file importing facilities";
    }

    public String getVersion() {
        return "2026.0.2";
    }

    public String getMinimumApiVersion() {
        return "4.202602";
    }

    /**
     * The minimum API version is a full version string, while the maximum is only the major number
     * 4.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // A new importer instance is created on every call.
        return new DocumentFileImporter[] {new FastqImporter()};
    }
}
