/*
 * Registers the Find Duplicates feature as a plugin: it supplies its name, description, version
 * and API range, and exposes a single document operation that does the work.
 */
package com.nordedex.plugins.removeDuplicates;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class FindDuplicatesPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Find Duplicates";
    }

    public String getDescription() {
        return "Provides the Find Duplicates function for finding duplicate documents in local documents";
    }

    public String getVersion() {
        return "11.0.5";
    }

    public String getMinimumApiVersion() {
        return "4.1105";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

 /**
  * Each call builds a fresh FindDuplicatesOperation as the array's only element.
  */
 @Override
 public DocumentOperation[] getDocumentOperations() {
  return new DocumentOperation[] { new FindDuplicatesOperation()};
 }
}
