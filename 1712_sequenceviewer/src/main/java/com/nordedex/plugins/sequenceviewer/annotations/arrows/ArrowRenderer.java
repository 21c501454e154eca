/*
 * Draws sequence annotations as arrows, bars or chevron-marked bodies, and caches small shapes as
 * images. drawArrow works out the vertical span, the tip size and whether a plain triangle or
 * rectangle will do, then packs everything that affects the pixels into an ArrowProperties key.
 * When flat graphics are available, the annotation is not spanning and the padded shape fits
 * within 100 by 50, the shape is painted once into an ARGB image in imageCache and then blitted;
 * otherwise it is painted directly. drawArrowShape turns the createArrowPolygon outline into
 * shadow, selection ring, fill and border, and drawZigZags adds chevrons on every call.
 * computeInsets sizes the transparent margin around cached images, and non-release builds check
 * that margin through checkImageBorders.
 */
package com.nordedex.plugins.sequenceviewer.annotations.arrows;

import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.rendering.ColorBlender;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerGeneiousGraphicsImplementation;
import com.nordedex.utilities.ColorUtilities;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.imageio.ImageIO;

/**
 * Renders an interval either as a two-sided arrow centred on yCentre or as a one-sided arrow
 * pushed to the side of the sequence it sits on. The second constructor flag selects shaded
 * painting or line-style painting.
 */
public class ArrowRenderer extends GlyphRenderer {


    /**
     * When true the tip size is halved, arrow flares are 1.2 times the tip and the shape is
     * symmetric; when false the shape gets a flat "dimple" edge facing away from the sequence.
     */
    private final boolean twoSided;
    /**
     * Only drives isLineStyle and usesLineStyle; the painting code reads d.prettyRendering through
     * ArrowProperties instead.
     */
    private final boolean prettyRendering;


    ArrowRenderer(boolean twoSidedArrow, boolean prettyRendering) {
        this.twoSided = twoSidedArrow;
        this.prettyRendering = prettyRendering;
    }


    @Override
    protected int getYOffset(DrawParameters d) {
        // Two-sided arrows stay centred. One-sided arrows shift by half their height minus one,
        // towards the sequence, with the sign flipped below it; for height 12 the shift is 5 above
        // and -5 below.
        if(twoSided) {
            return 0;
        } else {
            int offset = getHeight(d) / 2 - 1;
            if(d.isAboveSequence) {
                return offset;
            } else {
                return -offset;
            }
        }
    }

    @Override
    public boolean isLineStyle() {
        // Shaded rendering is reported as not line style, and plain rendering is reported as line
        // style.
        return !prettyRendering;
    }

    @Override
    public boolean usesLineStyle() {
        // Shaded rendering always claims to use line style; otherwise the superclass decides.
        if(prettyRendering) {
            return true;
        }else {
            return super.usesLineStyle();
        }
    }

    @Override
    public int computeHeight(boolean canExpand, int height, double scale, int knownHeight, SequenceAnnotationInterval interval, int maximumHeight) {
        // Padding starts at a quarter of the height, is pinned to 2 for heights up to 7 and to 3
        // up to 11, gains one for heights 14, 15 and 19 and above, then always gains one more. For
        // example height 12 gives 3+1=4 and a result of at least 20, and height 20 gives 5+1+1=7
        // and at least 34.
        int padding = height / 4;
        if(height <= 7) {
            padding = 2;
        } else if(height <= 11) {
            padding = 3;
        }
        if(height == 14 || height == 15) {
            padding++;
        } else if(height >= 19) {
            padding++;
        }
        padding++;
        // Without expansion the given maximum is returned unchanged, whatever the padding.
        if(canExpand) {
            return Math.max(maximumHeight, height + (padding * 2));
        } else {
            return maximumHeight;
        }
    }

    @Override
    public void draw(DrawParameters drawParameters) {
        // Tips follow the per-call showArrowTips flag rather than a renderer setting.
        drawArrow(drawParameters, drawParameters.showArrowTips);
    }

    /**
     * Chevron geometry shared by every renderer: tip width, number of repeats and the spacing
     * multiplier between repeats.
     */
    private static int zigZagWidth = 3;
    private static int zigZagRepeats = 2;
    private static int zigZagSpacing = 3;

    public static int getMaxZigZagSize() {
        // With the values above this is 3*3*2 = 18 pixels.
        return zigZagWidth * zigZagSpacing * zigZagRepeats;
    }


    /**
     * Cache of rendered shapes keyed by every drawing input. It is kept in insertion order and
     * lookups do not reorder it, so once it holds 500 entries the earliest-inserted image is
     * dropped first.
     */
    private LinkedHashMap<ArrowProperties, BufferedImage> imageCache = new LinkedHashMap<ArrowProperties, BufferedImage>();
    /**
     * Value key for imageCache. It holds the DrawParameters fields and derived sizes that change
     * the pixels, plus the device scale, so two draws with equal properties can reuse one image.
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
        public final boolean drawPrimerExtension;

        @SuppressWarnings({"RedundantIfStatement"})
        @Override
        public boolean equals(Object o) {
            if(this == o) return true;
            if(o == null || getClass() != o.getClass()) return false;

            ArrowProperties that = (ArrowProperties)o;

            if(scale != that.scale) return false;
            if(arrowTipWidth != that.arrowTipWidth) return false;
            if(height != that.height) return false;
            if(isAboveSequence != that.isAboveSequence) return false;
            if(isSelected != that.isSelected) return false;
            if(leftZigZag != that.leftZigZag) return false;
            if(prettyRendering != that.prettyRendering) return false;
            if(rightZigZag != that.rightZigZag) return false;
            if(showArrowTips != that.showArrowTips) return false;
            if(simpleShapeWithoutShadow != that.simpleShapeWithoutShadow) return false;
            if(width != that.width) return false;
            if(innerBorderColor != null ? !innerBorderColor.equals(that.innerBorderColor) : that.innerBorderColor != null)
                return false;
            if(internalColor != null ? !internalColor.equals(that.internalColor) : that.internalColor != null)
                return false;
            if(intervalDirection != that.intervalDirection) return false;
            if(drawPrimerExtension != that.drawPrimerExtension) return false;
            if(outerBorderColor != null ? !outerBorderColor.equals(that.outerBorderColor) : that.outerBorderColor != null)
                return false;
            if(slightlyBrighterInternalColor != null ? !slightlyBrighterInternalColor.equals(that.slightlyBrighterInternalColor) : that.slightlyBrighterInternalColor != null)
                return false;
            if(slightlyDarkerInternalColor != null ? !slightlyDarkerInternalColor.equals(that.slightlyDarkerInternalColor) : that.slightlyDarkerInternalColor != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            // The usual 31-multiplier hash over the same fields. It leaves out scale and
            // inverseScale, so keys that differ only in scale share a hash but equals still tells
            // them apart.
            int result = arrowTipWidth;
            result = 31 * result + (intervalDirection != null ? intervalDirection.hashCode() : 0);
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
            result = 31 * result + (drawPrimerExtension ? 1 : 0);
            result = 31 * result + (showArrowTips ? 1 : 0);
            return result;
        }

        /**
         * The sizes and flags are computed by drawArrow; the colours, direction, zig zags and
         * selection are copied from d. drawPrimerExtension is taken from d.isFullyVisible, and
         * scale is read from the real graphics' high-DPI factor.
         */
        private ArrowProperties(DrawParameters d, int height, int width, int arrowTipWidth, boolean showArrowTips, boolean simpleShapeWithoutShadow) {
            this.height = height;
            this.width = width;
            this.simpleShapeWithoutShadow = simpleShapeWithoutShadow;

            this.intervalDirection = d.intervalDirection;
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
            this.drawPrimerExtension = d.isFullyVisible;
            this.showArrowTips = showArrowTips;
            scale = SystemUtilities.getHighDPIScale(d.realGraphics);
            inverseScale = 1 / scale;
        }

        @Override
        public String toString() {
            // Included in the assertNoEdgePixels failure message so that a bad cache entry can be
            // identified.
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
                    ", drawPrimerExtension=" + drawPrimerExtension +
                    '}';
        }
    }

    void drawArrow(DrawParameters d, boolean showArrowTips) {
        int height = getHeight(d);
        // For even heights the end row is pulled back by one so the span covers exactly height
        // rows. With yCentre 50 and height 10 the rows are 45..54; with height 9 they are 46..54.
        int yStart = d.yCentre - height / 2;
        int yEnd = d.yCentre + height / 2;
        if(height % 2 == 0) {
            yEnd--;
        }

        int xStart = d.startX;
        int xEnd = d.endX;
        // The tip size derives from the glyph height, halved for two-sided arrows, so height 14
        // gives a tip of 7.
        int arrowTipWidth = getPrimerAdjustedSize(d.mayContainText, d.textHeightOfAnnotationLabels, twoSided, height);


        // A plain triangle or diamond is used when the interval is no wider than its tip, has no
        // zig zag ends and has a direction.
        boolean simpleShapeWithoutShadow =
                d.endX - d.startX <= arrowTipWidth &&
                        d.leftZigZag == 0 &&
                        d.rightZigZag == 0 &&
                        d.intervalDirection != SequenceAnnotationInterval.Direction.none;
        // Very narrow undirected intervals (under 4 pixels) without zig zags also become a simple
        // shape, which createArrowPolygon draws as a rectangle.
        if(d.endX - d.startX < 4 &&
                d.intervalDirection == SequenceAnnotationInterval.Direction.none &&
                d.leftZigZag == 0 &&
                d.rightZigZag == 0) {
            simpleShapeWithoutShadow = true;
        }

        // The width is inclusive, so startX 10 and endX 19 give 10.
        ArrowProperties arrowProperties = new ArrowProperties(d, height, xEnd - xStart + 1, arrowTipWidth, showArrowTips,
                simpleShapeWithoutShadow);
        //Spanning annotations are not cached
        boolean shouldCache = d.realGraphicsIfFlat != null && !d.isSpanning;

        Insets minOffsets = computeInsets(d, showArrowTips, arrowProperties);

        // The cache size adds the margins from computeInsets to the inclusive shape size. Anything
        // from 100 wide or 50 high upward is drawn directly, which keeps the cache from holding
        // large images.
        int cacheWidth = d.endX - d.startX + 1 + minOffsets.left + minOffsets.right;
        int cacheHeight = yEnd - yStart + 1 + minOffsets.top + minOffsets.bottom;

        shouldCache &= (cacheWidth < 100 && cacheHeight < 50);

        // The image is sized in device pixels; for example 40 logical pixels at scale 1.5 need a
        // 60-pixel-wide image.
        int bufferedImageWidth = (int)Math.ceil(cacheWidth * arrowProperties.scale);
        int bufferedImageHeight = (int)Math.ceil(cacheHeight * arrowProperties.scale);

        if(shouldCache) {
            //We are basing off start at zero, so if we have an insets of 2 (e.g. where we draw a primer extension) then
            //we need to create a buffered image and draw it at -2, so calculate the offsets if we are using a buffered image
            int xOffset = minOffsets.left - xStart;
            int yOffset = minOffsets.top - yStart;

            // The shape is moved so its left and top edges sit exactly at the margin inside the
            // image. With xStart 200 and a left inset of 3, xOffset is -197, drawing happens at
            // x=3, and the image is later placed at 197 so the shape lands back at 200.
            xStart += xOffset;
            xEnd += xOffset;
            yStart += yOffset;
            yEnd += yOffset;
            int imageOffsetX = -xOffset;
            int imageOffsetY = -yOffset;

            BufferedImage cachedImage = imageCache.get(arrowProperties);
            // On a miss the empty image is stored before it is painted, so the entry is complete
            // by the time this call returns.
            if(cachedImage == null) {
                cachedImage = new BufferedImage(bufferedImageWidth, bufferedImageHeight, BufferedImage.TYPE_INT_ARGB);
                // Eviction removes the single oldest key, which keeps the cache at no more than
                // 500 entries.
                if(imageCache.size() >= 500) {
                    Iterator<ArrowProperties> itr = imageCache.keySet().iterator();
                    itr.next();
                    itr.remove();
                }
                imageCache.put(arrowProperties, cachedImage);

                //now set up the graphics for drawing to the image
                Graphics2D graphics = cachedImage.createGraphics();
                // The image graphics are scaled so that logical coordinates fill the
                // device-resolution image; without this, high-DPI images would be drawn into their
                // top-left corner only.
                graphics.scale(arrowProperties.scale, arrowProperties.scale);
                GeneiousGraphics2D g2 = new SequenceViewerGeneiousGraphicsImplementation(graphics);
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                drawArrowShape(graphics, g2, yStart, yEnd, xStart, xEnd, arrowProperties);

                // Outside release builds, every newly rendered image has its outer edge checked
                // for stray pixels that the insets failed to leave room for.
                if(!BuildInfo.isRelease()) {
                    //check the border
                    BufferedImage testImage = new BufferedImage(bufferedImageWidth + 2, bufferedImageHeight + 2, BufferedImage.TYPE_INT_ARGB);
                    checkImageBorders(d, cachedImage, testImage, yStart, yEnd, xStart, xEnd, arrowProperties);
                }
            }

            // At non-unit scale the offset is applied in logical units first, and the inverse
            // scale then maps device-sized image pixels back to logical size. The saved transform
            // is restored so later drawing is not affected.
            if(arrowProperties.scale != 1) {
                AffineTransform transform = d.realGraphicsIfFlat.getTransform();
                d.realGraphicsIfFlat.translate(imageOffsetX, imageOffsetY);
                d.realGraphicsIfFlat.scale(arrowProperties.inverseScale, arrowProperties.inverseScale);
                d.realGraphicsIfFlat.drawImage(cachedImage, 0, 0, null);
                d.realGraphicsIfFlat.setTransform(transform);
            } else {
                d.realGraphicsIfFlat.drawImage(cachedImage, imageOffsetX, imageOffsetY, null);
            }
        } else {
            // Uncached shapes are painted at their real coordinates through both graphics objects
            // from d; when realGraphicsIfFlat is null, drawArrowShape skips the shadow and shaded
            // fill.
            drawArrowShape(d.realGraphicsIfFlat, d.graphics, yStart, yEnd, xStart, xEnd, arrowProperties);
        }

        // Chevrons are never cached and are drawn on top every time. The glyph height is passed as
        // their tip-size argument.
        drawZigZags(d, height, xStart);
    }

    /**
     * Computes the transparent margin the cached image needs on each side so that tips, shadows,
     * the selection ring, zig zags and the primer extension all fit inside it. For a two-sided
     * right arrow of height 16 and width 50, not selected, with no tips or zig zags, not on Mac
     * and not fully visible, the result is top 3, left 2, bottom 3, right 3.
     */
    private Insets computeInsets(DrawParameters d, boolean showArrowTips, ArrowProperties arrowProperties) {
        int minLeftOffset=2;
        int minRightOffset=3;
        // One-sided arrows use a smaller divisor and so gain more vertical margin per unit of
        // height.
        int growthFactor = twoSided ? 12 : 8;
        int yVerticalGrowth = arrowProperties.height / growthFactor;
        if(arrowProperties.height >= 18) {
            // Very narrow, tall shapes get up to two extra rows, since their tips and shadows are
            // large relative to the body.
            if(arrowProperties.width <= 3 && arrowProperties.height >= 20) {
                yVerticalGrowth += 2;
            } else if(arrowProperties.width <= 4) {
                yVerticalGrowth += 1;
            }
        }
        int minTopOffset=2+yVerticalGrowth;
        int minBottomOffset=2+yVerticalGrowth;

        if(arrowProperties.leftZigZag != 0) {
            // A zig zag end reaches about a quarter of the height past its edge. If the body is
            // narrower than that, the opposite side is padded by the difference as well.
            minLeftOffset = Math.max(minLeftOffset, arrowProperties.height / 4); // The zig zag on the left currently goes off to the, uhh, left
            minRightOffset += Math.max(0, arrowProperties.height / 4 - arrowProperties.width + 1);
        }
        if(arrowProperties.rightZigZag != 0) {
            minRightOffset = Math.max(minRightOffset, arrowProperties.height / 4); // The zig zag on the right currently goes off to the, uhh, right
            minLeftOffset += Math.max(0, arrowProperties.height / 4 - arrowProperties.width + 1);
        }

        // Left-pointing tips get one extra column on the left, and right-pointing tips get one
        // extra column on the right only when selected.
        if(d.intervalDirection.isDirectedLeft()) {
            minLeftOffset++;
        }

        if(d.intervalDirection.isDirectedRight()){
            if(d.isSelected) {
                minRightOffset++;
            }
        }

        // This term is the tip extent (or the whole width for simple shapes) plus one,
        // integer-divided by the height, so it only matters when the tip is about as long as the
        // arrow is tall. For example a simple shape 12 wide and 10 high adds 13/10 = 1.
        int leftRightOffset = (arrowProperties.simpleShapeWithoutShadow ? arrowProperties.width : arrowProperties.arrowTipWidth) + 1;
        int leftRightOffset2 = leftRightOffset / arrowProperties.height;

        if(d.intervalDirection.isDirectedLeft()) {
            minLeftOffset += leftRightOffset2;
        } else if(d.intervalDirection.isDirectedRight()) {
            minRightOffset += leftRightOffset2;
        }
        // Undirected bodies that are not simple shapes get one column on each side.
        if(d.intervalDirection.equals(SequenceAnnotationInterval.Direction.none) && !arrowProperties.simpleShapeWithoutShadow) {
            minLeftOffset++;
            minRightOffset++;
        }

        // One-sided arrows need an extra row on the side where they sit, plus an extra column on
        // the right.
        if(!twoSided) {
            if(arrowProperties.isAboveSequence) {
                minTopOffset++;
            } else {
                minBottomOffset++;
            }
            minRightOffset++;
        }

        // Selection draws a 3-pixel ring and starts the shadow at offset -1, which needs room
        // above and to the left.
        if(d.isSelected) {
            minLeftOffset++;
            minTopOffset++;
        }

        // Tip flares extend about the arrow width beyond the body vertically, so five rows are
        // reserved at top and bottom.
        if(showArrowTips) {
            minTopOffset+=5;
            minBottomOffset+=5;
        }

        // On Mac every side gets one more pixel.
        if(SystemUtilities.isMac()) {
            minTopOffset++;
            minLeftOffset++;
            minBottomOffset++;
            minRightOffset++;
        }

        if(d.isFullyVisible) {
            //we draw the primer extension
            minBottomOffset+=3;
        }

        return new Insets(minTopOffset, minLeftOffset, minBottomOffset, minRightOffset);
    }

    private void checkImageBorders(DrawParameters d, BufferedImage cachedImage, BufferedImage secondImageToUse, int yStart, int yEnd, int xStart, int xEnd, ArrowProperties arrowProperties) {
        // The same shape is redrawn one pixel in from the top-left corner of secondImageToUse.
        // Then each pixel in the top and bottom rows and the left and right columns of the cached
        // image is passed to assertNoEdgePixels.
        BufferedImage testImage = secondImageToUse;
        // With no second image, no border check is made.
        if(testImage != null) {
            //we test the image with different offsets
            Graphics2D graphics = testImage.createGraphics();
            graphics.scale(arrowProperties.scale, arrowProperties.scale);
            GeneiousGraphics2D g2 = new SequenceViewerGeneiousGraphicsImplementation(graphics);

            int offset1 = 1;
            int offset2 = 1;
            drawArrowShape(graphics, g2, yStart + offset1, yEnd + offset2, xStart + offset1, xEnd + offset1, arrowProperties);

            //and now check borders
            for(int x = 0; x < cachedImage.getWidth(); x++) {
                assertNoEdgePixels(cachedImage, x, 0, d, arrowProperties);
                assertNoEdgePixels(cachedImage, x, cachedImage.getHeight() - 1, d, arrowProperties);
            }

            for(int y = 0; y < cachedImage.getHeight(); y++) {
                assertNoEdgePixels(cachedImage, 0, y, d, arrowProperties);
                assertNoEdgePixels(cachedImage, cachedImage.getWidth() - 1, y, d, arrowProperties);
            }
        }
    }

    /**
     * Draws chevrons over the arrow where it continues past the viewport or has zig zag ends.
     */
    private void drawZigZags(DrawParameters d, int arrowTipWidth, int startX) {
        int zigZagOffset = 0;
        // Chevrons are only considered when the interval runs past either side of the viewport or
        // has a zig zag end.
        if(d.endX > d.viewportMaxX || d.startX < d.viewportMinX || d.leftZigZag != 0 || d.rightZigZag != 0) {
            zigZagOffset = 1;
        }
        // They are painted only with shaded rendering and flat graphics.
        if(d.prettyRendering && zigZagOffset != 0 && d.realGraphicsIfFlat != null) {
            Color c = d.internalColor;
            Color grey = ColorUtilities.toGrayscale(c);
            // The chevron tint is the fill colour with its brightness adjusted by +100 when its
            // grayscale level is above 127, and by -100 otherwise.
            final int colorChangeSize = grey.getRed() > 127 ? 100 : -100;
            int oldImprovedNavigation2 = 2;
            int width = zigZagWidth;
            int alpha = 50;
            // For sizes under 8 the chevron narrows to 1 pixel, becomes more opaque (alpha 150)
            // and is inset by only 1 pixel vertically.
            if(arrowTipWidth < 8) {
                width -= 2;
                alpha += 100;
                oldImprovedNavigation2--;
            }
            // For size 12 with the default width 3 and inset 2, the chevron height is 8, centre is
            // 8/2+3 = 7 and maxW is 7 + 3*3*1 = 16.
            int centre = (arrowTipWidth - oldImprovedNavigation2 * 2) / 2 + width;
            int maxW = centre + width * zigZagSpacing * (zigZagRepeats - 1);
            Polygon p = createTipPolygon(width, arrowTipWidth - oldImprovedNavigation2 * 2, d.fullInterval.getDirection());
            // createTipPolygon gives null for undirected and bidirectional intervals, so those get
            // no chevrons.
            if(p != null) {
                Color c2 = ColorBlender.adjustBrightness(c, colorChangeSize);
                d.graphics.setColor(new Color(c2.getRed(), c2.getGreen(), c2.getBlue(), alpha));
                int spacing = 8;
                if(d.endX > d.viewportMaxX || d.rightZigZag != 0) {
                    // Right-side chevrons start 8 pixels plus maxW in from the nearer of the
                    // interval end and the viewport edge.
                    int xx = Math.min(d.endX - spacing - maxW, d.viewportMaxX - spacing - maxW);
                    for(int i = 0; i < zigZagRepeats; i++) {
                        // Each repeat is drawn only if it lies between 3 pixels inside the start
                        // and 5+centre pixels before the end. When it does not, xx is not
                        // advanced, so the next repeat tests the same position.
                        if(xx >= d.startX + 3 && xx <= d.endX - 5 - centre) {
                            // The polygon is filled width+1 times, one pixel further right each
                            // time, which thickens the chevron horizontally. Each translate is
                            // undone so the polygon stays at its origin.
                            for(int j = xx; j <= xx + width; j ++) {
                                // The chevron's top is placed at yCentre minus half the size, plus
                                // the inset.
                                int yAdj = oldImprovedNavigation2 + d.yCentre -  arrowTipWidth / 2;
                                p.translate(j, yAdj);
                                d.graphics.fillPolygon(p);
                                p.translate(-j, -yAdj);
                            }
                            // The next repeat starts width*spacing pixels on, which is 9 with the
                            // defaults.
                            xx += width * zigZagSpacing;
                        }
                    }
                }
                if(d.startX < d.viewportMinX || d.leftZigZag != 0) {
                    // Left-side chevrons start 8 pixels inside the later of the interval start and
                    // the viewport's left edge.
                    int xx = Math.max(d.startX + spacing, d.viewportMinX + spacing);
                    for(int i = 0; i < zigZagRepeats; i++) {
                        if(xx >= d.startX + 3 && xx <= d.endX - 5 - centre) {
                            for(int j = xx; j <= xx + width; j ++) {
                                int yAdj = oldImprovedNavigation2 + d.yCentre -  arrowTipWidth / 2;
                                p.translate(j, yAdj);
                                d.graphics.fillPolygon(p);
                                p.translate(-j, -yAdj);
                            }
                            xx += width * zigZagSpacing;
                        }
                    }
                }
            }
        }
    }

    private void assertNoEdgePixels(BufferedImage image, int x, int y, DrawParameters d, ArrowProperties arrowProperties) {
        // The check is skipped in release builds, whatever the caller does.
        if(BuildInfo.isRelease()) {
            //in release mode we don't like this check!
            return;
        }
        final int rgb = image.getRGB(x, y);
        // Any non-zero ARGB value counts as a stray pixel. The image is saved to a temporary PNG
        // for inspection and an IllegalStateException is thrown that describes the position, the
        // renderer and the properties; if saving fails, the trace is printed and the exception is
        // still thrown.
        if(rgb != 0) {
            String outFile="";
            try {
                File fOut = File.createTempFile("saved", ".png");
                outFile = fOut.getAbsolutePath();
                ImageIO.write(image, "png", fOut);
            } catch(IOException e) {
                e.printStackTrace();
            }
            throw new IllegalStateException("Image should have some space around it, but at " + x + "," + y + " RGB=" + rgb + " for  twoSidedArrow="+twoSided + " size=" + image.getWidth()+"/"+image.getHeight()+" arrowProperties=" + arrowProperties + " d=" + d + " image dumped to '" +outFile+"'");
        }
    }

    private void drawArrowShape(Graphics2D graphics, GeneiousGraphics2D g2, int yStart, int yEnd, int xStart, int xEnd, ArrowProperties arrowProperties) {
        Stroke oldStroke = g2.getStroke();
        // The outline sits one row inside the span at top and bottom. Spans of 8 or fewer rows are
        // passed as compressed, which turns off the corner cuts.
        final Polygon p = createArrowPolygon(xStart, xEnd, yStart + 1, yEnd - 1, arrowProperties.arrowTipWidth, arrowProperties.intervalDirection,
                arrowProperties.leftZigZag, arrowProperties.rightZigZag, arrowProperties.simpleShapeWithoutShadow, (yEnd - yStart) <= 8,
                arrowProperties.isAboveSequence, arrowProperties.showArrowTips, arrowProperties.drawPrimerExtension);
        g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // The soft shadow is drawn only for non-simple shapes at least 10 pixels wide, with shaded
        // rendering and a raw graphics object to translate.
        if(!arrowProperties.simpleShapeWithoutShadow && arrowProperties.prettyRendering && graphics != null) {
            g2.setStroke(new BasicStroke());
            if(Math.abs(xEnd - xStart) >= 10) {
                // The offsets run 1..2 (or 1..3 from height 10), or from -1 when selected. Alpha
                // is 70 - 12*|offset|, so offset 0 gets 70, 1 gets 58, 2 gets 46 and 3 gets 34.
                // The shadow is blue when selected and black otherwise.
                int startShadow = arrowProperties.isSelected ? -1 : 1;
                int endShadow = arrowProperties.height < 10 ? 2 : 3;
                for(int oopsItsAWorldFamousDive = startShadow; oopsItsAWorldFamousDive <= endShadow; oopsItsAWorldFamousDive++) {
                    final int alpha = 70 - 12 * Math.abs(oopsItsAWorldFamousDive);
                    g2.setColor(arrowProperties.isSelected ? new Color(0, 0, 255, alpha) :new Color(0, 0, 0, alpha));
                    // graphics is translated around each fill and translated back, so later passes
                    // are not shifted.
                    graphics.translate(oopsItsAWorldFamousDive, oopsItsAWorldFamousDive);
                    g2.fillPolygon(p);
                    graphics.translate(-oopsItsAWorldFamousDive, -oopsItsAWorldFamousDive);
                }
            }
        }

        if(arrowProperties.isSelected) {
            // The 3-pixel ring is stroked before the fill, so the fill covers its inner half and
            // only the outer part stays visible.
            g2.setColor(arrowProperties.outerBorderColor);
            g2.setStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g2.drawPolygon(p);
            g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        }

        //The shape is filled in 2 passes, the 1st with anti-aliasing on and the 2nd with it off
        for(int j = 1; j < 3; j++) {
            // setAntialiasing returns the previous setting, which is restored after each pass.
            Boolean old = GuiUtilities.setAntialiasing(g2.getRealGraphics(), j == 1);
            if(arrowProperties.prettyRendering && graphics != null) {
                // The shaded fill blends the three interior colours over the same inset bounds as
                // the polygon.
                ColorBlender.paintShadedPolygon(
                        arrowProperties.slightlyBrighterInternalColor,
                        arrowProperties.internalColor,
                        arrowProperties.slightlyDarkerInternalColor,
                        p, graphics, xStart, yStart + 1, xEnd, yEnd - 1);
            } else {
                g2.setColor(arrowProperties.internalColor);
                g2.fillPolygon(p);
            }
            GuiUtilities.setAntialiasing(g2.getRealGraphics(), old);
        }

        // With shaded rendering the border is a vertical gradient that runs from innerBorderColor
        // at y 0 to a darker version at y equal to the span height. Otherwise it is a flat colour.
        g2.setColor(arrowProperties.innerBorderColor);
        if(arrowProperties.prettyRendering) {
            int middle = (xStart + xEnd) / 2;
            g2.setPaint(new GradientPaint(
                    (float)middle, 0, arrowProperties.innerBorderColor,
                    (float)middle, (float)(yEnd - yStart), arrowProperties.innerBorderColor.darker()));
        }
        g2.drawPolygon(p);
        // Only the stroke is restored; the colour and paint stay as last set.
        g2.setStroke(oldStroke);
    }

    /**
     * Adjusts the size used for the arrow tips. Two sided arrows use half of the given size.
     * @param mayContainText whether the annotation may contain text
     * @param textHeightOfAnnotationLabels the text height of annotation labels
     * @param twoSidedArrow whether the arrow is two sided
     * @param arrowTipWidth the size to adjust
     * @return The size to utilise in any calculations regarding the arrow tips.
     */
    protected int getPrimerAdjustedSize(boolean mayContainText, int textHeightOfAnnotationLabels, final boolean twoSidedArrow, int arrowTipWidth) {
        // For example a height of 14 gives 7 for two-sided arrows and 14 otherwise; the text
        // arguments do not change the result here.
        return twoSidedArrow ? arrowTipWidth / 2 : arrowTipWidth;
    }

    protected int getArrowWidth(int arrowTipSize) {
        // Two-sided flares reach 1.2 times the tip, truncated, so a tip of 7 gives 8. This is used
        // as the half-height of the flares when tips are shown.
        if(twoSided) {
            return (int)(arrowTipSize * 1.2);
        } else {
            return arrowTipSize;
        }
    }

    /**
     * Create a polygon for a zig zag tip
     *
     * @param width     the width of each tip (not total polygon width)
     * @param height    the height of the tip from end to end
     * @param direction direction of the arrow
     * @return Polygon for zig zag arrows
     */
    private Polygon createTipPolygon(int width, int height, SequenceAnnotationInterval.Direction direction){
        // Only a single direction has a chevron; none and both give null.
        if(direction.isDirectedLeft() && direction.isDirectedRight()){
            return null;
        }
        if(!direction.isDirectedLeft() && !direction.isDirectedRight()){
            return null;
        }
        Polygon poly =  new Polygon();
        // Six points form a chevron. Width 3 and height 8 pointing right give
        // (0,0),(3,0),(7,4),(3,8),(0,8),(4,4). Leftward points are mirrored and then shifted by
        // width plus half the height, so x stays in the range 0..7.
        int xMult = direction.isDirectedRight() ? 1 : -1;
        poly.addPoint(0,0);
        poly.addPoint(xMult * width,0);
        poly.addPoint(xMult * (width + height / 2),height / 2);
        poly.addPoint(xMult * width,height);
        poly.addPoint(0,height);
        poly.addPoint(xMult * (height / 2), height / 2);
        if(xMult == -1){
            poly.translate(width + height / 2, 0);
        }
        return poly;
    }

    /**
     * Create a base polygon upon which sub shapes can be added
     *
     * @param xStart left edge of the polygon base
     * @param xEnd right edge of the polygon base
     * @param yStart top edge of the polygon base
     * @param yEnd bottom edge of the polygon base
     * @param arrowTipSize the size of the tips of the arrow
     * @param direction direction the arrow should point
     * @param leftZigZag direction to taper the left tip of the arrow
     * @param rightZigZag direction to taper the right tip of the arrow
     * @param showArrowTips whether to show the tips on the ends of primers.
     * @param drawPrimerExtension When true adds a small protruding spur in the shape.(4px)
     * @return a sub base polygon for creating arrows and zig zag tips
     */
    private Polygon createArrowPolygon(int xStart, int xEnd, int yStart, int yEnd, int arrowTipSize,
                                       SequenceAnnotationInterval.Direction direction, int leftZigZag, int rightZigZag,
                                       boolean simpleShapeWithoutShadow, boolean compressTicks, boolean isAboveSequence, boolean showArrowTips, boolean drawPrimerExtension){
        Polygon arrow = new Polygon();
        // Tip flares are only supported on two-sided arrows.
        if(!twoSided){
            showArrowTips = false;
        }
        int arrowWidth = getArrowWidth(arrowTipSize);
        // A one-sided arrow's flat edge faces away from the sequence: it is at the top when the
        // arrow sits above and at the bottom when it sits below.
        final boolean dimpleAtBottom = !twoSided && !isAboveSequence;
        final boolean dimpleAtTop = !twoSided && isAboveSequence;
        if(simpleShapeWithoutShadow){
            // Undirected simple shapes are plain rectangles.
            if(!direction.isDirectedLeft() && !direction.isDirectedRight()) {
                arrow.addPoint(xStart, yStart);
                arrow.addPoint(xEnd, yStart);
                arrow.addPoint(xEnd, yEnd);
                arrow.addPoint(xStart, yEnd);
                return arrow;
            }
            // One-sided simple shapes move their apex onto the edge that faces the sequence. With
            // yStart 10 and yEnd 20, a below-sequence arrow puts its apex at row 10 instead of 15.
            int yCentre = (yStart + yEnd) / 2;
            if(twoSided) {
                if(showArrowTips) {
                    yStart = yCentre - arrowWidth;
                    yEnd = yCentre + arrowWidth;
                }
            }else if(dimpleAtBottom) {
                yCentre -= (yEnd - yStart) / 2;
            }else {
                yCentre += (yEnd - yStart) / 2;
            }
            // Bidirectional simple shapes are diamonds for two-sided arrows and triangles for
            // one-sided arrows.
            if(direction.isDirectedLeft() && direction.isDirectedRight()){
                int middle = (xStart + xEnd) / 2;
                if(twoSided || dimpleAtTop) {
                    arrow.addPoint(middle, yStart);
                }
                arrow.addPoint(xEnd, yCentre);
                if(twoSided || dimpleAtBottom) {
                    arrow.addPoint(middle, yEnd);
                }
                arrow.addPoint(xStart, yCentre);
            } else if(direction.isDirectedLeft()){
                arrow.addPoint(xEnd, twoSided || dimpleAtTop ? yStart : yCentre);
                arrow.addPoint(xEnd, twoSided || dimpleAtBottom ? yEnd : yCentre);
                arrow.addPoint(xStart, yCentre);
            } else if(direction.isDirectedRight()){
                arrow.addPoint(xStart, twoSided || dimpleAtTop ? yStart : yCentre);
                arrow.addPoint(xStart, twoSided || dimpleAtBottom ? yEnd : yCentre);
                arrow.addPoint(xEnd, yCentre);
            }
            return arrow;
        }

        int width = xEnd - xStart + 1;
        int len = width - 1;
        // The tip can be no longer than the inclusive width minus one.
        if(arrowTipSize > len) {
            arrowTipSize = len;
        }
        int inset = (yEnd - yStart) / 4; // How much to inset zig-zagged arrow heads

        int inset2 = inset; // How much to use for this zig-zag
        // A zig zag on one end only has its depth clamped. It is kept between 1 and a third of the
        // width when it sits on the arrow's pointed end, and between 2 and half the width
        // otherwise. A width of 2 therefore still gets an inset of 1.
        if(leftZigZag != rightZigZag) {
            // One-sided zig zag
            boolean reverseZigZag = (direction.isDirectedLeft() && rightZigZag != 0) || (direction.isDirectedRight() && leftZigZag != 0);
            if(reverseZigZag) {
                if(inset2 > width / 3) {
                    inset2 = width / 3;
                }
                if(inset2 < 1) {
                    inset2 = 1;
                }
            } else {
                if(inset2 > width / 2) {
                    inset2 = width / 2;
                }
                if(inset2 < 2) {
                    inset2 = 2;
                }
            }
        }
        // The body edges are pulled in by the tip size on pointed ends, or by the zig zag depth
        // for outward zig zags (-1 on the left, 1 on the right), so the tips grow back out to the
        // original edges.
        if(direction.isDirectedLeft()) {
            xStart += arrowTipSize;
        } else if(leftZigZag == -1) {
            xStart += inset2;
        }
        if(direction.isDirectedRight()) {
            xEnd -= arrowTipSize;
        } else if(rightZigZag == 1) {
            xEnd -= inset2;
        }
        // If the insets cross, the edges step towards each other until they meet. For xStart 10
        // and xEnd 6 this gives 9/7 and then 8/8.
        while(xStart > xEnd) { // Don't allow negative width
            xStart--;
            if(xStart > xEnd) {
                xEnd++;
            }
        }

        int yCentre = (yStart + yEnd) / 2;

        // Is top left corner cut?
        final int CORNER_SIZE=2;
        // On a two-sided arrow, a plain end without a tip or zig zag is bevelled by 2 pixels at
        // both its top and bottom corners, provided the body is wider than the tip plus 2 and the
        // span is not compressed.
        boolean isCutTL = !compressTicks && !direction.isDirectedLeft() && leftZigZag == 0 && twoSided && arrowTipSize + CORNER_SIZE < width;
        // Is top right corner cut?
        boolean isCutTR = !compressTicks && !direction.isDirectedRight() && rightZigZag == 0 && twoSided && arrowTipSize + CORNER_SIZE < width;

        // Points run clockwise on screen: top-left, top-right, the right end, bottom-right, bottom
        // edge, bottom-left, the left end.
        if(isCutTL) {
            arrow.addPoint(xStart, yStart + CORNER_SIZE);
            arrow.addPoint(xStart + CORNER_SIZE, yStart);
        } else {
            arrow.addPoint(xStart, yStart);
        }
        if(isCutTR) {
            arrow.addPoint(xEnd - CORNER_SIZE, yStart);
            arrow.addPoint(xEnd, yStart + CORNER_SIZE);
        } else {
            arrow.addPoint(xEnd, yStart);
        }
        if(direction.isDirectedRight()){
            // A two-sided right tip points at yCentre, with optional flares at plus and minus
            // arrowWidth. A one-sided tip instead runs along the top edge when below the sequence,
            // or the bottom edge when above it.
            if(twoSided) {
                if(showArrowTips) {
                    arrow.addPoint(xEnd, yCentre - arrowWidth);
                }
                arrow.addPoint(xEnd + arrowTipSize, yCentre);
                if(showArrowTips) {
                    arrow.addPoint(xEnd, yCentre + arrowWidth);
                }
            } else {
                if(dimpleAtBottom) {
                    arrow.addPoint(xEnd + arrowTipSize, yStart);
                    if(showArrowTips) {
                        arrow.addPoint(xEnd, yCentre + arrowWidth);
                    }
                }else {
                    if(showArrowTips) {
                        arrow.addPoint(xEnd, yCentre - arrowWidth);
                    }
                    arrow.addPoint(xEnd + arrowTipSize, yEnd);
                }
            }
        }else if(rightZigZag == 1){
            // A zig zag of 1 goes back out to the original right edge and notches in to the body
            // edge at yCentre. A zig zag of -1 cuts inward by inset2 above and below the centre.
            arrow.addPoint(xEnd + inset2, yStart + inset);
            arrow.addPoint(xEnd, yCentre);
            arrow.addPoint(xEnd + inset2, yEnd - inset);
        }else if(rightZigZag == -1){
            arrow.addPoint(xEnd - inset2, yStart + inset);
            arrow.addPoint(xEnd, yCentre);
            arrow.addPoint(xEnd - inset2, yEnd - inset);
        }
        final int spike=4;
        // anotherInset is half of what is left of the body width after the 4-pixel spike, kept
        // between zero and the span height. A body 30 wide and 10 high gives min(13, 10) = 10.
        final int anotherInset = Math.min(Math.max(0, (xEnd - xStart - spike) / 2), yEnd - yStart);
        if(isCutTR) {
            arrow.addPoint(xEnd, yEnd - CORNER_SIZE);
            arrow.addPoint(xEnd - CORNER_SIZE, yEnd);
        } else {
            arrow.addPoint(xEnd, yEnd);
            // The primer extension is a foot 3 pixels below yEnd that runs anotherInset inward
            // from each end without a tip, then slopes back to yEnd over the spike.
            if(drawPrimerExtension && !direction.isDirectedRight()) {
                arrow.addPoint(xEnd, yEnd + 3);
                arrow.addPoint(xEnd - anotherInset, yEnd + 3);
                arrow.addPoint(xEnd - anotherInset - spike, yEnd);
            }
        }
        if(isCutTL) {
            // The bevelled left side repeats the first point, so the outline closes on the cut.
            arrow.addPoint(xStart + CORNER_SIZE, yEnd);
            arrow.addPoint(xStart, yEnd - CORNER_SIZE);
            arrow.addPoint(xStart, yStart + CORNER_SIZE);
        } else {
            if(drawPrimerExtension && !direction.isDirectedLeft()) {
                arrow.addPoint(xStart + anotherInset + spike, yEnd);
                arrow.addPoint(xStart + anotherInset, yEnd + 3);
                arrow.addPoint(xStart, yEnd + 3);
            }
            arrow.addPoint(xStart, yEnd);
        }
        if(direction.isDirectedLeft()){
            // The left tip mirrors the right tip, with points added in bottom-to-top order to keep
            // the outline clockwise.
            if(twoSided) {
                if(showArrowTips) {
                    arrow.addPoint(xStart, yCentre + arrowWidth);
                }
                arrow.addPoint(xStart - arrowTipSize, yCentre);
                if(showArrowTips) {
                    arrow.addPoint(xStart, yCentre - arrowWidth);
                }
            } else {
                if(dimpleAtBottom) {
                    if(showArrowTips) {
                        arrow.addPoint(xStart, yCentre + arrowWidth);
                    }
                    arrow.addPoint(xStart - arrowTipSize, yStart);
                }else {
                    arrow.addPoint(xStart - arrowTipSize, yEnd);
                    if(showArrowTips) {
                        arrow.addPoint(xStart, yCentre - arrowWidth);
                    }
                }
            }
        }else if(leftZigZag == -1){
            // A left zig zag of -1 reaches back out to the original left edge, which was shifted
            // in by inset2. A left zig zag of 1 cuts inward on either side of yCentre.
            arrow.addPoint(xStart - inset2, yEnd - inset);
            arrow.addPoint(xStart, yCentre);
            arrow.addPoint(xStart - inset2, yStart + inset);
        }else if(leftZigZag == 1){
            arrow.addPoint(xStart + inset2, yEnd - inset);
            arrow.addPoint(xStart, yCentre);
            arrow.addPoint(xStart + inset2, yStart + inset);
        }
        return arrow;
    }
}
