/*
 * Draws an annotation as an arrow-shaped polygon, either two-sided (head tip at the vertical
 * centre) or one-sided (head slanting to the top or bottom edge). renderAnnotation builds a
 * CacheKey from the layout and pads the shape with computed insets. Small cacheable shapes are
 * drawn once into a transparent image kept in a bounded, insertion-ordered per-renderer cache and
 * then blitted; anything else is drawn straight to the layout's graphics. drawArrowShape builds
 * three offset outlines with createArrowBody and paints shadow, fill, border and stroke in that
 * order. drawEndMarkers then overlays faint chevrons on highlighted annotations that are clipped.
 */
package unnamed;

import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerGeneiousGraphicsImplementation;
import com.nordedex.plugins.sequenceviewer.rendering.RenderingUtilities;
import com.nordedex.utilities.ColorUtilities;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class TwoSidedArrowRenderer extends AbstractAnnotationRenderer {

    /**
     * Picks the geometry used throughout: it affects the offset, the head length, the head
     * scaling, the insets and the polygon points.
     */
    private boolean twoSided;

    TwoSidedArrowRenderer(boolean twoSided) {
        this.twoSided = twoSided;
    }

    /**
     * A one-sided arrow shifts by just under half the annotation height, downward in y when
     * pointsRight and upward otherwise. For example, height 12 gives h = 5 and an offset of +5 or
     * -5. A two-sided arrow stays centred.
     */
    @Override
    protected int getOffset(AnnotationLayout layout) {
        if (twoSided) return 0;
        int h = getAnnotationHeight(layout) / 2 - 1;
        return layout.pointsRight ? h : -h;
    }

    @Override
    public boolean isFixedSize() {
        return true;
    }

    /**
     * With a full head it reserves room for preferredHeight plus max(4, preferredHeight / 2). For
     * example, preferredHeight 10 needs at least 15 pixels. Otherwise the current width is kept
     * unchanged.
     */
    @Override
    public int computeWidth(boolean useFullHeadLength, int preferredHeight, double compressionRatio, int start, SequenceAnnotationInterval interval, int currentWidth) {
        return useFullHeadLength ? Math.max(currentWidth, preferredHeight + Math.max(4, preferredHeight / 2)) : currentWidth;
    }

    @Override
    public void draw(AnnotationLayout layout) {
        renderAnnotation(layout, layout.atEnd);
    }


    /**
     * unitSize, rowCount and lineHeight size the end-marker chevrons and their spacing.
     */
    private static int unitSize = 3;
    private static int rowCount = 2;
    private static int lineHeight = 3;

    /**
     * 3 * 3 * 2 = 18 pixels.
     */
    public static int getRowSpan() {
        return unitSize * lineHeight * rowCount;
    }

    /**
     * Keeps insertion order, so the first key iterated is the oldest one and is the one evicted
     * once 500 images are held.
     */
    private LinkedHashMap<CacheKey, BufferedImage> imageCache = new LinkedHashMap<CacheKey, BufferedImage>();

    /**
     * Holds every input that changes the pixels of a cached arrow, because equal keys must yield
     * identical images. Any new visual input to drawArrowShape has to be added to the fields,
     * equals and hashCode here too.
     */
    private static class CacheKey {
        public final int headSize;
        public final SequenceAnnotationInterval.Direction direction;
        public final boolean pointsRight;
        public final boolean highlighted;
        public final boolean hasBorder;
        public final int clipTop;
        public final int clipBottom;
        public final Color fillColor;
        public final Color baseColor;
        public final Color gradientColor;
        public final Color borderColor;
        public final Color strokeColor;
        public final int length;
        public final int offset;
        public final boolean atStart;
        public final boolean atEnd;

        /**
         * length is the annotation height; length1 is the horizontal span (end - start + 1),
         * stored as offset.
         */
        private CacheKey(AnnotationLayout ad, int length, int length1, int headSize, boolean atEnd, boolean atStart) {
            this.length = length;
            this.offset = length1;
            this.atStart = atStart;
            direction = ad.direction;
            pointsRight = ad.pointsRight;
            clipTop = ad.clipTop;
            clipBottom = ad.clipBottom;
            this.headSize = headSize;
            hasBorder = ad.bordered;
            highlighted = ad.highlighted;
            fillColor = ad.fillColor;
            baseColor = ad.baseColor;
            gradientColor = ad.gradientColor;
            borderColor = ad.borderColor;
            strokeColor = ad.strokeColor;
            this.atEnd = atEnd;
        }

        /**
         * Colours are compared null-safely with equals; direction is compared by reference.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CacheKey cacheKey = (CacheKey) o;

            if (headSize != cacheKey.headSize) return false;
            if (length != cacheKey.length) return false;
            if (pointsRight != cacheKey.pointsRight) return false;
            if (hasBorder != cacheKey.hasBorder) return false;
            if (clipTop != cacheKey.clipTop) return false;
            if (highlighted != cacheKey.highlighted) return false;
            if (clipBottom != cacheKey.clipBottom) return false;
            if (atEnd != cacheKey.atEnd) return false;
            if (atStart != cacheKey.atStart) return false;
            if (offset != cacheKey.offset) return false;
            if (strokeColor != null ? !strokeColor.equals(cacheKey.strokeColor) : cacheKey.strokeColor != null)
                return false;
            if (baseColor != null ? !baseColor.equals(cacheKey.baseColor) : cacheKey.baseColor != null) return false;
            if (direction != cacheKey.direction) return false;
            if (borderColor != null ? !borderColor.equals(cacheKey.borderColor) : cacheKey.borderColor != null)
                return false;
            if (fillColor != null ? !fillColor.equals(cacheKey.fillColor) : cacheKey.fillColor != null) return false;
            if (gradientColor != null ? !gradientColor.equals(cacheKey.gradientColor) : cacheKey.gradientColor != null)
                return false;

            return true;
        }

        /**
         * Mixes the same fields as equals with a factor of 31, so equal keys always hash alike.
         */
        @Override
        public int hashCode() {
            int result = headSize;
            result = 31 * result + (direction != null ? direction.hashCode() : 0);
            result = 31 * result + (pointsRight ? 1 : 0);
            result = 31 * result + (highlighted ? 1 : 0);
            result = 31 * result + (hasBorder ? 1 : 0);
            result = 31 * result + clipTop;
            result = 31 * result + clipBottom;
            result = 31 * result + (fillColor != null ? fillColor.hashCode() : 0);
            result = 31 * result + (baseColor != null ? baseColor.hashCode() : 0);
            result = 31 * result + (gradientColor != null ? gradientColor.hashCode() : 0);
            result = 31 * result + (borderColor != null ? borderColor.hashCode() : 0);
            result = 31 * result + (strokeColor != null ? strokeColor.hashCode() : 0);
            result = 31 * result + length;
            result = 31 * result + offset;
            result = 31 * result + (atStart ? 1 : 0);
            result = 31 * result + (atEnd ? 1 : 0);
            return result;
        }
    }

    void renderAnnotation(AnnotationLayout layout, boolean atEnd) {
        // Here length is the vertical height; top and bottom surround the centre. For example,
        // center 20 and length 12 give rows 14 to 26.
        int length = getAnnotationHeight(layout);
        int top = layout.center - length / 2;
        int bottom = layout.center + length / 2;
        int start = layout.start;
        int end = layout.end;
        int headLength = computeHeadLength(layout.fullHead, layout.preferredLength, twoSided);
        // Marks short, unclipped, directed annotations whose span is less than the head length
        // plus 5; these skip the highlight shadow. For example, head 6 and span 9 give 9 < 11, so
        // atStart is true.
        boolean atStart = (layout.end - layout.start) < headLength + 5 && layout.clipTop == 0 && layout.clipBottom == 0 && layout.direction != SequenceAnnotationInterval.Direction.none;
        CacheKey cacheKey = new CacheKey(layout, length, end - start + 1, headLength, atEnd, atStart);

        // Caching needs an AWT graphics to draw the image onto and a layout not flagged
        // uncacheable.
        boolean canBeCached = layout.graphics != null && !layout.uncacheable;

        // The insets leave blank space around the shape so shadow, border and head fit inside the
        // cached image.
        Insets insets = computeInsets(layout, atEnd, cacheKey);
        int imWidth = layout.end - layout.start + 1 + insets.left + insets.right;
        int imHeight = bottom - top + 1 + insets.top + insets.bottom;
        // Only images under 100 by 50 pixels are cached, which bounds the memory of each entry.
        if (canBeCached & imWidth < 100 && imHeight < 50) {
            // Moves the shape so its top-left sits at the insets inside the image; xOffset and
            // vOffset undo the move when blitting. For example, start 200 with insets.left 3 gives
            // left -197: the shape is drawn at x 3 and the image at x 197.
            int left = insets.left - start;
            int top2 = insets.top - top;
            start += left;
            end += left;
            top += top2;
            bottom += top2;

            int xOffset = -left;
            int vOffset = -top2;

            // On a miss, the new image is registered before it is drawn, so the map holds the same
            // object that gets painted.
            BufferedImage cached = imageCache.get(cacheKey);
            if (cached == null) {
                cached = new BufferedImage(imWidth, imHeight, BufferedImage.TYPE_INT_ARGB);
                // At 500 entries the oldest key is removed through the iterator before the new one
                // is inserted.
                if (imageCache.size() >= 500) {
                    Iterator<CacheKey> i = imageCache.keySet().iterator();
                    i.next();
                    i.remove();
                }
                imageCache.put(cacheKey, cached);

                Graphics2D g2 = cached.createGraphics();
                GeneiousGraphics2D gg = new SequenceViewerGeneiousGraphicsImplementation(g2);
                //noinspection MagicConstant
                gg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                drawArrowShape(g2, gg, top, bottom, start, end, cacheKey);

                // The edge-blankness check runs only in non-release builds.
                if (!BuildInfo.isReleaseBuild()) {
                    drawBorderedImage(layout, cached, new BufferedImage(imWidth + 2, imHeight + 2, BufferedImage.TYPE_INT_ARGB), top, bottom, start, end, cacheKey);
                }
            }
            layout.graphics.drawImage(cached, xOffset, vOffset, null);
        } else {
            // Large or uncacheable shapes are drawn directly at their original coordinates.
            drawArrowShape(layout.graphics, layout.geneiousGraphics, top, bottom, start, end, cacheKey);
        }

        // Markers are drawn on every call and never cached, because they depend on clipLeft and
        // clipRight, which are not part of the key.
        drawEndMarkers(layout, length, start);
    }

    private Insets computeInsets(AnnotationLayout layout, boolean atEnd, CacheKey cacheKey) {
        int left = 2;
        int right = 3;
        int shadowSize = 2;
        // For example, a height of 24 gives a clipGap of 2 when two-sided and 3 when one-sided.
        int clipGap = cacheKey.length / (twoSided ? 12 : 8);

        int top = shadowSize + clipGap;
        int bottom = shadowSize + clipGap;
        // A clipped top widens the left margin for the clip point and adds on the right whatever
        // part of the point exceeds the span. For example, length 20 and offset 3 make left max(2,
        // 5) = 5 and add max(0, 5 - 3 + 1) = 3 to the right.
        if (cacheKey.clipTop != 0) {
            left = Math.max(left, cacheKey.length / 4);
            right += Math.max(0, cacheKey.length / 4 - cacheKey.offset + 1);
        }
        if (cacheKey.clipBottom != 0) {
            right = Math.max(right, cacheKey.length / 4);
            left += Math.max(0, cacheKey.length / 4 - cacheKey.offset + 1);
        }
        // One extra pixel for a left head, and for a right head that has a border.
        if (layout.direction.isDirectedLeft()) left += 1;
        if (layout.direction.isDirectedRight() && layout.bordered) right += 1;
        // One-sided heads reach the top or bottom edge, so that side and the right get an extra
        // pixel.
        if (!twoSided) {
            if (cacheKey.pointsRight) {
                top = top + 1;
            } else {
                bottom = bottom + 1;
            }
            right = right + 1;
        }
        // The border outline starts one pixel left of the body, so the left and top get one more
        // pixel.
        if (layout.bordered) {
            left = left + 1;
            top = top + 1;
        }
        // Five more pixels above and below when atEnd, since atEnd heads stretch vertically by the
        // scaled head length.
        if (atEnd) {
            top += 5;
            bottom += 5;
        }
        
        // On Mac every side gets one more pixel.
        if(SystemUtilities.isMac()) {
            top++;
            left++;
            bottom++;
            right++;
        }
        return new Insets(top, left, bottom, right);
    }

    /**
     * Redraws the shape one pixel right and down into a slightly larger image. It then requires
     * every pixel on the outer frame of the cached image to be zero.
     */
    private void drawBorderedImage(AnnotationLayout layout, BufferedImage cached, BufferedImage bordered, int top, int bottom, int start, int end, CacheKey cacheKey) {
        if (bordered != null) {
            Graphics2D g = bordered.createGraphics();
            GeneiousGraphics2D geneiousGraphics = new SequenceViewerGeneiousGraphicsImplementation(g);
            drawArrowShape(g, geneiousGraphics, top + 1, bottom + 1, start + 1, end + 1, cacheKey);
            // now we check that the image has some space around it.
            for (int i = 0; i < cached.getWidth(); i++) {
                checkBorderBlank(cached, i, 0, layout);
                checkBorderBlank(cached, i, cached.getHeight() - 1, layout);
            }
            for (int i = 0; i < cached.getHeight(); i++) {
                checkBorderBlank(cached, 0, i, layout);
                checkBorderBlank(cached, cached.getWidth() - 1, i, layout);
            }
        }
    }

    private void drawEndMarkers(AnnotationLayout layout, int length, int start) {
        // Counts as clipped when the span runs past either horizontal clip edge or a top or bottom
        // clip is set.
        boolean actuallyClipped = layout.end > layout.clipRight || layout.start < layout.clipLeft || layout.clipTop != 0 || layout.clipBottom != 0;
        if (layout.highlighted && actuallyClipped && layout.graphics != null) {
            // The sign sent to shiftColor comes from the grey level of baseColor: +100 when its
            // red channel is above 127, -100 otherwise.
            int direction = ColorUtilities.toGrayscale(layout.baseColor).getRed() > 127 ? 100 : -100;
            int padding = 2;
            int drawHeight = length - padding * 2;
            // For example, length 14 gives drawHeight 10, left 3 + 5 = 8, and right 8 + 9 = 17.
            int left = unitSize + drawHeight / 2;
            int right = left + unitSize * lineHeight * (rowCount - 1);
            // Null for an interval pointing both ways or neither way, so no markers are drawn
            // then.
            Polygon poly = createArrowHead(unitSize, drawHeight, layout.interval.getDirection());
            if (poly != null) {
                Color markerBase = RenderingUtilities.shiftColor(layout.baseColor, direction);
                // Alpha 50 keeps the markers faint over the arrow.
                layout.geneiousGraphics.setColor(new Color(markerBase.getRed(), markerBase.getGreen(), markerBase.getBlue(), 50));
                int xPadding = 8;
                // The right marker sits 8 + right pixels inside the nearer of the annotation end
                // and the right clip edge. It is drawn only where x leaves room inside the
                // annotation for the chevron, and filling the head at four consecutive x positions
                // thickens it.
                if (layout.end > layout.clipRight || layout.clipBottom != 0) {
                    int x = Math.min(layout.end - xPadding - right, layout.clipRight - xPadding - right);
                    for (int i = 0; i < rowCount; i++) {
                        if (x >= layout.start + 3 && x <= layout.end - 5 - left) {
                            for (int j = x; j <= x + 3; j++) {
                                int y = padding + layout.center - length / 2;
                                // The polygon is moved in place and moved back, so one instance
                                // serves every fill.
                                poly.translate(j, y);
                                layout.geneiousGraphics.fillPolygon(poly);
                                poly.translate(-j, -y);
                            }
                            start += unitSize * lineHeight;
                        }
                    }
                }
                // The left marker is placed 8 pixels inside the further of the annotation start
                // and the left clip edge, under the same fit test.
                if (layout.start < layout.clipLeft || layout.clipTop != 0) {
                    int x = Math.max(layout.start + xPadding, layout.clipLeft + xPadding);
                    for (int i = 0; i < rowCount; i++) {
                        if (x >= layout.start + 3 && x <= layout.end - 5 - left) {
                            for (int j = x; j <= x + 3; j++) {
                                int y = padding + layout.center - length / 2;
                                poly.translate(j, y);
                                layout.geneiousGraphics.fillPolygon(poly);
                                poly.translate(-j, -y);
                            }
                            start += unitSize * lineHeight;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns at once in release builds. Otherwise any non-zero ARGB value, even a fully
     * transparent one with colour bits, throws with the position, size and layout.
     */
    private void checkBorderBlank(BufferedImage cached, int i, int j, AnnotationLayout layout) {
        if (BuildInfo.isReleaseBuild()) {
            return;
        }

        int rgb = cached.getRGB(i, j);
        if (rgb != 0) {
            throw new IllegalStateException("Image should have some space around it, but at " + i + "," + j + " RGB=" + rgb + " for " + " twoSidedArrow=" + twoSided + " size=" + cached.getWidth() + "/" + cached.getHeight() + " d=" + layout);
        }
    }

    /**
     * Creates the basic two sided arrow shape
     *
     * @param graphics         the graphics to draw to
     * @param geneiousGraphics the floating point graphics implementation to draw to
     * @param top              the top of the label
     * @param bottom           the bottom of the label
     * @param left             the left of the label
     * @param right            the right of the label
     * @param cacheKey         the essential details about the annotation which are used for caching
     */
    private void drawArrowShape(Graphics2D graphics, GeneiousGraphics2D geneiousGraphics, int top, int bottom, int left, int right, CacheKey cacheKey) {
        // Shapes at most 8 pixels high become a plain triangle, diamond or rectangle, with no
        // separate body and head.
        boolean simple = (bottom - top) <= 8;


        // One outline is for the fill, one reaches a pixel further left for border and shadow, and
        // one is inset for the stroke.
        Polygon shapeShadow = createArrowBody(left, right + 1, top + 1, bottom, cacheKey.headSize, cacheKey.direction, cacheKey.clipTop, cacheKey.clipBottom, cacheKey.atStart, simple, cacheKey.pointsRight, cacheKey.atEnd);
        Polygon shapeSlightlyBigger = createArrowBody(left - 1, right + 1, top, bottom, cacheKey.headSize, cacheKey.direction, cacheKey.clipTop, cacheKey.clipBottom, cacheKey.atStart, simple, cacheKey.pointsRight, cacheKey.atEnd);
        Polygon shapeSlightlySmaller = createArrowBody(left, right, top + 1, bottom - 1, cacheKey.headSize, cacheKey.direction, cacheKey.clipTop, cacheKey.clipBottom, cacheKey.atStart, simple, cacheKey.pointsRight, cacheKey.atEnd);

        // With a border, i runs from -1 and gives a blue halo on both sides; without one, i starts
        // at 1 for a black drop shadow. The alpha is 70 - 12|i|: 58 for |i| = 1, 46 for |i| = 2.
        if (!cacheKey.atStart && cacheKey.highlighted && graphics != null && Math.abs(right - left) >= 10) {
            // drawn the shadow.
            int start = cacheKey.hasBorder ? -1 : 1;
            // Heights under 10 stop the loop at i = 1, so an unbordered shadow gets a single pass.
            int end = cacheKey.length < 10 ? 2 : 3;
            for (int i = start; i < end; i++) { // we draw the shadow
                int alpha = 70 - 12 * Math.abs(i);
                geneiousGraphics.setColor(cacheKey.hasBorder ? new Color(0, 0, 255, alpha) : new Color(0, 0, 0, alpha));
                graphics.translate(i, i);
                geneiousGraphics.fillPolygon(shapeSlightlyBigger);
                graphics.translate(-i, -i);
            }
        }

        // The gradient fill needs the AWT graphics; otherwise the shape is filled flat with
        // baseColor.
        if (cacheKey.highlighted && graphics != null) {
            RenderingUtilities.fillGradientPolygon(cacheKey.fillColor, cacheKey.baseColor, cacheKey.gradientColor, shapeShadow, graphics, left, top + 1, right, bottom - 1, false);
        } else {
            geneiousGraphics.setColor(cacheKey.baseColor);
            geneiousGraphics.fillPolygon(shapeShadow);
        }

        if (cacheKey.hasBorder) {
            geneiousGraphics.setColor(cacheKey.borderColor);
            geneiousGraphics.drawPolygon(shapeSlightlyBigger);
        }

        // The stroke is drawn last, so it lies over the fill and the border.
        geneiousGraphics.setColor(cacheKey.strokeColor);
        geneiousGraphics.drawPolygon(shapeSlightlySmaller);
    }

    /**
     * For example, without a full head it returns 6 when two-sided and 12 when one-sided; with a
     * full head it returns preferredLength, doubled when one-sided.
     */
    protected int computeHeadLength(boolean fullHead, int preferredLength, boolean twoSided) {
        int simpleHeadLength = fullHead ? preferredLength : 6;
        if (!twoSided) simpleHeadLength *= 2;
        return simpleHeadLength;
    }

    /**
     * One-sided heads are scaled by 0.6, truncated: 12 becomes 7.
     */
    protected int scaleForStyle(int headLength) {
        if (twoSided) return headLength;
        return (int) (0.6 * headLength);
    }

    //Creates and returns the polygon that represents a head of an arrow
    private Polygon createArrowHead(int baseWidth, int baseHeight, SequenceAnnotationInterval.Direction direction) {
        // Arrows pointing both ways or neither way get no head; both cases return null.
        if (direction.isDirectedLeft() && direction.isDirectedRight()) {
            return null;

        } else if (!direction.isDirectedLeft() && !direction.isDirectedRight()) {
            return null;

        } else {
            Polygon poly = new Polygon();
            int directionConstant;
            if (direction.isDirectedRight()) {
                directionConstant = 1;
            } else {
                directionConstant = -1;
            }
            // This is a chevron of thickness baseWidth. For baseWidth 3 and baseHeight 10 pointing
            // right: (0,0), (3,0), (8,5), (3,10), (0,10), (5,5). A left chevron is mirrored, then
            // shifted by 8 so x again spans 0 to 8.
            poly.addPoint(0, 0);
            poly.addPoint(baseWidth * directionConstant, 0);
            poly.addPoint((baseWidth + baseHeight / 2) * directionConstant, baseHeight / 2);
            poly.addPoint(baseWidth * directionConstant, baseHeight);
            poly.addPoint(0, baseHeight);
            poly.addPoint(baseHeight / 2 * directionConstant, baseHeight / 2);
            if (directionConstant == -1) {
                poly.translate(baseWidth + baseHeight / 2, 0);
            }
            return poly;
        }
    }

    private Polygon createArrowBody(int left, int right, int top, int bottom, int headLength, SequenceAnnotationInterval.Direction direction, int clipTop, int clipBottom, boolean atStart, boolean simple, boolean pointsRight, boolean atEnd) {
        Polygon poly = new Polygon();
        int scaledHeadLength = scaleForStyle(headLength);
        boolean pointDown = !twoSided && !pointsRight;
        boolean pointUp = !twoSided && pointsRight;
        // Simple shapes: an undirected interval is a rectangle; directed ones are triangles or a
        // diamond.
        if (simple) {
            if (!direction.isDirectedLeft() && !direction.isDirectedRight()) {
                poly.addPoint(left, top);
                poly.addPoint(right, top);
                poly.addPoint(right, bottom);
                poly.addPoint(left, bottom);
                return poly;
            }
            // y is the row of the tips. For top 10 and bottom 16, y is 13 when two-sided, 10 for
            // pointDown and 16 for pointUp.
            int y = ((top + bottom) / 2);
            if (twoSided) {
                // atEnd two-sided shapes stretch to scaledHeadLength above and below the middle
                // row.
                if (atEnd) {
                    top = y - scaledHeadLength;
                    bottom = y + scaledHeadLength;
                }
            } else if (pointDown) {
                y -= (bottom - top) / 2;
            } else {
                y += (bottom - top) / 2;
            }
            // A diamond whose vertical points sit at the midpoint; one-sided shapes drop the top
            // or bottom point, which leaves a triangle.
            if (direction.isDirectedLeft() && direction.isDirectedRight()) {
                int mid = (left + right) / 2;
                if (twoSided || pointUp) {
                    poly.addPoint(mid, top);
                }
                poly.addPoint(right, y);
                if (twoSided || pointDown) {
                    poly.addPoint(mid, bottom);
                }
                poly.addPoint(left, y);
            } else if (direction.isDirectedLeft()) {
                poly.addPoint(right, (twoSided || pointUp) ? top : y);
                poly.addPoint(right, (twoSided || pointDown) ? bottom : y);
                poly.addPoint(left, y);
            } else if (direction.isDirectedRight()) {
                poly.addPoint(left, (twoSided || pointUp) ? top : y);
                poly.addPoint(left, (twoSided || pointDown) ? bottom : y);
                poly.addPoint(right, y);
            }
            return poly;
        }

        // The head is capped at the width minus one. For example, left 0, right 5 and head 12 give
        // a head of 4.
        if (headLength > right - left - 1) {
            headLength = right - left - 1;
        }

        // A quarter of the height sets the size of the point or notch drawn at clipped ends.
        int clipLength = (bottom - top) / 4;
        // A directed side pulls the body in by the head length and the head is drawn beyond it. A
        // clipTop of -1 or a clipBottom of 1 pulls it in by clipLength for an outward point.
        if (direction.isDirectedLeft()) {
            left += headLength;
        } else if (clipTop == -1) {
            left += clipLength;
        }
        if (direction.isDirectedRight()) {
            right -= headLength;
        } else if (clipBottom == 1) {
            right -= clipLength;
        }

        int halfHeight = (top + bottom) / 2;

        // Undirected, unclipped ends of large two-sided shapes get 2-pixel bevelled corners.
        boolean singleArrowAtLeft = !simple && !direction.isDirectedLeft() && clipTop == 0 && twoSided;
        boolean singleArrowAtRight = !simple && !direction.isDirectedRight() && clipBottom == 0 && twoSided;
        int cornerSize = 2;
        if (singleArrowAtLeft) {
            // Points are added across the top, down the right end, back along the bottom and up
            // the left end.
            poly.addPoint(left, top + cornerSize);
            poly.addPoint(left + cornerSize, top);
        } else {
            poly.addPoint(left, top);
        }

        if (singleArrowAtRight) {
            poly.addPoint(right - cornerSize, top);
            poly.addPoint(right, top + cornerSize);
        } else {
            poly.addPoint(right, top);
        }

        // Right head: two-sided meets halfHeight; pointDown ends on the top row, otherwise on the
        // bottom row. atEnd adds shoulders at halfHeight plus or minus scaledHeadLength.
        if (direction.isDirectedRight()) {
            if (twoSided) {
                if (atEnd) {
                    poly.addPoint(right, halfHeight - scaledHeadLength);
                }
                poly.addPoint(right + headLength, halfHeight);
                if (atEnd) {
                    poly.addPoint(right, halfHeight + scaledHeadLength);
                }
            } else if (pointDown) {
                poly.addPoint(right + headLength, top);
                if (atEnd) {
                    poly.addPoint(right, halfHeight + scaledHeadLength);
                }
            } else {
                if (atEnd) {
                    poly.addPoint(right, halfHeight - scaledHeadLength);
                }
                poly.addPoint(right + headLength, bottom);
            }

        } else if (clipBottom == 1) {
            // A clipBottom of 1 adds an outward point past right; -1 cuts an inward notch instead.
            poly.addPoint(right + clipLength, top + clipLength);
            poly.addPoint(right, (top + bottom) / 2);
            poly.addPoint(right + clipLength, bottom - clipLength);

        } else if (clipBottom == -1) {
            poly.addPoint(right - clipLength, top + clipLength);
            poly.addPoint(right, (top + bottom) / 2);
            poly.addPoint(right - clipLength, bottom - clipLength);
        }

        if (singleArrowAtRight) {
            poly.addPoint(right, bottom - cornerSize);
            poly.addPoint(right - cornerSize, bottom);
        } else {
            poly.addPoint(right, bottom);
        }

        if (singleArrowAtLeft) {
            poly.addPoint(left + cornerSize, bottom);
            poly.addPoint(left, bottom - cornerSize);
            poly.addPoint(left, top + cornerSize);
        } else {
            poly.addPoint(left, bottom);
        }

        // The left head mirrors the right one, with points in reverse order to keep the outline's
        // direction.
        if (direction.isDirectedLeft()) {
            if (twoSided) {
                if (atEnd) {
                    poly.addPoint(left, halfHeight + scaledHeadLength);
                }
                poly.addPoint(left - headLength, halfHeight);
                if (atEnd) {
                    poly.addPoint(left, halfHeight - scaledHeadLength);
                }
            } else if (pointDown) {
                if (atEnd) {
                    poly.addPoint(left, halfHeight + scaledHeadLength);
                }
                poly.addPoint(left - headLength, top);
            } else {
                poly.addPoint(left - headLength, bottom);
                if (atEnd) {
                    poly.addPoint(left, halfHeight - scaledHeadLength);
                }
            }
        } else if (clipTop == -1) {
            // A clipTop of -1 adds an outward point past left; 1 cuts an inward notch instead.
            poly.addPoint(left - clipLength, bottom - clipLength);
            poly.addPoint(left, halfHeight);
            poly.addPoint(left - clipLength, top + clipLength);

        } else if (clipTop == 1) {
            poly.addPoint(left + clipLength, bottom - clipLength);
            poly.addPoint(left, halfHeight);
            poly.addPoint(left + clipLength, top + clipLength);
        }
        return poly;
    }
}
