package com.nordedex.plugins.fileimportexport.fastq;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * A plugin for importing FASTQ data files.
 *
 */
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
        return "2026.1.2";
    }

    /**
     * The minimum API version that this plugin requires to run.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.202612";
    }

    /**
     * The maximum API version that this plugin will run under.
     */
    @Override
    public int getMaximumApiVersion() {
        // Only the major number is given here, while the minimum above carries major and minor
        // parts as a string.
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // A fresh FastqImporter is built on every call, so callers never share one importer
        // instance between them.
        return new DocumentFileImporter[] {new FastqImporter()};
    }
}
