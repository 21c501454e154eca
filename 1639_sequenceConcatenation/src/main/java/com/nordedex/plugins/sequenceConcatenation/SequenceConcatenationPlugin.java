package com.nordedex.plugins.sequenceConcatenation;

import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

/**
 * Entry point registering one document operation for concatenating sequences or alignments; the
 * API version bounds below limit which hosts will load it.
 */
public class SequenceConcatenationPlugin extends GeneiousPlugin {
    @Override
    public String getHelp() {
        // Null means the plugin supplies no help text.
        return null;
    }

    @Override
    public String getAuthors() {
        return "Sample Software";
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
        return "2021.0.3";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202103";
    }

    /**
     * @return the Document Operations provided by the plugin.  A Document Operation allows for actions to be performed on
     *         Documents and/or Annotated Documents obtained from Geneious.
     */
    @Override
    public DocumentOperation[] getDocumentOperations() {
        // A fresh array is built per call, but it always wraps the single shared operation.
        return new DocumentOperation[]{
                concatenationOperation
        };
    }

    /**
     * Created once per plugin instance, so every call to getDocumentOperations returns this same
     * operation object.
     */
    DocumentOperation concatenationOperation = new ConcatenationOperation();
}
