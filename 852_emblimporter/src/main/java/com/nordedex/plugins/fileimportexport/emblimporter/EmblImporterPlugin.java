/*
 * Registers an EMBL file importer with the host plugin framework, giving its name, description,
 * version and supported API range.
 */
package com.nordedex.plugins.fileimportexport.emblimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * EMBL importer plugin.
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
        return "2020.0.4";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        // The lower API bound is a dotted string, while the upper bound above is a bare integer.
        return "4.202004";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a fresh importer, so callers never share one instance.
        return new DocumentFileImporter[]{
                new EmblImporter()
        };
    }
}
