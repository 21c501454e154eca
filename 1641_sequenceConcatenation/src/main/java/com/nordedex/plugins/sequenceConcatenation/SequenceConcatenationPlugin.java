/*
 * Registers a Geneious plugin that supplies its name and description text, the range of API
 * versions it supports, and a single sequence concatenation operation to the host.
 */
package com.nordedex.plugins.sequenceConcatenation;

import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

public class SequenceConcatenationPlugin extends GeneiousPlugin {

    public String getHelp() {
        return null;
    }

    public String getAuthors() {
        return "Example Labs";
    }

    public String getName() {
        return "Sequence Concatenation";
    }

    public String getDescription() {
        return "Provides the ability to concatenate sequences or sequence alignments";
    }

    public String getVersion() {
        return "2026.0.1";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202601";
    }

    /**
     * Each call builds a new array, but it always holds the same operation instance from the field
     * below.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{concatenationOperation};
    }

    /**
     * Created once per plugin object at construction, so repeated lookups share one operation.
     */
    DocumentOperation concatenationOperation = new ConcatenationOperation();

}
