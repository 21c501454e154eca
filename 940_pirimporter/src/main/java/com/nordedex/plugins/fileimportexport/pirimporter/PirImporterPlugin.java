/*
 * Plugin entry point that exposes one PirImporter instance to the host, together with its display
 * name, description, version string and the supported API version range. The name is built from
 * formatName.
 */
package com.nordedex.plugins.fileimportexport.pirimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class PirImporterPlugin extends NordedexGeneiousPlugin {
    private final String formatName = "PIR/NBFR";

    public String getDescription() {
        return "Provides PIR/NBFR import";
    }

    public String getName() {
        return formatName + " importer";
    }

    public String getVersion() {
        return "3.0.6";
    }

    public int getMaximumApiVersion() {
        return 3;
    }

    public String getMinimumApiVersion() {
        return "3.2";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // A fresh PirImporter is created on each call.
        return new DocumentFileImporter[]{new PirImporter()};
    }
}
