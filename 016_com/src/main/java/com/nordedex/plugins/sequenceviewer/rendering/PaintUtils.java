package com.nordedex.plugins.sequenceviewer.rendering;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

public class PaintUtils {
    /**
     * Fills a given Shape with a gradient Paint, the lower half being painted within a clipping rectangle
     * @param start - the start color for the gradient
     * @param middle - the middle color for the gradient
     * @param end - the end color for the gradient
     * @param outline - the outline of the Shape which will be filled
     * @param g - the graphics object to use
     * @param left - the left of the outline
     * @param top - the top of the outline
     * @param right - the right of the outline
     * @param bottom - the bottom of the outline
     * @param threeColored - whether the middle color spans the middle third of the height
     */
    public static void paintGradientShape(Color start, Color middle, Color end, Shape outline, Graphics2D g, int left, int top, int right, int bottom, boolean threeColored) {
        // The first gradient runs from start to middle across the top half, or the top third when
        // threeColored is set, and is painted over the whole shape.
        int totalHeight = bottom - top;

        g.setColor(middle);
        g.setPaint(new GradientPaint(0, 0, start, 0, totalHeight / (threeColored ? 3 : 2), middle));
        fillShape(outline, g, left, top);

        g.setColor(middle);
        // The second gradient runs from middle to end starting at two thirds of the height, or at
        // one half, and is clipped to the lower half so it paints over the first gradient there.
        // With a height of 90 and threeColored, it runs from y 60 to y 90.
        g.setPaint(new GradientPaint(0, (int)(totalHeight / (threeColored ? 1.5 : 2)), middle, 0, totalHeight, end));

        Shape previous = g.getClip();
        g.clipRect(left, (top + bottom) / 2, right - left + 1, bottom - top + 1);
        fillShape(outline, g, left, top);
        g.setClip(previous);
    }

    /**
     * Fills the outline with the current Paint of the Graphics2D object,
     * relative to the top left corner of the outline
     * @param outline - the shape to be filled
     * @param g - the graphics object to use
     * @param left - the left of the outline
     * @param top - the top of the outline
     */
    private static void fillShape(Shape outline, Graphics2D g, int left, int top) {
        // Polygons and rectangles are moved in place and then moved back. Any other shape is
        // copied into an Area, so the caller's shape is never changed.
        if(outline instanceof Polygon) {
            fillPolygon((Polygon)outline, g, left, top);
        }
        else if(outline instanceof Rectangle2D) {
            fillRectangle((Rectangle2D)outline, g, left, top);
        }
        else {
            fillArea(new Area(outline), g, left, top);
        }
    }

    /**
     * Fills a Rectangle with the current Paint, relative to the given top left corner
     * @param rectangle - the Rectangle to be filled
     * @param g - the graphics object to use
     * @param left - the left of the outline
     * @param top - the top of the outline
     */
    private static void fillRectangle(Rectangle2D rectangle, Graphics2D g, int left, int top) {
        // The rectangle is moved to be relative to left and top while the graphics is translated
        // by the same amount. The shape lands in the same place, but the gradient paint, which
        // starts at 0, is anchored to the shape's top left corner.
        rectangle.setRect(rectangle.getX() - left, rectangle.getY() - top, rectangle.getWidth(), rectangle.getHeight());
        g.translate(left, top);
        g.fill(rectangle);
        g.translate(-left, -top);
        rectangle.setRect(rectangle.getX() + left, rectangle.getY() + top, rectangle.getWidth(), rectangle.getHeight());
    }

    /**
     * Fills a Polygon with the current Paint, relative to the given top left corner
     * @param polygon - the Polygon to be filled
     * @param g - the graphics object to use
     * @param left - the left of the outline
     * @param top - the top of the outline
     */
    private static void fillPolygon(Polygon polygon, Graphics2D g, int left, int top) {
        polygon.translate(-left, -top);
        g.translate(left, top);
        g.fill(polygon);
        g.translate(-left, -top);
        polygon.translate(left, top);
    }

    /**
     * Fills an Area with the current Paint, relative to the given top left corner
     * @param area - the Area to be filled
     * @param g - the graphics object to use
     * @param left - the left of the outline
     * @param top - the top of the outline
     */
    private static void fillArea(Area area, Graphics2D g, int left, int top) {
        AffineTransform transform = new AffineTransform();
        transform.translate(-left, -top);
        area = area.createTransformedArea(transform);
        g.translate(left, top);
        g.fill(area);
        g.translate(-left, -top);
    }

    public static Color blend(Color src, Color mask) {
        return blendWithAlpha(src, mask, mask.getAlpha());
    }

    public static Color blendWithAlpha(Color src, Color mask, int alpha) {
        // Weights the mask by alpha and the source by 255 minus alpha, then divides by 256. Full
        // alpha therefore gives slightly less than the mask value: 255 × 255 / 256 = 254.
        int r = (src.getRed() * (255-alpha) + alpha * mask.getRed()) / 256;
        int g = (src.getGreen() * (255-alpha) + alpha * mask.getGreen()) / 256;
        int b = (src.getBlue() * (255-alpha) + alpha * mask.getBlue()) / 256;
        return new Color(r,g,b);
    }

    public static Color blendWithBackground(Color mask) {
        return blend(mask, ColorPalette.BACKGROUND);
    }

    /**
     * Adds i to each channel. Any excess over 255 in red carries into green, and excess in green
     * carries into blue. The result is clamped to 0 to 255 and alpha is kept.
     */
    public static Color brighten(final Color border, int i) {
        int r = border.getRed();
        int g = border.getGreen();
        int b = border.getBlue();
        int r1, g1, b1;
        r1 = r + i;
        g1 = g + i;
        b1 = b + i;
        if (r1 > 255) {
            g1 += r1 - 255;
            r1 = 255;
        }
        if (g1 > 255) {
            b1 += g1 - 255;
            g1 = 255;
        }
        if (b1 > 255) b1 = 255;
        if (r1 < 0) r1 = 0;
        if (g1 < 0) g1 = 0;
        if (b1 < 0) b1 = 0;
        return new Color(r1, g1, b1, border.getAlpha());
    }
}
