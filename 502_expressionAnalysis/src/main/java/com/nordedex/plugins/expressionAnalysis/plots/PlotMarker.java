/*
 * Base type for scatterplot markers, plus the polygon geometry and the shape registry that the
 * marker kinds share. Subclasses supply the outline through the abstract override. polygonShape
 * builds a regular polygon around a centre point. A static map, filled once when the class loads,
 * links each shape-name constant to a factory that makes a positioned marker and an outline of the
 * same size centred on the origin.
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

abstract class PlotMarker extends ScatterplotPanel.d {
    /**
     * Only the circle factory uses this radius; the diamond, square, triangle and star factories
     * pass 5.
     */
    private final static double DEFAULT_RADIUS = 3;

    /**
     * These names are the keys of factories; circle and triangle are visible to the package, the
     * other three only inside this class.
     */
    static final String CIRCLE_SHAPE = "circle";
    static final String TRIANGLE_SHAPE = "triangle";
    private static final String DIAMOND_SHAPE = "diamond";
    private static final String SQUARE_SHAPE = "square";
    private static final String STAR_SHAPE = "star";

    public PlotMarker(double x, double y, Color color, String label, double radius) {
        super(x, y, color, label, radius);
    }

    @Override
    public abstract Shape a(double radius);

    /**
     * Vertices lie on a circle of the given radius around the origin, starting straight above it
     * at angle -π/2 and turning 2π/facets per step, so the last step lands back on the first
     * vertex before the path closes; only then is the outline translated to the point.
     */
    public static Shape polygonShape(Point2D point2D, double radius, int facets) {
        double angleIncrement = 2 * Math.PI / facets;
        double angle = -Math.PI/2;
        Path2D polygon = new Path2D.Double();
        polygon.moveTo(0, -radius);
        for (int i = 0; i < facets; i++) {
            angle = angle + angleIncrement;
            polygon.lineTo(radius * Math.cos(angle), radius * Math.sin(angle));
        }
        polygon.closePath();
        double centerY = point2D.getY();
        // Odd-sided polygons are shifted down so they look vertically centred
        if (facets%2 != 0 ) {
            // An odd polygon spans from -radius to the apothem radius·cos(π/facets), so this shift
            // moves the middle of that span onto the point: a triangle of radius 5 spans -5 to
            // 2.5, giving (5 - 2.5)/2 = 1.25.
            centerY += (radius - Math.cos(Math.PI/facets)* radius)/2;
        }
        AffineTransform af = AffineTransform.getTranslateInstance(point2D.getX(), centerY);
        return polygon.createTransformedShape(af);
    }

    /**
     * Each factory returns a marker at data coordinates for plotting and an origin-centred outline
     * of matching size.
     */
    static Map<String, MarkerFactory> factories = new HashMap<>();
    static {
        factories.put(DIAMOND_SHAPE, new MarkerFactory() {
            @Override
            public PlotMarker createMarker(double xValue, double yValue, Color dotColor, String tooltip) {
                return new DiamondMarker(xValue, yValue, dotColor, tooltip, 5);
            }

            @Override
            public Shape createShape() {
                return DiamondMarker.diamondShape(new Point2D.Double(0, 0), 5);
            }
        });
        factories.put(SQUARE_SHAPE, new MarkerFactory() {
            @Override
            public PlotMarker createMarker(double xValue, double yValue, Color dotColor, String tooltip) {
                return new SquareMarker(xValue, yValue, dotColor, tooltip, 5);
            }

            @Override
            public Shape createShape() {
                return SquareMarker.squareShape(new Point2D.Double(0, 0), 5);
            }
        });
        factories.put(CIRCLE_SHAPE, new MarkerFactory() {
            @Override
            public PlotMarker createMarker(double xValue, double yValue, Color dotColor, String tooltip) {
                return new CircleMarker(xValue, yValue, dotColor, tooltip, DEFAULT_RADIUS);
            }

            @Override
            public Shape createShape() {
                return CircleMarker.circleShape(new Point2D.Double(0, 0), DEFAULT_RADIUS);
            }
        });
        // The triangle outline comes straight from polygonShape with 3 facets and radius 5.
        factories.put(TRIANGLE_SHAPE, new MarkerFactory() {
            @Override
            public PlotMarker createMarker(double xValue, double yValue, Color dotColor, String tooltip) {
                return new TriangleMarker(xValue, yValue, dotColor, tooltip, 5);
            }

            @Override
            public Shape createShape() {
                return PlotMarker.polygonShape(new Point2D.Double(0, 0), 5, 3);
            }
        });
        factories.put(STAR_SHAPE, new MarkerFactory() {
            @Override
            public PlotMarker createMarker(double xValue, double yValue, Color dotColor, String tooltip) {
                return new StarMarker(xValue, yValue, dotColor, tooltip, 5);
            }

            @Override
            public Shape createShape() {
                return StarMarker.starShape(new Point2D.Double(0, 0), 5);
            }
        });
    }
}
