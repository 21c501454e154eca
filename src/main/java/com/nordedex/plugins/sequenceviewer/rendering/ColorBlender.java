/*
 * Static colour helpers for rendering: vertical three-stop gradient fills of shapes and polygons,
 * integer blending of one colour over another by a 0-256 weight, brightness shifts that carry
 * overflow between channels, and small conversions. Many public methods only forward to
 * fillGradientShape, fillGradientPolygon, mixColors or adjustBrightness under another name. The
 * gradient methods set paint or colour on the Graphics2D passed in and leave it set.
 */
package com.nordedex.plugins.sequenceviewer.rendering;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.geom.AffineTransform;

public class ColorBlender {
    /**
     * The gradient runs vertically along the horizontal midpoint, from upColor at y1 through
     * middleColor halfway to downColor at y2. When y1 equals y2, a solid middle colour is used,
     * because LinearGradientPaint rejects identical start and end points.
     */
    public static void fillGradientShape(Color upColor, Color middleColor, Color downColor, Shape s, Graphics2D gr, final int x1, final int y1, final int x2, final int y2) {
        final int midPoint = (x1 + x2) / 2;
        if (y1 == y2) {
            gr.setColor(middleColor);
        } else {
            gr.setPaint(new LinearGradientPaint(midPoint, y1, midPoint, y2,
                    new float[]{0, 0.5f, 1}, new Color[]{upColor, middleColor, downColor}));
        }
        gr.fill(s);
    }

    public static void fillGradientPolygon(Color upColor, Color middleColor, Color downColor, Polygon s, Graphics2D gr, final int x1, final int y1, final int x2, final int y2) {
        // The polygon is moved to the origin and the graphics translated by the same amount, so
        // the gradient starts at 0,0. Both are restored afterwards, and the caller's polygon is
        // altered only during the call.
        s.translate(-x1, -y1);
        final AffineTransform transform = gr.getTransform();
        gr.translate(x1, y1);
        fillGradientShape(upColor, middleColor, downColor, s, gr, 0, 0, x2 - x1, y2 - y1);
        s.translate(x1, y1);
        gr.setTransform(transform);
    }

    public static Color blendColors(Color under, Color over) {
        return mixColors(under, over, over.getAlpha());
    }

    /**
     * A weighted average over 256 with alpha dropped, so the result is opaque. Weight 0 returns
     * under's RGB; red 0 under 255 at weight 128 gives (128 * 255) / 256 = 127.
     */
    public static Color mixColors(Color under, Color over, int weightOfOver) {
        int r = (under.getRed() * (256 - weightOfOver) + weightOfOver * over.getRed()) / 256;
        int g = (under.getGreen() * (256 - weightOfOver) + weightOfOver * over.getGreen()) / 256;
        int b = (under.getBlue() * (256 - weightOfOver) + weightOfOver * over.getBlue()) / 256;
        return new Color(r, g, b);
    }

    public static Color lighten(Color color) {
        // Blends with white at alpha 128, moving each channel about halfway to 255, so 0 becomes
        // 127.
        return blendColors(color, new Color(0xffffff | (0x80 << 24), true)); // SequenceColors.transparentWhite
    }

    public static int getIntensity(Color color) {
        return color.getRed() + color.getGreen() + color.getBlue() / 3;
    }


    /**
     * Adds value to each channel. Red overflow above 255 carries into green and green overflow
     * into blue, blue is capped, negatives clamp to 0, and alpha is kept. Adding 10 to (250, 250,
     * 100) gives (255, 255, 120).
     */
    public static Color adjustBrightness(Color color, int value) {
        int r = color.getRed();
        int g = color.getGreen();
        int b = color.getBlue();
        int rr = r + value, rg = g + value, rb = b + value;
        if (rr > 255) {rg += rr - 255; rr = 255;}
        if (rg > 255) {rb += rg - 255; rg = 255;}
        if (rb > 255) {rb = 255;}
        if (rr < 0) {rr = 0;}
        if (rg < 0) {rg = 0;}
        if (rb < 0) {rb = 0;}
        return new Color(rr, rg, rb, color.getAlpha());
    }

    public static Color blend(Color under, Color over) {
        return blendColors(under, over);
    }

    public static Color blend(Color under, Color over, int weightOfOver) {
        return mixColors(under, over, weightOfOver);
    }

    public static void fillWithGradient(Color upColor, Color middleColor, Color downColor, Shape s, Graphics2D gr, final int x1, final int y1, final int x2, final int y2) {
        fillGradientShape(upColor, middleColor, downColor, s, gr, x1, y1, x2, y2);
    }

    public static void paintShadedPolygon(Color upColor, Color middleColor, Color downColor, Polygon s, Graphics2D gr, final int x1, final int y1, final int x2, final int y2) {
        fillGradientPolygon(upColor, middleColor, downColor, s, gr, x1, y1, x2, y2);
    }

    public static int getRed(Color color) {
        return color.getRed();
    }

    public static Color shade(Color color, int value) {
        return adjustBrightness(color, value);
    }

    public static Color shift(Color color, int value) {
        return adjustBrightness(color, value);
    }

    public static Color darken(Color color) {
        return color.darker();
    }

    /**
     * Half way towards white, keeping alpha.
     */
    public static Color fade(Color color) {
        // mixColors returns an opaque colour, so the original alpha is put back on the next line.
        Color c = mixColors(color, Color.WHITE, 128);
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), color.getAlpha());
    }

    public static Color invert(Color color) {
        // Each RGB channel is reflected around 255 while alpha stays unchanged.
        return new Color(255 - color.getRed(), 255 - color.getGreen(), 255 - color.getBlue(), color.getAlpha());
    }

    /**
     * Paints over on top of under by over's alpha; the result is opaque.
     */
    public static Color overlay(Color under, Color over) {
        return blendColors(under, over);
    }

    /**
     * The colour as shown on an opaque display: alpha dropped.
     */
    public static Color toDisplayColor(Color color) {
        return new Color(color.getRed(), color.getGreen(), color.getBlue());
    }

}
