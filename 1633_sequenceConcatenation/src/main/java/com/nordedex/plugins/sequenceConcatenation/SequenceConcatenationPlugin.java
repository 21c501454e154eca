/*
 * Registers a plugin with the host application that offers a single document operation for
 * concatenating sequences or alignments, along with its descriptive metadata and supported API
 * version range.
 */
package com.nordedex.plugins.sequenceConcatenation;

import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

public class SequenceConcatenationPlugin extends GeneiousPlugin {

    public String getHelp() {
        return null;
    }

    public String getAuthors() {
        return "Northwind Software";
    }

    public String getName() {
        return "Sequence Concatenation";
    }

    public String getDescription() {
        return "Provides the ability to concatenate sequences or sequence alignments";
    }

    public String getVersion() {
        return "2027.0.2";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202702";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new array around the same operation instance held in the field below.
        return new DocumentOperation[]{concatenationOperation};
    }

    /**
     * Created once with the plugin instance and then shared by every call to
     * getDocumentOperations.
     */
    DocumentOperation concatenationOperation = new ConcatenationOperation();
}
