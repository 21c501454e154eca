package com.nordedex.plugins.cloning.insertoperation.insertoptions;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.cloning.insertoperation.InsertFragmenter;

/**
 * Options for inserting using the Cloning plugin.
 */
public abstract class InsertOptions extends Options {
    public InsertOptions() {
        // All subclasses share this key class for stored option values.
        super(InsertOptions.class);
    }

    /**
     * Builds the final fragment set to ligate. Errors are thrown as DocumentOperationException
     * instead of returning null.
     */
    public abstract InsertFragmenter.FragmentSet getProduct() throws DocumentOperationException;

    /**
     * Returns a product which you might want to preview, which may contain dummy values.
     *
     * @return The product to preview
     * @throws DocumentOperationException if generating the product failed
     */
    public abstract InsertFragmenter.FragmentSet getPreviewProduct() throws DocumentOperationException;

    /**
     * The direction of the insert compared to the non-modified insert sequence
     *
     * @return the insert direction
     */
    public abstract SequenceAnnotationInterval.Direction getInsertDirection();
}
