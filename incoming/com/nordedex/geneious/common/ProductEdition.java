package com.nordedex.geneious.common;

/**
 * Facts about the edition of the product that is running.
 */
public final class ProductEdition {
    private ProductEdition() {
    }

    /**
     * @return false: every edition of this product checks its license
     */
    public static boolean isLicensingDisabled() {
        return false;
    }
}
