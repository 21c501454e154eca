/*
 * Pairs the annotation a product was measured from with the predicted product computed from it.
 */
package com.nordedex.plugins.luma.predictedproducts;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;

public record AnnotationToStopCodonRegion(SequenceAnnotation fromAnnotation, PredictedProduct predictedProduct)
        implements ExtractedRegion
{}
