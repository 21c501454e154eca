/*
 * Maps a straight strip of sequence drawing onto a ring and draws on it. An x position becomes an
 * angle, measured clockwise from the top of the circle, equal to the fraction of getClipOriginX
 * that x lies past getOriginX. A y position becomes a distance inward from the outer radius,
 * shrunk when the strip is too tall for the circle. transformPoint2D and inverseTransformPoint
 * convert points in each direction, and buildPolygonPath turns shapes into paths whose equal-y
 * edges become true arcs; the fill and draw overrides go through it. Text, arrows and cursors are
 * drawn by translating to the mapped point and rotating by that angle, then restoring the
 * Graphics2D. No geometry is cached, so every call recomputes it from the superclass values.
 */
package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.plugins.sequenceviewer.graphics.ViewerUtils;
import com.nordedex.utilities.DimensionWithDoublePrecision;
import com.nordedex.utilities.TextDrawer;
import com.nordedex.utilities.TextMetrics;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

public class CursorRenderer extends SequenceViewerGraphicsTransformer {
    private static final double UNIT_SCALE = 1;
    /**
     * Extra height, in pixels, that fitDimension adds below the strip, capped at the strip's own
     * height.
     */
    private static final double BOTTOM_MARGIN = 25.0;
    /**
     * Smallest radius the ring may have, in pixels, however short the sequence's pixel length is.
     */
    private static final int MIN_RADIUS = 80;

    /**
     * Inverts circumference = 2πr and clamps the result to MIN_RADIUS. For example, 1000 pixels
     * gives about 159.2, while 300 pixels gives about 47.7 and is raised to 80.
     */
    private static double radiusForLength(double pixelCircumference) {
        double r = pixelCircumference / (Math.PI * 2);
        return r <= MIN_RADIUS ? MIN_RADIUS : r;
    }

    /**
     * getClipOriginX is the strip's pixel length, which wraps exactly once around the circle.
     */
    public double getRadius() {
        return radiusForLength(getClipOriginX());
    }

    /**
     * The result is not wrapped, so it is negative left of the origin and 1 or more after a full
     * turn. For example, with origin 100 and length 1000, x = 350 gives 0.25.
     */
    private double xToFraction(Point2D polyPoint) {
        return (polyPoint.getX() - getOriginX()) / getClipOriginX();
    }

    /** circular wrapping: 0.0 <= result < 1.0 */
    public double wrappedFraction(Point point) {
        double fraction = xToFraction(point);
        // Subtracting the floor also brings negative values into range: -0.25 - (-1) = 0.75.
        return fraction - Math.floor(fraction);
    }

    /**
     * Turns a strip point into screen coordinates. The angle starts at the top and runs clockwise,
     * because screen y grows downward and the code uses +sin for x and -cos for y. The distance
     * from the centre is the radius minus the scaled y. For example, a fraction of 0.25 with y = 0
     * lands radius pixels to the right of the centre, at centre height. The centre x is computed
     * as in getCentreX.
     */
    @Override
    public Point2D transformPoint2D(Point2D unscaledPolyPoint) {
        double radius = getRadius();
        double theta = xToFraction(unscaledPolyPoint) * (Math.PI * 2);

        double centreX = getOriginX() + getPageOffsetX() / 2;
        double centreY = getCentreY();
        double scaledY = unscaledPolyPoint.getY();
        double dr = radius - applyScale(scaledY);
        double x = centreX + Math.sin(theta) * dr;
        double y = centreY - Math.cos(theta) * dr;
        return new Point2D.Double(x, y);
    }

    /**
     * Fits the whole strip height between the centre and 25 pixels inside the outer edge. For
     * example, radius 200 with strip height 350 gives 175 / 350 = 0.5. When the strip already
     * fits, the factor is 1. The y argument does not affect the result.
     */
    private double shrinkFactor(double y) {
        if (getClipOriginY() > getRadius() - 25.0) {
            return (getRadius() - 25.0) / getClipOriginY();
        }
        return 1;
    }

    private double applyScale(double y) {
        return y * shrinkFactor(y);
    }

    /**
     * Exact inverse of applyScale. inverseTransformPoint uses it to get back the strip's y from a
     * screen distance.
     */
    private double unscale(double y) {
        return y / shrinkFactor(y);
    }

    @Override
    public Point transformPoint(final Point2D unscaledPolyPoint) {
        Point2D p = transformPoint2D(unscaledPolyPoint);

        // The casts truncate toward zero rather than round, so negative coordinates move toward
        // zero.
        return new Point((int) p.getX(), (int) p.getY());
    }

    public double getBaseRadius() {
        // Subtracts the full strip height, with no shrink factor applied.
        return getRadius() - getClipOriginY();
    }

    /**
     * Returns the vertical position of the circle centre in page coordinates. No origin is added.
     */
    public double getCentreY() {

        double r = getRadius();
        double off = r;
        double spare = getPageOffsetY() - (2 * r);
        // A page taller than the circle centres it vertically. For example, r = 100 on a page 300
        // high leaves 100 spare, so the centre is at 150.
        if(spare > 0) {
            off += spare / 2;
        } else if(getPageOffsetX() / 2 < r) {
            //we are wider than we are high. Therefore, it is possible that our centre is below our circle.
            double cX = getPageOffsetX() / 2;
            // Height above the centre at which the circle meets the page's left and right edges.
            double cY = Math.sqrt(r*r-cX*cX);
            double distanceOutOfView = (getRadius() - cY);//how high the center of the beginning/end of the circle is outside of the component

            double pY = getPageOffsetY() -30;
            // The centre moves down by half the smaller of two amounts: the room left under a
            // 30-pixel bottom allowance, and the page height minus the strip height. For example,
            // r = 200, a 300×300 page and a strip 50 high give cY ≈ 132.3. The first amount is 270
            // - 67.7 = 202.3, the second is 250, so the centre is at about 301.2. If neither
            // branch applies, the top of the circle touches y = 0.
            double delta = Math.min(pY-distanceOutOfView,getPageOffsetY()-getClipOriginY());
            if(delta > 0) {
                off += delta / 2;
            }
        }
        return off;
    }

    public double getCentreX() {
        return getOriginX() + getPageOffsetX() / 2;
    }

    /**
     * Reverses transformPoint2D. atan2(dx, -dy) measures the angle clockwise from straight up,
     * matching the forward mapping. The distance from the centre gives the scaled y back as radius
     * minus distance. For example, a point directly right of the centre, at radius - 10, gives
     * fraction 0.25 and strip y = 10 / shrinkFactor.
     */
    @Override
    public Point inverseTransformPoint(Point pt) {
        double radius = getRadius();
        double centreX = getCentreX();
        double centreY = getCentreY();
        double x = pt.x;
        double y = pt.y;
        double dx = x - centreX;
        double dy = y - centreY;

        double theta = Math.atan2(dx, -dy);
        if (theta < 0) {
            // Moves atan2's range of -π to π into 0 to 2π, so the fraction lies in 0 to 1.
            theta += Math.PI * 2;
        }
        double fraction = theta / (Math.PI * 2);
        double dr = Math.sqrt(dx * dx + dy * dy);

        double fakeX = getClipOriginX() * fraction;
        double fakeR = radius - dr;

        double polyX = fakeX + getOriginX();
        // Only one length is subtracted. This wraps positions pushed past the end by the origin
        // offset back to the start of the strip.
        if (polyX >= getClipOriginX()) {
            polyX -= getClipOriginX();
        }
        return new Point((int) polyX, (int) unscale(fakeR));
    }

    /**
     * The height is the strip height plus up to 25 pixels, but never more than the radius the
     * width implies. For example, width 1000 gives radius ≈ 159.2. Height 100 yields 125, but
     * height 200 yields 159 instead of 225.
     */
    @Override
    public Dimension fitDimension(Dimension clipSize, Dimension margin) {
        double width = clipSize.getWidth();
        double height = clipSize.getHeight();
        double useHeight = Math.min(height + Math.min(BOTTOM_MARGIN, height), radiusForLength(width));

        double marginWidth = margin.getWidth();
        return new Dimension((int) (width + marginWidth) - 1, (int) useHeight);
    }

    @Override
    public boolean fitsWithin(DimensionWithDoublePrecision clipSize, Dimension margin) {
        double width = clipSize.getWidth();
        double marginWidth = margin.getWidth();
        double height = margin.getHeight();
        // At the minimum radius the ring is reported as fitting whatever the margin. Otherwise its
        // diameter must be smaller than both margin sides.
        final double radius = radiusForLength(width);
        if(radius <= MIN_RADIUS) {
            return true;
        }
        return 2 * radius < marginWidth && 2 * radius < height;
    }

    /**
     * Only the width matters here; the margin is not read.
     */
    public boolean exceedsMinRadius(DimensionWithDoublePrecision clipSize, Dimension margin) {
        final double width = clipSize.getWidth();
        return radiusForLength(width) > MIN_RADIUS;
    }

    /**
     * A path built with its coordinates reduced by offsetX and offsetY. A caller that draws it
     * must translate the Graphics2D by the same amounts.
     */
    private static class OffsetShape {
        final Shape shape;
        final int offsetX;
        final int offsetY;

        private OffsetShape(Shape shape, int offsetX, int offsetY) {
            this.shape = shape;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }
    }

    /**
     * Turns a strip polygon into a screen path. When includeOffsets is set, each coordinate is
     * reduced by the floored minimum of the transformed vertices, and those minimums are returned
     * so the caller can translate back. With fewer than two points the polygon is returned
     * untransformed, with zero offsets.
     */
    private OffsetShape buildPolygonPath(Polygon toConvert, boolean includeOffsets) {
        Path2D circlePolygon = new Path2D.Double();

        int nPoints = toConvert.npoints;
        if (nPoints < 2) {
            return new OffsetShape(toConvert, 0, 0);
        }

        Point2D[] newPoints = new Point2D[nPoints];

        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        for (int i = 0; i < nPoints; i++) {
            int x = toConvert.xpoints[i];
            int y = toConvert.ypoints[i];
            Point2D p = transformPoint2D(new Point(x,y));
            newPoints[i] = p;
            int pX = (int) Math.floor(p.getX());
            int pY = (int) Math.floor(p.getY());

            minX = Math.min(minX, pX);
            minY = Math.min(minY, pY);
        }

        if (!includeOffsets) {
            minX = 0;
            minY = 0;
        }

        // Starting from the last vertex makes the first loop pass draw the closing edge, from the
        // last vertex to the first.
        Point lastPoint = new Point(toConvert.xpoints[nPoints - 1], toConvert.ypoints[nPoints - 1]);
        Point2D lastTransformedPoint = newPoints[nPoints - 1];
        circlePolygon.moveTo(lastTransformedPoint.getX() - minX, lastTransformedPoint.getY() - minY);

        double radius = getRadius();

        double centreX = getCentreX();
        double centreY = getCentreY();

        for (int i = 0; i < nPoints; i++) {
            int x = toConvert.xpoints[i];
            int y = toConvert.ypoints[i];
            Point p = new Point(x, y);
            Point2D p2d = newPoints[i];
            // An edge with both ends at the same strip y follows a circle around the centre. It is
            // drawn as an exact arc rather than a chord. Every other edge becomes a straight line
            // between the mapped ends.
            if (y == lastPoint.y) { //Horizontal line...

                //Remember that our radius is actually now radius-y0 (the str horizontal
                //line for dataY=0 becomes a circle with radius = radius - y0)

                double horizontalLineScaledRadius = radius - applyScale(y); //y == lastPoint.y

                double boxCornerX0 = centreX - horizontalLineScaledRadius;
                double boxCornerY0 = centreY - horizontalLineScaledRadius;

                double diameter = horizontalLineScaledRadius * 2;

                //Remember that our x coordinate maps clockwise, starting at start of sequence as 0,
                //but our angle is anticlockwise starting at 0, and a typical component starts drawing
                //a circular arc from the positive x axis (at 0 degrees)
                double startAngle = 90 - xToFraction(lastPoint) * 360;
                // Arc2D angles are in degrees, counter-clockwise from three o'clock, so a strip
                // fraction f becomes 90 - 360f. For example, f = 0 is 90° (top) and f = 0.25 is 0°
                // (right).
                double endAngle = 90 - xToFraction(p) * 360;
                // A forward edge gives a negative extent, so the arc runs clockwise. For example,
                // fractions 0.1 to 0.2 give 54° to 18°, an extent of -36°.
                double extentSize = endAngle - startAngle;

                Arc2D circleArc = new Arc2D.Double(boxCornerX0 - minX, boxCornerY0 - minY, diameter, diameter, startAngle, extentSize, Arc2D.OPEN);

                // connect = true joins the arc's start to the current point, so the path stays one
                // continuous outline.
                circlePolygon.append(circleArc, true);
            } else {
                circlePolygon.lineTo(p2d.getX() - minX, p2d.getY() - minY);
            }

            lastPoint = p;
        }

        circlePolygon.closePath();

        return new OffsetShape(circlePolygon, minX, minY);
    }

    @Override
    public void drawPolygon(Graphics2D g, final Polygon polygon) {
        renderPolygon(g, polygon, false);
    }

    @Override
    public void fillPolygon(Graphics2D g, final Polygon polygon) {
        renderPolygon(g, polygon, true);
    }

    /**
     * Shared by drawPolygon and fillPolygon. The path is built near the origin and drawn after
     * translating by its offsets. The previous transform is set back afterward.
     */
    private void renderPolygon(Graphics2D g, final Polygon polygon, boolean fill) {
        OffsetShape toRender = buildPolygonPath(polygon, true);

        final Object strokeControl = g.getRenderingHint(RenderingHints.KEY_STROKE_CONTROL);
        if (!ViewerUtils.isAntialiased(g)) {
            // Pure stroke control is used only while antialiasing is off. The previous hint is
            // restored after drawing, or the default if none was set.
            g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        }
        AffineTransform transformForDebugging = translateGraphics(g, toRender.offsetX, toRender.offsetY);

        if (fill) {
            g.fill(toRender.shape);
        } else {
            g.draw(toRender.shape);
        }

        if (!ViewerUtils.isAntialiased(g)) {
            g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, strokeControl != null ? strokeControl : RenderingHints.VALUE_STROKE_DEFAULT);
        }

        g.setTransform(transformForDebugging);
    }

    /**
     * Draws only one segment. When both ends share a y, the segment is the arc at that depth.
     * Otherwise it is a straight line between the two mapped ends.
     */
    @Override
    public void drawRect(Graphics2D g, int x0, final int y0, int x1, int y1) {

        if (y0 == y1) {
            // Despite its name, this holds the scaled y. The arc's radius is radius minus this
            // value.
            double horizontalLineScaledRadius = applyScale(y0);

            double radius = getRadius();

            //Remember that our x coordinate maps clockwise, starting at start of sequence as 0,
            //but our angle is anticlockwise starting at 0, and a typical component starts drawing
            //a circular arc from the positive x axis (at 0 degrees)

            double centreX = getCentreX();
            double centreY = getCentreY();

            double boxCornerX0 = centreX - (radius - horizontalLineScaledRadius);
            double boxCornerY0 = centreY - (radius - horizontalLineScaledRadius);
            double diameter = (radius - horizontalLineScaledRadius) * 2;

            // Only x matters here, because xToFraction ignores the y of these points.
            Point2D starPoint = new Point2D.Double(x0, horizontalLineScaledRadius);
            Point2D endPoint = new Point2D.Double(x1, horizontalLineScaledRadius);

            double startAngle = 90 - xToFraction(starPoint) * 360;
            double endAngle = 90 - xToFraction(endPoint) * 360;
            double extentSize = endAngle - startAngle;

            g.draw(new Arc2D.Double(boxCornerX0, boxCornerY0, diameter, diameter, startAngle, extentSize, Arc2D.OPEN));
        } else {
            Point2D p0 = transformPoint2D(new Point(x0, y0));
            Point2D p1 = transformPoint2D(new Point(x1, y1));

            Line2D rect = new Line2D.Double(p0.getX(), p0.getY(), p1.getX(), p1.getY());
            g.draw(rect);
        }
    }

    private AffineTransform pivotTransform(int x, int y) {
        AffineTransform affineTransform = new AffineTransform();
        affineTransform.translate(x, y);
        affineTransform.scale(1, 1);
        affineTransform.translate(-x, -y);

        return affineTransform;
    }

    @Override
    public void drawScaledString(Graphics2D g, String s, int x, int yBase, double xScale, double yScale) {
        Font font = g.getFont();
        // Text is skipped when the strip has been squeezed to under half its height.
        final double shrinkFactor = shrinkFactor(yBase);
        if(shrinkFactor < 0.5) {
            return;
        }

        if (s.length() < 1) {
            return;
        } //nothing to draw

        int stringWidth = TextMetrics.stringWidth(s, font, g);
        final int stringAscent = (int) TextMetrics.getAscent(g, font);
        // The string is centred on x; the layout starts half its width to the left.
        int startX = x - stringWidth / 2 - 1;

        double totalWidthAdvance = 0.0;

        FontMetrics fontMetrics = g.getFontMetrics();
        FontMetrics fontMetricsForNonASCIIChars = g.getFontMetrics(TextMetrics.getFallbackFont(font));

        AffineTransform affT = g.getTransform();

        double startRot = xToFraction(new Point(x, yBase)) * Math.PI * 2;
        // Brings the angle into -π to π, so a test against ±π/2 can tell the upper half of the
        // ring from the lower half.
        while (startRot > Math.PI) {
            startRot -= Math.PI * 2;
        }
        while (startRot < -Math.PI) {
            startRot += Math.PI * 2;
        }

        // text on the lower half of the circle is reversed and turned half a circle
        boolean rotate = startRot > (Math.PI / 2) || startRot < -(Math.PI / 2);

        if (rotate) {
            // On the lower half, the characters are laid out in reverse order and each glyph is
            // turned an extra π, so the text reads upright.
            s = CharSequenceUtilities.reverse(s).toString();

            x++;

            // per font size baseline adjustments for reversed text
            int fontSize = g.getFont().getSize();
            if (fontSize == 18 || fontSize == 21 || fontSize == 23 || fontSize == 24 || fontSize == 26 || fontSize == 27 || fontSize == 29) {
                yBase++;
            }

            if (fontSize == 17 || fontSize  == 20 || fontSize == 30) {
                yBase += 2;
            }

            if (fontSize == 12) {
                yBase--;
            }
        }

        char[] chars = s.toCharArray();

        // The average ratio between a character's mapped chord length and its width at the
        // baseline. It tells how much text is squeezed on smaller inner rings. For example, a
        // 10-pixel glyph spanning 8 screen pixels contributes 0.8. The value is capped at 1, so
        // text is never enlarged. Each character is measured at the same x.
        double magnification = 0.0;
        for (char c : chars) {
            int w = font.canDisplay(c) ? fontMetrics.charWidth(c) : fontMetricsForNonASCIIChars.charWidth(c);

            Point2D rect = new Point(x, yBase);
            Point2D p0 = transformPoint2D(rect);
            Point2D end = new Point(x + w, yBase);
            Point2D p1 = transformPoint2D(end);
            magnification += p0.distance(p1) / w;
        }
        magnification /= s.length();
        if (magnification > 1) {
            magnification = 1;
        }

        for (char c : chars) {
            String s2 = "" + c;

            int w = font.canDisplay(c) ? fontMetrics.charWidth(c) : fontMetricsForNonASCIIChars.charWidth(c);

            int xOffset = startX + (int) totalWidthAdvance;
            if (rotate) {
                // A glyph turned by π extends back from its origin, so its anchor is moved to the
                // glyph's right end.
                xOffset += w;
            }


            double startRot2 = xToFraction(new Point(xOffset, yBase)) * Math.PI * 2;
            if (rotate) {
                startRot2 += Math.PI;
            }

            // below HIGH quality the rotation is rounded to discrete steps
            final long roundedSteps;
            if(getQuality() != Quality.HIGH) {
                double ROTATION_INCREMENT = getQuality() == Quality.LOW ? 5 : 50;
                // Below HIGH quality the angle snaps to steps of 1/5 radian (LOW) or 1/50 radian.
                // For example, 0.734 rad at 50 steps becomes round(36.7) / 50 = 0.74.
                roundedSteps = Math.round(ROTATION_INCREMENT * startRot2);
                startRot2 = roundedSteps / ROTATION_INCREMENT;
            }

            Point newStart = new Point(xOffset, yBase);
            Point2D transformedNewStart = transformPoint2D(newStart);
            totalWidthAdvance += w;

            // This translation is undone by the setTransform at the end of each character, which
            // also clears any rotation or scale applied to the graphics.
            g.translate(transformedNewStart.getX(), transformedNewStart.getY());
            try{
                final Object val = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
                // With antialiasing on, glyph outlines are transformed and filled. Otherwise the
                // Graphics2D itself is rotated and scaled, and the character is drawn at the
                // ascent so its top sits at the mapped point.
                if(val == RenderingHints.VALUE_ANTIALIAS_ON) {
                    AffineTransform glyphTransform = new AffineTransform();
                    glyphTransform.rotate(startRot2);
                    if (magnification < 1) {
                        glyphTransform.scale(xScale * magnification, yScale*shrinkFactor);
                    } else if (xScale != 1 || yScale != 1) {
                        glyphTransform.scale(xScale, yScale);
                    }
                    final List<Shape> shapes = (List<Shape>) (List) TextMetrics.getGlyphShapes(g.getFontRenderContext(), g.getFont(), c);
                    for(Shape glyphShape : shapes) {
                        g.fill(glyphTransform.createTransformedShape(glyphShape));
                    }

                } else {

                    g.rotate(startRot2);
                    if (magnification < 1) {
                        g.scale(xScale * magnification, yScale*shrinkFactor);
                    } else if (xScale != 1 || yScale != 1) {
                        g.scale(xScale, yScale);
                    }

                    TextMetrics.drawString(g, s2, 0, stringAscent);
                }
            } catch (InternalError ie) {
                DebugLog.warning("error drawing " + s2);
            }

            g.setTransform(affT);
        }
    }

    @Override
    public void fillRect(Graphics2D g, int x, int y, int width, int height) {
        // The four corners go through fillPolygon, so the top and bottom edges become arcs and the
        // sides become straight lines.
        Polygon square = new Polygon();
        square.addPoint(x, y);
        square.addPoint(x + width, y);
        square.addPoint(x + width, y + height);
        square.addPoint(x, y + height);
        fillPolygon(g, square);
    }

    @Override
    public void drawOval(Graphics2D g, int x, int y, int width, int height) {
        // Outlines the box as a mapped polygon, in the same way fillRect fills it.
        Polygon square = new Polygon();
        square.addPoint(x, y);
        square.addPoint(x + width, y);
        square.addPoint(x + width, y + height);
        square.addPoint(x, y + height);
        drawPolygon(g, square);
    }

    @Override
    public void drawOutlinedShape(Graphics2D g, int x, int y, int w, int h, int arcwidth, int archeight) {
        Polygon p = createBeveledPolygon(x, y, w, h, arcwidth, archeight);
        drawPolygon(g, p);
    }

    @Override
    public void fillOutlinedShape(Graphics2D g, int x, int y, int width, int height, int arcwidth, int archeight) {
        Polygon p = createBeveledPolygon(x, y, width, height, arcwidth, archeight);
        fillPolygon(g, p);
    }

    @Override
    public void fillRoundRect(Graphics2D g, int x, int y, int width, int height) {
        // Outlines the bevelled square through drawPolygon; fillOval fills the same shape.
        Polygon p = createBeveledSquare(x, y, width, height);
        drawPolygon(g, p);
    }

    @Override
    public void fillOval(Graphics2D g, int x, int y, int width, int height) {
        Polygon p = createBeveledSquare(x, y, width, height);
        fillPolygon(g, p);
    }

    @Override
    public void drawTransformedPolyline(Graphics2D g, int[] xPoints, int[] yPoints, int nPoints) {
        int start = 0;
        drawPolylineSegments(g, start, xPoints, yPoints, nPoints);
    }

    /**
     * Writes screen coordinates back into the caller's xPoints and yPoints, packed from index 0 of
     * the current run. When two neighbouring entries share a y, the arc is drawn through drawRect,
     * the run so far is drawn as a polyline, and a new run starts at the next index. The final
     * call draws whatever run remains.
     */
    private void drawPolylineSegments(Graphics2D g, int start, int[] xPoints, int[] yPoints, int nPoints) {
        for (int i = start; i < nPoints; i++) {
            Point p = new Point(xPoints[i], yPoints[i]);
            Point transformed = transformPoint(p);
            xPoints[i-start] = transformed.x;
            yPoints[i-start] = transformed.y;
            if (i < nPoints-1) {
                if (yPoints[i] == yPoints[i+1]) {
                    drawRect(g, p.x, p.y, xPoints[i+1], yPoints[i+1]);
                    g.drawPolyline(xPoints, yPoints, i-start+1);
                    start = i+1;
                }
            }
        }
        g.drawPolyline(xPoints, yPoints, nPoints-start);
    }

    /**
     * Returns the strip-space rectangles that cover the visible screen rectangle. If the circle's
     * diameter is no larger than the view's bottom or width, the whole strip is returned.
     */
    @Override
    public List<Rectangle> getSubRectangles(Rectangle y2000, boolean topToCentre) {
        List<Rectangle> result = new ArrayList<Rectangle>();
        int height = y2000.height;
        int clipHeight = getClipOriginY();

        if ((2*getRadius()) <= y2000.y + height || (2*getRadius()) <= y2000.width) {
            //I reckon we may as well just paint the whole lot...
            result.add(new Rectangle(0, 0, getClipOriginX(), clipHeight));
        } else {
            double width = getPageOffsetX()/2.0;
            double radius = topToCentre ? getRadius() : getRadius() - clipHeight; //topToCentre as outer = radius
            // Height above the centre at which a circle, of the outer radius or the strip's inner
            // radius, meets the page's side edges.
            double innerYCoordinate = Math.sqrt(radius * radius - width * width);
            double centreOffset = innerYCoordinate - (getCentreY() - (y2000.y + y2000.height));
            // Floor on the outer circle and ceil on the inner one round toward the wider span.
            // Negative offsets are clamped to 0.
            int absoluteCentreOffset = (int) (topToCentre ? Math.floor(centreOffset) : Math.ceil(centreOffset));
            if (absoluteCentreOffset < 0) {
                absoluteCentreOffset = 0;
            }
            Point p0 = new Point(y2000.x, y2000.y + height - absoluteCentreOffset);
            Point p1 = new Point(y2000.x + y2000.width, y2000.y + height - absoluteCentreOffset);
            Point p0i = this.inverseTransformPoint(p0);
            Point p1i = this.inverseTransformPoint(p1);

            // When the left end maps to a smaller strip x than the right end, one rectangle covers
            // the range. Otherwise the view spans the join at x = 0, and two rectangles cover both
            // sides of it.
            if (p0i.x < p1i.x) { //Normal...
                result.add(new Rectangle(p0i.x, 0, p1i.x - p0i.x, clipHeight));
            } else {
                result.add(new Rectangle(0, 0, p1i.x, clipHeight));
                result.add(new Rectangle(p0i.x, 0, getClipOriginX() - p0i.x, clipHeight));
            }
        }

        return result;
    }

    @Override
    public void drawTextAt(Graphics2D g, String text, int x, int y, int width, int height, boolean rendererOption, boolean unusedOption) {

        AffineTransform current = g.getTransform();
        TextDrawer strategyTrue = selectTextRenderer(true);

        //the text is centred on the transformed midpoint of its box and rotated to follow the circle
        final int distance = (int) transformPoint(new Point(x, y + height)).distance(transformPoint(new Point(x + width, y + height)));
        final Point middle = new Point(x + width / 2, y + height / 2);
        double angleRadians = xToFraction(middle) * 2 * Math.PI;

        Point p0 = transformPoint(middle);
        g.translate(p0.x, p0.y);

        g.rotate(angleRadians);

        strategyTrue.drawText(g, text, g.getColor(), -distance / 2, -height / 2, distance, height, rendererOption);

        g.setTransform(current);
    }

    @Override
    public int calcRequiredWidth(Dimension d, Options options) {
        return 1;
    }

    /**
     * With a model rectangle, the scale fits that rectangle into the visible area and never
     * enlarges. Without one, the larger of the diameter and the smaller page side is fitted into
     * the smaller visible side. For example, diameter 400 on a 300×500 page in an 800×600 view
     * gives 600 / 400 = 1.5.
     */
    @Override
    public AffineTransform getTransformFor(Rectangle resolutionBetweenModelAndDraw, Rectangle2D usableVisibleArea) {

        AffineTransform transform = new AffineTransform();

        final double scaleFactor;
        if(resolutionBetweenModelAndDraw != null) {
            final double widthFactor = usableVisibleArea.getWidth() / resolutionBetweenModelAndDraw.getWidth();
            final double heightFactor = usableVisibleArea.getHeight() / resolutionBetweenModelAndDraw.getHeight();
            scaleFactor = Math.min(1, Math.min(widthFactor, heightFactor));
        } else {
            double minDimension = Math.min(getPageOffsetX(), getPageOffsetY());
            double maxDimension = getRadius() * 2;
            if(maxDimension < minDimension) {
                maxDimension = minDimension;
            }
            final double minVisibleDimension = Math.min(usableVisibleArea.getWidth(), usableVisibleArea.getHeight());
            scaleFactor = minVisibleDimension/maxDimension;
        }

        double xCoordOfCircleCenter = getOriginX() + getPageOffsetX()/2;
        double yCoordOfCircleCenter = getCentreY();

        if(resolutionBetweenModelAndDraw != null) {
            yCoordOfCircleCenter = resolutionBetweenModelAndDraw.y + resolutionBetweenModelAndDraw.height/2;
        }

        // Applied to points in reverse order: the circle centre is moved to the origin, scaled,
        // and then moved to the middle of the visible area.
        transform.translate(usableVisibleArea.getX() + usableVisibleArea.getWidth()/2.0, usableVisibleArea.getY() + usableVisibleArea.getHeight()/2.0);
        transform.scale(scaleFactor, scaleFactor);
        transform.translate(-xCoordOfCircleCenter, -yCoordOfCircleCenter);

        return transform;
    }

    @Override
    public int getPreferredHeight() {
        return 0;
    }

    @Override
    public int getRowHeight(int y0) {
        return y0;
    }

    @Override
    public void clipRect(Graphics2D g, int x, int y, int width, int height) {
        Polygon p = new Polygon();
        p.addPoint(x, y);
        p.addPoint(x + width, y);
        p.addPoint(x + width, y + height);
        p.addPoint(x, y + height);

        // No offsets are used here, because the clip is applied to the untranslated Graphics2D.
        Shape shape = buildPolygonPath(p, false).shape;
        g.clip(shape);
    }

    /**
     * Finds the smallest strip x visible in vis, at depth y1. dx is the distance from the centre
     * to the view's left edge, and dr is the ring's radius at y1. If the ring reaches the left
     * edge, the crossing lies asin(dx/dr) counter-clockwise of the top. For example, dx = 100 and
     * dr = 200 give -1/12 of a turn, which is -100 + origin for a length of 1200. Otherwise the
     * crossing with the bottom edge is used, a further quarter turn round. If neither exists,
     * Integer.MIN_VALUE is returned.
     */
    @Override
    public int getIndexAtX(double unscaledY1, double y0, Rectangle vis) {
        double y1 = applyScale(unscaledY1);
        double bottomY = applyScale(y0);

        int toReturn = Integer.MIN_VALUE;
        double centreX = getCentreX();
        double centreY = getCentreY();
        final double dx = centreX - (vis.x);
        final double dy = vis.y + vis.height - centreY;
        final double dr = getRadius() - y1;

        if(dr <= 0 || dx <= 0) {
            DebugLog.error("Should not happen: getMinimumVisibleX y1=" + y1 + " dx=" + dx + " dr=" + dr + " centreX=" + centreX + " centreY=" + centreY + " vis=" + vis);
            return Integer.MIN_VALUE;
        }

        if (dx <= dr) { //i.e. we don't cross the y axis of our circle.
            toReturn = (int) ((-Math.asin(( dx)/dr) / (Math.PI * 2)) * getClipOriginX() + getOriginX());
        } else if (dy > 0 && dy <= dr) {
            toReturn = (int) (((-Math.asin((dy)/dr) - (Math.PI / 2)) / (Math.PI * 2)) * getClipOriginX() + getOriginX());
        }
        toReturn = Math.max(toReturn, Integer.MIN_VALUE);
        return toReturn;
    }

    /**
     * The mirror image of getIndexAtX. It uses the view's right edge and clockwise angles to find
     * the largest visible strip x. With dx = 100, dr = 200 and length 1200, it gives +100 from the
     * origin.
     */
    @Override
    public int getIndexAtY(double unscaledY1, double y0, Rectangle vis) {
        double y1 =applyScale(unscaledY1);
        double bottomY = applyScale(y0);

        int toReturn = Integer.MAX_VALUE;
        double centreX =  getCentreX();
        double centreY = getCentreY();

        final double dx = vis.x+vis.width - (centreX);
        final double dy = vis.y + vis.height - centreY;
        final double dr = getRadius() - y1;

        if(dr <= 0 || dx <= 0) {
            DebugLog.error("Should not happen: getMaximumVisibleX y1=" + y1 + " dx=" + dx + " dr=" + dr + " centreX=" + centreX + " centreY=" + centreY + " vis=" + vis);
            return Integer.MAX_VALUE;
        }

        if (dx <= dr) { //i.e. we don't cross the y axis of our circle.
            toReturn = (int) ((Math.asin(( dx)/dr) / (Math.PI * 2)) * getClipOriginX() + getOriginX());
        } else if (dy > 0 && dy <= dr) {
            toReturn = (int) (((Math.asin((dy)/dr) + (Math.PI / 2)) / (Math.PI * 2)) * getClipOriginX() + getOriginX());
        }
        toReturn = Math.min(toReturn, Integer.MAX_VALUE);
        return toReturn;
    }

    /**
     * Returns the rightmost screen x of the span from x0 to x1 at depth y. If the span passes the
     * quarter turn, the ring's own rightmost point at radius minus y is that extreme, even though
     * neither end reaches it. Otherwise the larger mapped end x is used.
     */
    public double getStartX(int x0, int x1, int y) {
        int smallerX = Math.min(x0, x1);
        int biggerX = Math.max(x0, x1);
        Point leftEnd = new Point(smallerX, y);
        Point rightEnd = new Point(biggerX, y);

        double leftFraction = wrappedFraction(leftEnd);
        double rightFraction = wrappedFraction(rightEnd);
        boolean selectionCrossesStartWrap = crossesBoundary(leftFraction, rightFraction, 0.25);
        if(selectionCrossesStartWrap) {
            return getCentreX() + getRadius() - y; //image start
        } else {
           double p1 = transformPoint2D(leftEnd).getX();
           double p2 = transformPoint2D(rightEnd).getX();
           return Math.max(p1,p2);
        }
    }

    public double getEndX(int x0, int x1, int y) {
        int smallerX = Math.min(x0, x1);
        int biggerX = Math.max(x0, x1);
        Point leftEnd = new Point(smallerX, y);
        Point rightEnd = new Point(biggerX, y);

        double leftFraction = wrappedFraction(leftEnd);
        double rightFraction = wrappedFraction(rightEnd);
        // The three-quarter turn is the ring's leftmost point, so spans crossing it return centre
        // minus the ring radius at y.
        boolean selectionCrossesSeam = crossesBoundary(leftFraction, rightFraction, 0.75);
        if(selectionCrossesSeam) {
            return getCentreX() - getRadius() + y; //image end
        } else {
            double p1 = transformPoint2D(leftEnd).getX();
            double p2 = transformPoint2D(rightEnd).getX();
            return Math.min(p1,p2); //"min" not "max"
        }
    }

    /**
     * Tests whether going forward from leftFraction to rightFraction passes threshold. When left ≥
     * right, the span wraps through 0, so it passes when both ends lie on the same side of the
     * threshold. For example, 0.9 to 0.3 with threshold 0.25 is true, but 0.9 to 0.1 is false.
     * Equal fractions count as a full turn.
     */
    private static boolean crossesBoundary(final double leftFraction, final double rightFraction, final double threshold) {
        if(leftFraction < rightFraction) {
            if (leftFraction < threshold && rightFraction > threshold) {
                return true;
            }
        } else {
            if (leftFraction < threshold && rightFraction < threshold) {
                return true;
            } else if (leftFraction > threshold && rightFraction > threshold) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean requiresWholePixelCoordinates() {
        return true;
    }

    @Override
    public void onPointSelected(Point originPoint) {
        // Passes the chosen strip x to setOrigin, with y set to 0.
        setOrigin(originPoint.x, 0);
    }

    @Override
    public Point getCentrePoint(Rectangle viewRect) {
        // Finds the strip point under the view's horizontal centre at screen y 0.
        return inverseTransformPoint(new Point((int) viewRect.getCenterX(), 0));
    }

    @Override
    public boolean usesSelectionRectangle() {
        return true;
    }

    /**
     * Draws the first 10 arrow points at the mapped position, turned to follow the ring: white
     * fill, then black outline, with antialiasing on. Angles within 0.01 radian of a full turn are
     * left unrotated.
     */
    private void drawEmbossedPolygon(Graphics2D g, int xPoint, int yPoint, int[] xpoints, int[] ypoints) {
        Point p = new Point(xPoint, yPoint);
        Point2D p2D = transformPoint(p);
        double theta = xToFraction(p) * Math.PI * 2;

        Boolean anti = GuiUtilities.setAntialiasing(g, true);
        AffineTransform origTransform = g.getTransform();
        g.translate(p2D.getX(), p2D.getY());
        if((theta > 0.01 && theta < Math.PI * 2 - 0.01) || (theta<-0.01 && theta > -Math.PI * 2 + 0.01)) {
            g.rotate(theta);
        }

        Polygon fronty = new Polygon(xpoints, ypoints, 10);

        g.setColor(Color.white);
        g.fillPolygon(fronty);
        g.setColor(Color.black);
        g.drawPolygon(fronty);

        //done
        g.setTransform(origTransform);
        GuiUtilities.setAntialiasing(g, anti);
    }

    /**
     * theta is given in turns. It is converted to radians and brought into 0 to 2π. The bold shape
     * is filled white without antialiasing, then the forward shape is outlined in black with
     * antialiasing, both after scaling.
     */
    public static void drawArrow(Graphics2D g, double xPoint, double yPoint, double theta, double scale) {
        AffineTransform origTransform = g.getTransform();
        g.translate(xPoint, yPoint);

        theta *= Math.PI * 2;
        while(theta < 0) {
            theta += Math.PI * 2;
        }
        while(theta >= Math.PI * 2) {
            theta -= Math.PI * 2;
        }

        if(theta > 0.01 && theta < Math.PI * 2 - 0.01) {
            g.rotate(theta);
        }
        Polygon outy = new Polygon(boldArrowXs, boldArrowYs, forwardArrowXs.length);
        Polygon fronty = new Polygon(forwardArrowXs, forwardArrowYs, forwardArrowXs.length);
        g.scale(scale, scale);

        Boolean anti = GuiUtilities.setAntialiasing(g, false);
        g.setColor(Color.white);
        g.fillPolygon(outy);

        GuiUtilities.setAntialiasing(g, true);
        g.setColor(Color.black);
        g.drawPolygon(fronty);

        //done
        g.setTransform(origTransform);
        GuiUtilities.setAntialiasing(g, anti);
    }

    @Override
    public void drawForwardArrow(Graphics2D g, int xPoint, int yPoint) {
        drawEmbossedPolygon(g, xPoint, yPoint, forwardArrowXs, forwardArrowYs);
    }

    @Override
    public void drawBackArrow(Graphics2D g, int xPoint, int yPoint) {
        // Swapping the coordinate arrays reflects the forward arrow across the line x = y.
        drawEmbossedPolygon(g, xPoint, yPoint, forwardArrowYs, forwardArrowXs);
    }

    /**
     * Draws an I-beam at the mapped point: white strokes one pixel off, under black ones, so it
     * shows on any background. It is undone by reversing the rotation and translation rather than
     * by saving the transform.
     */
    @Override
    public void drawCursor(Graphics2D g, int x, int y) {
        Point p = new Point(x, y);
        Point2D p2D = transformPoint(p);
        double theta = xToFraction(p) * Math.PI * 2;

        Boolean anti = GuiUtilities.setAntialiasing(g, true);
        g.translate(p2D.getX(), p2D.getY());
        if((theta > 0.01 && theta < Math.PI * 2 - 0.01) || (theta<-0.01 && theta > -Math.PI * 2 + 0.01)) {
            g.rotate(theta);
        }

        g.setColor(Color.white);
        g.draw(new Line2D.Double(-1, -7, -1, 7));
        g.draw(new Line2D.Double(-4, -8, -2, -8));
        g.draw(new Line2D.Double(0, -8, 2, -8));
        g.draw(new Line2D.Double(-4, 8, -2, 8));
        g.draw(new Line2D.Double(0, 8, 2, 8));
        g.setColor(Color.black);
        g.draw(new Line2D.Double(0, -8, 0, 6));
        g.draw(new Line2D.Double(-3, -9, -1, -9));
        g.draw(new Line2D.Double(1, -9, 3, -9));
        g.draw(new Line2D.Double(-3, 7, -1, 7));
        g.draw(new Line2D.Double(1, 7, 3, 7));


        //done
        g.rotate(-theta);
        g.translate(-p2D.getX(), -p2D.getY());

        GuiUtilities.setAntialiasing(g, anti);
    }

    /**
     * theta is in turns, and the angle is not normalised here. Part sizes come from size; for
     * example, 64 gives line width 4, half-size 32, bar half-widths of 12 and vertical reaches of
     * 28 and 24. Wide white strokes are drawn first, then thinner black ones over them.
     */
    public static void drawCrosshair(Graphics2D g, double x2D, double y2D, double theta, int size) {
        theta *= Math.PI * 2;

        g.translate(x2D, y2D);

        if((theta > 0.01 && theta < Math.PI * 2 - 0.01) || (theta<-0.01 && theta > -Math.PI * 2 + 0.01)) {
            g.rotate(theta);
        }

        int gridLineLength = size/16;
        int halfSize = size/2;
        int diagOrthSize = halfSize/2 - gridLineLength;
        int circleXSize = halfSize - gridLineLength;
        int circleYSize = circleXSize - gridLineLength;


        Boolean anti = GuiUtilities.setAntialiasing(g, false);

        Stroke original = g.getStroke();
        g.setColor(Color.white);

        g.setStroke(new BasicStroke(gridLineLength * 2));
        g.draw(new Line2D.Double(0, -circleXSize, 0, circleYSize));
        g.draw(new Line2D.Double(-diagOrthSize, -halfSize, -gridLineLength, -halfSize));
        g.draw(new Line2D.Double(gridLineLength, -halfSize, diagOrthSize, -halfSize));
        g.draw(new Line2D.Double(-diagOrthSize, circleXSize, -gridLineLength, circleXSize));
        g.draw(new Line2D.Double(gridLineLength, circleXSize, diagOrthSize, circleXSize));

        g.setStroke(new BasicStroke(gridLineLength));
        GuiUtilities.setAntialiasing(g, true);

        g.setColor(Color.black);
        g.draw(new Line2D.Double(0, -circleXSize, 0, circleYSize));
        g.draw(new Line2D.Double(-diagOrthSize, -halfSize, -gridLineLength, -halfSize));
        g.draw(new Line2D.Double(gridLineLength, -halfSize, diagOrthSize, -halfSize));
        g.draw(new Line2D.Double(-diagOrthSize, circleXSize, -gridLineLength, circleXSize));
        g.draw(new Line2D.Double(gridLineLength, circleXSize, diagOrthSize, circleXSize));


        g.rotate(-theta);
        g.translate(-x2D, -y2D);

        g.setStroke(original);
        GuiUtilities.setAntialiasing(g, anti);
    }

    /**
     * Fills the shape at the mapped point, rotated to the ring's angle there. With
     * forcePointUpwards, shapes on the lower half are turned an extra π, as text is. For example,
     * a fraction of 0.5 gives π, which becomes 2π.
     */
    @Override
    public void fillTranslatedShape(Graphics2D g, double xPointIn, double yPointIn, Shape shape, boolean forcePointUpwards) {
        AffineTransform at = new AffineTransform();

        Point2D.Double p = new Point2D.Double(xPointIn, yPointIn);
        double theta = xToFraction(p) * Math.PI * 2;
        if(forcePointUpwards) {
            while (theta > Math.PI) {
                theta -= Math.PI * 2;
            }
            while (theta < -Math.PI) {
                theta += Math.PI * 2;
            }

            if (theta > Math.PI / 2 || theta < -Math.PI / 2) {
                theta += Math.PI;
            }
        }

        Point2D p2D = transformPoint2D(p);

        at.translate(p2D.getX(), p2D.getY());
        at.rotate(theta);

        final Shape transformedShape = at.createTransformedShape(shape);
        g.fill(transformedShape);
    }

}
