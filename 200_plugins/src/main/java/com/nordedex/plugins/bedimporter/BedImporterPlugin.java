/*
 * Registers one BED importer and one BED exporter with the host. It also supplies the name,
 * description, help text and API version bounds that describe the plugin.
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.plugins.bedexporter.BedExporter;

/**
 * Plugin class for the BED annotation features.
 */
public class BedImporterPlugin extends GeneiousPlugin {

    /** {@inheritDoc} */
    @Override
    public String getName() {
        return "BED annotation format importer/exporter";
    }

    /** {@inheritDoc} */
    @Override
    public String getDescription() {
        return "Provides support for importing/exporting BED annotation files";
    }

    /** {@inheritDoc} */
    @Override
    public String getHelp() {
        // The help text reuses the description, so changing the description changes both.
        return getDescription();
    }

    /** {@inheritDoc} */
    @Override
    public String getVersion() {
        return "5.4.6";
    }
    
    /** {@inheritDoc} */
    @Override
    public String getMinimumApiVersion() {
        return "4.46";
    }

    /**
     * The minimum API version is a string with a minor part, while the maximum is a bare int.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
    
    /** {@inheritDoc} */
    @Override
    public String getAuthors() {
        return "Example Software Inc";
    }

    /** {@inheritDoc} */
    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new importer instance rather than reusing one.
        return new DocumentFileImporter[] {
                new BedImporter(),
        };
    }

    /** {@inheritDoc} */
    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // The exporter comes from the exporter package, so both directions of the format are
        // registered under this one plugin.
        return new DocumentFileExporter[] {
                new BedExporter(),
        };
    }
}
