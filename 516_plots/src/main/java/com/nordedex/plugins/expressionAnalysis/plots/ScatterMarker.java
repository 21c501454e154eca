/*
 * Base for shaped scatter-plot markers, plus a registry of factories that create them. Each
 * subclass gives its outline through getShape, usually by calling a static builder. The registry
 * also calls that builder at the origin to get legend shapes. The registry maps a kind name to a
 * factory. The static initialiser fills it when the class loads, with one entry each for diamond,
 * square, circle, triangle and star. Circles use size 3 and the other kinds use 5.
 */
package com.nordedex.plugins.expressionAnalysis.plots;

import com.nordedex.components.ScatterplotPanel;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Map;

abstract class ScatterMarker extends ScatterplotPanel.DataPoint {
    public ScatterMarker(double x, double y, Color c, String id, double defaultSize) {
        super(x, y, c, id, defaultSize);
    }

    @Override
    abstract public Shape getShape(double defaultSize);

    static final String CIRCLE = "circle";
    static final String TRIANGLE = "triangle";
    private static final double DEFAULT_SIZE = 3.0;
    private static final String STAR = "star";
    private static final String SQUARE = "square";
    private static final String DIAMOND = "diamond";

    /**
     * Builds a regular polygon around the origin. The first vertex is defaultSize straight above,
     * with y growing downward. Each further vertex is 2π/nSides further round. The finished shape
     * is then translated to p.
     */
    public static Shape createPolygon(Point2D p, double defaultSize, int nSides) {
        double segmentAngle = 2 * Math.PI / nSides;
        double theta = -Math.PI / 2;
        Path2D path = new Path2D.Double();
        path.moveTo(0, -defaultSize);
        for (int i = 0; i < nSides; i++) {
            theta += segmentAngle;
            path.lineTo(Math.cos(theta) * defaultSize, Math.sin(theta) * defaultSize);
        }
        path.closePath();
        double x = p.getX();
        double y = p.getY();
        // With an odd side count, the top vertex sits size above the centre, but the bottom edge
        // is only size·cos(π/n) below it. Shifting down by half the difference centres the shape
        // vertically. For a triangle of size 5, the bottom edge is at 2.5, so the shift is
        // (5−2.5)/2 = 1.25 and the shape spans −3.75 to 3.75.
        if (nSides % 2 != 0) {//Odd number of sides.
            y += (defaultSize - Math.cos(Math.PI / nSides) * defaultSize) / 2;
        }
        return path.createTransformedShape(AffineTransform.getTranslateInstance(x, y));
    }

    /**
     * Keyed by the kind-name constants above and filled by the static block below.
     */
    static Map<String, MarkerFactory> markerFactories = new HashMap<String, MarkerFactory>();

    static {
        markerFactories.put(DIAMOND, new MarkerFactory() {
            public ScatterMarker createMarker(double x, double y, Color c, String id) {
                return new DiamondMarker(x, y, c, id, 5.0);
            }

            public Shape getLegendShape() {
                return DiamondMarker.createDiamond(new Point2D.Double(0, 0), 5.0);
            }
        });
        markerFactories.put(SQUARE, new MarkerFactory() {
            public ScatterMarker createMarker(double x, double y, Color c, String id) {
                return new SquareMarker(x, y, c, id, 5.0);
            }

            public Shape getLegendShape() {
                return SquareMarker.createSquare(new Point2D.Double(0, 0), 5.0);
            }
        });
        markerFactories.put(CIRCLE, new MarkerFactory() {
            public ScatterMarker createMarker(double x, double y, Color c, String id) {
                return new CircleMarker(x, y, c, id, DEFAULT_SIZE);
            }

            public Shape getLegendShape() {
                return CircleMarker.createCircle(new Point2D.Double(0, 0), ScatterMarker.DEFAULT_SIZE);
            }
        });
        markerFactories.put(TRIANGLE, new MarkerFactory() {
            public ScatterMarker createMarker(double x, double y, Color c, String id) {
                return new TriangleMarker(x, y, c, id, 5.0);
            }

            public Shape getLegendShape() {
                return ScatterMarker.createPolygon(new Point2D.Double(0, 0), 5.0, 3);
            }
        });
        markerFactories.put(STAR, new MarkerFactory() {
            public ScatterMarker createMarker(double x, double y, Color c, String id) {
                return new StarMarker(x, y, c, id, 5.0);
            }

            public Shape getLegendShape() {
                return StarMarker.createStar(new Point2D.Double(0, 0), 5.0);
            }
        });
    }

}
