/*
 * Registers the plugin with the host, supplying its name, description, version and API range, and
 * declares the SFF importer as its only file importer. A fresh SffDocumentImporter is created on
 * each call.
 */
package com.nordedex.plugins.nextGenSequencing;

import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.plugins.nextGenSequencing.gsflx.SffDocumentImporter;

public class NextGenSequencingPlugin extends GeneiousPlugin {
    public String getName() {
        return "SecondGen sequencing importer";
    }

    public String getDescription() {
        return "Imports the sff file format used for 454 data";
    }

    public String getHelp() {
        return null;
    }

    public String getAuthors() {
        return "Nordedex";
    }

    public String getVersion() {
        return "4.7.5";
    }

    public String getMinimumApiVersion() {
        return "4.8";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] { new SffDocumentImporter() };
    }
}
