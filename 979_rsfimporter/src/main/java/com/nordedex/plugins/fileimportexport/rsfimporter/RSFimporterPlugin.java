/*
 * Describes a Geneious plugin that contributes a single RSF document importer and reports a fixed
 * name, description, version and supported API range to the host.
 */
package com.nordedex.plugins.fileimportexport.rsfimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class RSFimporterPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "RSF importer";
    }
    public String getDescription() {
        return "Provides RSF import";
    }
    public String getVersion() {
        return "11.0.5";
    }
    public int getMaximumApiVersion() {
        return 4;
    }
    public String getMinimumApiVersion() {
        return "4.1105";
    }
    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new importer, and the array holds exactly one entry.
        return new DocumentFileImporter[] {new RsfDocumentImporter()};
    }
}
