/*
 * Registers the PIR/NBRF importer with the host. It supplies one new PirImporter on each request,
 * along with name, description and version text. It also states the supported API range, minimum
 * "4.912" and maximum 4.
 */
package com.nordedex.plugins.fileimportexport.pirimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class PirImporterPlugin extends NordedexGeneiousPlugin {

    private static final String FORMAT_NAME = "PIR/NBRF";

    public String getDescription() {
        return "Provides PIR/NBRF import";
    }

    public String getName() {
        return "PIR/NBRF importer";
    }

    public String getVersion() {
        return "9.1.2";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{new PirImporter()};
    }
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.912";
    }
}
