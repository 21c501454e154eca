/*
 * Declares a plugin that gives the host descriptive strings and three file importers, one each for
 * csfasta, qual and sff files, with no dependencies on other plugins.
 */
package com.nordedex.plugins.nextGenSequencing;

import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.plugins.nextGenSequencing.gsflx.SffDocumentImporter;
import com.nordedex.plugins.nextGenSequencing.solid.CsFastaDocumentFileImporter;
import com.nordedex.plugins.nextGenSequencing.solid.QualDocumentFileImporter;

import java.util.Collections;
import java.util.List;

public class NextGenSequencingPlugin extends GeneiousPlugin {

    public String getName() {
        return "SecondGen sequencing importer";
    }

    public String getDescription() {
        return "Imports the sff file format used for 454 data and the csfasta and qual formats used for SOLiD data";
    }

    public String getHelp() {
        // No help text is supplied.
        return null;
    }

    public String getAuthors() {
        return "Example Plugin Team";
    }

    public String getVersion() {
        return "2026.1.3";
    }

    public String getMinimumApiVersion() {
        return "4.202613";
    }

    /**
     * The maximum is a plain major number, while the minimum is a dotted string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds fresh importer instances, in the order csfasta, qual, then sff.
        return new DocumentFileImporter[] {new CsFastaDocumentFileImporter(), new QualDocumentFileImporter(), new SffDocumentImporter()};
    }

    public List<String> getDependencies() {
        // The empty list is immutable.
        return Collections.emptyList();
    }
}
