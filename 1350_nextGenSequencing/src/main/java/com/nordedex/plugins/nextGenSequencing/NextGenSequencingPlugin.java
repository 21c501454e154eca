/*
 * Registers a plugin that supplies three file importers, two for SOLiD csfasta and qual files and
 * one for sff files, and reports its name, description, version and API bounds to the host. The
 * host reads these values through the getters, and no state is shared between them.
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
    @Override
    public String getDescription() {
        return "Imports the sff file format used for 454 data and the csfasta and qual formats used for SOLiD data";
    }

    @Override
    public String getHelp() {
        return null;
    }

    public String getAuthors() {
        return "Example Labs";
    }

    public String getVersion() {
        return "2020.0.5";
    }

    public String getMinimumApiVersion() {
        return "4.202005";
    }

    @Override
    public int getMaximumApiVersion() {
       return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // A new array with new importer instances is built on every call, so no caller shares an
        // array or an importer with another.
        return new DocumentFileImporter[] {
                new CsFastaDocumentFileImporter(),
                new QualDocumentFileImporter(),
                new SffDocumentImporter()
        };
    }

    @Override
    public List<String> getDependencies() {
        // The empty list declares that this plugin needs no other plugin.
        return Collections.emptyList();
    }
}
