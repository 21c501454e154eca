/*
 * An abstract drawing layer that the sequence viewer's rendering code calls instead of drawing on
 * a Graphics2D directly, so subclasses can map layout coordinates to device coordinates and decide
 * how shapes, strings and cells appear. Subclasses supply the point transforms, the shape and
 * string primitives and the index lookups. The base builds polyline, text and centred-string
 * drawing on top of transformPoint and drawStringScaled. It also stores per-render state set by
 * callers (origin, pixel offset, margin, quality and a cache id) and keeps two text renderers
 * chosen by the antialiasing setting. Several hooks return neutral defaults, such as no fitting,
 * one clip region, an identity transform and not cacheable, while a few throw in the base class.
 */
package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.DimensionWithDoublePrecision;
import com.nordedex.utilities.TextRenderer;
import com.nordedex.utilities.ColumnAligner;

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
 * Base class for a layer of indirection between the rendering code for the sequence viewer and the drawing surface.
 */
public abstract class SequenceViewerGraphicsTransformer {
    enum Quality {
        HIGH, MEDIUM, LOW
    };

    private int originX;
    private int originY;
    private int pixelOffsetX;
    private int pixelOffsetY;
    private int marginX;
    private int marginY;
    /**
     * Defaults to HIGH until a caller sets another level.
     */
    private Quality quality = Quality.HIGH;
    /**
     * Only stored and returned here.
     */
    private long cacheId;

    public void setCacheId(long id) {
        this.cacheId = id;
    }

    public long getCacheId() {
        return cacheId;
    }

    public Quality getQuality() {
        return quality;
    }

    public void setQuality(Quality quality) {
        this.quality = quality;
    }

    public abstract void fillPolygon(Graphics2D g, Polygon p);
    public abstract void drawPolygon(Graphics2D g, Polygon p);

    public abstract void fillRect(Graphics2D g, int x1, int y1, int x2, int y2);
    public abstract void drawRect(Graphics2D g, int x1, int y1, int width, int height);

    public abstract void fillOval(Graphics2D g, int x1, int y1, int width, int height);
    public abstract void drawOval(Graphics2D g, int x1, int y1, int width, int height);

    public abstract void drawLine(Graphics2D g, int x1, int y1, int x2, int y2);

    public abstract void fillRoundRect(Graphics2D g, int x, int y, int width, int height, int dx, int dy);
    public abstract void drawRoundRect(Graphics2D g, int x, int y, int width, int height, int dx, int dy);


    public abstract Point transformPoint(Point2D p);

    /**
     * Widens transformPoint's integer Point result to a Point2D.
     */
    public Point2D transformPoint2D(Point2D p) {
        return transformPoint(p);
    }

    public abstract Point transformIntPoint(Point p);

    /**
     * The unscaled form, which passes a scale of 1 on both axes.
     */
    public final void drawStringCentred(Graphics2D g, String s, int x, int y) {
        drawStringCentredScaled(g, s, x, y, 1, 1);
    }

    /**
     *
     * @param g
     * @param s
     * @param x center position
     * @param y baseline position
     * @param scaleX
     * @param scaleY
     */
    public void drawStringCentredScaled(Graphics2D g, String s, int x, int y, double scaleX, double scaleY) {
        Font f = g.getFont();
        int width = ColumnAligner.getStringWidth(s, f, g);
        int height = (int) ColumnAligner.getBaselineOffset(g, f);
        drawStringScaled(g, s, x + width / 2, y - height, scaleX, scaleY);
    }

    /**
     * Transforms each point in place, so after the call the caller's xPoints and yPoints hold
     * device coordinates. Only the first nPoints entries are read and changed, and both arrays
     * must be at least that long.
     */
    public void drawPolyline(Graphics2D g, int [] xPoints, int [] yPoints, int nPoints) {
        for (int i = 0; i < nPoints; i++) {
            Point p = transformPoint((Point2D) new Point(xPoints[i], yPoints[i]));
            xPoints[i] = p.x;
            yPoints[i] = p.y;
        }
        // A failure from drawPolyline is rethrown on Java 6 or later and silently dropped on older
        // runtimes.
        try {
            g.drawPolyline(xPoints,yPoints,nPoints);
        } catch (RuntimeException e) {
            if (SystemUtilities.isJava6OrLater()) throw e;
        } catch (InternalError e) {
            if (SystemUtilities.isJava6OrLater()) throw e;
        }

    }

    /**
     * The unscaled form, which passes a scale of 1 on both axes.
     */
    public final void drawString(Graphics2D g, String s, int x, int y) {
        drawStringScaled(g, s, x, y, 1, 1);
    }

    public abstract void drawStringScaled(Graphics2D g, String s, int x, int y, double scaleX, double scaleY);

    /**
     * Whether to use the default anti-aliasing (currently on)
     */
    public boolean isAntialiased() {
        return true;
    }

    /**
     * Whether images will be drawn directly.
     */
    public boolean isDirectDraw() {
        return false;
    }

    /**
     * Allow implementations to adjust the input dimension.
     * @param input
     * @return
     */
    public Dimension fitDimension(Dimension input, Dimension visibleRect) {
        return input;
    }

    /**
     * The default returns a one-element list that holds the given clip bounds.
     */
    public List<Rectangle> getClipRegions(Rectangle clipBounds, boolean entireRow) {
        List<Rectangle> rectangles = new ArrayList<Rectangle>();
        rectangles.add(clipBounds);
        return rectangles;
    }

    /**
     * Only width is compared: the content fits when its width after fitDimension is at most the
     * available width. With the default fitDimension, this is the raw content width.
     */
    public boolean fitsWithin(DimensionWithDoublePrecision contentSize, Dimension dimensions) {
        return fitDimension(contentSize, dimensions).getWidth() <= dimensions.getWidth();
    }

    /**
     * Returns an approximate index for the given pixel position.
     * @param pixelX    non-transformed x
     * @param pixelY    non-transformed y
     * @param contentSize
     * @return
     */
    public abstract int findIndex(double pixelX, double pixelY, Rectangle contentSize);

    public abstract int findOffset(double pixelX, double pixelY, Rectangle contentSize);

    private TextRenderer cachingTextRenderer = new TextRenderer(true);
    private TextRenderer plainTextRenderer = new TextRenderer(false);

    protected TextRenderer getTextRenderer(boolean forceNonAntialiased) {
        // Antialiased drawing, or a request to force non-antialiased text, gets the renderer built
        // with false. Only the remaining case, not antialiased and not forced, uses the renderer
        // built with true.
        return isAntialiased() || forceNonAntialiased ? plainTextRenderer : cachingTextRenderer;
    }

    /**
     * Origin values are read back only through the protected getters below.
     */
    public final void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    /**
     * Offsets and margins are only stored here, for subclasses and callers to read back.
     */
    public void setPixelOffset(int offsetX, int offsetY) {
        pixelOffsetX = offsetX;
        pixelOffsetY = offsetY;
    }

    public void setMargin(int marginX, int marginY) {
        this.marginX = marginX;
        this.marginY = marginY;
    }

    public int getPixelOffsetX() {
        return pixelOffsetX;
    }

    public int getPixelOffsetY() {
        return pixelOffsetY;
    }


    public int getMarginX() {
        return marginX;
    }

    public int getMarginY() {
        return marginY;
    }

    public int getPrintPageCount(Dimension dimension, Options options) {
        // The base class always throws here.
        throw new RuntimeException("GAME OVER MAN!!1 GAME OVER!!!111!!!");
    }

    /**
     * Returns an identity transform unless overridden.
     */
    public AffineTransform getTransform(Rectangle rectangle, Rectangle2D bounds) {
        return new AffineTransform();
    }

    /**
     * Takes the current colour from g, and transforms the anchor point before rendering so the
     * text is placed in device coordinates.
     */
    public void drawText(Graphics2D g, String text, int x, int y, int maxCharCount, int hiddenCharCount, boolean forceHeightToFit, boolean forceNonAntialiased) {
        TextRenderer renderer = getTextRenderer(forceNonAntialiased);
        Color c = g.getColor();
        Point p = transformPoint((Point2D) new Point(x, y));
        renderer.render(g, text, c, p.x, p.y, maxCharCount, hiddenCharCount, forceHeightToFit);
    }

    public abstract void drawCell(Graphics2D g, int x, int y, int width, int height);


    public void onPointerMove(Point p) {
    }

    /**
     * Should return the cell width for a specific column index. If the layout is not fixed then you must override this
     * method.
     *
     * @param index the index of the column to return
     * @return the width in pixels.
     */
    public int getCellWidth(int index) {
        // Both this and getColumnCount throw UnsupportedOperationException in the base class.
        throw new UnsupportedOperationException();
    }

    public int getColumnCount() {
        throw new UnsupportedOperationException();
    }

    /**
     * The centre coordinates are truncated to int before transformIntPoint maps them.
     */
    public Point getCenterPoint(Rectangle rectangle) {
        return transformIntPoint(new Point((int)rectangle.getCenterX(), (int)rectangle.getCenterY()));
    }

    protected int getOriginX() {
        return originX;
    }

    protected int getOriginY() {
        return originY;
    }

    /**
     * @return false by default
     */
    public boolean isSelectable() {
        return false;
    }

    /**
     * Builds a 12-point outline in which each corner is cut by two steps out to halfX and halfY,
     * with a middle point at a third of each half chamfer. Chamfers larger than the box are
     * clamped to its size. Example: x 0, y 0, width 20, height 10 and chamfers 20 and 10 give
     * halfX 10 and halfY 5; the top edge then shrinks to the single point (10, 0), followed by
     * (17, 1) and (20, 5).
     */
    protected static Polygon createChamferedRect(int x, int y, int width, int height, int chamferX, int chamferY) {
        if (chamferY > height) {
            chamferY = height;
        }
        if (chamferX > width) {
            chamferX = width;
        }
        int halfX = chamferX/2;
        int halfY = chamferY/2;
        int right = x + width;
        int bottom = y + height;
        Polygon chamferedRect = new Polygon();
        chamferedRect.addPoint(x + halfX, y);               //top left
        chamferedRect.addPoint(right - halfX, y);           //top right
        chamferedRect.addPoint(right - halfX/3, y + halfY/3);   //top right
        chamferedRect.addPoint(right, y + halfY);       //top right
        chamferedRect.addPoint(right, bottom - halfY);  //bottom right
        chamferedRect.addPoint(right - halfX/3, bottom - halfY/3);  //bottom right
        chamferedRect.addPoint(right - halfX, bottom);      //bottom right
        chamferedRect.addPoint(x + halfX, bottom);          //bottom left
        chamferedRect.addPoint(x + halfX/3, bottom - halfY/3);          //bottom left
        chamferedRect.addPoint(x, bottom - halfY);          //bottom left
        chamferedRect.addPoint(x, y + halfY);           //top left
        chamferedRect.addPoint(x + halfX/3, y + halfY/3);           //top left
        return chamferedRect;
    }

    /**
     * Uses chamfers equal to the width and height, so the top and bottom edges shrink to their
     * midpoints and the outline consists only of corner cuts.
     */
    protected static Polygon createChamferedRectDefault(int x, int y, int width, int height) {
        return createChamferedRect(x, y, width, height, width, height);
    }

    public void drawDownArrow(Graphics2D g, int x, int y) {
        g.setColor(Color.black);
        g.drawLine(x, y-7, x, y+7);
        g.drawLine(x-3, y-8, x-1, y-8);
        g.drawLine(x+1, y-8, x+3, y-8);
        g.drawLine(x-3, y+8, x-1, y+8);
        g.drawLine(x+1, y+8, x+3, y+8);
    }

    /**
     * Uses the first 10 entries of each array as a polygon and moves it to (x, y). It outlines in
     * white through drawPolygon and then fills in black through fillPolygon, so a subclass's
     * transforms apply to both passes.
     */
    private void drawShadowedShape(Graphics2D g, int x, int y, int[] xPoints, int[] yPoints) {
        Polygon p = new Polygon(xPoints, yPoints, 10);
        p.translate(x, y);
        g.setColor(Color.white);
        drawPolygon(g, p);
        g.setColor(Color.black);
        fillPolygon(g, p);
    }

    /**
     * Offsets relative to the drawing point; drawShadowedShape reads 10 entries from each table.
     */
    final static int[] arrowXs = {-5,5,5,9,5,5,-5,-5,-9,-5};
    final static int[] arrowYs = {-1,-1,-4,0,4,1,1,4,0,-4};
    final static int[] wideArrowXs = {-4,4,4,10,4,4,-4,-4,-10,-4};
    final static int[] diamondXs = {-2,-2,-6,0,6,2,2,6,0,-6};

    public void drawUpArrow(Graphics2D g, int x, int y) {
        drawShadowedShape(g, x, y, arrowXs, arrowYs);
    }

    public void drawArrowDown(Graphics2D g, int x, int y) {
       // Swapping the x and y tables reflects the shape across the line x = y.
       drawShadowedShape(g, x, y, arrowYs, arrowXs);
    }

    /**
     * Returns the transform in force before the translation, so the caller can pass it to
     * setTransform to undo the shift.
     */
    AffineTransform translateAndGetTransform(Graphics2D g, int x, int y) {
        AffineTransform originalTransform = g.getTransform();
        g.translate(x,y);
        return originalTransform;
    }

    /**
     * Translates a copy of the shape to (x, y) and fills it on g directly, without going through
     * transformPoint.
     */
    public void fillShape(Graphics2D g, double x, double y, Shape shape, boolean onlyOnScreen) {
        AffineTransform transform = new AffineTransform();
        transform.translate(x,y);
        g.fill(transform.createTransformedShape(shape));
    }

    /**
     * Whether the renderer produces a cacheable bitmap
     * @return <b>false</b> by default
     */
    public boolean isCacheable() {
        return false;
    }
}
