package com.nordedex.plugins.luma.predictedproducts;

/**
 * A predicted product generated from a ds-DNA template
 */
sealed public interface PredictedProduct permits TerminatedPrediction, OrfPrediction, PlainPrediction {
    /**
     * @return The details about the product in one or more templates where the product forms.
     */
    ProductDetails getLocation();
}
