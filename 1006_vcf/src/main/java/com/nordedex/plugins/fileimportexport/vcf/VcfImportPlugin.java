/*
 * Registers the VCF importer with the host application and reports the plugin's name, description,
 * version and API range.
 */
package com.nordedex.plugins.fileimportexport.vcf;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * Handles plugin heading information
 */
public class VcfImportPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "VCF Import";
    }

    public String getDescription() {
        return "Adds support for importing VCF files";
    }

    public String getHelp() {
        return "";
    }

    public String getVersion() {
        return "6.0.6";
    }

    public String getMinimumApiVersion() {
        return "4.606";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // A new importer on each call; it is the only importer this plugin supplies.
        return new DocumentFileImporter[] { new VcfDocumentImporter() };
    }
}
