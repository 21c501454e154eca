/*
 * Registers an EMBL file importer with the host plugin framework, supplying descriptive metadata,
 * the supported API version range and one importer instance.
 */
package com.nordedex.plugins.fileimportexport.emblimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * EMBL importer plugin
 */
public class EmblImporterPlugin extends NordedexGeneiousPlugin {

    private static final String FORMAT_NAME = "EMBL";

    @Override
    public String getDescription() {
        return "Provides EMBL import";
    }

    @Override
    public String getName() {
        return "EMBL importer";
    }

    @Override
    public String getVersion() {
        return "5.6.2";
    }

    /**
     * The upper API bound is a whole number, while the lower bound below is a dotted version
     * string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.62";
    }
    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a fresh array holding one new importer instance.
        return new DocumentFileImporter[]{
                new EmblImporter()
        };
    }
}
