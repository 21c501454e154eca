/*
 * Registers a plugin with the host application: it reports fixed descriptive text and supported
 * API bounds, and supplies three file importers, for csfasta, qual and sff files, with no declared
 * dependencies.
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
        return null;  
    }

    public String getAuthors() {
        return "Example Labs";
    }

    public String getVersion() {
        return "2025.2.2";
    }

    public String getMinimumApiVersion() {
        return "4.202522";
    }

    @Override
    public int getMaximumApiVersion() { return 4; }

    /**
     * Each call builds a new array of fresh importer instances, in the order csfasta, qual, then
     * sff.
     */
    public DocumentFileImporter[] getDocumentFileImporters(){
        return new DocumentFileImporter[]{
                new CsFastaDocumentFileImporter(), new QualDocumentFileImporter(), new SffDocumentImporter()
        };
    }

    public List<String> getDependencies() {
        // The shared immutable empty list is returned, so callers cannot add entries to it.
        return Collections.emptyList();
    }
}
