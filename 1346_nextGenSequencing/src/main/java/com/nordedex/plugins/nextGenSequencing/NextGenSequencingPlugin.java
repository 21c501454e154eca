/*
 * Describes the plugin to the host application through these overrides and contributes three file
 * importers, one each for csfasta, qual and sff files, while declaring no dependencies.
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
        // Returning null means the plugin offers no help text of its own.
        return null;
    }

    public String getAuthors() {
        return "Sample Software";
    }

    public String getVersion() {
        return "2026.0.1";
    }

    public String getMinimumApiVersion() {
        return "4.202601";
    }

    /**
     * Unlike the minimum, which is a finer-grained string, the maximum is given only as a whole
     * API number.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Each call builds new importer instances, so no importer object is shared between calls.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {
            new CsFastaDocumentFileImporter(),
            new QualDocumentFileImporter(),
            new SffDocumentImporter()
        };
    }

    /**
     * An empty list declares that no other plugin must be present.
     */
    public List<String> getDependencies() {
        return Collections.emptyList();
    }
}
