/*
 * Builds shared MigLayout constraints with no outer insets and gaps of 8 both ways.
 */
package com.nordedex.plugins.cloud.ui;

import net.miginfocom.layout.LC;

public class LayoutConfig {
    public static LC createLayoutConfig() {
        return new LC().insets("0").gridGap("8", "8");
    }
}
