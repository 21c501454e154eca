/*
 * Describes the plugin to the host and supplies its importers. getDocumentFileImporters builds
 * three new importer instances on every call: csfasta, qual and sff.
 */
package com.nordedex.plugins.nextGenSequencing;

import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.plugins.nextGenSequencing.gsflx.SffDocumentImporter;
import com.nordedex.plugins.nextGenSequencing.solid.CsFastaDocumentFileImporter;
import com.nordedex.plugins.nextGenSequencing.solid.QualDocumentFileImporter;

@SuppressWarnings("UnusedDeclaration")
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
        return "Nordedex";
    }

    public String getVersion() {
        return "5.6.2";
    }

    /**
     * The minimum API version is given as a string, while the maximum below is a bare int major
     * version.
     */
    public String getMinimumApiVersion() {
        return "4.62";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{
                new CsFastaDocumentFileImporter(),
                new QualDocumentFileImporter(),
                new SffDocumentImporter()
        };
    }
}
