/*
 * Draws an annotation as a fixed-height rounded box with a small oval at its left end. Each shape
 * is filled either with a gradient on the flat graphics, when that exists and pretty rendering is
 * on, or with the plain fill colour. Each is then outlined in the border colours through the
 * general graphics.
 */
package com.nordedex.plugins.sequenceviewer.annotations.arrows;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.plugins.sequenceviewer.rendering.ColorBlender;

import java.awt.GradientPaint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.RoundRectangle2D;

/**
 * GlyphRenderer which draws annotations in a box with rounded corners
 */
class RoundedBoxGlyph extends GlyphRenderer {

    @Override
    public int computeHeight(boolean mayContainText, int textHeightOfAnnotationLabels, double residueWidthInPixels, int residueHeightInPixels, SequenceAnnotationInterval fullInterval, int annotationThickness) {
        return 12;
    }

    @Override
    public boolean isLineStyle() {
        return false;
    }

    @Override
    public void draw(DrawParameters drawParameters) {
        int topOfAnnotation = drawParameters.yCentre - getHeight(drawParameters) / 2;
        // The top terms cancel, giving a height of 13, one more than computeHeight's 12.
        int heightOfAnnotation = topOfAnnotation + getHeight(drawParameters) - topOfAnnotation + 1;
        // Width adds 2 pixels on each side: startX 10 and endX 40 give 34 and a radius of min(29,
        // 11) = 11, and radius/2 and radius serve as the arc width and arc height.
        int widthOfAnnotation = drawParameters.endX - drawParameters.startX + 4;
        int radius = Math.min(widthOfAnnotation - 5, heightOfAnnotation - 2);

        if(drawParameters.realGraphicsIfFlat != null && drawParameters.prettyRendering) {
            // The shape is built at the origin and the flat graphics is translated to (startX,
            // topOfAnnotation), so x -2 matches the plain path's startX - 2; the transform is
            // restored afterwards.
            Shape roundRect = new RoundRectangle2D.Double(-2, 0, widthOfAnnotation, heightOfAnnotation, radius/2, radius);
            AffineTransform original = drawParameters.realGraphicsIfFlat.getTransform();
            drawParameters.realGraphicsIfFlat.translate(drawParameters.startX, topOfAnnotation);
            ColorBlender.fillWithGradient(drawParameters.brighterInternalColor, drawParameters.internalColor, drawParameters.darkerInternalColor, roundRect, drawParameters.realGraphicsIfFlat, 0, 0, widthOfAnnotation, heightOfAnnotation);
            drawParameters.realGraphicsIfFlat.setTransform(original);
        } else {
            drawParameters.graphics.setPaint(drawParameters.internalColor);
            drawParameters.graphics.fillRoundRect(drawParameters.startX - 2, topOfAnnotation, widthOfAnnotation, heightOfAnnotation, radius/2, radius);
        }

        drawParameters.graphics.setColor(drawParameters.outerBorderColor);
        // The outer border traces the filled outline, and the inner border is inset by one pixel
        // on every side with both arcs one smaller.
        drawParameters.graphics.drawRoundRect(drawParameters.startX - 2, topOfAnnotation, widthOfAnnotation, heightOfAnnotation, radius/2, radius);
        drawParameters.graphics.setColor(drawParameters.innerBorderColor);
        drawParameters.graphics.drawRoundRect(drawParameters.startX -1, topOfAnnotation + 1, widthOfAnnotation - 2, heightOfAnnotation - 2, radius/2 - 1, radius - 1);

        if(drawParameters.realGraphicsIfFlat != null && drawParameters.prettyRendering) {
            drawParameters.realGraphicsIfFlat.setColor(drawParameters.internalColor);
            AffineTransform original = drawParameters.realGraphicsIfFlat.getTransform();
            drawParameters.realGraphicsIfFlat.translate(drawParameters.startX, topOfAnnotation);
            // A dark-to-bright vertical gradient over the annotation height is set on the flat
            // graphics; (-1, 1) is the oval's offset from the translated origin, the same spot as
            // the plain path's startX - 1, topOfAnnotation + 1.
            drawParameters.realGraphicsIfFlat.setPaint(new GradientPaint(0, 0, drawParameters.darkerInternalColor, 0, heightOfAnnotation, drawParameters.brighterInternalColor));
            drawParameters.graphics.fillOval(-1, 1, radius/2, heightOfAnnotation-2);
            drawParameters.realGraphicsIfFlat.setTransform(original);
        } else {
            drawParameters.graphics.setColor(drawParameters.internalColor);
            drawParameters.graphics.fillOval(drawParameters.startX - 1, topOfAnnotation + 1, radius/2, heightOfAnnotation-2);
        }
        drawParameters.graphics.setColor(drawParameters.innerBorderColor);
        // After either fill, the oval is outlined in absolute coordinates in the inner border
        // colour.
        drawParameters.graphics.drawOval(drawParameters.startX - 1, topOfAnnotation + 1, radius/2, heightOfAnnotation-2);
    }
}
