/*
 * Registers three file importers, two for SOLiD csfasta and qual reads and one for 454 sff files,
 * with the Geneious host, and supplies the name, description, authors and API version range
 * reported alongside them. No state is held; every method returns a constant or a freshly built
 * value.
 */
package com.nordedex.plugins.nextGenSequencing;

import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.plugins.nextGenSequencing.gsflx.SffDocumentImporter;
import com.nordedex.plugins.nextGenSequencing.solid.CsFastaDocumentFileImporter;
import com.nordedex.plugins.nextGenSequencing.solid.QualDocumentFileImporter;

import java.util.Collections;
import java.util.List;

/**
 * The Geneious plugin that encloses other plugins such as the SOLiD csfasta
 * and qual importers and the sff importer
 */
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
        return null;
    }

    @Override
    public String getAuthors() {
        return "Example Plugin Authors";
    }

    @Override
    public String getVersion() {
        return "2025.1.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202513";
    }

    @Override
    public int getMaximumApiVersion() {
        // Unlike the string minimum above, the maximum is a plain int holding only the major API
        // number.
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
       // Each call builds a new array with fresh importer instances, listed csfasta, qual, then
       // sff.
       return new DocumentFileImporter[] {new CsFastaDocumentFileImporter(), new QualDocumentFileImporter(), new SffDocumentImporter()};
    }

    @Override
    public List<String> getDependencies() {
        // The empty list from Collections is immutable and shared, so callers cannot add to it.
        return Collections.emptyList();
    }
}
