/*
 * Registers a Geneious plugin that adds three file importers, one each for SOLiD csfasta, SOLiD
 * qual and 454 sff files, and supplies the name, description and API version range the host reads.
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
        return null;
    }

    @Override
    public String getAuthors() {
        return "Example Software";
    }

    @Override
    public String getVersion() {
        return "2026.1.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202611";
    }

    @Override
    public int getMaximumApiVersion() {
        // The upper bound is only the major API number, as an int, while the lower bound is a
        // dotted string.
        return 4;
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new array with new importer instances, in the order csfasta, qual,
        // sff.
        return new DocumentFileImporter[]{new CsFastaDocumentFileImporter(), new QualDocumentFileImporter(), new SffDocumentImporter()};
    }

    @Override
    public List<String> getDependencies() {
        // Returns an empty list, not null, as this plugin depends on no other plugins.
        return Collections.emptyList();
    }
}
