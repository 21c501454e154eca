/*
 * Gives the host this plugin's display name, description, help text, version and API bounds, and
 * hands it five new document operation instances.
 */
package com.nordedex.plugins.groupSequences;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class GroupSequencesPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Group Sequences";
    }

    @Override
    public String getDescription() {
        return "Groups sequences together into a single document";
    }

    @Override
    public String getHelp() {
        return "Groups sequences together into a single document";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Every call builds a fresh array of new operation instances, so callers never share one
        // array or one operation object.
        return new DocumentOperation[] {
                new GroupSequencesDocumentOperation(), new SplitSequenceListDocumentOperation(), new SetPairedReadsOperation(),
                new SeparateByBarCodeOperation(), new SetDataTypeOperation()
        };
    }

    @Override
    public String getVersion() {
        return "2025.1.3";
    }

    @Override
    public String getMinimumApiVersion() {
    	return "4.202513";
    }

	/**
	 * This bound is a plain int, while the minimum above is a string, as each override's return
	 * type requires.
	 */
	@Override
	public int getMaximumApiVersion() {
		return 4;
	}

}
