/*
 * Holds the From and To annotations that bound a predicted product, together with that product.
 */
package com.nordedex.plugins.luma.predictedproducts;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;

public record BetweenTwoAnnotationsRegion(SequenceAnnotation fromAnnotation, SequenceAnnotation toAnnotation, PredictedProduct predictedProduct)
    implements ExtractedRegion {}
