/*
 * Plugin entry point that reports its name, description, version and supported API range to the
 * host application, and hands over the importers that do the actual file reading. It has no fields
 * or shared state, and every method simply returns a constant or newly built value.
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
        return "Example Labs";
    }

    @Override
    public String getVersion() {
        return "2021.0.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202103";
    }

    /**
     * The maximum is an int major version, while the minimum string begins with the same major
     * number 4.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Builds a new array of three importers on every call: the csfasta and qual readers for
        // SOLiD data, then the sff reader.
        return new DocumentFileImporter[]{
                new CsFastaDocumentFileImporter(),
                new QualDocumentFileImporter(),
                new SffDocumentImporter()
        };
    }

    @Override
    public List<String> getDependencies() {
        // Collections.emptyList() is immutable, so callers cannot add to the result; the plugin
        // declares no other plugins as dependencies.
        return Collections.emptyList();
    }
}
