package com.nordedex.plugins.fileimportexport.fastq;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * Import fastq files
 */
public class FastqImporterPlugin extends NordedexGeneiousPlugin {
    /**
     * @return name of plugin
     */
    public String getName() {
        return "FASTQ Importer";
    }

    /**
     * @return description of plugin
     */
    public String getDescription() {
        return "Provides FASTQ file importing facilities";
    }

    /**
     * @return version number
     */
    public String getVersion() {
        return "2020.0.5";
    }

    /**
     * @return minimum API version number
     */
    public String getMinimumApiVersion() {
        return "4.202005";
    }

    /**
     * Pairs with the minimum API version string above; together they bound the API versions this
     * plugin accepts, with 4 as the upper major version.
     */
    public int getMaximumApiVersion(){
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new importer instance, so no importer state is shared between calls
        // to this method.
        return new DocumentFileImporter[] { new FastqImporter() };
    }
}
