/*
 * Declares a plugin that gives the host application fixed descriptive text and API version bounds,
 * and hands it three file importers, one for the sff format and two for the csfasta and qual
 * formats.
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
        // Returns null, so the plugin supplies no help text.
        return null;
    }

    public String getAuthors() {
        return "Example Labs";
    }

    public String getVersion() {
        return "11.1.2";
    }

    public String getMinimumApiVersion() {
        return "4.1112";
    }
    /**
     * @return the maximum API version supported by this plugin
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // Builds a new array of new importer instances on each call, listed in the order csfasta,
        // qual, sff.
        return new DocumentFileImporter[] {new CsFastaDocumentFileImporter(), new QualDocumentFileImporter(),
                new SffDocumentImporter()};
    }
}
