/*
 * Registers GcgImporter with the host plugin framework and returns a new importer instance on each
 * call to getDocumentFileImporters.
 */
package com.nordedex.plugins.fileimportexport.gcgimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class GcgImporterPlugin extends NordedexGeneiousPlugin
  {

    /**
     * Shared label, so getName gives "GCG importer" and getDescription gives "Provides GCG
     * import".
     */
    private final String format = "GCG";

    public String getDescription() {
      return "Provides "+format+" import";
    }

    public String getName() {
      return format + " importer";
    }

    public String getVersion() {
      return "3.0.6";
    }

    @Override
    public int getMaximumApiVersion() {
      return 3;
    }

    @Override
    public String getMinimumApiVersion() {
      return "3.2";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
      return new DocumentFileImporter[]{new GcgImporter()};
    }
  }
