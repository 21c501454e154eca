/*
 * Describes a Geneious plugin through fixed metadata and a supported API version range, and offers
 * one document operation for concatenating sequences or alignments.
 */
package com.nordedex.plugins.sequenceConcatenation;

import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

public class SequenceConcatenationPlugin extends GeneiousPlugin {

    /**
     * No help text is supplied for this plugin.
     */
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
        return "11.1.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.1112";
    }

    /**
     * Each call builds a new array, but it always wraps the same operation instance, which is
     * created once per plugin object.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {
                concatenationOperation
        };
    }

    DocumentOperation concatenationOperation = new ConcatenationOperation();

}
