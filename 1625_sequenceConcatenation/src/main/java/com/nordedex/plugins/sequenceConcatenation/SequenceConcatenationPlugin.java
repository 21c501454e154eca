/*
 * Registers the plugin with the host by giving its name, description and accepted API range, and
 * offers one concatenation operation.
 */
package com.nordedex.plugins.sequenceConcatenation;

import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

public class SequenceConcatenationPlugin extends GeneiousPlugin {
    public String getHelp() {
        return null;
    }

    public String getAuthors() {
        return "Northwind Labs";
    }

    public String getName() {
        return "Sequence Concatenation";
    }

    public String getDescription() {
        return "Provides the ability to concatenate sequences or sequence alignments";
    }

    public String getVersion() {
        return "2026.1.2";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202612";
    }

    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{operation};
    }

    /**
     * Created once per plugin instance, so each getDocumentOperations call wraps this same object
     * in a new array.
     */
    DocumentOperation operation = new ConcatenationOperation();
}
