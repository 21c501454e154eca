package com.nordedex.plugins.luma.predictedproducts;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Holds enough information to determine the products that would be formed by reactions that act on input nucleotide
 * sequences.
 */
public interface ProductSpecifier {

    /**
     * Get a description of this predictor inline in a sentence.
     *
     * @param capitalize Whether to capitalize the start of the description as if it were the start of the sentence.
     * @return A short description of the product this prediction creates, possibly <code>null</code>
     */
    @Nullable
    String describe(boolean capitalize);

    /**
     * Returns the products this specifier predicts for one input document.
     */
    List<? extends PredictedProduct> predictProducts(AnnotatedPluginDocument input);
}
