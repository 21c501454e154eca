/*
 * Registers a plugin with the host application that supplies three document importers, one for sff
 * files and two for the csfasta and qual formats, and reports fixed descriptive and API-version
 * values.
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
        return "Imports the sff file format used for 454 data " +
                "and the csfasta and qual formats used for SOLiD data";
    }

    public String getHelp() {
        return null;
    }

    public String getAuthors() {
        return "Example Labs";
    }

    public String getVersion() {
        return "2027.0.1";
    }

    public String getMinimumApiVersion() {
        return "4.202701";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Builds a new array of new importer instances on each call, with the csfasta and qual
        // importers first and the sff importer last.
        return new DocumentFileImporter[] {
                new CsFastaDocumentFileImporter(),
                new QualDocumentFileImporter(),
                new SffDocumentImporter()
        };
    }

    public List<String> getDependencies() {
        // Returns an immutable empty list, so callers cannot add dependencies to it.
        return Collections.emptyList();
    }
}
