/*
 * Declares a plugin with a fixed name, description and version, states the API range it supports,
 * and supplies one RSF document importer.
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
        return "2021.0.3";
    }

    @Override
    public int getMaximumApiVersion() {
        // The upper API bound is a plain integer, unlike the string lower bound below.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202103";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // A new importer is created on each call, and the array holds exactly one entry.
        return new DocumentFileImporter[]{
                new RsfDocumentImporter()
        };
    }
}
