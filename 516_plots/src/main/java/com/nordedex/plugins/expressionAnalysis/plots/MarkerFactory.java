/*
 * Creates markers of one kind and supplies that kind's legend shape.
 */
package com.nordedex.plugins.expressionAnalysis.plots;

import java.awt.Color;
import java.awt.Shape;

interface MarkerFactory {
    public ScatterMarker createMarker(double x, double y, Color c, String id);

    public Shape getLegendShape();
}
