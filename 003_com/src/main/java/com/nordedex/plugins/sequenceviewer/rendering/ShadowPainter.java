package com.nordedex.plugins.sequenceviewer.rendering;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

/**
 * Helpers for gradient shadows and simple colour blending.
 */
public class ShadowPainter {

    /**
     * Fill the parts of a shape outside the given bounds with a vertical gradient of three colours.
     *
     * @param toColor1 The color at the top of the gradient
     * @param toColor2 The color in the middle of the gradient
     * @param toColor3 The color at the bottom of the gradient
     * @param shapeOutline The outline of the shape to fill
     * @param g2 The graphics context to draw on
     * @param offset The left edge of the bounds
     * @param topOffset The top edge of the bounds
     * @param rightOffset The right edge of the bounds
     * @param bottomOffset The bottom edge of the bounds
     * @param compact If true the first gradient ends at a third of the height and the second starts at two thirds,
     *                otherwise both meet halfway
     */
    public static void paintGradientShadow(Color toColor1, Color toColor2, Color toColor3, Shape shapeOutline, Graphics2D g2, int offset, int topOffset, int rightOffset, int bottomOffset, boolean compact) {
        Area sideArea = new Area(shapeOutline);
        // Removes the lower half of the bounds, so the top gradient only colours the shape outside
        // that half.
        sideArea.subtract(new Area(new Rectangle2D.Double(offset - 2, (topOffset + bottomOffset) / 2, rightOffset - offset - 1, (bottomOffset - topOffset) / 2)));
        Area bottomArea = new Area(shapeOutline);
        // Removes the upper half of the bounds, widened by 5 pixels each side, so the bottom
        // gradient only colours the lower half.
        bottomArea.subtract(new Area(new Rectangle2D.Double(offset - 5, topOffset - 5, rightOffset - offset + 10, 5 + (bottomOffset - topOffset) / 2)));
        int heightr = bottomOffset - topOffset;
        g2.setPaint(new GradientPaint(0, 0, toColor1, 0, heightr / (compact ? 3 : 2), toColor2));
        // When the vertical scale is not 1 the whole shape gets the top gradient before the bottom
        // one is drawn over it.
        fillTranslated(g2.getTransform().getScaleY() != 1 ? new Area(shapeOutline) : sideArea, g2, offset, topOffset);
        // Compact gives heightr / 1.5, e.g. a height of 90 starts the second gradient at 60;
        // otherwise it starts at 45.
        g2.setPaint(new GradientPaint(0, (int) (heightr / (compact ? 1.5 : 2)), toColor2, 0, heightr, toColor3));
        fillTranslated(bottomArea, g2, offset, topOffset);
    }

    /**
     * The gradient is measured from the bounds' top left corner: the area is moved to the origin,
     * filled there, and the graphics translation is undone.
     */
    private static void fillTranslated(Area shadowArea, Graphics2D g2, int offset, int topOffset) {
        AffineTransform translation = new AffineTransform();
        translation.translate(-offset, -topOffset);
        shadowArea = shadowArea.createTransformedArea(translation);
        g2.translate(offset, topOffset);
        g2.fill(shadowArea);
        g2.translate(-offset, -topOffset);
    }

    public static Color blendColors(Color fromColor, Color toColor) {
        final int alpha = toColor.getAlpha();
        return blendColorsAlpha(fromColor, toColor, alpha);
    }

    public static Color blendColorsAlpha(Color fromColor, Color toColor, int alpha) {
        // Dividing by 256 rather than 255 keeps every channel within 0 to 254, so even alpha 255
        // lands slightly below the target colour.
        final int r = (fromColor.getRed() * (255 - alpha) + alpha * toColor.getRed()) / 256;
        final int g = (fromColor.getGreen() * (255 - alpha) + alpha * toColor.getGreen()) / 256;
        final int b = (fromColor.getBlue() * (255 - alpha) + alpha * toColor.getBlue()) / 256;
        return new Color(r, g, b);
    }

    /**
     * Alpha blend with the default blend color (see SelectionColors#DEFAULT_BLEND)
     *
     * @param fromColor The color that is blended with the default blend color
     * @return The blended color
     */
    public static Color blendWithDefault(Color fromColor) {
        return blendColors(fromColor, SelectionColors.DEFAULT_BLEND);
    }

    //overflow of red spills into green and overflow of green into blue
    public static Color brighten(Color color, int increase) {
        int r = color.getRed(), g = color.getGreen(), b = color.getBlue();
        r += increase;
        g += increase;
        b += increase;
       // E.g. r 250 brightened by 20 becomes 255 and adds 15 to green; blue's overflow is clamped,
       // and a negative increase is clamped to 0.
       if(r > 255) {
            g += (r - 255);
            r = 255;
        }
        if(g > 255) {
            b += (g - 255);
            g = 255;
        }
        if(b > 255) {
            b = 255;
        }
        if(r < 0) {
            r = 0;
        }
        if(g < 0) {
            g = 0;
        }
        if(b < 0) {
            b = 0;
        }
        return new Color(r, g, b, color.getAlpha());
    }
    
}
