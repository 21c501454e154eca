/*
 * Draws sequence annotations as arrow-shaped polygons, either centred in their row (two-sided) or
 * anchored against one edge of it. drawAnnotation hands off to drawArrow, which works out the
 * row's top and bottom and collects every drawing input into an ArrowProperties key. Small shapes
 * on a flat graphics are rendered once into a scaled ARGB image, kept in a per-instance cache and
 * blitted; all other shapes go straight through drawShape. drawShape builds the outline with
 * buildOutline, cuts off any extension part with splitPolygon, then paints the shadow, selection
 * border, fills, gradients and border in that order. drawZigZags then overlays translucent
 * chevrons near clipped or zigzagged ends.
 */
package com.nordedex.plugins.sequenceviewer.annotations.arrows;

import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.rendering.ColorInterpolator;
import com.nordedex.plugins.sequenceviewer.rendering.CursorGlyphRenderer;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerGeneiousGraphicsImplementation;
import com.nordedex.utilities.ColorUtilities;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Each instance owns its own image cache, so arrows drawn by different renderer instances never
 * share cached images.
 */
public class ArrowAnnotationRenderer extends AnnotationPainter {
    
    /**
     * When true, the shape is centred vertically and its tip sits on the vertical middle. When
     * false, it is anchored to the top or bottom edge according to isAboveSequence. The flag also
     * halves the tip width in adjustSize and enlarges the tip radius in scaleForTwoSided.
     */
    private final boolean twoSided;

    /**
     * When true, canRenderText reports false while isTextRendered reports true.
     */
    private final boolean flat;

    public static final int DEFAULT_PADDING = 5;

    /** Minimum arrow length in pixels. */
    private static final int MIN_ARROW_LENGTH = 4;

    /**
     * Package-private, so only code in this package creates renderers with a fixed pair of flags.
     */
    ArrowAnnotationRenderer(boolean twoSided, boolean flat) {
        this.twoSided = twoSided;
        this.flat = flat;
    }

    /**
     * Two-sided arrows sit on the row centre and need no shift. One-sided arrows move by just
     * under half a row. For a row height of 20 the offset is 20/2-1 = 9, returned as +9 above the
     * sequence and -9 below it.
     */
    @Override
    protected int getVerticalOffset(DrawParameters d) {
        if (twoSided) return 0;
        int rowHeight = computeRowHeightFor(d);
        int offset = rowHeight / 2 - 1;
        return d.isAboveSequence ? offset : -offset;
    }

    @Override
    public boolean canRenderText() {
        if (flat) return false;
        return true;
    }

    @Override
    public boolean isTextRendered() {
        if (flat) return true;
        else return super.isTextRendered();
    }

    /**
     * The extra padding is heightScale pixels on each side of the text. Text up to 7 gets 2, text
     * from 8 to 11 gets 3, and larger text gets textHeight/4. One more is added for 14, 15 and 19
     * upwards, then one more for every size. For example, text 7 gives 2+1 = 3 and a height of 13;
     * text 12 gives 3+1 = 4 and 20; text 14 gives 3+1+1 = 5 and 24; text 20 gives 5+1+1 = 7 and
     * 34. The result is never below rowHeightWithoutNumbers.
     */
    @Override
    public int computeRowHeight(boolean mayContainText, int textHeight, double letterWidth, int minimumRowHeight, SequenceAnnotationInterval annotation, int rowHeightWithoutNumbers) {
        int heightScale = textHeight / 4;
        if(textHeight <= 7) {
            heightScale = 2;
        }
        else if(textHeight <= 11) {
            heightScale = 3;
        }
        if(textHeight == 14 || textHeight == 15 || textHeight >= 19) {
            heightScale += 1;
        }
        heightScale += 1;
        return mayContainText ? Math.max(rowHeightWithoutNumbers, textHeight + heightScale * 2) : rowHeightWithoutNumbers;
    }

    @Override
    public void drawAnnotation(DrawParameters d) {
        // Tip visibility comes from the draw parameters, not from this renderer's own flags.
        boolean showArrowTips = d.showArrowTips;
        drawArrow(d, showArrowTips);
    }

    /**
     * These sizes are static but not final, so changing one affects every renderer and the value
     * reported by getTotalSpacing.
     */
    private static int ZIGZAG_WIDTH = 3;
    private static int ZIGZAG_COUNT = 2;
    private static int ZIGZAG_SPACING = 3;

    /**
     * With the current values this is 3 * 3 * 2 = 18 pixels.
     */
    public static int getTotalSpacing() {
        return ZIGZAG_WIDTH * ZIGZAG_SPACING * ZIGZAG_COUNT;
    }

    /**
     * The map keeps insertion order, so its first key is always the oldest entry added. drawArrow
     * evicts that entry once 500 images are held. Lookups do not reorder entries.
     */
    private LinkedHashMap<ArrowProperties, BufferedImage> renderedImages = new LinkedHashMap<ArrowProperties, BufferedImage>();

    /**
     * Cache key for a rendered arrow image. It holds size, direction, colours, flags and display
     * scale, but no x or y position, so arrows of the same shape at different places share one
     * image. inverseScale is left out of equals because it follows from scale.
     */
    private static class ArrowProperties {
        public final int arrowTipWidth;
        public final SequenceAnnotationInterval.Direction intervalDirection;
        public final boolean isAboveSequence;
        public final boolean prettyRendering;
        public final boolean isSelected;
        public final int leftZigZag;
        public final int rightZigZag;
        public final Color slightlyBrighterInternalColor;
        public final Color internalColor;
        public final Color slightlyDarkerInternalColor;
        public final Color outerBorderColor;
        public final Color innerBorderColor;
        public final int height;
        public final int width;
        public final boolean simpleShapeWithoutShadow;
        public final boolean showArrowTips;
        public final double scale;
        public final double inverseScale;
        public final String primerExtensionSequence;
        public final boolean hasPrimerExtension;
        public final SequenceAnnotationInterval.Direction direction;
                
        /**
         * Width is the inclusive pixel span of the annotation. Height is the full row height, not
         * the height of the drawn polygon.
         */
        private ArrowProperties(DrawParameters d, int arrowHeight, int arrowWidth, int arrowTipWidth, boolean showArrowTips, boolean simpleShapeWithoutShadow) {
            this.height = arrowHeight;
            this.width = arrowWidth;
            this.simpleShapeWithoutShadow = simpleShapeWithoutShadow;

            this.intervalDirection = d.intervalDirection;
            // intervalDirection belongs to the interval being drawn, while direction belongs to
            // the whole interval. drawShape and drawZigZags use the latter to decide which side
            // holds the extension and which way chevrons point.
            this.direction = d.fullInterval.getDirection();
            this.isAboveSequence = d.isAboveSequence;
            this.leftZigZag = d.leftZigZag;
            this.rightZigZag = d.rightZigZag;
            this.arrowTipWidth = arrowTipWidth;
            this.isSelected = d.isSelected;
            this.prettyRendering = d.prettyRendering;
            this.slightlyBrighterInternalColor = d.slightlyBrighterInternalColor;
            this.internalColor = d.internalColor;
            this.slightlyDarkerInternalColor = d.slightlyDarkerInternalColor;
            this.outerBorderColor = d.outerBorderColor;
            this.innerBorderColor = d.innerBorderColor;
            // The label doubles as the primer extension sequence, so two otherwise equal arrows
            // with different labels get separate cache entries.
            this.primerExtensionSequence = d.label;
            this.showArrowTips = showArrowTips;

            // Scale of the real graphics on high-DPI displays. Cached images are rendered at this
            // scale and shrunk back by inverseScale when drawn.
            this.scale = SystemUtilities.getHighDPIScale(d.realGraphics);
            this.inverseScale = 1 / scale;

            this.hasPrimerExtension = d.residuesRenderedAsText;
        }

        /**
         * Compares every field except inverseScale. Colours and the label are compared by value
         * and treated as equal when both are null.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ArrowProperties that = (ArrowProperties) o;

            if (scale != that.scale) return false;
            if (arrowTipWidth != that.arrowTipWidth) return false;
            if (height != that.height) return false;
            if (isAboveSequence != that.isAboveSequence) return false;
            if (isSelected != that.isSelected) return false;
            if (leftZigZag != that.leftZigZag) return false;
            if (prettyRendering != that.prettyRendering) return false;
            if (rightZigZag != that.rightZigZag) return false;
            if (showArrowTips != that.showArrowTips) return false;
            if (simpleShapeWithoutShadow != that.simpleShapeWithoutShadow) return false;
            if (width != that.width) return false;
            if (innerBorderColor != null ? !innerBorderColor.equals(that.innerBorderColor) : that.innerBorderColor != null) return false;
            if (internalColor != null ? !internalColor.equals(that.internalColor) : that.internalColor != null) return false;
            if (intervalDirection != that.intervalDirection) return false;
            if (direction != that.direction) return false;
            if (hasPrimerExtension != that.hasPrimerExtension) return false;
            if (primerExtensionSequence != null ? !primerExtensionSequence.equals(that.primerExtensionSequence) : that.primerExtensionSequence != null) return false;
            if (outerBorderColor != null ? !outerBorderColor.equals(that.outerBorderColor) : that.outerBorderColor != null) return false;
            if (slightlyBrighterInternalColor != null ? !slightlyBrighterInternalColor.equals(that.slightlyBrighterInternalColor) : that.slightlyBrighterInternalColor != null) return false;
            if (slightlyDarkerInternalColor != null ? !slightlyDarkerInternalColor.equals(that.slightlyDarkerInternalColor) : that.slightlyDarkerInternalColor != null) return false;

            return true;
        }

        /**
         * scale is not mixed into the hash. Objects that differ only in scale collide, but equal
         * objects still hash alike, as HashMap requires.
         */
        @Override
        public int hashCode() {
            int result = arrowTipWidth;
            result = 31 * result + (intervalDirection != null ? intervalDirection.hashCode() : 0);
            result = 31 * result + (direction != null ? direction.hashCode() : 0);
            result = 31 * result + (isAboveSequence ? 1 : 0);
            result = 31 * result + (prettyRendering ? 1 : 0);
            result = 31 * result + (isSelected ? 1 : 0);
            result = 31 * result + leftZigZag;
            result = 31 * result + rightZigZag;
            result = 31 * result + (slightlyBrighterInternalColor != null ? slightlyBrighterInternalColor.hashCode() : 0);
            result = 31 * result + (internalColor != null ? internalColor.hashCode() : 0);
            result = 31 * result + (slightlyDarkerInternalColor != null ? slightlyDarkerInternalColor.hashCode() : 0);
            result = 31 * result + (outerBorderColor != null ? outerBorderColor.hashCode() : 0);
            result = 31 * result + (innerBorderColor != null ? innerBorderColor.hashCode() : 0);
            result = 31 * result + height;
            result = 31 * result + width;
            result = 31 * result + (simpleShapeWithoutShadow ? 1 : 0);
            result = 31 * result + (primerExtensionSequence == null ? 0 : primerExtensionSequence.hashCode());
            result = 31 * result + (showArrowTips ? 1 : 0);
            result = 31 * result + (hasPrimerExtension ? 1 : 0);
            return result;
        }

        /**
         * Used inside the exception message that checkEdgeClear builds when an image edge is not
         * empty.
         */
        @Override
        public String toString() {
            return "ArrowProperties{" +
                    "arrowTipWidth=" + arrowTipWidth +
                    ", intervalDirection=" + intervalDirection +
                    ", isAboveSequence=" + isAboveSequence +
                    ", prettyRendering=" + prettyRendering +
                    ", isSelected=" + isSelected +
                    ", leftZigZag=" + leftZigZag +
                    ", rightZigZag=" + rightZigZag +
                    ", slightlyBrighterInternalColor=" + slightlyBrighterInternalColor +
                    ", internalColor=" + internalColor +
                    ", slightlyDarkerInternalColor=" + slightlyDarkerInternalColor +
                    ", outerBorderColor=" + outerBorderColor +
                    ", innerBorderColor=" + innerBorderColor +
                    ", height=" + height +
                    ", width=" + width +
                    ", scale=" + scale +
                    ", simpleShapeWithoutShadow=" + simpleShapeWithoutShadow +
                    ", showArrowTips=" + showArrowTips +
                    ", primerExtensionSequence=" + primerExtensionSequence +
                    '}';
        }
    }

    /**
     * The row is split evenly about yCentre, and both ends are inclusive. For a rowHeight of 20
     * and yCentre of 100, top is 90 and bottom drops from 110 to 109, giving exactly 20 rows. An
     * odd height of 21 keeps 90..110.
     */
    void drawArrow(DrawParameters d, boolean showArrowTips) {
        int rowHeight = computeRowHeightFor(d);
        int top = d.yCentre - rowHeight/2;
        int bottom = d.yCentre + rowHeight /2;
        if (rowHeight % 2 == 0) {
            bottom--;
        }
        int startX = d.startX;
        int endX = d.endX;
        int extensionWidth = d.extensionWidth;
        // Two-sided arrows get a tip half the row height long; one-sided arrows get a tip as long
        // as the row is high.
        int arrowTipWidth = adjustSize(d.mayContainText, d.textHeightOfAnnotationLabels, twoSided, rowHeight);

        // Short annotations are drawn as a simple shape without a shadow.
        boolean simpleShapeWithoutShadow = d.endX - d.startX <= arrowTipWidth && d.leftZigZag == 0 && d.rightZigZag == 0 && d.intervalDirection != SequenceAnnotationInterval.Direction.none;
        // An undirected annotation narrower than 4 pixels with no zigzags becomes a plain
        // rectangle, without a shadow or split extension.
        if (d.endX - d.startX < MIN_ARROW_LENGTH && d.intervalDirection == SequenceAnnotationInterval.Direction.none && d.leftZigZag == 0 && d.rightZigZag == 0) {
            simpleShapeWithoutShadow = true;
        }

        ArrowProperties arrowProperties = new ArrowProperties(d, rowHeight, endX - startX + 1, arrowTipWidth, showArrowTips, simpleShapeWithoutShadow);

        // Caching needs a flat graphics to blit onto. It is skipped when the strand is drawn.
        boolean cacheImage = d.flatGraphics != null && !d.isStrandDrawn;

        // The insets reserve empty margin around the shape inside the cached image for the shadow,
        // selection stroke, tips and extension offsets. In non-release builds checkEdgeClear
        // insists that this margin stays empty.
        Insets insets = computeInsets(d, showArrowTips, arrowProperties);
        int arrowWidth = d.endX - d.startX + 1 + insets.left + insets.right;
        int arrowHeight = bottom - top + 1 + insets.top + insets.bottom;

        // Don't attempt to cache too big images
        cacheImage &= arrowWidth < 100 && arrowHeight < 50;

        // The image is sized in device pixels, rounded up. For example, an arrow box 41 pixels
        // wide at scale 1.5 needs ceil(61.5) = 62 columns.
        int imageWidth = (int)Math.ceil(arrowWidth * arrowProperties.scale);
        int imageHeight = (int)Math.ceil(arrowHeight * arrowProperties.scale);

        if(cacheImage) {
            // The shape is redrawn in image coordinates so that it starts at insets.left and
            // insets.top, and is drawn back at startX - insets.left. For example, with startX 200
            // and insets.left 4, newStartX is 4 and drawAtX is 196.
            int imageDifferenceX = insets.left - startX;
            int imageDifferenceY = insets.top - top;
            int newStartX = startX + imageDifferenceX;
            int newEndX = endX + imageDifferenceX;
            int newTop = top + imageDifferenceY;
            int newBottom = bottom + imageDifferenceY;
            int drawAtX = -imageDifferenceX;
            int drawAtY = -imageDifferenceY;
            BufferedImage image = renderedImages.get(arrowProperties);
            if(image == null) {
                image = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
                // Drops the oldest inserted image before adding a new one, keeping at most 500
                // entries.
                if(renderedImages.size() >= 500) {
                    Iterator<ArrowProperties> it = renderedImages.keySet().iterator();
                    it.next();
                    it.remove();
                }
                renderedImages.put(arrowProperties, image);
                // The image graphics is scaled by the display scale, so drawShape works in logical
                // pixels while the image holds full device resolution.
                Graphics2D imageGraphics = image.createGraphics();
                imageGraphics.scale(arrowProperties.scale, arrowProperties.scale);
                SequenceViewerGeneiousGraphicsImplementation geneiousGraphics = new SequenceViewerGeneiousGraphicsImplementation(imageGraphics);
                geneiousGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                drawShape(imageGraphics, geneiousGraphics, newTop, newBottom, newStartX, newEndX, extensionWidth, arrowProperties);
                // Outside release builds, the finished image is checked for paint on its outer
                // pixels.
                if(!BuildInfo.isReleaseBuild()) {
                    drawEdges(d, image, new BufferedImage(imageWidth + 2, imageHeight + 2, BufferedImage.TYPE_INT_ARGB), newTop, newBottom, newStartX, newEndX, extensionWidth, arrowProperties);
                }
            }
            // At non-unit scale the device-resolution image is drawn shrunk by inverseScale so it
            // covers its logical size. The earlier transform is restored afterwards so later
            // drawing on flatGraphics is unaffected.
            if(arrowProperties.scale != 1.0) {
                AffineTransform lastRealG2DTransform = d.flatGraphics.getTransform();
                d.flatGraphics.translate(drawAtX, drawAtY);
                d.flatGraphics.scale(arrowProperties.inverseScale, arrowProperties.inverseScale);
                d.flatGraphics.drawImage(image, 0, 0, null);
                d.flatGraphics.setTransform(lastRealG2DTransform);
            }
            else {
                d.flatGraphics.drawImage(image, drawAtX, drawAtY, null);
            }
        }
        else {
            // Uncached shapes draw directly at their real coordinates. drawShape skips the shadow
            // and the gradient fills when flatGraphics is null.
            drawShape(d.flatGraphics, d.graphics, top, bottom, startX, endX, extensionWidth, arrowProperties);
        }

        // Chevrons depend on the viewport, so they are drawn on every call rather than baked into
        // the cached image.
        drawZigZags(d, rowHeight);
    }

    /**
     * Starts from a 2-3-2-2 margin and widens it for each feature that can paint outside the row's
     * box. The bend inset is height/12 for two-sided and height/8 for one-sided arrows. For
     * example, a one-sided height of 20 gives 2, and a width of at most 3 adds 2 more, so top and
     * bottom become 6.
     */
    private Insets computeInsets(DrawParameters d, boolean showArrowTips, ArrowProperties arrowProperties) {
        int left = 2, right = 3, top = 2, bottom = 2;
        int abi = (arrowProperties.height / (twoSided ? 12 : 8)); //abi = about bend inset
        if(arrowProperties.height >= 18) {
            if(arrowProperties.width <= 3 && arrowProperties.height >= 20) abi += 2;
            else if(arrowProperties.width <= 4) abi += 1;
        }
        top += abi;
        bottom += abi;
        // A zigzag needs at least a quarter of the height on its own side. When the arrow is
        // narrower than that, the opposite side also grows by the shortfall: a height of 20 and
        // width of 2 adds 5-2+1 = 4.
        if (arrowProperties.leftZigZag != 0) {
            left = Math.max(left, arrowProperties.height / 4);
            right += Math.max(0, arrowProperties.height / 4 - arrowProperties.width + 1);
        }
        if (arrowProperties.rightZigZag != 0) {
            right = Math.max(right, arrowProperties.height / 4);
            left += Math.max(0, arrowProperties.height / 4 - arrowProperties.width + 1);
        }
        if (d.intervalDirection.isDirectedLeft()) left += 1;
        if (d.intervalDirection.isDirectedRight() && d.isSelected) right += 1;
        // Extra tip room is added only when the tip (or the whole width for simple shapes) plus
        // one reaches the height. For example, a tip of 10 at height 20 gives 11/20 = 0.
        int indents = 1 + (arrowProperties.simpleShapeWithoutShadow ? arrowProperties.width : arrowProperties.arrowTipWidth);
        int inset = indents / arrowProperties.height;
        if(d.intervalDirection.isDirectedLeft()) left += inset;
        else if(d.intervalDirection.isDirectedRight()) right += inset;
        if(d.intervalDirection.equals(SequenceAnnotationInterval.Direction.none) && !arrowProperties.simpleShapeWithoutShadow) { left++; right++;}
        // One-sided shapes gain a pixel on the side facing away from the sequence, plus one on the
        // right.
        if(!twoSided) {
            if(arrowProperties.isAboveSequence) top++;
            else bottom++;
            right++;
        }
        // Selected shapes gain room on the top-left, because their shadow starts one pixel up and
        // left and they get a 3-pixel border.
        if (d.isSelected) {
            left++;
            top++;
        }
        if (showArrowTips) {
            top += 5;
            bottom += 5;
        }
        if(SystemUtilities.isMac()) { top += 1; left += 1; bottom += 1; right += 1; }
        // Matches buildOutline, which moves the extension part 5 pixels outward on the side facing
        // away from the sequence when a primer extension is shown.
        if(d.label != null && d.residuesRenderedAsText) {
            //Expand the insets to accommodate the primer extension sequence
            if(d.isAboveSequence) {
                top += 5;
            }
            else {
                bottom += 5;
            }
        }
        return new Insets(top, left, bottom, right);
    }

    /**
     * Also renders the shape one pixel further in on a canvas two pixels larger. It then passes
     * each pixel of the four outer rows and columns of the cached image to checkEdgeClear.
     */
    private void drawEdges(DrawParameters d, BufferedImage image, BufferedImage border, int newTop, int newBottom, int newStartX, int newEndX, int extensionWidth, ArrowProperties arrowProperties) {
        if(border != null) {
            Graphics2D g2d = border.createGraphics();
            g2d.scale(arrowProperties.scale, arrowProperties.scale);
            drawShape(g2d, new SequenceViewerGeneiousGraphicsImplementation(g2d), newTop + 1, newBottom + 1, newStartX + 1, newEndX + 1, extensionWidth, arrowProperties);
            //Make sure there is some buffer pixels around the arrow image.
            for(int i = 0; i < image.getWidth(); i++) {
                checkEdgeClear(image, i, 0, d, arrowProperties);
                checkEdgeClear(image, i, image.getHeight() - 1, d, arrowProperties);
            }
            for(int i = 0; i < image.getHeight(); i++) {
                checkEdgeClear(image, 0, i, d, arrowProperties);
                checkEdgeClear(image, image.getWidth() - 1, i, d, arrowProperties);
            }
        }
    }

    // Draws direction markers near the ends of annotations that extend past the viewport or are cut off.
    private void drawZigZags(DrawParameters d, int rowHeight) {
        // The extension sits at the start for right-directed intervals and at the end otherwise.
        // The adjusted bounds cover only the part outside the extension, so chevrons stay out of
        // it.
        int adjustedStartX = d.startX;
        int adjustedEndX = d.endX;
        boolean extensionWidthIsEqualToArrowWidth = false;
        if(d.extensionWidth > 0) {
            if(d.extensionWidth == d.endX - d.startX) extensionWidthIsEqualToArrowWidth = true;
            else if(d.fullInterval.getDirection().isDirectedRight()) adjustedStartX += d.extensionWidth;
            else adjustedEndX -= d.extensionWidth;
        }
        // Chevrons are wanted when the shaft runs past either side of the viewport or when either
        // end carries a zigzag. They are drawn only with pretty rendering and a flat graphics.
        boolean shouldDrawZigZags = adjustedEndX > d.viewportMaxX || adjustedStartX < d.viewportMinX || d.leftZigZag != 0 || d.rightZigZag != 0;
        if (d.prettyRendering && shouldDrawZigZags && d.flatGraphics != null && !extensionWidthIsEqualToArrowWidth) {
            // The red channel of the contrasting colour picks the sign of the amount passed to
            // ColorInterpolator.interpolate: +100 when it is above 127, otherwise -100.
            int red = ColorUtilities.getContrastingColor(d.internalColor).getRed();
            int contrastingColor = red > 127 ? 100 : -100;
            int zigzagMargin = 2;
            int zigzagWidth = ZIGZAG_WIDTH;
            // This value becomes the alpha of the chevron colour. It is 50 normally and 150 for
            // rows under 8 pixels, where chevrons also shrink to width 1 with a 1-pixel margin.
            int length = 50;
            if (rowHeight < 8) {
                zigzagWidth -= 2;
                zigzagMargin = 1;
                length = 150;
            }
            // For a row of 20, zigzagHeight is 16 and margin is 3+8 = 11. absoluteStartX is 11 +
            // 3*3*1 = 20, the room taken by all chevrons counted back from the first one's start.
            int zigzagHeight = rowHeight - zigzagMargin * 2;
            int margin = zigzagWidth + zigzagHeight/2;
            int absoluteStartX = margin + ZIGZAG_SPACING*zigzagWidth*(ZIGZAG_COUNT - 1);
            // createArrowhead returns null for undirected and both-way intervals, so chevrons
            // appear only on single-direction annotations.
            Polygon zigzag = createArrowhead(zigzagWidth, zigzagHeight, d.fullInterval.getDirection());
            if (zigzag != null) {
                Color rawColor = ColorInterpolator.interpolate(d.internalColor, contrastingColor);
                Color fillColor = new Color(rawColor.getRed(), rawColor.getGreen(), rawColor.getBlue(), length);
                d.graphics.setColor(fillColor);
                int distanceFromEdge = 8;
                // The right-hand group starts 8 pixels plus the group's own room inside whichever
                // is nearer, the shaft end or the viewport edge. For example, with an end of 500,
                // viewportMaxX 400 and absoluteStartX 20, the chevrons start at 372 and 381.
                if (adjustedEndX > d.viewportMaxX || d.rightZigZag != 0) {
                    int newStartX = Math.min(adjustedEndX - distanceFromEdge - absoluteStartX, d.viewportMaxX - distanceFromEdge - absoluteStartX);
                    for (int zigzagIndex = 0; zigzagIndex < ZIGZAG_COUNT; zigzagIndex++) {
                        // A chevron is drawn only if it lies at least 3 pixels inside the shaft
                        // start and leaves 5 plus margin before the shaft end. When one fails,
                        // newStartX does not advance, so the later ones in that group fail too.
                        if (newStartX >= adjustedStartX + 3 && newStartX <= adjustedEndX - 5 - margin) {
                            // The same polygon is filled zigzagWidth+1 times, each shifted one
                            // pixel, which thickens the stroke. Each translate is undone so the
                            // shared polygon stays at the origin.
                            for (int i = newStartX; i <= newStartX + zigzagWidth; i++) {
                                int newTop = zigzagMargin + d.yCentre - rowHeight / 2;
                                zigzag.translate(i, newTop);
                                d.graphics.fillPolygon(zigzag);
                                zigzag.translate(-i, -newTop);
                            }
                            newStartX += zigzagWidth * ZIGZAG_SPACING;
                        }
                    }
                }
                if (adjustedStartX < d.viewportMinX || d.leftZigZag != 0) {
                    // The left-hand group starts 8 pixels inside whichever is further right, the
                    // shaft start or the left viewport edge.
                    int newStartX = Math.max(adjustedStartX + distanceFromEdge, d.viewportMinX + distanceFromEdge);
                    for (int zigzagIndex = 0; zigzagIndex < ZIGZAG_COUNT; zigzagIndex++) {
                        if (newStartX >= adjustedStartX + 3 && newStartX <= adjustedEndX - 5 - margin) {
                            for (int i = newStartX; i <= newStartX + zigzagWidth; i++) {
                                int newTop = zigzagMargin + d.yCentre - rowHeight / 2;
                                zigzag.translate(i, newTop);
                                d.graphics.fillPolygon(zigzag);
                                zigzag.translate(-i, -newTop);
                            }
                            newStartX += zigzagWidth * ZIGZAG_SPACING;
                        }
                    }
                }
            }
        }
    }

    /**
     * A no-op in release builds. Otherwise any non-zero ARGB value on the edge counts as paint.
     * The image is then written to a temporary PNG and an IllegalStateException with the
     * coordinates, properties and file path is thrown. If writing fails, the stack trace is
     * printed and the path stays empty.
     */
    private void checkEdgeClear(BufferedImage image, int x, int y, DrawParameters d, ArrowProperties arrowProperties) {
        if(BuildInfo.isReleaseBuild()) return;
        int rgb = image.getRGB(x, y);
        if (rgb != 0) {
            String filePath = "";
            try {
                File tempFile = File.createTempFile("saved", ".png");
                filePath = tempFile.getAbsolutePath();
                ImageIO.write(image, "png", tempFile);
            }
            catch(IOException ignore) {ignore.printStackTrace();}
            throw new IllegalStateException("Image should have some space around it, but at " + x + "," + y + " RGB=" + rgb +
                    " for  twoSidedArrow=" + twoSided + " size=" + image.getWidth() + "/" + image.getHeight() + " arrowProperties=" + arrowProperties + " d=" + d + " image dumped to '" + filePath + "'");
        }
    }

    /**
     * The caller's stroke is saved here and restored at the end. The outline lies one pixel inside
     * top and bottom. Shapes 8 pixels high or less count as thin and lose their rounded corners.
     */
    private void drawShape(Graphics2D g2d, GeneiousGraphics2D gg, int top, int bottom, int startX, int endX, int extensionWidth, ArrowProperties arrowProperties) {
        Stroke borderStroke = gg.getStroke();
        boolean thin = bottom - top <= 8;
        boolean extensionWidthIsEqualToArrowWidth = extensionWidth == endX - startX + 1;
        SequenceAnnotationInterval.Direction direction = arrowProperties.direction;
        Polygon polygon = buildOutline(startX, endX, extensionWidth, top + 1, bottom - 1, arrowProperties.arrowTipWidth,  arrowProperties.intervalDirection,
                arrowProperties.leftZigZag, arrowProperties.rightZigZag, arrowProperties.simpleShapeWithoutShadow, thin, arrowProperties.isAboveSequence, arrowProperties.showArrowTips, arrowProperties.direction, arrowProperties.hasPrimerExtension);
        Polygon[] splitInnerPolygon = null;
        Polygon mainPoly = null, gradientPolygon = null;
        int gradientStartX = 0, gradientEndX = 0;
        // A partial extension splits the outline in two. With pretty rendering the cut sits 4
        // pixels inside the extension, so the gradient can hide the seam. For example, a
        // right-directed arrow from x 10 with an extension of 30 splits at max(36, 11) = 36.
        if(extensionWidth > 0 && !extensionWidthIsEqualToArrowWidth) {
            int extensionEndX = direction.isDirectedRight() ? startX + extensionWidth : endX - extensionWidth;
            int fillSplitX = arrowProperties.prettyRendering ? direction.isDirectedRight() ? Math.max(startX + extensionWidth - 4, startX + 1) : Math.min(endX - extensionWidth + 4, endX - 1) : extensionEndX;
            splitInnerPolygon = splitPolygon(polygon, fillSplitX);
            // The gradient band spans 4 pixels on each side of the extension boundary, widened by
            // the tip offset on the main side. Continuing the example with top 0 and bottom 20,
            // the offset is 6 and the band runs from 36 to 50.
            int offset = getTipOffset(top, bottom);
            if(arrowProperties.prettyRendering) {
                gradientStartX = extensionEndX - (direction.isDirectedRight() ? 0 : offset) - 4;
                gradientEndX = extensionEndX + (direction.isDirectedRight() ? offset : 0) + 4;
                // Takes the middle piece when both band edges lie inside the outline, the right
                // piece when only the start does, the left piece when only the end does, and the
                // whole outline otherwise.
                if(gradientStartX > polygon.getBounds().getMinX() && gradientEndX < polygon.getBounds().getMaxX()) {
                    gradientPolygon = splitPolygon(polygon, gradientStartX, gradientEndX)[1];
                } else if(gradientStartX > polygon.getBounds().getMinX()) {
                    gradientPolygon = splitPolygon(polygon, gradientStartX)[1];
                } else if(gradientEndX < polygon.getBounds().getMaxX()) {
                    gradientPolygon = splitPolygon(polygon, gradientEndX)[0];
                } else {
                    gradientPolygon = polygon;
                }
            }
            // After this step, element 0 is always the extension piece and element 1 the main
            // piece, whichever side the extension is on. Either can be null when splitPolygon
            // found fewer than three points.
            mainPoly = splitInnerPolygon[direction.isDirectedRight() ? 1 : 0];
            splitInnerPolygon = new Polygon[]{splitInnerPolygon[direction.isDirectedRight() ? 0 : 1], mainPoly};
        }
        
        gg.setStroke(new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        
        // The drop shadow is drawn only for full shapes with pretty rendering and a real
        // Graphics2D, and only when the span is at least 10 pixels.
        if (!arrowProperties.simpleShapeWithoutShadow && arrowProperties.prettyRendering && g2d != null) {
            gg.setStroke(new BasicStroke());

            if(Math.abs(endX - startX) >= 10) {
                // Copies are offset diagonally from 1 (or -1 when selected) to 2 or 3, fading as
                // alpha 70-12|i|: 58, 46, 34. Selected shapes use blue and include an unshifted
                // copy at alpha 70. Translating g2d moves gg's output when gg wraps g2d, as it
                // does in the cached path.
                int start = arrowProperties.isSelected ? -1 : 1;
                int end = arrowProperties.height < 10 ? 2 : 3;
                for (int i = start; i <= end; i++) {
                    int alpha = 70 - 12 * Math.abs(i);
                    gg.setColor(arrowProperties.isSelected ? new Color(0, 0, 255, alpha) : new Color(0, 0, 0, alpha));
                    g2d.translate(i, i);
                    gg.fillPolygon(polygon);
                    g2d.translate(-i, -i);
                }
            }
        }

        // The 3-pixel selection outline is drawn before the fill, so the fill covers its inner
        // half and only the outer part shows.
        if (arrowProperties.isSelected) {
            gg.setColor(arrowProperties.outerBorderColor);
            gg.setStroke(new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            gg.drawPolygon(polygon);
            gg.setStroke(new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        }

        // The extension is filled in a blend of white and the internal colour, made by
        // ColorInterpolator with the amount 26.
        Color extensionColor = ColorInterpolator.interpolate(Color.white, arrowProperties.internalColor, 26);
        // The fills run twice, antialiased on the first pass and not on the second. The caller's
        // antialiasing setting is put back at the end of each pass.
        for (int i = 1; i < 3; i++) {
            Boolean antialiasing = GuiUtilities.setAntialiasing(gg.getRealGraphics(), i == 1); // Antialiased on the first pass, not on the second
            // A full-width extension fills the whole outline in the extension colour and skips the
            // main fill. Otherwise only piece 0 gets that colour.
            if((splitInnerPolygon != null && splitInnerPolygon[0] != null) || extensionWidthIsEqualToArrowWidth) {
                gg.setColor(extensionColor);
                if (extensionWidthIsEqualToArrowWidth) {
                    gg.fillPolygon(polygon);
                }
                else {
                    gg.fillPolygon(splitInnerPolygon[0]);
                }
            }
            if(!extensionWidthIsEqualToArrowWidth) {
                if(arrowProperties.prettyRendering && g2d != null) {
                    // The main body gets ColorInterpolator's three-colour gradient over the
                    // shaft's box when a Graphics2D is available, and a flat internal colour
                    // otherwise. In both cases it covers the main piece, or the whole outline when
                    // nothing was split.
                    ColorInterpolator.fillGradient(arrowProperties.slightlyBrighterInternalColor, arrowProperties.internalColor, arrowProperties.slightlyDarkerInternalColor, mainPoly == null ? polygon : mainPoly, g2d, startX, top + 1, endX, bottom - 1);
                } else {
                    gg.setColor(arrowProperties.internalColor);
                    gg.fillPolygon(mainPoly == null ? polygon : mainPoly);
                }

                // Fades from the extension colour to fully transparent across the boundary band,
                // in the interval's direction, blending the two fills together.
                if(arrowProperties.prettyRendering && gradientPolygon != null) {
                    Rectangle rect = gradientPolygon.getBounds();
                    Color transparent = new Color(extensionColor.getRed(), extensionColor.getGreen(), extensionColor.getBlue(), 0);

                    fillGradient(direction.isDirectedRight() ? extensionColor : transparent, direction.isDirectedRight() ? transparent : extensionColor,
                            gradientPolygon, gg, gradientStartX, rect.y, gradientEndX, (int) rect.getMaxY());
                }
            }

            GuiUtilities.setAntialiasing(gg.getRealGraphics(), antialiasing);
        }

        // With pretty rendering, the border shades vertically from innerBorderColor at y 0 to a
        // darker shade at y bottom-top. Otherwise it is one solid colour.
        gg.setColor(arrowProperties.innerBorderColor);
        if(arrowProperties.prettyRendering) {
            int middleX = (startX + endX) / 2;
            gg.setPaint(new GradientPaint(middleX, 0, arrowProperties.innerBorderColor, middleX, bottom - top, arrowProperties.innerBorderColor.darker()));
        }
        gg.drawPolygon(polygon);

        gg.setStroke(borderStroke);
    }

    /**
     * Splits a polygon at the given x positions into pieces ordered from left to right.
     * Pieces with fewer than three points are returned as null.
     */
    static Polygon[] splitPolygon(Polygon poly, int... locations) {

        // The varargs array is sorted in place, so a caller passing its own array sees it
        // reordered.
        Arrays.sort(locations);
        Polygon[] results = new Polygon[locations.length+1];
        for (int i = 0; i <= locations.length; i++) {
            results[i] = new Polygon();
        }
        // Walks npoints+1 vertices so that the closing edge from the last vertex back to the first
        // is also cut. On that extra step the first vertex is not added again.
        int lastCut = -1;
        Point lastPoint = null;
        for (int pi = 0; pi <= poly.npoints; ++pi) {
            Point p = new Point(poly.xpoints[pi % poly.npoints], poly.ypoints[pi % poly.npoints]);
            int cut = findSegment(p, locations);

            // When an edge crosses one or more cut lines, the crossing point is interpolated on
            // each line and added to both neighbouring pieces. For example, the edge (5,0)→(15,20)
            // crossing x 10 has slope 2 and intercept -10, so (10,10) goes to both sides. A
            // vertical edge never crosses a cut, because both ends fall in the same piece.
            if(lastCut != -1 && cut != lastCut) {
                // iter from lesser segment to greater. interpolate.
                double slope = (p.y - lastPoint.y) / (double) (p.x - lastPoint.x);
                double y0 = p.y - slope * p.x;
                int min = Math.min(cut, lastCut);
                int max = Math.max(cut, lastCut);
                for (int seg = min; seg < max; seg++) {
                    int bound = locations[seg];
                    int y = (int) Math.round(slope * bound + y0);
                    results[seg].addPoint(bound, y);
                    results[seg+1].addPoint(bound, y);
                }
            }

            if(pi < poly.npoints) {
                // insert into currently cut poly
                results[cut].addPoint(p.x, p.y);
                lastCut = cut;
                lastPoint = p;
            }
        }

        // A piece with fewer than three points fails the assertion when assertions are enabled,
        // and is returned as null either way.
        for (int i = 0; i < results.length; i++) {
            Polygon result = results[i];
            if(result.npoints < 3) {
                assert false : "polygon is not closed.";
                results[i] = null;
            }
        }
        return results;
    }

    /**
     * Returns the index of the first cut strictly greater than the point's x. A point lying
     * exactly on a cut therefore belongs to the piece to its right, and a point past all cuts gets
     * locations.length.
     */
    private static int findSegment(Point p, int[] locations) {
        for (int i = 0; i < locations.length; i++) {
            if(p.getX() < locations[i]) {
                return i;
            }
        }
        return locations.length;
    }

    /**
     * With a flat graphics, the horizontal gradient runs from startX to endX along the vertical
     * centre. It is drawn in a frame translated to startX,startY, and both the polygon and the
     * transform are put back afterwards. Otherwise a fill happens only through a
     * CursorGlyphRenderer, and with neither nothing is drawn.
     */
    private static void fillGradient(Color start, Color end, Polygon gradientPolygon, GeneiousGraphics2D gg, int startX, int startY, int endX, int endY) {
        Graphics2D flatAlternative = gg.getGraphicsIfFlat();
        if(flatAlternative == null) {
            if(gg instanceof SequenceViewerGeneiousGraphicsImplementation && ((SequenceViewerGeneiousGraphicsImplementation)gg).getCursorGlyphRenderer() instanceof CursorGlyphRenderer) {
                CursorGlyphRenderer cursorGlyphRenderer = (CursorGlyphRenderer) ((SequenceViewerGeneiousGraphicsImplementation)gg).getCursorGlyphRenderer();
                CursorGlyphRenderer.GlyphOffset offset = cursorGlyphRenderer.getOffsetFor(gradientPolygon, true);

                int centreY = (startY + endY)/2;
                // The band ends are mapped to screen space. The paint is built in the glyph's
                // local frame, placed by translating to the screen start minus the glyph offset.
                Point startPoint = cursorGlyphRenderer.toScreen(new Point2D.Double(startX, centreY));
                Point endPoint = cursorGlyphRenderer.toScreen(new Point2D.Double(endX, centreY));
                if(!startPoint.equals(endPoint)) { // LinearGradientPaint needs distinct start and end points
                    gg.setPaint(new LinearGradientPaint(new Point2D.Double(0, 0), new Point2D.Double(endPoint.x - startPoint.x, endPoint.y - startPoint.y), new float[]{0, 1},
                            new Color[]{start, end}, MultipleGradientPaint.CycleMethod.NO_CYCLE, MultipleGradientPaint.ColorSpaceType.SRGB,
                            AffineTransform.getTranslateInstance(startPoint.x - offset.offsetX, startPoint.y - offset.offsetY)));
                    gg.fillPolygon(gradientPolygon);
                }
            }
        }
        else {
            gradientPolygon.translate(-startX, -startY); // Adjust location
            AffineTransform originalTransform = flatAlternative.getTransform();
            flatAlternative.translate(startX, startY);
            int centerY = (startY + endY)/2 - startY;
            flatAlternative.setPaint(new LinearGradientPaint((float)0, (float)centerY, (float)(endX - startX), (float)centerY, new float[] {0, 1}, new Color[] {start, end}));
            flatAlternative.fill(gradientPolygon);
            gradientPolygon.translate(startX, startY); // Undo earlier adjustment
            flatAlternative.setTransform(originalTransform);
        }
    }

    /**
     * mayContainText and textHeight play no part in the result here. For example, a two-sided row
     * of 20 gives a tip width of 10, and a one-sided row keeps 20.
     */
    protected int adjustSize(boolean mayContainText, int textHeight, boolean twoSided, int size) {
        if (twoSided) {
            return size / 2;
        }
        return size;
    }

    /**
     * Truncates toward zero: 10 becomes 12 and 7 becomes 8 (from 8.4).
     */
    protected int scaleForTwoSided(int size) {
        if (twoSided) {
            return (int) (size * 1.2);
        }
        return size;
    }    
    
    /**
     * Builds a six-point chevron of the given stroke width and height with its left edge at x 0.
     * For example, width 3 and height 16 gives (0,0),(3,0),(11,8),(3,16),(0,16),(8,8).
     * Left-pointing chevrons are mirrored and shifted by width+height/2, so they also span 0..11.
     * Both-way and undirected intervals return null.
     */
    private Polygon createArrowhead(int stalkWidth, int height, SequenceAnnotationInterval.Direction direction) {
        if (direction.isDirectedLeft() && direction.isDirectedRight()) {
            return null;
        }
        if (!direction.isDirectedLeft() && !direction.isDirectedRight()) {
            return null;
        }
        Polygon zigzag = new Polygon();
        int x_multiplier = direction.isDirectedRight() ? 1 : -1;
        zigzag.addPoint(0, 0);
        zigzag.addPoint(stalkWidth * x_multiplier, 0);
        zigzag.addPoint((stalkWidth + height / 2) * x_multiplier, height / 2);
        zigzag.addPoint(stalkWidth * x_multiplier, height);
        zigzag.addPoint(0, height);
        zigzag.addPoint(height / 2 * x_multiplier, height / 2);
        if (x_multiplier == -1) {
            zigzag.translate(stalkWidth + height / 2, 0);
        }
        return zigzag;
    }    

    /**
     * Builds the outline clockwise from the top-left corner. Simple shapes return early as a
     * triangle, diamond or rectangle. Full shapes add, in order, a top-left corner, top-right
     * corner, right tip or zigzag, bottom-right corner, bottom-left corner and left tip or zigzag.
     * An extension is drawn as a section offset vertically by up to 5 pixels, joined to the shaft
     * by a slanted step.
     */
    private Polygon buildOutline(int startX, int endX, int extensionWidth, int top, int bottom, int arrowTipWidth,  SequenceAnnotationInterval.Direction intervalDirection,
                                 int leftZigZag, int rightZigZag, boolean simpleShapeWithoutShadow, boolean thin, boolean isAboveSequence, boolean showArrowTips,
                                 SequenceAnnotationInterval.Direction primerDirection, boolean hasPrimerExtension)
    {
        Polygon points = new Polygon();

        int radius = arrowTipWidth;
        // Shoulders beyond the shaft exist only on two-sided arrows. The tip radius is the tip
        // width enlarged by scaleForTwoSided.
        if(!twoSided) showArrowTips = false;
        radius = scaleForTwoSided(radius);

        // A one-sided arrow below the sequence has its tip flush with the top edge
        // (anchorTopLeft). One above the sequence has it flush with the bottom edge.
        boolean anchorTopLeft = !twoSided && !isAboveSequence;
        boolean anchorBottomLeft = !twoSided && isAboveSequence;
        boolean fullHighlighted = extensionWidth > 0 && extensionWidth == endX - startX + 1;

        if (simpleShapeWithoutShadow) {
            if (intervalDirection.isDirectedLeft() || intervalDirection.isDirectedRight()) {
                // For one-sided shapes the point the tip aims at moves to the anchored edge. For
                // example, with top 0 and bottom 10 below the sequence, middle becomes 5-5 = 0.
                int middle = (top + bottom)/2;
                if(twoSided) {
                    if(showArrowTips) {
                        top = middle - radius;
                        bottom = middle + radius;
                    }
                }
                else {
                    if(anchorTopLeft) middle -= (bottom - top)/2;
                    else middle += (bottom - top)/2;
                }

                // Both directions give a diamond for two-sided shapes. For one-sided shapes the
                // vertex on the anchored edge is dropped, leaving a triangle.
                if (intervalDirection.isDirectedLeft() && intervalDirection.isDirectedRight()) {
                    int xMiddle = (startX + endX) / 2;
                    if(twoSided || anchorBottomLeft) points.addPoint(xMiddle, top);
                    points.addPoint(endX, middle);
                    if(twoSided || anchorTopLeft) points.addPoint(xMiddle, bottom);
                    points.addPoint(startX, middle);
                } else if (intervalDirection.isDirectedLeft()) {
                    // One-sided triangles collapse one base corner onto middle, giving a right
                    // triangle with its flat side along the anchored edge.
                    points.addPoint(endX, twoSided || anchorBottomLeft ? top : middle);
                    points.addPoint(endX, twoSided || anchorTopLeft ? bottom : middle);
                    points.addPoint(startX, middle);
                } else {
                    points.addPoint(startX, twoSided || anchorBottomLeft ? top : middle);
                    points.addPoint(startX, twoSided || anchorTopLeft ? bottom : middle);
                    points.addPoint(endX, middle);
                }

                return points;
            }
            else {
                points.addPoint(startX, top);
                points.addPoint(endX, top);
                points.addPoint(endX, bottom);
                points.addPoint(startX, bottom);
                return points;
            }
            
        }
        
        // The short side of the extension step is at most 4 pixels wide, and 0 when there is no
        // extension.
        int MINIMUM_SEGMENT_SIZE = Math.min(MIN_ARROW_LENGTH, extensionWidth);
        int width = endX - startX + 1;
        // The tip is limited so the shaft keeps the extension, the step and one pixel. For
        // example, width 30 with extension 10 allows at most 30-10-4-1 = 15. A full-width
        // extension removes the tip entirely.
        int maxArrowTipWidth = fullHighlighted ? 0 : width - extensionWidth - MINIMUM_SEGMENT_SIZE - 1;
        arrowTipWidth = arrowTipWidth > maxArrowTipWidth ? maxArrowTipWidth : arrowTipWidth;//the arrowTipWidth should never be larger than the width

        // The zigzag depth starts as a quarter of the shape's height. With zigzags on both ends or
        // on neither it is left as is. A zigzag at the tail of a directed arrow is clamped to
        // 1..width/3, and any other single zigzag to 2..width/2. The lower bound is applied last,
        // so it wins on narrow shapes.
        int inset = (bottom - top) / 4;
        int zigzagYpoint = inset;
        if(leftZigZag == rightZigZag);//do nothing
        else if((intervalDirection.isDirectedLeft() && rightZigZag != 0) || (intervalDirection.isDirectedRight() && leftZigZag != 0)) {
            if (zigzagYpoint > width/3) zigzagYpoint = width/3;
            if (zigzagYpoint < 1) zigzagYpoint = 1;
        }
        else {
            if (zigzagYpoint > width/2) zigzagYpoint = width/2;
            if (zigzagYpoint < 2) zigzagYpoint = 2;
        }
        
        // The shaft ends pull in by the tip width on directed sides. Otherwise they pull in by the
        // zigzag depth where the zigzag points outward (-1 on the left, 1 on the right).
        if(intervalDirection.isDirectedLeft()) {
            startX = startX + arrowTipWidth;
        }
        else if(leftZigZag == -1) {//left zigzag points left
            startX = startX + zigzagYpoint;
        }
        if(intervalDirection.isDirectedRight()) {
            endX = endX - arrowTipWidth;
        }
        else if(rightZigZag == 1) {//right zigzag points right
            endX = endX - zigzagYpoint;
        }
        //never let it cross over.
        while (startX > endX) {
            startX = startX > endX ? startX  - 1 : startX;
            endX = startX > endX ? endX  + 1 : endX;
        }

        int verticalMiddle = (top + bottom)/2;
        int lineJoinSize = 2;//size of the cut at rounded corners

        // A corner is cut off with a 2-pixel bevel only on two-sided, non-thin shapes, on an end
        // that has no tip and no zigzag, and when the tip plus the bevel fits in the width.
        boolean fullRoundedLeftCorner = !thin && !intervalDirection.isDirectedLeft() && leftZigZag == 0 && twoSided && arrowTipWidth + lineJoinSize < width;
        boolean fullRoundedRightCorner = !thin && !intervalDirection.isDirectedRight() && rightZigZag == 0 && twoSided && arrowTipWidth + lineJoinSize < width;


        //Add up the 4 corners starting at top left and move clockwise
        int primerExtensionVerticalOffset = hasPrimerExtension ? 5 : Math.min(5, bottom - top - 1);
        // Above the sequence the offset is negative, toward smaller y. Without a primer extension,
        // only the edge nearer the sequence moves, which thins the extension toward the far edge.
        // With one, both edges move, shifting the extension outward to the space computeInsets
        // reserved.
        int extensionVerticalOffset = extensionWidth == 0 ? 0 : primerExtensionVerticalOffset * (isAboveSequence ? -1 : 1);
        int maxOffsetPossible = MINIMUM_SEGMENT_SIZE;
        // Half of the shaft left after the extension and step, capped by the tip offset for this
        // height. This keeps the step clear of the tip corner on the side where it is placed.
        int endSideSpacing = Math.min(Math.max(0, (endX - startX - extensionWidth - maxOffsetPossible)/2), getTipOffset(top, bottom));
        if(fullRoundedLeftCorner) {
            points.addPoint(startX, top +  lineJoinSize);
            points.addPoint(startX + lineJoinSize, top);
        }
        else if(extensionWidth > 0 && (primerDirection.isDirectedRight() || fullHighlighted)) {
            int startY = isAboveSequence && !hasPrimerExtension ? top : top + extensionVerticalOffset;
            points.addPoint(startX, startY);
            if(!fullHighlighted) {
                int edgeStart = isAboveSequence ? startX + endSideSpacing + maxOffsetPossible : startX;
                points.addPoint(edgeStart + extensionWidth - maxOffsetPossible, startY);
                points.addPoint(edgeStart + extensionWidth, top);
            }
        }
        else {
            points.addPoint(startX, top);
        }
        if(fullRoundedRightCorner) {
            points.addPoint(endX - lineJoinSize, top);
            points.addPoint(endX, top +  lineJoinSize);
        }
        else if(extensionWidth > 0 && (primerDirection.isDirectedLeft() || fullHighlighted)) {
            int startY = isAboveSequence && !hasPrimerExtension ? top : top + extensionVerticalOffset;
            if(!fullHighlighted) {
                int edgeStart = isAboveSequence ? endX - endSideSpacing - maxOffsetPossible : endX;
                points.addPoint(edgeStart - extensionWidth, top);
                points.addPoint(edgeStart - extensionWidth + maxOffsetPossible, startY);
            }
            points.addPoint(endX, startY);
        }
        else {
            points.addPoint(endX, top);
        }
        // A two-sided tip points at the vertical middle, with optional shoulders at middle±radius.
        // A one-sided tip runs flat along the anchored edge, so the slanted side faces the
        // sequence's other side.
        if(intervalDirection.isDirectedRight()) {//draw right pointing arrow end
            if(twoSided) {//two-sided arrow: the tip is at the vertical middle
                if(showArrowTips) {
                    points.addPoint(endX, verticalMiddle - radius);
                }
                points.addPoint(endX + arrowTipWidth, verticalMiddle);
                if(showArrowTips) {
                    points.addPoint(endX, verticalMiddle + radius);
                }
            }
            else if(anchorTopLeft) {
                points.addPoint(endX + arrowTipWidth, top);
                if(showArrowTips) {
                    points.addPoint(endX, verticalMiddle + radius);
                }
            }
            else {
                if(showArrowTips) {
                    points.addPoint(endX, verticalMiddle - radius);
                }
                points.addPoint(endX + arrowTipWidth, bottom);
            }
        }
        else if(rightZigZag != 0) {
            int zigzagTop = top + inset;
            int zigzagBottom = bottom - inset;
            int extensionZigZagPadding = 0;
            // When the extension is on this end, the notch moves with it. Without a primer
            // extension the centre moves half as far, rounding half up: an offset of 5 gives 3 and
            // -5 gives -2.
            if(primerDirection.isDirectedLeft() || fullHighlighted) {
                zigzagTop += isAboveSequence && !hasPrimerExtension ? 0 : extensionVerticalOffset;
                zigzagBottom += !isAboveSequence && !hasPrimerExtension ? 0: extensionVerticalOffset;
                extensionZigZagPadding = !hasPrimerExtension ? (int) Math.round(extensionVerticalOffset / 2.0) : extensionVerticalOffset;
            }
            if(rightZigZag == 1) {//add zigZag to the right of the arrow shape.
                points.addPoint(endX + zigzagYpoint, zigzagTop);
                points.addPoint(endX, verticalMiddle + extensionZigZagPadding);
                points.addPoint(endX + zigzagYpoint, zigzagBottom);
            }
            else if(rightZigZag == -1) {//add zigZag to the left of the arrow shape.
                points.addPoint(endX - zigzagYpoint, zigzagTop);
                points.addPoint(endX, verticalMiddle + extensionZigZagPadding);
                points.addPoint(endX - zigzagYpoint, zigzagBottom);
            }
        }

        // The bottom edge repeats the top edge's corner and extension logic in reverse order,
        // keeping the polygon clockwise.
        if(fullRoundedRightCorner) {
            points.addPoint(endX, bottom - lineJoinSize);
            points.addPoint(endX - lineJoinSize, bottom);
        }
        else if(extensionWidth > 0 && (primerDirection.isDirectedLeft() || fullHighlighted)) {
            int startY = !isAboveSequence && !hasPrimerExtension ? bottom : bottom + extensionVerticalOffset;
            points.addPoint(endX, startY);
            if(!fullHighlighted) {
                int edgeStart = isAboveSequence ? endX : endX - endSideSpacing - maxOffsetPossible;
                points.addPoint(edgeStart - extensionWidth + maxOffsetPossible, startY);
                points.addPoint(edgeStart - extensionWidth, bottom);
            }
        }
        else {
            points.addPoint(endX, bottom);
        }
        
        // The rounded bottom-left corner closes by repeating the first vertex at top+lineJoinSize.
        if (fullRoundedLeftCorner) {
            points.addPoint(startX+lineJoinSize,bottom);
            points.addPoint(startX,bottom - lineJoinSize);
            points.addPoint(startX,top +  lineJoinSize);
        }
        else if(extensionWidth > 0 && (primerDirection.isDirectedRight() || fullHighlighted)) {
            int startY = !isAboveSequence && !hasPrimerExtension ? bottom : bottom + extensionVerticalOffset;
            if(!fullHighlighted) {
                int edgeStart = isAboveSequence ? startX : startX + endSideSpacing + maxOffsetPossible;
                points.addPoint(edgeStart + extensionWidth, bottom);
                points.addPoint(edgeStart + extensionWidth - maxOffsetPossible, startY);
            }
            points.addPoint(startX, startY);
        }
        else {
            points.addPoint(startX, bottom);
        }
        
        // Mirrors the right tip. Points are added bottom to top here so the outline stays
        // clockwise.
        if(intervalDirection.isDirectedLeft()) {
            if(twoSided) {
                if(showArrowTips) {
                    points.addPoint(startX, verticalMiddle + radius);
                }
                points.addPoint(startX - arrowTipWidth, verticalMiddle);
                if(showArrowTips) {
                    points.addPoint(startX, verticalMiddle - radius);
                }
            }
            else if(anchorTopLeft) {
                if(showArrowTips) {
                    points.addPoint(startX, verticalMiddle + radius);
                }
                points.addPoint(startX - arrowTipWidth, top);
            }
            else {
                points.addPoint(startX - arrowTipWidth, bottom);
                if(showArrowTips) {
                    points.addPoint(startX, verticalMiddle - radius);
                }
            }
        }
        else if(leftZigZag != 0) {
            int zigzagTop = top + inset;
            int zigzagBottom = bottom - inset;
            int extensionZigZagPadding = 0;
            if(primerDirection.isDirectedRight() || fullHighlighted) {
                zigzagTop += isAboveSequence && !hasPrimerExtension? 0 : extensionVerticalOffset;
                zigzagBottom += !isAboveSequence && !hasPrimerExtension ? 0 : extensionVerticalOffset;
                extensionZigZagPadding = !hasPrimerExtension ? (int) Math.round(extensionVerticalOffset / 2.0) : extensionVerticalOffset;
            }
            if(leftZigZag == -1) {//add zigZag to the left of the arrow
                points.addPoint(startX - zigzagYpoint, zigzagBottom);
                points.addPoint(startX, verticalMiddle + extensionZigZagPadding);
                points.addPoint(startX - zigzagYpoint, zigzagTop);
            }
            else if(leftZigZag == 1) {//add zigZag to the right of the arrow
                points.addPoint(startX + zigzagYpoint, zigzagBottom);
                points.addPoint(startX, verticalMiddle + extensionZigZagPadding);
                points.addPoint(startX + zigzagYpoint, zigzagTop);
            }
        }
        
        return points;
    }

    /**
     * Static and shared by all renderers. It maps an outline height to its tip offset, which is
     * computed once per height.
     */
    private static final Map<Integer, Integer> tipOffsetCache = new HashMap<Integer, Integer>();
    /**
     * Get the number of extra pixels on the side of an arrow tip
     */
    private static int getTipOffset(int top, int bottom) {
        // Offset = size / sin(atan(1.25)) - (size + 5) / 1.25, rounded. For example, a size of 20
        // gives 25.61 - 20 = 5.61, so 6; a size of 10 gives 12.81 - 12, so 1.
        int size = bottom - top;

        int tabHeight = 5;

        Integer x = tipOffsetCache.get(size);
        if(x == null) {
            double angle = Math.atan(1.25);
            x = (int) Math.round(size / Math.sin(angle) - (size + tabHeight) / 1.25);
            tipOffsetCache.put(size, x);
        }
        return x;
    }
}
