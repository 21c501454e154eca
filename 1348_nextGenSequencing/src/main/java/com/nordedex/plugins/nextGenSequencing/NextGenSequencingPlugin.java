/*
 * Declares a plugin for the host application that supplies three file importers: two for the
 * csfasta and qual formats and one for sff files. It also reports its name, description, version
 * and the range of host API versions it accepts.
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
 * The <code>Plugin</code> class which provides the <code>Document</code> importers.
 *
 */
public class NextGenSequencingPlugin extends GeneiousPlugin{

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
        // No help text is supplied, so null is returned.
        return null;
    }

    @Override
    public String getAuthors() {
        return "Example Software Ltd";
    }

    @Override
    public String getVersion() {
        return "2025.0.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202503";
    }

    @Override
    public int getMaximumApiVersion() {
        // The upper bound is a bare major number, while the minimum above is a finer-grained
        // string.
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds fresh importer instances.
        return new DocumentFileImporter[] {new CsFastaDocumentFileImporter(), new QualDocumentFileImporter(), new SffDocumentImporter()};
    }

    @Override
    public List<String> getDependencies() {
        // An empty list declares that no other plugins are required.
        return Collections.emptyList();
    }
}
