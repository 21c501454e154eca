/*
 * Registers an RSF document importer with the host plugin framework, and reports the plugin's
 * name, description, version and the range of API versions it accepts.
 */
package com.nordedex.plugins.fileimportexport.rsfimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class RSFimporterPlugin extends NordedexGeneiousPlugin{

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
        return "2026.1.3";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * @return The minimum api version needed
     */
    @Override
    public String getMinimumApiVersion () {
        return "4.202613";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // A new array is built on each call, and RsfDocumentImporter is the only importer it
        // contains.
        return new DocumentFileImporter[] {new RsfDocumentImporter()};
    }
}
