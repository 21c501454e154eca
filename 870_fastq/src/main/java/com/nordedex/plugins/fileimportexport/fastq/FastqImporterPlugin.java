/*
 * Declares a plugin that contributes one FASTQ file importer. The other overrides return fixed
 * name, description and version strings, plus the minimum and maximum API versions it declares
 * support for.
 */
package com.nordedex.plugins.fileimportexport.fastq;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class FastqImporterPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "FASTQ Importer";
    }

    @Override
    public String getDescription() {
        return "Provides FASTQ file importing facilities";
    }

    @Override
    public String getVersion() {
        return "2027.0.0";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202700";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new FastqImporter, so callers never share one importer instance
        // through this array.
        return new DocumentFileImporter[] {new FastqImporter(), };
    }
}
