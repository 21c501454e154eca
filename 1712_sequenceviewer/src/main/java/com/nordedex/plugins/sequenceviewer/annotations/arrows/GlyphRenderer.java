/*
 * Defines the contract for glyphs that draw an annotation interval on the sequence canvas,
 * together with DrawParameters, which carries everything a single draw needs. A caller builds
 * DrawParameters, which settles the border colours and four shades of the fill colour once, and
 * then calls draw. Subclasses size themselves in computeHeight, and getHeight reapplies that to
 * the parameters so drawing and layout use the same height. drawBar is a shared bar drawing whose
 * vertical position comes from the overridable getYOffset.
 */
package com.nordedex.plugins.sequenceviewer.annotations.arrows;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceCanvasAnnotationRenderer;
import com.nordedex.plugins.sequenceviewer.rendering.ColorBlender;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerCanvasPainter;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerGeneiousGraphicsImplementation;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

/**
 * Base class for a GlyphRenderer (which draws alternate ways of representing an annotation on the sequence canvas, for example "line","bar", or
 * "flat arrow".
 */

public abstract class GlyphRenderer {

    /**
     * Thickness handed to computeHeight by the Graphics-based DrawParameters constructor, which
     * takes no thickness argument.
     */
    public static final int DEFAULT_THICKNESS = 8;

    /**
     * Immutable bundle of one annotation's geometry, colours and flags; every field is final and
     * is set once in the main constructor.
     */
    public final static class DrawParameters {
        public final GeneiousGraphics2D graphics;
        /**
         * The glyphs here check this for null and fall back to plain fills through graphics when
         * it is absent.
         */
        public final Graphics2D realGraphicsIfFlat;
        public final Graphics2D realGraphics;
        public final int startX;
        public final int endX;
        public final int yCentre;
        public final SequenceAnnotationInterval.Direction intervalDirection;
        public final SequenceAnnotationInterval fullInterval;
        /**
         * Pixels per residue; BracketGlyph treats values of at least 1 as zoomed in.
         */
        public final double residueWidthInPixels;
        public final int residueHeightInPixels;
        /**
         * Glyphs treat 0 as no zig zag on that side, and BracketGlyph draws an end tick only then.
         */
        public final int leftZigZag;
        public final int rightZigZag;
        public final Color internalColor;
        public final Color outerBorderColor;
        public final Color innerBorderColor;
        public final boolean prettyRendering;
        public final Color slightlyBrighterInternalColor;
        public final Color slightlyDarkerInternalColor;
        public final Color brighterInternalColor;
        public final Color darkerInternalColor;
        public final boolean mayContainText;
        public final int textHeightOfAnnotationLabels;
        public final boolean isGenerated;
        public final boolean isAboveSequence;
        public final boolean showArrowTips;
        public final boolean isSelected;
        public final int viewportMinX;
        public final int viewportMaxX;
        public final int annotationThickness;
        public final boolean isSpanning;
        public final boolean isFullyVisible;

        /**
         * @param g                the graphics to draw on
         * @param x1               the x co-ordinate from which to start drawing
         * @param x2               the x co-ordinate from which to end drawing
         * @param yCentre          the y co-ordinate of the centre of the annotation
         * @param internalColor    the fill color for the annotation
         * @param isSelected       true if the annotation is selected
         * @param mayContainText   true if the annotation will contain text on top of it
         * @param isAboveSequence  true if the annotation is rendered above the sequence
         * @param showArrowHeads   true if arrow heads should be shown on the annotation
         */
        public DrawParameters(Graphics g, int x1, int x2, int yCentre, SequenceAnnotationInterval.Direction intervalDirection, Color internalColor, boolean isSelected, boolean inverted,
                       boolean mayContainText, int textHeightOfAnnotationLabels, int residueHeightInPixels, boolean isAboveSequence, boolean hadZigZagLeft, boolean showArrowHeads) {
            // Uses a synthetic 10-residue interval, so the residue width is the pixel span over
            // ten: x1 0 and x2 99 give 10.0. A left zig zag maps to -1 on the left and 1 on the
            // right, otherwise both are 0. Pretty rendering is on, constrainToViewport is off so
            // no colour is inverted, and the viewport is just x1 to x2.
            this(new SequenceViewerGeneiousGraphicsImplementation(g), x1, x2, yCentre, intervalDirection, new SequenceAnnotationInterval(1, 10, intervalDirection), (x2-x1+1)/10.0,
                    hadZigZagLeft ? -1 : 0, hadZigZagLeft ? 1 : 0, internalColor, isSelected, inverted, false, true, mayContainText, textHeightOfAnnotationLabels, residueHeightInPixels,
                    false, isAboveSequence, showArrowHeads, x1, x2, DEFAULT_THICKNESS, false, false);
        }

        /**
         * When constrainToViewport is true, every stored colour is inverted; the viewport bounds
         * are kept separately in viewportMinX and viewportMaxX.
         */
        public DrawParameters(GeneiousGraphics2D g, int x1, int x2, int yCentre, SequenceAnnotationInterval.Direction intervalDirection, SequenceAnnotationInterval fullInterval, double residueWidthInPixels,
                              int leftZigZag, int rightZigZag, Color internalColor, boolean isSelected, boolean inverted, boolean constrainToViewport, boolean prettyRendering,
                              boolean mayContainText, int textHeightOfAnnotationLabels, int residueHeightInPixels, boolean isGenerated, boolean isAboveSequence, boolean showArrowHeads,
                              int viewportMinX, int viewportMaxX, int annotationThickness, boolean isSpanning, boolean isFullyVisible) {
            this.annotationThickness = annotationThickness;
            this.isSpanning = isSpanning;
            this.viewportMinX = viewportMinX;
            this.viewportMaxX = viewportMaxX;

            // Border colours are resolved in order: white outer and a fill-derived inner by
            // default, both replaced when inverted, then the outer turned blue for a selection,
            // with the inner made light blue only when not inverted.
            Color outerBorderColor = SequenceViewerCanvasPainter.WHITE_COLOR;
            Color innerBorderColor = SequenceCanvasAnnotationRenderer.getInnerBorderColor(internalColor);

            if(inverted) {
                outerBorderColor = SequenceViewerCanvasPainter.INVERTED_OUTER_BORDER_COLOR;
                innerBorderColor = SequenceViewerCanvasPainter.INVERTED_INNER_BORDER_COLOR;
            }
            if(isSelected) {
                outerBorderColor = SequenceViewerCanvasPainter.BLUE_COLOR;

                if(!inverted) {
                    innerBorderColor = SequenceViewerCanvasPainter.LIGHT_BLUE_COLOR;
                }
            }
            // The shade offset is 40 or a fifth of the largest colour channel, whichever is
            // larger; e.g. (255, 100, 0) gives 51, so adjustBrightness gets ±51 for the slight
            // shades and ±102 for the strong ones.
            int dif = 40;
            dif = Math.max(dif, internalColor.getRed() / 5);
            dif = Math.max(dif, internalColor.getGreen() / 5);
            dif = Math.max(dif, internalColor.getBlue() / 5);

            Color newSlightlyBrighterInternalColor = ColorBlender.adjustBrightness(internalColor, dif);
            Color newSlightlyDarkerInternalColor = ColorBlender.adjustBrightness(internalColor, -dif);
            Color newBrighterInternalColor = ColorBlender.adjustBrightness(internalColor, dif * 2);
            Color newDarkerInternalColor = ColorBlender.adjustBrightness(internalColor, -dif * 2);

            // This comes after the shades are derived, so they are computed from the uninverted
            // fill and each stored colour, borders included, is then inverted.
            if(constrainToViewport) {
                internalColor = ColorBlender.invert(internalColor);
                newBrighterInternalColor = ColorBlender.invert(newBrighterInternalColor);
                newDarkerInternalColor = ColorBlender.invert(newDarkerInternalColor);
                newSlightlyBrighterInternalColor = ColorBlender.invert(newSlightlyBrighterInternalColor);
                newSlightlyDarkerInternalColor = ColorBlender.invert(newSlightlyDarkerInternalColor);
                outerBorderColor = ColorBlender.invert(outerBorderColor);
                innerBorderColor = ColorBlender.invert(innerBorderColor);
            }

            this.isGenerated = isGenerated;
            this.slightlyBrighterInternalColor = newSlightlyBrighterInternalColor;
            this.slightlyDarkerInternalColor = newSlightlyDarkerInternalColor;
            this.brighterInternalColor = newBrighterInternalColor;
            this.darkerInternalColor = newDarkerInternalColor;
            this.graphics = g;
            this.startX = x1;
            this.endX = x2;
            this.yCentre = yCentre;
            this.leftZigZag = leftZigZag;
            this.rightZigZag = rightZigZag;
            this.internalColor = internalColor;
            this.innerBorderColor = innerBorderColor;
            this.outerBorderColor = outerBorderColor;

            this.realGraphicsIfFlat = g.getGraphicsIfFlat();
            this.realGraphics = g.getRealGraphics();
            this.mayContainText = mayContainText;
            this.textHeightOfAnnotationLabels = textHeightOfAnnotationLabels;
            this.isAboveSequence = isAboveSequence;
            this.showArrowTips = showArrowHeads;
            this.isSelected = isSelected;
            this.isFullyVisible = isFullyVisible;
            this.residueWidthInPixels = residueWidthInPixels;
            this.residueHeightInPixels = residueHeightInPixels;
            this.fullInterval = fullInterval;
            this.intervalDirection = intervalDirection;
            this.prettyRendering = prettyRendering;
        }

        /**
         * Returns the outer border colour resolved in the constructor, e.g. blue when selected.
         */
        public Color getPrettyColor() {
            return outerBorderColor;
        }

        /**
         * Returns the inner border colour resolved in the constructor, e.g. light blue when
         * selected and not inverted.
         */
        public Color getInnerColor() {
            return innerBorderColor;
        }

        @Override
        public String toString() {
            return "DrawParameters{" +
                    "g=" + graphics +
                    ", realGraphicsIfFlat=" + realGraphicsIfFlat +
                    ", x1=" + startX +
                    ", x2=" + endX +
                    ", yCentre=" + yCentre +
                    ", intervalDirection=" + intervalDirection +
                    ", fullInterval=" + fullInterval +
                    ", residueWidthInPixels=" + residueWidthInPixels +
                    ", residueHeightInPixels=" + residueHeightInPixels +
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
    }

    /**
     * Returns the height of the annotation
     */
    public abstract int computeHeight(final boolean mayContainText, final int textHeightOfAnnotationLabels, final double residueWidthInPixels, int residueHeightInPixels, SequenceAnnotationInterval fullInterval, int annotationThickness);

    /**
     * Subclasses call this while drawing so the drawn size comes from the same inputs as the
     * height reported for layout.
     */
    protected final int getHeight(DrawParameters drawParameters) {
        return computeHeight(drawParameters.mayContainText, drawParameters.textHeightOfAnnotationLabels, drawParameters.residueWidthInPixels, drawParameters.residueHeightInPixels, drawParameters.fullInterval, drawParameters.annotationThickness);
    }

    public abstract boolean isLineStyle();

    /**
     * Delegates to isLineStyle by default; a subclass can override it to answer differently.
     */
    public boolean usesLineStyle() {
        return isLineStyle();
    }

    public abstract void draw(DrawParameters drawParameters);

    public void drawBar(DrawParameters drawParameters) {
        // A zero-width span draws nothing.
        if(drawParameters.startX == drawParameters.endX) {
            return;
        }
        // The middle line uses the inner border colour made opaque, shifted from yCentre by
        // getYOffset.
        drawParameters.graphics.setColor(withoutAlpha(drawParameters.innerBorderColor));
        int currentRow = drawParameters.yCentre + getYOffset(drawParameters);
        drawParameters.graphics.drawLine(drawParameters.startX, currentRow, drawParameters.endX, currentRow);

        Color outerBorderColor = withoutAlpha(drawParameters.outerBorderColor);
        // This is an identity comparison, so the two outer lines are skipped only when the opaque
        // outer colour is the Color.WHITE instance itself, leaving a one-pixel bar.
        if (outerBorderColor == Color.WHITE) {
            return;
        }
        drawParameters.graphics.setColor(outerBorderColor);
        // Otherwise the outer colour frames the middle line one pixel above and below it, giving a
        // bar three pixels tall.
        drawParameters.graphics.drawLine(drawParameters.startX, currentRow-1, drawParameters.endX, currentRow-1);
        drawParameters.graphics.drawLine(drawParameters.startX, currentRow+1, drawParameters.endX, currentRow+1);
    }

    /**
     * Rebuilds a translucent colour from its RGB values at full opacity, so alpha 128 becomes 255;
     * an opaque colour is returned as the same instance.
     */
    private static Color withoutAlpha(Color color) {
        if(color.getAlpha() != 255) {
            return new Color(color.getRed(), color.getGreen(), color.getBlue());
        }
        return color;
    }

    /**
     * Vertical shift of drawBar's line from yCentre; 0 unless a subclass overrides it.
     */
    protected int getYOffset(DrawParameters drawParameters) {
        return 0;
    }

    /**
     * Defaults to true; BracketGlyph returns false.
     */
    public boolean isSelectable() {
        return true;
    }
}
