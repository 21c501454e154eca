/*
 * Describes a plugin to its host through its name, description, version and supported API range,
 * and offers one document operation, a FindDuplicatesOperation, as its only action.
 */
package com.nordedex.plugins.removeDuplicates;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class FindDuplicatesPlugin extends NordedexGeneiousPlugin {

	@Override
	public String getName() {
		return "Find Duplicates";
	}

    @Override
	public String getDescription() {
		return "Provides the Find Duplicates function for finding duplicate documents in local documents";
	}

    @Override
	public String getVersion() {
        return "2026.1.3";
	}

    @Override
    public String getMinimumApiVersion() {
        return "4.202613";
	}

    /**
     * The upper bound is an int, while the lower bound above is a dotted string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Each call builds a new one-element array holding a fresh FindDuplicatesOperation.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {
                new FindDuplicatesOperation(),
        };
    }
}
