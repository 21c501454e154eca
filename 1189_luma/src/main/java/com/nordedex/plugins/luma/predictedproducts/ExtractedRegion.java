/*
 * Closed set of region results, each exposing its computed predicted product.
 */
package com.nordedex.plugins.luma.predictedproducts;

public sealed interface ExtractedRegion permits BetweenTwoAnnotationsRegion, AnnotationToStopCodonRegion, WholeAnnotationRegion {
    PredictedProduct predictedProduct();
}
