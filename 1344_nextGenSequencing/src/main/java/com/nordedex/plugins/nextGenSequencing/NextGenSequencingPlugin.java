/*
 * Declares a Geneious plugin that supplies name, description and version metadata and gives the
 * host three file importers: two for SOLiD csfasta and qual files and one for 454 sff files.
 */
package com.nordedex.plugins.nextGenSequencing;

import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.plugins.nextGenSequencing.gsflx.SffDocumentImporter;
import com.nordedex.plugins.nextGenSequencing.solid.CsFastaDocumentFileImporter;
import com.nordedex.plugins.nextGenSequencing.solid.QualDocumentFileImporter;

import java.util.Collections;
import java.util.List;

public class NextGenSequencingPlugin extends GeneiousPlugin{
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
        return "2026.1.4";
    }

    public String getMinimumApiVersion() {
        return "4.202614";
    }

    public int getMaximumApiVersion() {
        return 4;  
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Builds a new array of new importer instances on every call, so separate calls never
        // share importer objects.
        return new DocumentFileImporter[] {
                new CsFastaDocumentFileImporter(),
                new QualDocumentFileImporter(),
                new SffDocumentImporter()
        };
    }

    public List<String> getDependencies() {
        // An empty list states that this plugin relies on no other plugins.
        return Collections.emptyList();
    }
}
