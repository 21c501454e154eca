/*
 * Registers a concatenation feature with the host plugin framework: it reports fixed name,
 * description, version and API range, and exposes a single document operation held in a field.
 */
package com.nordedex.plugins.sequenceConcatenation;

import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

public class SequenceConcatenationPlugin extends GeneiousPlugin {
    public String getHelp() {
        return null;
    }

    public String getAuthors() {
        return "Example Plugin Works";
    }

    public String getName() {
        return "Sequence Concatenation";
    }

    public String getDescription() {
        return "Provides the ability to concatenate sequences or sequence alignments";
    }

    public String getVersion() {
        return "2020.0.4";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202004";
    }

    /**
     * A fresh array is built on each call, but it always wraps the same operation object.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{concatenationOperation};
    }

    /**
     * Created once per plugin instance.
     */
    DocumentOperation concatenationOperation = new ConcatenationOperation();
}
