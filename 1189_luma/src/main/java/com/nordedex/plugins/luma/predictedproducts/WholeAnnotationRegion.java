/*
 * An extracted region that covers one whole annotation, paired with its predicted product.
 */
package com.nordedex.plugins.luma.predictedproducts;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;

public record WholeAnnotationRegion(SequenceAnnotation annotation, PredictedProduct predictedProduct) implements ExtractedRegion { }
