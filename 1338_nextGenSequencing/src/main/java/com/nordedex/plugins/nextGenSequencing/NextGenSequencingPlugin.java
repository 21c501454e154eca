/*
 * Declares a host plugin that contributes three importers for sequencing read files, one for sff
 * data and two for the csfasta and qual formats. The host reads the metadata getters and calls
 * getDocumentFileImporters to obtain the importers; the class keeps no state.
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
    @Override
    public String getName() {
        return "SecondGen sequencing importer";
    }

    @Override
    public String getDescription() {
        return "Imports the sff file format used for 454 data and the csfasta and qual formats used for SOLiD data";
    }

    @Override
    public String getHelp() {
        // No help text is supplied, so null is returned.
        return null;
    }

    @Override
    public String getAuthors() {
        return "Sample Software";
    }

    @Override
    public String getVersion() {
        return "2026.1.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202615";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new array of fresh importer instances, ordered csfasta, qual, then
        // sff.
        return new DocumentFileImporter[] {
                new CsFastaDocumentFileImporter(),
                new QualDocumentFileImporter(),
                new SffDocumentImporter()
        };
    }

    @Override
    public List<String> getDependencies() {
        // The plugin declares no dependencies on other plugins.
        return Collections.emptyList();
    }
}
