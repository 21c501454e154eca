/*
 * Declares a Geneious plugin that gives descriptive metadata, supported API range and three file
 * importers for the sequencing formats named in its description.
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

    /**
     * Returns null, so the plugin supplies no help text.
     */
    public String getHelp() {
        return null;
    }

    public String getAuthors() {
        return "Sample Genomics";
    }

    public String getVersion() {
        return "2027.0.0";
    }

    public String getMinimumApiVersion() {
        return "4.202700";
    }

    /**
     * Caps support at API major version 4, the same major number that begins the minimum version
     * string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Builds a fresh array on each call, holding the csfasta and qual importers and the sff
     * importer.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {
                new CsFastaDocumentFileImporter(),
                new QualDocumentFileImporter(),
                new SffDocumentImporter()
        };
    }

    /**
     * Declares no dependencies on other plugins.
     */
    public List<String> getDependencies() {
        return Collections.emptyList();
    }
}
