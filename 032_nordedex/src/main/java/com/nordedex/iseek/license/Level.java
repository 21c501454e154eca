/*
 * Defines license levels whose toString returns a stored description; Standard and Pro both take
 * ProductInfo.getProductName(), so both print the same text.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.common.ProductInfo;

/**
 * Represents the possible levels of a license.
 *
 */
enum Level {
    Standard(ProductInfo.getProductName()),
    Pro(ProductInfo.getProductName());
    private final String description;

    Level(String description) {
        this.description = description;
    }

    public String toString() {
        return description;
    }
}
