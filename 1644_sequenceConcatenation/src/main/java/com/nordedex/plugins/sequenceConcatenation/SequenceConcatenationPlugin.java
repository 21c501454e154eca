/*
 * Registers a Geneious plugin that offers one document operation, a ConcatenationOperation created
 * when the plugin is constructed and handed out by getDocumentOperations. The other overrides
 * return fixed name, author, description and API-version metadata.
 */
package com.nordedex.plugins.sequenceConcatenation;

import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

public class SequenceConcatenationPlugin extends GeneiousPlugin {
    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public String getAuthors() {
        return "Example Software";
    }

    @Override
    public String getName() {
        return "Sequence Concatenation";
    }

    @Override
    public String getDescription() {
        return "Provides the ability to concatenate sequences or sequence alignments";
    }

    @Override
    public String getVersion() {
        return "2026.1.5";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202615";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new one-element array, but it always holds the same operation
        // instance.
        return new DocumentOperation[] {concatenationOperation};
    }

    /**
     * Created once per plugin instance, so all callers share this operation.
     */
    DocumentOperation concatenationOperation = new ConcatenationOperation();
}
