package com.nordedex.plugins.fileimportexport.PhylipImporterExporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * Registers one PHYLIP importer and one exporter with Geneious; the plugin holds no state, so each
 * getter below builds fresh objects on every call.
 */
public class PhylipImporterExporterPlugin extends NordedexGeneiousPlugin {
    /**
     * Returns the name of the plugin.
     *
     * @return the name of the plugin
     */
    @Override
    public String getName() {
        return "PHYLIP importer/exporter";
    }

    /**
     * Returns a short description of this plugin.
     *
     * @return a short description.
     */
    @Override
    public String getDescription() {
        return "Provides Phylip import/export";
    }

    /**
     * Returns the version of the plugin.
     *
     * @return a string of the format &lt;major&gt;.&lt;minor&gt;.&lt;micro&gt;
     */
    @Override
    public String getVersion() {
        return "2025.0.3";
    }

    /**
     * @return the highest version of the Geneious API, on which this plugin can run.
     */
    @Override
    public int getMaximumApiVersion() {
        // The maximum is a bare major API number while the minimum is a dotted string; the two are
        // typed differently by the superclass, so keep their formats apart when changing either.
        return 4;
    }

    /**
     * @return the lowest version of the Geneious API on which this plugin can run.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.202503";
    }

    /**
     * Returns an array of the {@link DocumentFileImporter}s that this plugin provides.
     *
     * @return {@link DocumentFileImporter}s that this plugin provides.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        // A new importer instance is created per call, so callers never share one between imports.
        return new DocumentFileImporter[]{
                new PhylipDocumentImporter()
        };
    }

    /**
     * Returns an array of the {@link DocumentFileExporter}s that this plugin provides.
     *
     * @return {@link DocumentFileExporter}s that this plugin provides.
     */
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{
                new PhylipDocumentExporter()
        };
    }
}
