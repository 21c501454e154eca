/*
 * Registers the sequencing import plugin with the host, supplying fixed name, description and API
 * version strings. It hands back three importers: one for CSFASTA colour-space reads, one for QUAL
 * quality files and one for SFF read files.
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
        // No help text is offered, so null is returned.
        return null;
    }

    public String getAuthors() {
        return "Example Labs";
    }

    public String getVersion() {
        return "2026.1.2";
    }

    public String getMinimumApiVersion() {
        return "4.202612";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new array of new importer instances, so callers share no importer
        // objects.
        return new DocumentFileImporter[]{new CsFastaDocumentFileImporter(), new QualDocumentFileImporter(), new SffDocumentImporter()};

    }

    @Override
    public List<String> getDependencies() {
        // The plugin needs no other plugins, so the dependency list is empty.
        return Collections.emptyList();
    }
}
