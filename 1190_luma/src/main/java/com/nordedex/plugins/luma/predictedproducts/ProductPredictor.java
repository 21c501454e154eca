package com.nordedex.plugins.luma.predictedproducts;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.plugins.luma.util.RegionResult;

import javax.annotation.Nullable;

import jebl.evolution.sequences.GeneticCode;

/**
 * Predicts the products which may be generated from a section of ds-DNA.
 */
interface ProductPredictor {

    /**
     * Attempt to predict all the possible products which may be generated from this document.
     *
     * @param document The document to predict products from.
     * @param useForOrf An optional genetic code to use when predicting open reading frames for products.
     *
     * @return The predicted products
     */
    RegionResult<String, ? extends PredictedProduct> predict(SequenceDocument document,
                                                                    @Nullable GeneticCode useForOrf,
                                                                    @Nullable GeneticCode useForOrf2);
}
