/*
 * Plugin entry point that describes the Newick tool to the host framework and hands it one
 * importer and two exporters; each call builds new instances, so no state is shared between calls.
 */
package com.nordedex.plugins.fileimportexport.NewickImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class NewickImporterExporterPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Newick importer/exporter";
    }

    public String getDescription() {
        return "Provides Newick importing and exporting facilities";
    }

    public String getVersion() {
        return "2021.0.1";
    }
    @Override
  public int getMaximumApiVersion(){ return 4;}
  public String getMinimumApiVersion(){ return "4.202101";}

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] { new NewickDocumentImporter() };
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // The two exporters differ only in the boolean passed to the NewickExporter constructor.
        return new DocumentFileExporter[] { new NewickExporter(true), new NewickExporter(false)};
    }
}
