package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.DimensionWithDoublePrecision;
import com.nordedex.utilities.TextMetrics;
import com.nordedex.utilities.TextRenderer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the graphics operations used to render the sequence viewer (polygons, strings, shapes and so on)
 * so that implementations can transform coordinates and drawing calls for their own output.
 */
public abstract class SequenceViewerGraphicsTransformer {
    /**
     * Origin in output coordinates; subclasses read it through getOriginX and getOriginY, and only
     * setOrigin changes it.
     */
    private int originX;
    private int originY;
    private int clipOriginX;
    private int clipOriginY;
    private int pageOffsetX;
    private int pageOffsetY;

    /**
     * Rendering quality hint; it starts at HIGH until setQuality is called.
     */
    enum Quality {HIGH, MEDIUM, LOW}

    private Quality quality = Quality.HIGH;

    public Quality getQuality() {
        return quality;
    }

    public void setQuality(Quality quality) {
        this.quality = quality;
    }

    public abstract void drawPolygon(Graphics2D g, Polygon p);

    public abstract void fillPolygon(Graphics2D graphics, Polygon polygon);

    public abstract void drawRect(Graphics2D g, int x, int y, int width, int height);

    public abstract void fillRect(Graphics2D g, int x, int y, int width, int height);

    public abstract void drawOval(Graphics2D g, int x, int y, int width, int height);

    public abstract void fillOval(Graphics2D g, int x, int y, int width, int height);

    public abstract void fillRoundRect(Graphics2D g, int x, int y, int width, int height);

    public abstract void drawOutlinedShape(Graphics2D g, int borderThickness, int halfBorderThickness,
                                                         int midWidth, int midHeight, int arcWidth, int arcHeight);

    public abstract void fillOutlinedShape(Graphics2D g, int borderThickness, int halfBorderThickness,
                                                         int midWidth, int midHeight, int arcWidth, int arcHeight);

    public abstract Point transformPoint(Point2D point2D);

    public Point2D transformPoint2D(Point2D point) {
        return transformPoint(point);
    }

    public abstract Point inverseTransformPoint(Point point);

    public final void drawCentredString(Graphics2D g, String text, int x, int y) {
        drawCentredScaledString(g, text, x, y, 1, 1);
    }
    /**
     * The x passed on is x plus half the measured width and the y is y minus the text height, so a
     * 40-pixel-wide string at (100, 50) with height 12 is handed to drawScaledString at (120, 38).
     */
    public void drawCentredScaledString(Graphics2D g, String text, int x, int y, double scaleX, double scaleY) {
        Font font = g.getFont();
        int width = TextMetrics.getStringWidth(text, font, g);
        int height = (int) TextMetrics.getTextHeight(g, font);
        drawScaledString(g, text, x+(width/2), y-height, scaleX, scaleY);

    }

    /**
     * Transforms the given points in place and then draws them as a polyline. Errors while drawing are only
     * rethrown on Java 6 or later.
     *
     * @param xs    the x points of the polyline
     * @param ys    the y points of the polyline
     * @param count the amount of points to draw from the polyline
     */
    public void drawTransformedPolyline(Graphics2D g, int[] xs, int[] ys, int count) {
        // The caller's arrays are overwritten with transformed coordinates, so they cannot be
        // reused afterwards as untransformed input; count must not exceed either array's length.
        for (int i = 0; i < count; i++) {
            Point transformedPoint = transformPoint(new Point(xs[i], ys[i]));
            xs[i] = transformedPoint.x;
            ys[i] = transformedPoint.y;
        }
        // Drawing failures, runtime exceptions and InternalError alike, are swallowed only when
        // SystemUtilities reports a runtime older than Java 6; otherwise they propagate unchanged.
        try {
            g.drawPolyline(xs, ys, count);
        } catch (RuntimeException e) {
            if (SystemUtilities.isJava6OrLater()) {
                throw e;
            }
        } catch (InternalError e) {
            if (SystemUtilities.isJava6OrLater()) {
                throw e;
            }
        }
    }
    public final void drawString(Graphics2D g, String text, int x, int y) {
        drawScaledString(g, text, x, y, 1, 1);
    }

    public abstract void drawScaledString(Graphics2D g, String text, int x, int y, double scaleX, double scaleY);

    /**
     * @return whether the graphics that this wraps support drawing at fractional pixel locations
     */
    public boolean supportsFractionalPositioning() {
        return true;
    }

    /**
     * @return whether coordinates passed into the graphics output context need to be whole pixels
     */
    public boolean requiresWholePixelCoordinates() {
        return false;
    }

    /**
     * By default no fitting is done and the given size is returned as is, so fitsWithin compares
     * the unchanged required width against the maximum.
     */
    public Dimension fitDimension(Dimension fitMe, Dimension constraints) {
        return fitMe;
    }

    /**
     * By default the whole rectangle is one sub-rectangle; the flag is ignored here.
     */
    public List<Rectangle> getSubRectangles(Rectangle r, boolean textColumnsAreConstrained) {
        List<Rectangle> returnList = new ArrayList<Rectangle>();
        returnList.add(r);
        return returnList;
    }

    public abstract int getIndexAtX(double x, double widthOfOneBase, Rectangle clipBounds);

    public abstract int getIndexAtY(double y, double heightOfOneBase, Rectangle clipBounds);

    /**
     * Sets the origin
     *
     * @param originX new x value to set the origin to
     * @param originY new y value to set the origin to
     */
    public final void setOrigin(int originX, int originY) {
        this.originX = originX;
        this.originY = originY;
    }

    /**
     * Sets the clip origin
     *
     * @param clipOriginX new x value to set the clip origin to
     * @param clipOriginY new y value to set the clip origin to
     */
    public final void setClipOrigin(int clipOriginX, int clipOriginY) {
        this.clipOriginX = clipOriginX;
        this.clipOriginY = clipOriginY;
    }

    public final void setPageOffset(int pageOffsetX, int pageOffsetY) {
        this.pageOffsetX = pageOffsetX;
        this.pageOffsetY = pageOffsetY;
    }

    public int getClipOriginX() {
        return clipOriginX;
    }

    public int getClipOriginY() {
        return clipOriginY;
    }

    public int getPageOffsetX() {
        return pageOffsetX;
    }

    public int getPageOffsetY() {
        return pageOffsetY;
    }

    /**
     * Always throws in this base class, so callers need an implementation that overrides it.
     */
    public int calcRequiredWidth(Dimension rect, Options options) {
        throw new RuntimeException("GAME OVER MAN!!1 GAME OVER!!!111!!!");
    }

    public AffineTransform getTransformFor(Rectangle r, Rectangle2D altogether) {
        return new AffineTransform();
    }

    /**
     * Unsupported unless a subclass overrides it; callers must not rely on the base class.
     */
    public int getPreferredHeight() {
        throw new UnsupportedOperationException();
    }

    public int getRowHeight(int rowIndex) {
        throw new UnsupportedOperationException();
    }

    protected int getOriginX() {
        return originX;
    }

    protected int getOriginY() {
        return originY;
    }

    /**
     * Only width is compared; the height of the fitted size is never checked.
     */
    public boolean fitsWithin(DimensionWithDoublePrecision requiredSize, Dimension maxSize) {
        return fitDimension(requiredSize,maxSize).getWidth()<=maxSize.getWidth();
    }

    private TextRenderer antialiasedTextRenderer = new TextRenderer(true);
    private TextRenderer plainTextRenderer = new TextRenderer(false);
    /**
     * When fractional positioning is supported, which is the default, the non-antialiased renderer
     * is chosen even if antialiasing was requested.
     */
    protected TextRenderer selectTextRenderer(boolean drawWithoutAntiAliasing) {
        return (supportsFractionalPositioning() || drawWithoutAntiAliasing) ? plainTextRenderer : antialiasedTextRenderer;
    }

    /**
     *   Draws a string at the transformed position of (x, y) in the current color.
     */
    public void drawTextAt(Graphics2D g, String text, int x, int y, int width, int height, boolean centredHorizontally, boolean drawWithoutAntiAliasing) {
        TextRenderer renderer = selectTextRenderer(drawWithoutAntiAliasing);
        Color color = g.getColor();
        Point transformed = transformPoint(new Point(x, y));
        renderer.drawText(g, text, color, transformed.x, transformed.y, width, height, centredHorizontally);
    }

    public abstract void drawLine(Graphics2D g, int x1, int y1, int x2, int y2);

    public void onPointSelected(Point mousePosition) {
        //by default, nothing
    }

    public Point getCentrePoint(Rectangle selectionRectangle) {
        // The centre is truncated to whole pixels before the inverse transform, so a centre of
        // 10.5 becomes 10.
        return inverseTransformPoint(new Point((int) selectionRectangle.getCenterX(), (int) selectionRectangle.getCenterY()));
    }

    public boolean usesSelectionRectangle() {
        return false;
    }

    // Polygon helper methods

    /**
     * Returns a beveled rectangular polygon (so there is a diagonal line at each corner)
     *
     * @param x the x coordinate of the top left corner of the polygon (where the bevel starts)
     * @param y the y coordinate of the top left corner of the polygon (where the bevel starts)
     * @param w the width of the polygon
     * @param h the height of the polygon
     * @param a the width used to bevel off the corners, similar to drawing a RoundRect with those values
     * @param b the height used to bevel off the corners, similar to drawing a RoundRect with those values
     * @return the beveled polygon
     */
    protected static Polygon createBeveledPolygon(int x, int y, int w, int h, int a, int b) {

        // The bevel is clamped to the polygon size first, so a corner cut never crosses the
        // opposite edge.
        if (b > h) {
            b = h;
        }
        if (a > w) {
            a = w;
        }

        // Halving after clamping makes each corner cut at most half of w or h. For example, with
        // w=30 and a=12, a becomes 6, the corner starts 6 px in, and a/3=2 gives the intermediate
        // point.
        a = a / 2;
        b = b / 2; //we only want to bevel off the corners


        int left = x;
        int top = y;
        int right = x + w;
        int bottom = y + h;

        // There are twelve points, added clockwise from the top-left bevel start; each corner gets
        // a middle point one third of the bevel in, which gives a rounded look.
        Polygon polygon = new Polygon();
        polygon.addPoint(left + a, top);
        polygon.addPoint(right - a, top);
        polygon.addPoint(right - a/3, top + b/3);
        polygon.addPoint(right, top + b);
        polygon.addPoint(right, bottom - b);
        polygon.addPoint(right - a/3, bottom - b/3);
        polygon.addPoint(right - a, bottom);
        polygon.addPoint(left + a, bottom);
        polygon.addPoint(left + a/3, bottom - b/3);
        polygon.addPoint(left, bottom - b);
        polygon.addPoint(left, top + b);
        polygon.addPoint(left + a/3, top + b/3);

        return polygon;
    }

    /**
     * Returns a beveled polygon whose bevel size is taken from its full width and height.
     * @param x the x coordinate of the top left corner of the polygon (where the bevel starts)
     * @param y3 the y coordinate of the top left corner of the polygon (where the bevel starts)
     * @param w the width of the polygon
     * @param h the height of the polygon
     * @return the beveled shape
     */
    protected static Polygon createBeveledSquare(int x, int y3, int w, int h) {
        // Passing w and h as the bevel sizes makes each half-bevel w/2 and h/2, so the top and
        // side edges collapse to single points.
        return createBeveledPolygon(x, y3, w, h, w, h);
    }

    /**
     * Draws the cursor image (a black vertical bar with short horizontal bars at each end)
     *
     * @param x the x coordinate where the centre of the bar is located
     * @param y the y coordinate where the centre of the bar is located
     */
    public void drawCursor(Graphics2D g, int x, int y) {
        g.setColor(Color.black);

        // The vertical bar spans y-7 to y+7; the end bars at y±8 leave a one-pixel gap at x so the
        // ends look split.
        g.drawLine(x, y-7, x, y + 7);
        g.drawLine(x - 3, y - 8, x - 1, y - 8);
        g.drawLine(x + 1, y - 8, x + 3, y - 8);
        g.drawLine(x - 3, y + 8, x - 1, y + 8);
        g.drawLine(x + 1, y + 8, x + 3, y + 8);
    }

    private void drawEmbossedPolygon(Graphics2D g, int x, int y, int[] pointsX, int[] pointsY) {
        // Exactly 10 points are read, so every point array passed in must have at least 10
        // entries.
        Polygon polygon = new Polygon(pointsX, pointsY, 10);
        polygon.translate(x, y);

        // The fill is drawn before the outline so the black edge stays visible on top.
        g.setColor(Color.white);
        fillPolygon(g, polygon);
        g.setColor(Color.black);
        drawPolygon(g, polygon);
    }

    /**
     * The arrow points in +x; drawBackArrow swaps these with the y array to get a vertical arrow.
     */
    static final int[] forwardArrowXs = new int[]{-5, 5, 5, 9, 5, 5, -5, -5, -9, -5};
    static final int[] forwardArrowYs = new int[]{-1, -1, -4, 0, 4, 1, 1, 4, 0, -4};


    /**
     * The tables must keep 10 entries each to match drawEmbossedPolygon.
     */
    static final int[] boldArrowXs = new int[]{-4, 4, 4, 10, 4, 4, -4, -4, -10, -4};
    static final int[] boldArrowYs = new int[]{-2, -2, -6, 0, 6, 2, 2, 6, 0, -6};

    /**
     * Draws the arrow shape centred on (x, y).
     */
    public void drawForwardArrow(Graphics2D g, int x, int y) {
        drawEmbossedPolygon(g, x, y, forwardArrowXs, forwardArrowYs);

    }

    /**
     * Draws the arrow shape with its x and y coordinates swapped, centred on (x, y).
     */
    public void drawBackArrow(Graphics2D g, int x, int y) {
        drawEmbossedPolygon(g, x, y, forwardArrowYs, forwardArrowXs);
    }

    /**
     * Translates the graphics object and returns the current transform for later use
     */
    AffineTransform translateGraphics(Graphics2D g, int x, int y) {
        // The transform is captured before translating, so the caller can restore it with
        // setTransform afterwards.
        AffineTransform t = g.getTransform();
        g.translate(x, y);
        return t;
    }

    /**
     * The asLine flag is ignored here; the shape is always filled at the offset without changing
     * the transform of g2.
     */
    public void fillTranslatedShape(Graphics2D g2, double x, double y, Shape shape, boolean asLine) {
        AffineTransform translate = new AffineTransform();
        translate.translate(x, y);
        g2.fill(translate.createTransformedShape(shape));
    }
}
