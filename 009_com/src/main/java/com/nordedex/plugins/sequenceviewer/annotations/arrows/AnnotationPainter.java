/*
 * Builds the drawing inputs for one sequence annotation and paints its centre line and small
 * preview icons, leaving concrete subclasses to draw the annotation body and size its row. A
 * caller packs the graphics target, pixel extent, direction, colours and display flags into an
 * immutable DrawParameters, and the subclass reads from that object inside drawAnnotation. The
 * DrawParameters constructor works out every border and shade colour once, so painters only read
 * fields. getIcon reuses the same path by drawing into a 32x32 image with a short DrawParameters
 * constructor that fills in fixed defaults.
 */
package com.nordedex.plugins.sequenceviewer.annotations.arrows;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceCanvasAnnotationRenderer;
import com.nordedex.plugins.sequenceviewer.rendering.ColorInterpolator;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerCanvasPainter;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerGeneiousGraphicsImplementation;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.swing.ImageIcon;

public abstract class AnnotationPainter {
    /**
     * Unpacks the row-height inputs from a DrawParameters so subclasses can size a row from the
     * same object they draw with.
     */
    protected final int computeRowHeightFor(DrawParameters params) {
        return computeRowHeight(params.mayContainText, params.textHeightOfAnnotationLabels, params.residueWidthInPixels, params.residueHeightInPixels, params.fullInterval, params.annotationThickness);
    }

    /**
     * By default this is the same as {@link #canRenderText()}.
     */
    public boolean isTextRendered() {
        return canRenderText();
    }

    /**
     * @param mayContainText                          Whether any annotation could possibly be rendered such that it contains text of the annotation's label.
     * @param textHeight                              The height that any text rendered in the annotations label would be, if it were rendered
     * @param actualResidueWidth                      The width on screen of a single residue.
     * @param residueHeight                           The height on screen of a single residue.
     * @param fullInterval                            The full interval of the annotation.
     * @param approximateTrackThicknessWhenUnspecifed The annotation thickness to use.
     * @return The height the row needs to be for the specified annotation, if it were rendered.
     */
    public abstract int computeRowHeight(boolean mayContainText, int textHeight, double actualResidueWidth, int residueHeight, SequenceAnnotationInterval fullInterval, int approximateTrackThicknessWhenUnspecifed);

    /**
     * Draws the annotation.
     */
    public abstract void drawAnnotation(DrawParameters p);

    /**
     * Draws the annotation's centre line.
     */
    public void drawCentreLine(DrawParameters p) {
        // A zero-width extent has no line to draw, so nothing is painted.
        if(p.startX == p.endX) {
            return;
        }
        // Alpha is removed so the line is drawn opaque even when the border colour is translucent.
        p.graphics.setColor(stripAlpha(p.innerBorderColor));
        int y = p.yCentre + getVerticalOffset(p);
        p.graphics.drawLine(p.startX, y, p.endX, y);
        Color c = stripAlpha(p.outerBorderColor);
        // Compares by reference, so only the Color.white instance itself skips the two outer
        // lines; an equal colour built elsewhere still draws them.
        if(c == Color.white) {
            return;
        }
        p.graphics.setColor(c);
        // The outer colour goes one pixel above and one below the inner line, so the centre line
        // is three pixels thick.
        p.graphics.drawLine(p.startX, y-1, p.endX, y-1);
        p.graphics.drawLine(p.startX, y+1, p.endX, y+1);
    }

    /**
     * Rebuilds a colour with the same RGB and full opacity; a colour that is already opaque is
     * returned as the same instance.
     */
    private static Color stripAlpha(Color c) {
        if(c.getAlpha() != 255) {
            return new Color(c.getRed(), c.getGreen(), c.getBlue());
        }
        return c;
    }

    /**
     * Pixels to move the centre line away from yCentre; the base class uses no offset and
     * subclasses may override it.
     */
    protected int getVerticalOffset(DrawParameters p) {
        return 0;
    }

    public boolean isPaintable() {
        return true;
    }

    public abstract boolean canRenderText();

    /**
     * This class holds all the parameters that might be needed to draw an annotation.
     */
    public static final class DrawParameters {

        /**
         * Short form for callers that only have a plain Graphics: it wraps it and supplies a full
         * interval of 1 to 10, so the residue width is the pixel span over ten. For example, x1 =
         * 2 and x2 = 30 give (30 - 2 + 1) / 10 = 2.9. Zigzags become -1 and 1 when requested, dark
         * theme is off, pretty rendering is on, the viewport is exactly x1..x2, the thickness is
         * DEFAULT_THICKNESS, and no strand or label is set.
         */
        public DrawParameters(Graphics g, int x1, int x2, int yCentre, SequenceAnnotationInterval.Direction direction, Color baseColor, boolean isSelected, boolean isReferenceShown, boolean mayContainText, int textHeightOfAnnotationLabels, int residueHeightInPixels, boolean isAboveSequence, boolean hasZigZags, boolean showArrowTips) {
            this(new SequenceViewerGeneiousGraphicsImplementation(g), x1, x2, 0, yCentre, direction, new SequenceAnnotationInterval(1, 10, direction), (x2-x1+1)/10D, hasZigZags ? -1 : 0, hasZigZags ? 1 : 0, baseColor, isSelected, isReferenceShown, false, true, mayContainText, textHeightOfAnnotationLabels, residueHeightInPixels, false, false, isAboveSequence, showArrowTips, x1, x2, DEFAULT_THICKNESS, false, null);
        }
        /**
         * The yOffset argument is stored as extensionWidth, and the label may be null.
         */
        public DrawParameters(GeneiousGraphics2D graphics, int x1, int x2, int yOffset, int yCentre, SequenceAnnotationInterval.Direction intervalDirection, SequenceAnnotationInterval fullInterval, double residueWidthInPixels, int leftZigZag, int rightZigZag, Color internalColor, boolean isSelected, boolean isReferenceShown, boolean darkTheme, boolean prettyRendering, boolean mayContainText, int textHeightOfAnnotationLabels, int residueHeightInPixels, boolean residuesRenderedAsText, boolean isGenerated, boolean isAboveSequence, boolean showArrowTips, int viewportMinX, int viewportMaxX, int annotationThickness, boolean isStrandDrawn, String label) {
            this.annotationThickness = annotationThickness;
            this.isStrandDrawn = isStrandDrawn;
            this.viewportMinX = viewportMinX;
            this.viewportMaxX = viewportMaxX;

            // Starting border colours; the reference and selection flags below override them in
            // that order, so selection wins for the outer border.
            Color outerBorder = SequenceViewerCanvasPainter.backgroundColor;
            Color innerBorder = SequenceCanvasAnnotationRenderer.getDefaultBorderColor(internalColor);
            if(isReferenceShown) {
                outerBorder = SequenceViewerCanvasPainter.highlightDarkColor;
                innerBorder = SequenceViewerCanvasPainter.referenceBorderColor;
            }
            if(isSelected) {
                outerBorder = SequenceViewerCanvasPainter.selectedBorderColor;
                // While a reference is shown, its inner border stays even when the annotation is
                // selected.
                if(!isReferenceShown) {
                    innerBorder = SequenceViewerCanvasPainter.markerColor;
                }
            }

            // The shading step is the largest channel divided by five, never less than 40. For
            // example, (200,100,50) gives max(40,20,10,40) = 40, and pure red (255,0,0) gives 51.
            int shift = Math.max(Math.max(Math.max(internalColor.getRed() / 5, internalColor.getGreen() / 5), internalColor.getBlue() / 5), 40);
            Color slightlyBrighter = ColorInterpolator.shiftColor(internalColor, shift);
            Color slightlyDarker = ColorInterpolator.shiftColor(internalColor, -shift);
            Color brighter = ColorInterpolator.shiftColor(internalColor, 2 * shift);
            Color darker = ColorInterpolator.shiftColor(internalColor, -2 * shift);

            // The shades are worked out from the light-theme colour first, and then every colour,
            // borders included, is mapped through themeColor.
            if (darkTheme) {
                internalColor = ColorInterpolator.themeColor(internalColor);
                brighter = ColorInterpolator.themeColor(brighter);
                darker = ColorInterpolator.themeColor(darker);
                slightlyBrighter = ColorInterpolator.themeColor(slightlyBrighter);
                slightlyDarker = ColorInterpolator.themeColor(slightlyDarker);
                outerBorder = ColorInterpolator.themeColor(outerBorder);
                innerBorder = ColorInterpolator.themeColor(innerBorder);
            }

            this.isGenerated = isGenerated;
            this.slightlyBrighterInternalColor = slightlyBrighter;
            this.slightlyDarkerInternalColor = slightlyDarker;
            this.brighterInternalColor = brighter;
            this.darkerInternalColor = darker;
            this.graphics = graphics;
            this.startX = x1;
            this.endX = x2;
            this.extensionWidth = yOffset;
            this.yCentre = yCentre;
            this.intervalDirection = intervalDirection;
            this.leftZigZag = leftZigZag;
            this.rightZigZag = rightZigZag;
            this.internalColor = internalColor;
            this.innerBorderColor = innerBorder;
            this.outerBorderColor = outerBorder;
            this.prettyRendering = prettyRendering;
            // Both underlying Graphics2D views are taken from the wrapper once, so painters need
            // not ask for them again.
            this.flatGraphics = graphics.getGraphicsIfFlat();
            this.realGraphics = graphics.getRealGraphics();
            this.mayContainText = mayContainText;
            this.textHeightOfAnnotationLabels = textHeightOfAnnotationLabels;
            this.residueHeightInPixels = residueHeightInPixels;
            this.residueWidthInPixels = residueWidthInPixels;
            this.fullInterval = fullInterval;
            this.isAboveSequence = isAboveSequence;
            this.showArrowTips = showArrowTips;
            this.isSelected = isSelected;
            this.label = label;
            this.residuesRenderedAsText = residuesRenderedAsText;
        }

        public final GeneiousGraphics2D graphics;
        public final Graphics2D flatGraphics, realGraphics;
        public final int startX, endX, extensionWidth, yCentre;
        public final SequenceAnnotationInterval.Direction intervalDirection;
        public final SequenceAnnotationInterval fullInterval;
        public final double residueWidthInPixels;
        public final int residueHeightInPixels;
        public final int leftZigZag, rightZigZag;
        public final Color internalColor, outerBorderColor, innerBorderColor;
        public final boolean prettyRendering;
        public final Color slightlyBrighterInternalColor, slightlyDarkerInternalColor, brighterInternalColor, darkerInternalColor;
        public final boolean mayContainText;
        public final int textHeightOfAnnotationLabels;
        public final boolean isGenerated;
        public final boolean isAboveSequence;
        public final boolean showArrowTips;
        public final boolean isSelected;
        public final int viewportMinX;
        public final int viewportMaxX;
        public final int annotationThickness;
        public final boolean isStrandDrawn;
        public final String label;
        public final boolean residuesRenderedAsText;

        @Override
        public String toString() {
            return "DrawParameters{" +
                    "g=" + graphics +
                    ", realGraphicsIfFlat=" + flatGraphics +
                    ", x1=" + startX +
                    ", x2=" + endX +
                    ", extensionWidth=" + extensionWidth +
                    ", yCentre=" + yCentre +
                    ", intervalDirection=" + intervalDirection +
                    ", fullInterval=" + fullInterval +
                    ", residueWidthInPixels=" + residueWidthInPixels +
                    ", residueHeightInPixels=" + residueHeightInPixels +
                    ", residuesRenderedAsText=" + residuesRenderedAsText +
                    ", leftZigZag=" + leftZigZag +
                    ", rightZigZag=" + rightZigZag +
                    ", internalColor=" + internalColor +
                    ", outerBorderColor=" + outerBorderColor +
                    ", innerBorderColor=" + innerBorderColor +
                    ", prettyRendering=" + prettyRendering +
                    ", slightlyBrighterInternalColor=" + slightlyBrighterInternalColor +
                    ", slightlyDarkerInternalColor=" + slightlyDarkerInternalColor +
                    ", brighterInternalColor=" + brighterInternalColor +
                    ", darkerInternalColor=" + darkerInternalColor +
                    ", mayContainText=" + mayContainText +
                    ", textHeightOfAnnotationLabels=" + textHeightOfAnnotationLabels +
                    ", isGenerated=" + isGenerated +
                    ", isAboveSequence=" + isAboveSequence +
                    ", showArrowTips=" + showArrowTips +
                    ", isSelected=" + isSelected +
                    ", viewportMinX=" + viewportMinX +
                    ", viewportMaxX=" + viewportMaxX +
                    ", annotationThickness=" + annotationThickness +
                    '}';
        }

        /**
         * Accessors for the border colours chosen in the constructor from the selection, reference
         * and theme flags.
         */
        public Color getOuterBorderColor() {
            return outerBorderColor;
        }

        public Color getInnerBorderColor() {
            return innerBorderColor;
        }
    }

    /**
     * Map key for preview icons: two keys are equal when they have the same direction and equal
     * colours.
     */
    public static class IconKey {
        private final SequenceAnnotationInterval.Direction direction;
        private final Color color;

        public IconKey(SequenceAnnotationInterval.Direction direction, Color color) {
            this.direction = direction;
            this.color = color;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            IconKey iconKey = (IconKey) o;
            return direction == iconKey.direction &&
                    Objects.equals(color, iconKey.color);
        }

        @Override
        public int hashCode() {
            return Objects.hash(direction, color);
        }
    }

    /**
     * Thickness that the short DrawParameters constructor passes in.
     */
    public static final int DEFAULT_THICKNESS = 8;

    private Map<IconKey, Icons> iconCache = new HashMap<>();

    /**
     * Draws the subclass's annotation across a 32x32 ARGB image, from x = 2 to x = 30 with the
     * centre at y = 16. It stores the result in iconCache under the key and returns it.
     * Synchronized because the map is a plain HashMap shared by every caller of this painter.
     */
    public synchronized Icons getIcon(IconKey key) {
        Icons icon = iconCache.get(key);
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        int x = 2;
        // Fixed preview settings: not selected, no reference, text allowed at height 10, residue
        // height 10, not above the sequence, no zigzags and no arrow tips.
        drawAnnotation(new DrawParameters(image.getGraphics(), x, image.getWidth() - x, image.getHeight() / 2,
                key.direction, key.color, false, false, true, 10, 10, false,
                false, false));
        icon = new Icons(new ImageIcon(image));
        iconCache.put(key, icon);
        return icon;
    }
}
