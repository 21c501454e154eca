/*
 * Sealed set of product sources, each exposing its product details.
 */
package com.nordedex.plugins.luma.predictedproducts;

public sealed interface ProductSource permits TranslationProduct, ForwardProduct, ReverseProduct {
    ProductDetails getDetails();
}
