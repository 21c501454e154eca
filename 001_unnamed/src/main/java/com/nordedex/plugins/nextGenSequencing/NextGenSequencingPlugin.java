/*
 * Registers a plugin that supplies three document file importers, for SOLiD csfasta and qual files
 * and for sff files, plus the name, description, author and version strings shown for it.
 */
package com.nordedex.plugins.nextGenSequencing;

import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.plugins.nextGenSequencing.gsflx.SffDocumentImporter;
import com.nordedex.plugins.nextGenSequencing.solid.CsFastaDocumentFileImporter;
import com.nordedex.plugins.nextGenSequencing.solid.QualDocumentFileImporter;

public class NextGenSequencingPlugin extends GeneiousPlugin {

    public String getName() {
        return "SecondGen sequencing importer";
    }

    public String getDescription() {
        return "Imports the sff file format used for 454 data and the csfasta and qual formats used for SOLiD data";
    }

    public String getHelp() {
        return null;
    }

    public String getAuthors() {
        return "Example Plugin Team";
    }

    public String getVersion() {
        return "9.0.4";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.904";
    }

    /**
     * The upper API bound is an int holding only the major version, while the lower bound is a
     * string that also has a minor part.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Builds new importer instances on every call, so the plugin keeps no importer objects
        // between calls.
        return new DocumentFileImporter[] {new CsFastaDocumentFileImporter(), new QualDocumentFileImporter(), new SffDocumentImporter()};
    }
}
