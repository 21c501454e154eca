/*
 * Registers a plugin with the host application that offers one RSF file importer, and reports the
 * plugin's name, description, version and the range of host API versions it accepts.
 */
package com.nordedex.plugins.fileimportexport.rsfimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class RSFimporterPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "RSF importer";
    }

    @Override
    public String getDescription() {
        return "Provides RSF import";
    }

    @Override
    public String getVersion() {
        return "4.6.5";
    }

    @Override
    public int getMaximumApiVersion() {
        // The upper API bound is given as a whole major number, while the lower bound below is a
        // version string.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.6";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a fresh importer wrapper, so callers get a new instance every time.
        return new DocumentFileImporter[] { new RsfDocumentImporter() };
    }
}
