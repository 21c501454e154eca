/*
 * Registers the GCG importer with the host plugin framework: it reports a name, description,
 * version and API version limits, and gives the framework one new GcgImporter as its only file
 * importer.
 */
package com.nordedex.plugins.fileimportexport.gcgimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class GcgImporterPlugin extends NordedexGeneiousPlugin{

    @Override
    public String getDescription() {
        return "Provides GCG import";
    }

    @Override
    public String getName() {
        return "GCG importer";
    }

    @Override
    public String getVersion() {
        return "4.7.5";
    }

    @Override
    public int getMaximumApiVersion(){
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.8";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters(){
        return new DocumentFileImporter[]{new GcgImporter()};
    }
}
