/*
 * Maps the sequence viewer's linear layout onto a ring. A linear x becomes a clockwise angle from
 * the top, measured as a fraction of getPixelOffsetX(). A linear y becomes a depth subtracted from
 * the radius, compressed so the deepest row stays clear of the centre. transformPoint2D is the
 * forward mapping and transformIntPoint its undistorted inverse; the drawing overrides route
 * through them, turning same-row edges into true arcs and other edges into short subdivided
 * segments. Optional elliptical distortion and a wobbling, animatable radius alter only the
 * forward mapping, while getClipRegions, findIndex and findOffset turn a screen area back into
 * linear x limits.
 */
package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.helpers.AnnotationSequenceHelper;
import com.nordedex.plugins.sequenceviewer.controls.SequenceViewerEasterEggOptions;
import com.nordedex.utilities.TextMetrics;
import com.nordedex.utilities.DimensionWithDoublePrecision;
import com.nordedex.utilities.TextRenderer;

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

public class CircularGraphicsTransformer extends SequenceViewerGraphicsTransformer {
    
    private static final double UNIT = 1.0;
    
    // minimum distance in pixels between the innermost row and the centre of the circle
    private static final double MARGIN_PX = 25.0;

    // smallest radius in pixels
    private static final int MIN_RADIUS = 80;

    /**
     * Treats the argument as a circumference, so r = c / (2π), with MIN_RADIUS as a floor. For
     * example, c = 1000 gives about 159.15, while c = 300 gives 47.7 and is raised to 80.
     */
    private static double radiusFromCircumference(double circumference) {
        double r = (circumference / Math.PI / 2.0);
        if(r <= MIN_RADIUS) {
            r = MIN_RADIUS;
        }
        return r;
    }

    /**
     * Stays null until distortion is first enabled. getAngleFraction only dereferences it while
     * distortion is on, and applyEasterEggOptions, setPixelOffset and setMargin each call
     * refreshLookupTable, so it is rebuilt whenever those inputs change.
     */
    private PolarLookupTable lookupTable = null;

    private void refreshLookupTable() {
        if(!isDistortionEnabled()) {
            return;
        }
        // The table is keyed on twice getPixelOffsetX() and on the current horizontal scale. It is
        // rebuilt only when either differs from the values it was built with, so repeated calls
        // with unchanged geometry reuse it.
        int circumference = 2 * getPixelOffsetX();
        if(lookupTable == null || lookupTable.getCircumference() != circumference || lookupTable.getScale() != getScale()) {
            lookupTable = new PolarLookupTable(getScale(), circumference);
        }
    }

    @Override
    public void setPixelOffset(int x, int y) {
        super.setPixelOffset(x, y);
        refreshLookupTable();
    }

    @Override
    public void setMargin(int marginX, int marginY) {
        super.setMargin(marginX, marginY);
        refreshLookupTable();
    }

    /**
     * Uses getPixelOffsetX() as the circumference, so the whole linear width wraps exactly once
     * around the ring.
     */
    public double getRadius() {
        return radiusFromCircumference(getPixelOffsetX());
    }

    /**
     * Without wobble this equals getRadius(). With wobble the radius is multiplied by (1 +
     * offset·sin(2π(f·wobbleFrequency + phase))), where f is the raw x divided by the
     * circumference. The phase cycles every 2000 units of (getCacheId() − spinStartTime) while
     * spinning, and uses the frozen spinElapsed otherwise. For example, radius 100, offset 0.1 and
     * sin = 1 give 110.
     */
    public double getRadiusAt(Point2D p) {
        int circumference = getPixelOffsetX();
        double radius = radiusFromCircumference(circumference);
        if(isWobbleEnabled()) {
            double angleFraction = p.getX() / circumference;
            long elapsed = spinAnimating ? (getCacheId() - spinStartTime) : spinElapsed;
            double animTime = (elapsed % 2000) / 2000.0;
            double sin = Math.sin((angleFraction * wobbleFrequency + animTime) * 2 * Math.PI);
            radius += radius * getWobbleOffset() * sin;
        }
        return radius;
    }

    /**
     * Gives the fraction of a clockwise turn from the top, (x − originX) / pixelOffsetX. It is not
     * wrapped, so it can fall below 0 or reach 1 and above. With origin 0 and width 1000, x = 250
     * gives 0.25, the 3 o'clock position. The y coordinate is ignored.
     */
    private double getAngleFraction(Point2D p) {
        double angleFraction = (p.getX()-getOriginX()) / (double)getPixelOffsetX();
        if(isDistortionEnabled()) {
            angleFraction = lookupTable.lookup(angleFraction);
        }
        return angleFraction;
    }

    /**
     * On a distorted curve the radial angle and the curve direction differ, so orientation there
     * comes from the measured tangent instead of the plain angle fraction.
     */
    private double getWrappedAngleFraction(Point2D p) {
        return isDistorted() ? getClippingAngleFraction(p) : getAngleFraction(p);
    }

    // angle of the transformed curve's tangent at p, as a fraction of a full turn
    private double getClippingAngleFraction(Point2D p) {
        // Samples the forward mapping one pixel either side of p (after truncating p to ints) and
        // uses the chord as the tangent. These samples pass y = p.y; transformPoint2D only calls
        // back here with y = 0, so the recursion stops after one level.
        Point2D p1 = transformPoint2D(new Point((int)p.getX() + 1, (int)p.getY()));
        Point2D p2 = transformPoint2D(new Point((int)p.getX() - 1, (int)p.getY()));
        double dx = p1.getX() - p2.getX();
        // Screen y grows downward, so the difference is negated. Then 2π − atan2 turns the
        // counter-clockwise angle into a clockwise one. At the top of an undistorted ring the
        // chord points right, atan2 gives 0, and the result wraps to 0. At 3 o'clock the chord
        // points down, giving −π/2, which becomes 2.5π and wraps to π/2, a fraction of 0.25.
        double dy = -(p1.getY() - p2.getY());
        double theta = 2 * Math.PI - Math.atan2(dy, dx);
        while(theta < 0) theta += 2 * Math.PI;
        while(theta >= 2 * Math.PI) theta -= 2 * Math.PI;
        return theta / (Math.PI * 2);
    }

    public double getFractionalAngle(Point p) {
        // Reduces the raw fraction into [0, 1) with floor, so −0.25 becomes 0.75 and 1.3 becomes
        // 0.3.
        double f = getAngleFraction(p);
        return f - Math.floor(f);
    }

    private double getScale() {
        // Horizontal stretch that turns the circle into an ellipse matching the margin's aspect
        // ratio. For example, margins 800×400 give 2. max(1, ·) avoids dividing by zero when the
        // vertical margin is 0.
        return isDistortionEnabled() ? (getMarginX() / (double)Math.max(1, getMarginY())) : 1;
    }

    @Override
    public Point2D transformPoint2D(Point2D p) {
        // In distorted mode the ring point is computed from x alone at y = 0, with x stretched by
        // getScale(). The compressed depth is then applied perpendicular to the tangent rather
        // than towards the centre. At the top (tangent fraction 0) the offset is (0, +depth),
        // straight down. At 3 o'clock it is (−depth, 0), straight left.
        if(isDistorted()) {
            Point2D centerPoint = new Point2D.Double(p.getX(), 0);
            double radius = getRadiusAt(centerPoint);
            double angleRad = getAngleFraction(p) * 2 * Math.PI;
            double centerX = getOriginX() + getMarginX()/2;
            double centerY = getCentreY();
            double px = centerX + Math.sin(angleRad) * radius * getScale();
            double py = centerY - Math.cos(angleRad) * radius;
            double dx = 0;
            double dy = 0;
            if(p.getY() > 0) {
                double inhaleAngleFraction = getClippingAngleFraction(centerPoint);
                if(inhaleAngleFraction >= 1) inhaleAngleFraction -= 1;
                double angle = (1 - inhaleAngleFraction);
                double inhaleY = compressRadius(p.getY());
                dx = inhaleY * Math.sin(angle * 2 * Math.PI);
                dy = inhaleY * Math.cos(angle * 2 * Math.PI);
            }
            return new Point2D.Double(px + dx, py + dy);
        }
        else {
            // Undistorted case: depth is subtracted from the radius and the point is placed at
            // sin/cos of the angle. For example, radius 159, y = 20, label scale 1 and fraction
            // 0.25 give (centreX + 139, centreY).
            double radius = getRadiusAt(p);
            double angle = getAngleFraction(p);
            double angleRad = angle * 2 * Math.PI;
            double centerX = getOriginX() + getMarginX()/2;
            double centerY = getCentreY();
            radius -= compressRadius(p.getY());
            double x = centerX + Math.sin(angleRad) * radius;
            double y = centerY - Math.cos(angleRad) * radius;
            return new Point2D.Double(x,y);
        }
    }

    /**
     * The result depends only on the radius and the total depth getPixelOffsetY(). If the rows are
     * deeper than radius − MARGIN_PX, every depth is scaled so the deepest row stops MARGIN_PX
     * from the centre. For example, radius 159.15 and depth 200 give 134.15 / 200 ≈ 0.67. Because
     * the radius is at least 80, the scale stays in (0, 1], which keeps expandRadius's division
     * valid.
     */
    private double getLabelScale(double pointY) {
        double scale = 1;
        if(getPixelOffsetY() > getRadius() - MARGIN_PX) {
            scale = (getRadius() - MARGIN_PX) / getPixelOffsetY();
        }
        return scale;
    }

    private double compressRadius(double y) {
        return y * getLabelScale(y);
    }

    /**
     * Inverse of compressRadius, used by transformIntPoint to recover linear depth from a screen
     * distance.
     */
    private double expandRadius(double y) {
        double scale = getLabelScale(y);
        return y / scale;
    }

    @Override
    public Point transformPoint(Point2D p) {
        Point2D p1 = transformPoint2D(p);
        // Int casts truncate towards zero, so the result can sit up to one pixel short of the
        // exact point.
        return new Point((int)p1.getX(), (int)p1.getY());
    }

    public double getInnerRadius() {
        // Radius at the innermost row, before label compression is applied.
        return getRadius() - getPixelOffsetY();
    }

    public double getCentreY() {
        // By default the circle's top touches the margin's top. Leftover height is split evenly
        // when the margin is taller than the diameter.
        double centreY = getRadius();   // centre vertically so that radius is the same as the top margin
        double freeHeight = getMarginY() - centreY * 2;
        double radius = getRadius();
        if(freeHeight > 0) {
            centreY += freeHeight / 2;
        }
        else   {
            // When the circle is wider than the margin, it only meets the side edges at depth
            // inset = r − sqrt(r² − (w/2)²). The centre is then lowered by half of the height that
            // remains, after a 30-pixel allowance and the inset, capped so the row band still
            // fits. For example, r = 200, width 240, margin height 300 and depth 100 give inset
            // 40, available min(230, 200) = 200, and centreY = 300.
            if(getMarginX()/2 < radius) {
                double halfWidth = getMarginX()/2;
                double separation = Math.sqrt(radius * radius - halfWidth * halfWidth);
                double inset = getRadius() - separation;
                double availableHeight = getMarginY() - 30 - inset;
                availableHeight = Math.min(availableHeight, getMarginY() - getPixelOffsetY());
                if(availableHeight > 0) {
                    centreY += availableHeight / 2;
                }
            }
        }
        return centreY;
    }

    // returns the x coordinate of the centre of the circle
    public double getCentreX() {
        return getOriginX() + getMarginX()/2;
    }

    @Override
    public Point transformIntPoint(Point p) {
        // Undistorted inverse of transformPoint2D; wobble, elliptical scale and the lookup table
        // are not undone. atan2(dx, −dy) measures the angle clockwise from straight up. As an
        // example with origin 0, width 1000, radius 159 and label scale 1, a point 139 pixels
        // right of the centre gives fraction 0.25, so x = 250 and y = 20.
        double radius = getRadius();

        double centerX = getOriginX() + getMarginX()/2;
        double centerY = getCentreY();

        double x = p.x;
        double y = p.y;
        double dx = x - centerX;
        double dy = y - centerY;
        double thetaInRadians = Math.atan2(dx, -dy);
        if (thetaInRadians < 0) thetaInRadians += 2 * Math.PI;
        double fraction = thetaInRadians / (2 * Math.PI);
        double h = Math.sqrt(dx * dx + dy * dy);

        double resultX = (getPixelOffsetX() * fraction) + getOriginX();
        double resultY = radius - h;
        // A fraction of exactly 1 can come out of the division, so one full width is subtracted;
        // the check compares against the width without adding the origin.
        if(resultX >= getPixelOffsetX()) {
            resultX -= getPixelOffsetX();
        }

        resultY = expandRadius(resultY);

        return new Point((int)resultX, (int)resultY);
    }

    @Override
    public Dimension fitDimension(Dimension bestFit, Dimension canvas) {
        // Height becomes the requested height plus up to MARGIN_PX, capped at the radius implied
        // by the requested width. Width becomes the requested width plus the canvas width, minus
        // 1. For example, bestFit 1000×40 on a 600-wide canvas gives min(65, 159.15) = 65 high and
        // 1599 wide.
        double widthNeeded = bestFit.getWidth();
        double heightNeeded = bestFit.getHeight();

        double canvasWidth = canvas.getWidth();

        double compressedHeight = Math.min(heightNeeded + Math.min(MARGIN_PX, heightNeeded), radiusFromCircumference(widthNeeded));
        double straightenedWidth = widthNeeded + canvasWidth;
        return new Dimension((int)straightenedWidth-1, (int)compressedHeight);
    }

    @Override
    public boolean fitsWithin(DimensionWithDoublePrecision requiredSize, Dimension bestFit) {
        // Anything whose radius clamps to MIN_RADIUS always fits. Otherwise the diameter must be
        // strictly smaller than both sides; for example, circumference 1000 needs both sides above
        // about 318.3.
        double circumference = requiredSize.getWidth();
        double width = bestFit.getWidth();
        double height = bestFit.getHeight();
        double radius = radiusFromCircumference(circumference);
        if(radius <= MIN_RADIUS) {
            return true;
        }
        return radius * 2 < width && radius*2 < height; 
    }

    public boolean isLargeEnough(DimensionWithDoublePrecision dimension, Dimension canvasSize) {
        // True only when the width implies a radius above MIN_RADIUS, that is, a width above 2π·80
        // ≈ 502.65. The canvas size plays no part.
        return radiusFromCircumference(dimension.getWidth()) > MIN_RADIUS;
    }

    /**
     * Wobble and spin state. Each animation keeps either a start time, while running, or a frozen
     * elapsed value, while paused, so resuming continues from the same phase.
     */
    private boolean distortionEnabled = false;
    private boolean wobbleEnabled = false;
    private int wobbleFrequency = 0;
    private int wobbleAmplitude = 0;
    private boolean wobbleAnimating = false;
    private boolean spinAnimating = false;
    private long wobbleElapsed, wobbleStartTime;
    private long spinElapsed, spinStartTime;

    @Override
    public boolean isCacheable() {
        // Reports true while either wobble or spin animation runs, so the result changes with
        // getCacheId().
        return wobbleAnimating || spinAnimating;
    }

    private double getWobbleOffset() {
        // Uses a triangle wave over 1000 units: t runs 0→2, and y rises 0→1 then falls back.
        // Centring y, taking a signed square root and re-adding 0.5 pushes it towards the
        // extremes, giving about −0.207 to 1.207. The result is amplitude·(1 − y)/100. For
        // example, amplitude 10 at elapsed 0 gives 0.1207, and at elapsed 500 gives −0.0207.
        long elapsed = wobbleAnimating ? (getCacheId() - wobbleStartTime) : wobbleElapsed;
        double intervalLength = 1000;
        double t = (elapsed % intervalLength) / (intervalLength / 2);
        double y;
        if(t <= 1) {
            y = t;
        }
        else {
            double z = t - 1;
            y = 1 - z;
        }
        y -= .5;
        y = Math.sqrt(Math.abs(y)) * Math.signum(y) + 0.5;
        return (wobbleAmplitude - wobbleAmplitude * y)/100.0;
    }

    private boolean isWobbleEnabled() {
        return wobbleEnabled;
    }

    private boolean isDistortionEnabled() {
        return distortionEnabled;
    }

    private boolean isDistorted() {
        return isWobbleEnabled() || isDistortionEnabled();
    }

    public void applyEasterEggOptions(SequenceViewerEasterEggOptions options) {
        // A null options object turns both effects off. The frequency, amplitude and animation
        // settings are only read and updated while the wave option is on.
        wobbleEnabled = options != null && (Boolean)options.wavyCircularViewOption.getValue();
        distortionEnabled = options != null && (Boolean)options.ellipticalOption.getValue();
        if(wobbleEnabled) {
            int wobbleFreq = (Integer)options.waveCountOption.getValue();
            int wobbleAmp = (Integer)options.waveHeightOption.getValue();
            boolean wobbleAnim = (Boolean)options.animatedWaveHeightOption.getValue();
            boolean spinAnim = (Boolean)options.animatedWavePhaseOption.getValue();
            // While the wave height is not animating, a frequency or amplitude change resets the
            // frozen elapsed time to 0, so the shape restarts at the same phase.
            if((wobbleFreq != this.wobbleFrequency || wobbleAmp != wobbleAmplitude) && !wobbleAnim) {
                wobbleElapsed = 0;
            }
            this.wobbleFrequency = wobbleFreq;
            this.wobbleAmplitude = wobbleAmp;
            // Turning the height animation off freezes it at elapsed 0. Turning it on back-dates
            // the start time by the frozen elapsed time so the phase carries on.
            if(wobbleAnim != wobbleAnimating) {
                if(!wobbleAnim) {
                    wobbleElapsed = 0;
                }
                else {
                    wobbleStartTime = SystemUtilities.milliTime() - wobbleElapsed;
                }
                wobbleAnimating = wobbleAnim;
            }
            // Pausing the spin records how far it had run; resuming back-dates spinStartTime by
            // that amount, so the ring does not jump.
            if(spinAnim != spinAnimating) {
                if(!spinAnim) {
                    spinElapsed = SystemUtilities.milliTime() - spinStartTime;
                }
                else {
                    spinStartTime = SystemUtilities.milliTime() - spinElapsed;
                }
                spinAnimating = spinAnim;
            }
        }
        // Called last so a newly enabled distortion has a table before the next mapping.
        refreshLookupTable();
    }

    /**
     * Carries a shape whose coordinates have been shifted by −offset. Callers draw it after
     * translating the graphics by (offsetX, offsetY).
     */
    public static class ShapeWithOffset {
        final Shape shape;
        public final int offsetX;
        public final int offsetY;

        private ShapeWithOffset(Shape shape, int offsetX, int offsetY) {
            this.shape = shape;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }
    }
    
    /**
     * Polygons with fewer than two points are returned untransformed at offset 0. When closePoly
     * is false the offset is forced to 0, so the path is in absolute screen coordinates and can be
     * used directly, as drawCell does for clipping.
     */
    public ShapeWithOffset transformPolygon(Polygon p, boolean closePoly) {
        Path2D.Double path = new Path2D.Double();

        int points = p.npoints;
        if(points < 2) {
            return new ShapeWithOffset(p, 0, 0);
        }

        Point2D[] transformedPoints = new Point2D[points];
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        for (int i = 0; i < points; i++) {
            int pointX = p.xpoints[i];
            int pointY = p.ypoints[i];
            Point2D point = new Point(pointX, pointY);
            point = transformPoint2D(point);
            transformedPoints[i] = point;
            minX = Math.min(minX, (int) Math.floor(point.getX()));
            minY = Math.min(minY, (int) Math.floor(point.getY()));
        }

        if(!closePoly) {
            minX = 0;
            minY = 0;
        }

        //Note: the points are shifted by minX, minY here; the caller compensates by offsetting the graphics

        Point lastOriginalPoint = new Point(p.xpoints[points - 1], p.ypoints[points - 1]);
        // The path starts at the last vertex, so the first pass of the loop draws the closing edge
        // from the last vertex to the first.
        Point2D lastTransformedPoint = transformedPoints[points - 1];
        path.moveTo(lastTransformedPoint.getX() - minX, lastTransformedPoint.getY() - minY);
        double radius = getRadius();

        double centreX = getOriginX() + getMarginX()/2;
        double centreY = getCentreY();

        for (int i = 0; i < points; i++) {
            int pointX = p.xpoints[i];
            int pointY = p.ypoints[i];
            Point originalPoint = new Point(pointX, pointY);
            Point2D point = transformedPoints[i];
            // On an undistorted ring, an edge whose ends share a y lies on one circle, so it is
            // appended as an exact arc joined to the current point. Arc2D measures degrees
            // counter-clockwise from 3 o'clock, so 90 − f·360 converts a clockwise fraction from
            // the top. For example, f = 0.25 gives 0°. Increasing x yields a negative extent, a
            // clockwise sweep.
            if(pointY == lastOriginalPoint.y && !isDistorted()) {
                double radiusCompressed = radius - compressRadius(pointY);
                double startX = centreX - radiusCompressed;
                double startY = centreY - radiusCompressed;
                double diameter = radiusCompressed * 2;
                double startAngle = 90 - getAngleFraction(lastOriginalPoint) * 360;
                double endAngle = 90 - getAngleFraction(originalPoint) * 360;
                path.append(new Arc2D.Double(startX - minX, startY - minY, diameter, diameter, startAngle, endAngle - startAngle, Arc2D.OPEN), true);
            }
            else {
                int dx = pointX - lastOriginalPoint.x;
                int dy = pointY - lastOriginalPoint.y;
                // Other edges are split into pieces of about 3 linear pixels, so the curve is
                // approximated by |Δ|/3 segments; for example, a 30-pixel edge gets 9 interior
                // points plus its end. Radial edges (same x) stay straight and use a single
                // segment, except under wobble, where the radius varies with x.
                int divisions = (!isWobbleEnabled() && pointX == lastOriginalPoint.x) ? 1 : Math.max(Math.abs(dx), Math.abs(dy))/3;
                if(divisions > 1) {
                    for(int j=1; j<divisions; j++) {
                        double fraction = (double)j/divisions;
                        double divisionX = lastOriginalPoint.x + dx * fraction;
                        double divisionY = lastOriginalPoint.y + dy * fraction;
                        Point2D transformedPoint = transformPoint2D(new Point2D.Double(divisionX, divisionY));
                        double transformedX = transformedPoint.getX();
                        double transformedY = transformedPoint.getY();
                        path.lineTo(transformedX - minX, transformedY - minY);
                    }
                }
                path.lineTo(point.getX() - minX, point.getY() - minY);
            }
            lastOriginalPoint = originalPoint;
        }
        path.closePath();
        return new ShapeWithOffset(path, minX, minY);
    }

    @Override
    public void fillPolygon(Graphics2D g, Polygon p) {
        drawTransformedPolygon(g, p, false);
    }

    @Override
    public void drawPolygon(Graphics2D g, Polygon p) {
        drawTransformedPolygon(g, p, true);
    }

    /**
     * Transforms the polygon as a closed shape and asks for pure stroke control when not printing.
     * It draws at the shape's offset through translateAndGetTransform, then restores the previous
     * hint, or STROKE_DEFAULT when none was set, and the saved transform.
     */
    private void drawTransformedPolygon(Graphics2D g, Polygon p, boolean fill) {
        ShapeWithOffset pathWithOffset = transformPolygon(p, true);
        Object originalStrokeSetting = g.getRenderingHint(RenderingHints.KEY_STROKE_CONTROL);
        if(!AnnotationSequenceHelper.isPrinting(g)) {
            g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        }
        AffineTransform originalTransform = translateAndGetTransform(g, pathWithOffset.offsetX, pathWithOffset.offsetY);
        if(fill) {
            g.fill(pathWithOffset.shape);
        }
        else {
            g.draw(pathWithOffset.shape);
        }
        if(!AnnotationSequenceHelper.isPrinting(g)) {
            g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, originalStrokeSetting != null ? originalStrokeSetting : RenderingHints.VALUE_STROKE_DEFAULT);
        }
        g.setTransform(originalTransform);
    }

    @Override
    public void drawLine(Graphics2D g, int x0, int y0, int x1, int y1) {
        // A horizontal line on an undistorted ring is drawn as an exact arc of radius (radius −
        // compressed y), using the same angle conversion as transformPolygon.
        if(y0 == y1 && !isDistorted()) {
            double y = compressRadius(y0);
            double radius = getRadius();

            double centreX = getOriginX() + getMarginX()/2;
            double centreY = getCentreY();

            double radiusCompressed = radius - y;
            double startX = centreX - radiusCompressed;
            double startY = centreY - radiusCompressed;
            double diameter = radiusCompressed * 2;
            double startAngle = 90 - getAngleFraction(new Point2D.Double(x0,y)) * 360;
            double endAngle = 90 - getAngleFraction(new Point2D.Double(x1,y)) * 360;

            Arc2D.Double arc = new Arc2D.Double(startX, startY, diameter, diameter, startAngle, endAngle-startAngle, Arc2D.OPEN);
            g.draw(arc);

        } else {
            Point2D p0 = transformPoint2D(new Point(x0, y0));
            Point2D p1 = transformPoint2D(new Point(x1, y1));
            int dx = x1 - x0;
            int dy = y1 - y0;
            // Otherwise the line is approximated with about |Δ|/3 chords, and the loop runs to i =
            // divisions so the last chord ends on the endpoint. For example, (0,0)→(0,30) without
            // wobble is radial and drawn as one line, while with wobble it becomes 10 chords.
            int divisions = (!isWobbleEnabled() && x0 == x1) ? 1 : Math.max(Math.abs(dx), Math.abs(dy))/3;
            if(divisions > 1) {
                Point2D lastPoint = p0;
                for(int i=1; i<=divisions; i++) {
                    double fraction = (double)i/divisions;
                    double divisionX = x0 + dx * fraction;
                    double divisionY = y0 + dy * fraction;
                    Point2D currentPoint = transformPoint2D(new Point2D.Double(divisionX, divisionY));
                    g.draw(new Line2D.Double(lastPoint.getX(), lastPoint.getY(), currentPoint.getX(), currentPoint.getY()));
                    lastPoint = currentPoint;
                }
            }
            else {
                g.draw(new Line2D.Double(p0.getX(), p0.getY(), p1.getX(), p1.getY()));
            }
        }
    }

    private AffineTransform createPivotTransform(int x, int y) {
        AffineTransform transform = new AffineTransform();
        transform.translate(x, y);
        transform.scale(1,1);
        transform.translate(-x, -y);
        return transform;
    }

    @Override
    public void drawStringScaled(Graphics2D g, String string, int x, int y, double scaleX, double scaleY) {
        Font font = g.getFont();
        double scale = getLabelScale(y);
        // Labels are skipped entirely once depth compression would shrink them below half size,
        // and empty strings are skipped too.
        if(scale < 0.5 || string.length() < 1) {
            return;
        }

        int stringWidth = TextMetrics.getStringWidth(string,font, g);


        int stringHeight = (int)TextMetrics.getAscent(g, font);
        int shiftForCenteredText = stringWidth/2 + 1;
        // Characters are laid out from x − width/2, so the string is centred on x.
        int rotationX = x - shiftForCenteredText;

        double offset = 0;
        FontMetrics regularFontMetrics = g.getFontMetrics();
        Font specialFont = TextMetrics.getFallbackFont(font);
        FontMetrics specialFontMetrics = g.getFontMetrics(specialFont);
        AffineTransform transform = g.getTransform();
        Point2D point = new Point(x,y);
        double angle = getWrappedAngleFraction(point) * 2 * Math.PI;

        while(angle > Math.PI) {
            angle -= 2 * Math.PI;
        }
        while(angle < -Math.PI) {
            angle += 2 * Math.PI;
        }
        // After the tangent angle is normalised into (−π, π], text more than a quarter turn from
        // upright would read upside down. Such text is reversed, each glyph is rotated a further
        // π, and each glyph is anchored at its right edge by adding its advance width. The
        // font-size-specific y adjustments that follow apply only to this mirrored case.
        boolean mirror = angle > Math.PI / 2 || angle < -Math.PI / 2;
        if(mirror) {
            string = CharSequenceUtilities.reverse(string).toString();
            x++;
            int fontSize = g.getFont().getSize();
            if(fontSize == 18 || fontSize == 24 || fontSize == 27 || fontSize == 21 || fontSize == 26 || fontSize == 29 || fontSize == 23) {
                y++;
            }
            if(fontSize == 17 || fontSize == 20 || fontSize == 30) {
                y+=2;
            }
            if(fontSize == 12) {
                y--;
            }
        }

        double averageScale = 0;
        char stringArray[] = string.toCharArray();
        // For each character, measures how long its advance becomes on the ring and averages the
        // ratio, capped at 1. On inner rows, glyphs are squeezed horizontally to fit the shorter
        // arc. For example, a 10-pixel advance mapped to 8 pixels gives 0.8.
        for (char c : stringArray) {
            int advanceWidth = font.canDisplay(c) ? regularFontMetrics.charWidth(c) : specialFontMetrics.charWidth(c);
            double arcLength = transformPoint2D(new Point(x,y)).distance(transformPoint2D(new Point(x+advanceWidth,y)));
            averageScale += arcLength / (double)advanceWidth;
        }
        averageScale = averageScale/string.length();
        if(averageScale > 1) {
            averageScale = 1;
        }
        for (char c : stringArray) {
            String character = "" + c;
            int advanceWidth = font.canDisplay(c) ? regularFontMetrics.charWidth(c) : specialFontMetrics.charWidth(c);

            // offset accumulates advance widths in linear coordinates; each glyph is then placed
            // and rotated independently at its own transformed position.
            int offsetX = rotationX;
            offsetX += (int)offset;
            if(mirror) {
                offsetX += advanceWidth;
            }
            
            point = new Point(offsetX,y);
            angle = getWrappedAngleFraction(point) * 2 * Math.PI;
            if(mirror) {
                angle +=  Math.PI;
            }
            Quality quality = getQuality();
            // Below high quality the angle is rounded to steps of 1/5 or 1/50 radian.
            if(quality != Quality.HIGH) {
                int accuracy = quality == Quality.LOW ? 5 : 50;
                angle = Math.round(accuracy * angle) / (double) accuracy;
            }

            Point2D translatePoint = transformPoint2D(new Point(offsetX,y));
            offset += advanceWidth;
            g.translate(translatePoint.getX(), translatePoint.getY());
            try {
                // With anti-aliasing on, glyph outlines are transformed and filled. Without it,
                // the graphics itself is rotated and scaled and the character is drawn with its
                // ascent as the baseline. In both paths the vertical scale is the label depth
                // scale.
                if(g.getRenderingHint(RenderingHints.KEY_ANTIALIASING) == RenderingHints.VALUE_ANTIALIAS_ON) {
                    AffineTransform transformToApply = new AffineTransform();
                    transformToApply.rotate(angle);
                    if(averageScale < 1) {
                        transformToApply.scale(averageScale * scaleX, scale * scaleY);
                    } else if(scaleX != 1 || scaleY != 1) {
                        transformToApply.scale(scaleX, scaleY);
                    }
                    List<Shape> shapes = TextMetrics.getGlyphShapes(g.getFontRenderContext(), g.getFont(), c);
                    for (Shape shape : shapes) {
                        g.fill(transformToApply.createTransformedShape(shape));
                    }
                } else {
                    g.rotate(angle);
                    if(averageScale < 1) {
                        g.scale(averageScale * scaleX, scale * scaleY);
                    } else if(scaleX != 1 || scaleY != 1) {
                        g.scale(scaleX, scaleY);
                    }
                    TextMetrics.drawString(g, character, 0, stringHeight);
                }
            } catch (InternalError ex) {
                DebugLog.logMessage("error drawing " + character);
            }
            g.setTransform(transform);
        }
    }

    @Override
    public void drawRect(Graphics2D g, int x, int y, int width, int height) {
        // Built as a four-corner polygon so the horizontal sides become arcs and the vertical
        // sides stay radial.
        Polygon polygon = new Polygon();
        polygon.addPoint(x, y);
        polygon.addPoint(x + width, y);
        polygon.addPoint(x + width, y + height);
        polygon.addPoint(x, y + height);
        drawPolygon(g, polygon);
    }

    @Override
    public void fillRect(Graphics2D g, int x, int y, int width, int height) {
        Polygon polygon = new Polygon();
        polygon.addPoint(x, y);
        polygon.addPoint(x + width, y);
        polygon.addPoint(x + width, y + height);
        polygon.addPoint(x, y + height);
        fillPolygon(g, polygon);
    }

    @Override
    public void fillRoundRect(Graphics2D g, int x, int y, int width, int height, int w, int h) {
        // Rounded rectangles are drawn as polygons so their outline follows the ring.
        fillPolygon(g, createChamferedRect(x, y, width, height, w, h));
    }

    @Override
    public void drawRoundRect(Graphics2D g, int x, int y, int width, int height, int w, int h) {
        drawPolygon(g, createChamferedRect(x, y, width, height, w, h));
    }

    @Override
    public void fillOval(Graphics2D g, int x, int y, int width, int height) {
        // Ovals also go through the polygon path, so they bend with the ring like rectangles.
        fillPolygon(g, createChamferedRectDefault(x, y, width, height));
    }

    @Override
    public void drawOval(Graphics2D g, int x, int y, int width, int height) {
        drawPolygon(g, createChamferedRectDefault(x, y, width, height));
    }

    @Override
    public void drawPolyline(Graphics2D g, int[] xPoints, int[] yPoints, int nPoints) {
        drawPolylineSegments(g, 0, xPoints, yPoints, nPoints);
    }

    /**
     * Writes transformed points into the front of the caller's arrays, overwriting them. When the
     * arrays hold equal y values for a point and the next one, that span is handed to drawLine,
     * the points gathered so far are flushed with g.drawPolyline, and collection restarts after
     * it. The remaining points are flushed at the end.
     */
    private void drawPolylineSegments(Graphics2D g, int iFrom, int[] xPoints, int[] yPoints, int nPoints) {
        for (int i = iFrom; i < nPoints; i++) {
            Point p = new Point(xPoints[i], yPoints[i]);
            Point transformedPoint = transformPoint(p);
            xPoints[i - iFrom] = transformedPoint.x;
            yPoints[i-iFrom] = transformedPoint.y;
            if(i < nPoints - 1 && yPoints[i] == yPoints[i+1]) {
                drawLine(g, p.x, p.y, xPoints[i + 1], yPoints[i + 1]);
                g.drawPolyline(xPoints, yPoints, i-iFrom + 1);
                iFrom = i + 1;
            }
        }
        g.drawPolyline(xPoints, yPoints, nPoints - iFrom);
    }

    @Override
    public List<Rectangle> getClipRegions(Rectangle clip, boolean forOutline) {
        List<Rectangle> lefts = new ArrayList<Rectangle>();
        int segmentHeight = clip.height;
        int margin = getPixelOffsetY();
        // If the circle's diameter reaches the clip's bottom edge or its width, the whole
        // circumference (0 to getPixelOffsetX()) is returned as one range.
        if(getRadius()*2 <= clip.y + segmentHeight || getRadius()*2 <= clip.width) {
            lefts.add(new Rectangle(0, 0, getPixelOffsetX(), margin));
        }
        else {
            double radius = forOutline ? getRadius() : (getRadius() - margin);
            double halfWidth = getMarginX()/2.0;
            // Finds how far above the clip's bottom the ring, at full or inner radius, meets the
            // margin's side edges. That height, clamped at 0, sets the linear row whose left and
            // right screen edges are mapped back to linear x.
            double yClipFraction = Math.sqrt(radius * radius - halfWidth * halfWidth) - (getCentreY() - (clip.y + clip.height));
            int yClip = (int)(forOutline ? Math.floor(yClipFraction) : Math.ceil(yClipFraction));   // clip less when getting the outline
            if(yClip < 0) {
                yClip = 0;
            }
            int yClipPointInPixelOffsetSpace = clip.y + segmentHeight - yClip;
            int leftX = transformIntPoint(new Point(clip.x, yClipPointInPixelOffsetSpace)).x;
            int rightX = transformIntPoint(new Point(clip.x + clip.width, yClipPointInPixelOffsetSpace)).x;


            // If the left x is below the right x, the visible arc does not cross the start of the
            // sequence and one range is enough. Otherwise it wraps, and two ranges are returned:
            // one from 0 to rightX and one starting at leftX.
            if(leftX < rightX) {
                lefts.add(new Rectangle(leftX, 0, rightX - leftX, margin));
            }
            else {
                lefts.add(new Rectangle(0, 0, rightX, margin));
                lefts.add(new Rectangle(leftX, 0, getPixelOffsetX() - rightX, margin));
            }
        }
        return lefts;
    }

    @Override
    public void drawText(Graphics2D g, String string, int x, int y, int width, int height, boolean clip, boolean rotate) {
        AffineTransform transform = g.getTransform();
        TextRenderer renderer = getTextRenderer(true);
        // The text box is rotated to the tangent at its centre. Its width on the ring is the
        // straight distance between its transformed bottom corners, and the renderer draws it
        // centred on the translated origin. This path never mirrors the text.
        Point startPoint = new Point(x, y + height);
        Point endPoint = new Point(x + width, y + height);
        Point midPoint = new Point(x + width/2, y + height/2);
        int localWidth = (int)transformPoint(startPoint).distance(transformPoint(endPoint));
        double angle = getWrappedAngleFraction(midPoint) * 2 * Math.PI;
        Point transformedPoint = transformPoint(midPoint);
        g.translate(transformedPoint.x, transformedPoint.y);
        g.rotate(angle);
        renderer.renderText(g, string, g.getColor(), -localWidth/2, -height/2, localWidth, height, clip);
        g.setTransform(transform);
    }

    @Override
    public int getPreferredWidth(Dimension bestFit, Options viewSettings) {
        return 1;
    }

    @Override
    public AffineTransform getTransform(Rectangle clip, Rectangle2D targetRect) {
        // With a clip, the clip is fitted into the target and the scale is never above 1. Without
        // one, the larger of the diameter and the smaller margin side is fitted into the target's
        // smaller side. The transform applies right to left: move the centre, or the clip's
        // vertical middle, to the origin, scale, then move it to the target's centre. For example,
        // a 200×100 target and a 400 fit size give scale 0.25.
        AffineTransform scaleTransform = new AffineTransform();
        double scale;
        if(clip != null) {
            scale = Math.min(1, Math.min(targetRect.getWidth()/(double)clip.getWidth(), targetRect.getHeight()/(double)clip.getHeight()));
        }
        else {
            int p = Math.min(getMarginX(), getMarginY());
            double biggestDimension = 2 * getRadius();
            if(biggestDimension < p) {
                biggestDimension = p;
            }
            scale = Math.min(targetRect.getWidth(), targetRect.getHeight()) / biggestDimension;
        }
        double centreX = getOriginX() + getMarginX()/2;
        double centreY = getCentreY();
        if(clip != null) {
            centreY = clip.y + clip.height/2;
        }
        scaleTransform.translate(targetRect.getX() + targetRect.getWidth()/2, targetRect.getY() + targetRect.getHeight()/2);
        scaleTransform.scale(scale, scale);
        scaleTransform.translate(-centreX, -centreY);
        return scaleTransform;
    }

    @Override
    public int getColumnCount() {
        return 0;
    }

    @Override
    public int getCellWidth(int viewWidth) {
        return viewWidth;
    }

    @Override
    public void drawCell(Graphics2D cellGraphics, int i, int translateX, int translateY, int hCellWidth) {
        // Builds a rectangle with x from i spanning translateY and y from translateX spanning
        // hCellWidth, then clips to its ring shape. The open form keeps the path in absolute
        // coordinates, which is what the clip needs.
        Polygon cellPoly = new Polygon();
        cellPoly.addPoint(i, translateX);
        cellPoly.addPoint(i + translateY, translateX);
        cellPoly.addPoint(i + translateY, translateX + hCellWidth);
        cellPoly.addPoint(i, translateX + hCellWidth);
        cellGraphics.clip(transformPolygon(cellPoly, false).shape);
    }

    @Override
    public int findIndex(double startX, double startY, Rectangle vis) {
        // Finds the smallest linear x whose point on the ring of depth compressRadius(startX) lies
        // inside the visible rectangle. dx is the distance from the centre to the visible left
        // edge, dy from the centre to the visible bottom, and dr the ring radius. dm becomes NaN
        // when |dy| > dr, and any comparison with NaN is false, so that branch is then skipped.
        double startR = compressRadius(startX);
        double startPY = compressRadius(startY);
        int minX = Integer.MIN_VALUE;
        
        double cx = getCentreX();
        double cy = getCentreY();
        double dx = cx - vis.x;
        double dy = vis.y + vis.height - cy;
        double dr = getRadius() - startR;

        double dm = Math.sqrt(Math.pow(dr, 2.0)-Math.pow(dy, 2.0));
        if(dr <= 0 || dx <= 0) {
            DebugLog.logError("Should not happen: getMinimumVisibleX " + "y1=" + startR + " dx="+dx+" dr="+dr+" centreX="+cx+" centreY="+cy+" vis="+vis);
            return Integer.MIN_VALUE;
        }
        else if(dy < 0 && (dm < dx) && (-dy <= dr)) {
            double theta = Math.acos(-dy/dr);
            int x = (int)(-theta/(2*Math.PI) * getPixelOffsetX() + getOriginX());
            minX = Math.max(x, minX);
        }
        else if(dx <= dr) {
            double theta = Math.asin(dx/dr);
            int x = (int)(-theta/(2*Math.PI) * getPixelOffsetX() + getOriginX());
            minX = Math.max(x, minX);
        }
        else if(dy > 0 && dy <= dr) {
            double theta = -Math.asin(dy/dr) - Math.PI/2;
            int x = (int)(theta/(2*Math.PI) * getPixelOffsetX() + getOriginX());
            minX = Math.max(x, minX);
        }
        // When no case limits the range, Integer.MIN_VALUE is returned, meaning no lower bound.
        return minX;
    }

    @Override
    public int findOffset(double startX, double startY, Rectangle vis) {
        // Mirror image of findIndex: uses the visible right edge and positive, clockwise angles to
        // find the largest visible linear x. It returns Integer.MAX_VALUE when unbounded or on
        // invalid geometry.
        double startR = compressRadius(startX);
        double startPY = compressRadius(startY);
        int maxX = Integer.MAX_VALUE;

        double cx = getCentreX();
        double cy = getCentreY();
        double dx = vis.x + vis.width - cx;
        double dy = vis.y + vis.height - cy;
        double dr = getRadius() - startR;

        double dm = Math.sqrt(Math.pow(dr, 2.0)-Math.pow(dy, 2.0));
        if(dr <= 0 || dx <= 0) {
            DebugLog.logError("Should not happen: getMaximumVisibleX " + "y1=" + startR + " dx="+dx+" dr="+dr+" centreX="+cx+" centreY="+cy+" vis="+vis);
            return Integer.MAX_VALUE;
        }
        else if(dy < 0 && (dm < dx) && (-dy <= dr)) {
            double theta = Math.acos(-dy/dr);
            int x = (int)(theta/(2*Math.PI) * getPixelOffsetX() + getOriginX());
            maxX = Math.min(x, maxX);
        }
        else if(dx <= dr) {
            double theta = Math.asin(dx/dr);
            int x = (int)(theta/(2*Math.PI) * getPixelOffsetX() + getOriginX());
            maxX = Math.min(x, maxX);
        }
        else if(dy > 0 && dy <= dr) {
            double theta = Math.asin(dy/dr) + (Math.PI/2);
            int x = (int)(theta/(2*Math.PI) * getPixelOffsetX() + getOriginX());
            maxX = Math.min(x, maxX);
        }
        return maxX;
    }

    /**
     * Returns the largest screen x reached by the row between x1 and x2. If their angles span
     * fraction 0.25 (3 o'clock, the rightmost point), that is the ring's extreme, centreX + radius
     * − y. Otherwise it is the larger of the two transformed endpoints. For example, fractions 0.2
     * and 0.3 span it.
     */
    public double getLeftEdgeX(int x1, int x2, int y) {
        int min = Math.min(x1, x2);
        int max = Math.max(x1, x2);
        Point minP = new Point(min, y);
        Point maxP = new Point(max, y);
        double minF = getFractionalAngle(minP);
        double maxF = getFractionalAngle(maxP);
        double left = getCentreX() + getRadius() - y;

        if(isCrossingBoundary(minF, maxF, 0.25)) {
            return left;
        }
        else {
            double max1 = Math.max(transformPoint2D(minP).getX(), transformPoint2D(maxP).getX());
            return max1;
        }
    }

    /**
     * Counterpart returning the smallest screen x: fraction 0.75 is 9 o'clock, the leftmost point,
     * at centreX − radius + y.
     */
    public double getRightEdgeX(int x1, int x2, int y) {
        int min = Math.min(x1, x2);
        int max = Math.max(x1, x2);
        Point minP = new Point(min, y);
        Point maxP = new Point(max, y);
        double minF = getFractionalAngle(minP);
        double maxF = getFractionalAngle(maxP);
        double right = getCentreX() - getRadius() + y;
        if(isCrossingBoundary(minF, maxF, 0.75)) {
            return right;
        }
        else {
            double min1 = Math.min(transformPoint2D(minP).getX(), transformPoint2D(maxP).getX());
            return min1;
        }
    }

    /**
     * Tests whether moving clockwise from minF to maxF passes the boundary. When minF ≥ maxF the
     * span wraps through 0, so it covers the boundary exactly when both ends lie on the same side
     * of it. For example, 0.2→0.1 crosses 0.25, 0.9→0.1 does not, and equal ends count as a full
     * turn.
     */
    private static boolean isCrossingBoundary(double minF, double maxF, double boundary) {
        boolean crossingPoint;
        if(minF < maxF) {
            crossingPoint = minF < boundary && maxF > boundary;
        } else {
            crossingPoint = (minF < boundary && maxF < boundary) || (minF > boundary && maxF > boundary);
        }
        return crossingPoint;
    }

    @Override
    public boolean isDirectDraw() {
        return true;
    }

    @Override
    public void onPointerMove(Point currentPoint) {
        // Moving the origin shifts every angle fraction, so a linear x equal to currentPoint.x now
        // maps to the top of the ring.
        setOrigin(currentPoint.x, 0);
    }

    @Override
    public Point getCenterPoint(Rectangle rect) {
        // Passes the rectangle's centre x with y 0 through the inverse mapping.
        return transformIntPoint(new Point((int)rect.getCenterX(), 0));
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    /**
     * Draws the 10-point polygon from the arrays at the transformed point, rotated to the angle
     * there. It fills white, then outlines black with anti-aliasing, and restores the transform
     * and the anti-aliasing setting; the colour is left black.
     */
    private void drawShadowedShape(Graphics2D g, int x, int y, int xPoints[], int yPoints[]) {
        Point p = new Point(x, y);
        Point transformedPoint = transformPoint(p);
        double theta = getAngleFraction(p) * 2 * Math.PI;

        //always anti-aliased
        Boolean oldSetting = GuiUtilities.setAntialiasing(g, true);
        AffineTransform transform = g.getTransform();

        g.translate(transformedPoint.getX(), transformedPoint.getY());
        //no rotation for angles within 0.01 radians of a full turn
        if((theta > 0.01 && theta < (Math.PI*2-0.01)) || (theta < -0.01 && theta > -(Math.PI*2-0.01))) {
            g.rotate(theta);
        }

        Polygon arrow = new Polygon(xPoints, yPoints, 10);

        g.setColor(Color.white);
        g.fillPolygon(arrow);
        g.setColor(Color.black);
        g.drawPolygon(arrow);

        g.setTransform(transform);
        GuiUtilities.setAntialiasing(g, oldSetting);
    }

    public static void drawSprite(Graphics2D g, double x, double y, double theta, double scale) {
        AffineTransform transform = g.getTransform();
        g.translate(x, y);
        // theta arrives as a fraction of a turn and is normalised into [0, 2π), so only the
        // near-zero test is needed before rotating.
        theta *= 2 * Math.PI;
        while(theta < 0) theta += 2 * Math.PI;
        while(theta >= 2 * Math.PI) theta -= 2 * Math.PI;
        if((theta > 0.01 && theta < (Math.PI*2-0.01))) {
            g.rotate(theta);
        }

        Polygon selectionPoly = new Polygon(wideArrowXs, diamondXs, arrowXs.length);
        Polygon arrowPoly = new Polygon(arrowXs, arrowYs, arrowXs.length);
        
        g.scale(scale, scale);
        // The white fill is drawn without anti-aliasing and the black outline with it, both under
        // the given scale. The saved transform and setting are restored afterwards.
        Boolean oldSetting = GuiUtilities.setAntialiasing(g, false);
        g.setColor(Color.white);
        g.fillPolygon(selectionPoly);
        GuiUtilities.setAntialiasing(g, true);
        g.setColor(Color.black);
        g.drawPolygon(arrowPoly);
        g.setTransform(transform);
        GuiUtilities.setAntialiasing(g, oldSetting);
    }

    @Override
    public void drawUpArrow(Graphics2D g, int x, int y) {
        drawShadowedShape(g, x, y, arrowXs, arrowYs);
    }

    @Override
    public void drawDownArrow(Graphics2D g, int x, int y) {
        // Passes the up arrow's arrays swapped, so the shape is that arrow with x and y exchanged,
        // mirrored across the line y = x.
        drawShadowedShape(g, x, y, arrowYs, arrowXs);
    }

    @Override
    public void drawIBeam(Graphics2D g, int x, int y) {
        // Draws a white then a black I-beam rotated to the angle at the point. Instead of
        // restoring a saved transform, it undoes its rotation and translation with explicit
        // inverse calls.
        Point p = new Point(x, y);
        Point transformedPoint = transformPoint(p);
        double theta = getAngleFraction(p) * 2 * Math.PI;

        //always anti-aliased
        Boolean oldSetting = GuiUtilities.setAntialiasing(g, true);

        g.translate(transformedPoint.getX(), transformedPoint.getY());
        //no rotation for angles within 0.01 radians of a full turn
        if((theta > 0.01 && theta < (Math.PI*2-0.01)) || (theta < -0.01 && theta > -(Math.PI*2-0.01))) {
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

        g.rotate(-theta);
        g.translate(-transformedPoint.getX(), -transformedPoint.getY());
        GuiUtilities.setAntialiasing(g, oldSetting);
    }

    /**
     * Draw a symbol suitable for marking a point, in the orientation of a given point on the sequence view
     * @param x   the x point in the sequence view
     * @param y   the y point in the sequence view
     * @param theta   rotation as a fraction of a full turn
     * @param size   size in pixels
     */
    public static void drawCrossSymbol(Graphics2D g, double x, double y, double theta, int size) {
        theta *= 2 * Math.PI;
        g.translate(x, y);
        //no rotation for angles within 0.01 radians of a full turn
        if((theta > 0.01 && theta < (Math.PI*2-0.01)) || (theta < -0.01 && theta > -(Math.PI*2-0.01))) {
            g.rotate(theta);
        }

        // Bar thickness, length and serif sizes are derived from size. For example, size 32 gives
        // width 2, outerLength 16, innerLength 6, end 14 and end2 12.
        int width = size/16;
        int outerLength = size/2;
        int innerLength = outerLength/2 - width;

        int end = outerLength - width;
        int end2 = end - width;
        
        //non anti-aliased except for the outline
        Boolean oldSetting = GuiUtilities.setAntialiasing(g, false);
        Stroke oldStroke = g.getStroke();

        // Each stroke is drawn twice: first white at twice the width as a halo, then black at the
        // normal width on top.
        g.setColor(Color.white);
        g.setStroke(new BasicStroke(width*2));
        g.draw(new Line2D.Double(0, -end, 0, end2));
        g.draw(new Line2D.Double(-innerLength, -outerLength, -width, -outerLength));
        g.draw(new Line2D.Double(width, -outerLength, innerLength, -outerLength));
        g.draw(new Line2D.Double(-innerLength, end, -width, end));
        g.draw(new Line2D.Double(width, end, innerLength, end));
        
        //outline
        g.setStroke(new BasicStroke(width));
        GuiUtilities.setAntialiasing(g, true);
        g.setColor(Color.black);
        g.draw(new Line2D.Double(0, -end, 0, end2));
        g.draw(new Line2D.Double(-innerLength, -outerLength, -width, -outerLength));
        g.draw(new Line2D.Double(width, -outerLength, innerLength, -outerLength));
        g.draw(new Line2D.Double(-innerLength, end, -width, end));
        g.draw(new Line2D.Double(width, end, innerLength, end));

        // The rotation and translation are undone with inverse calls, and the stroke and
        // anti-aliasing setting are restored.
        g.rotate(-theta);

        g.translate(-x, -y);
        g.setStroke(oldStroke);
        GuiUtilities.setAntialiasing(g, oldSetting);
    }

    @Override
    public void fillShape(Graphics2D g, double x, double y, Shape s, boolean rotateToUpright) {
        AffineTransform transform = new AffineTransform();
        Point2D orientationPoint = new Point2D.Double(x, y);
        // Rotates the shape to the tangent at (x, y). With rotateToUpright, angles more than a
        // quarter turn from upright are flipped by π, the same rule drawStringScaled uses to avoid
        // upside-down text. The graphics transform itself is left untouched.
        double angle = getWrappedAngleFraction(orientationPoint) * 2 * Math.PI;
        if(rotateToUpright) {
            while(angle > Math.PI) {
                angle -= 2 * Math.PI;
            }
            while(angle < -Math.PI) {
                angle += 2 * Math.PI;
            }
            if(angle > Math.PI / 2 || angle < -Math.PI / 2) {
                angle += Math.PI;
            }
        }
        Point2D trPoint = transformPoint2D(orientationPoint);
        transform.translate(trPoint.getX(), trPoint.getY());
        transform.rotate(angle);
        g.fill(transform.createTransformedShape(s));
    }
}
