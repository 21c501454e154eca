/*
 * Renders one character (a residue) in a given font into small cropped ARGB images and caches one
 * image per display scale, half-pixel mode, background colour and foreground colour, so repeated
 * drawing reuses the bitmap. getImage looks in the cache and on a miss calls renderImage.
 * renderImage draws the glyph into a padded scratch image, scans its pixels for the inked bounding
 * box, records insets and vertical offsets in instance fields, then redraws the glyph shifted into
 * a tightly cropped image sized for the scale. At scales of 1 or below, per-size transforms and
 * pixel edits are layered on top to adjust glyph shapes. Glyph outlines come from a static,
 * synchronized cache shared by all instances, and the bundled-font width, height and offset
 * corrections are applied when outlines are built and drawn.
 */
package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.fonts.FontLoader;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.plugins.sequenceviewer.controls.SequenceViewerSizeAndFontOptions;
import com.nordedex.utilities.TextMetrics;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;



public class ResidueImageCache {

    /**
     * Two nested maps, each background colour → foreground colour → image; half-pixel images are
     * kept apart because they are rendered one column narrower than normal ones.
     */
    private static class ColourImageMaps {
        private Map<Color, Map<Color, BufferedImage>> normalImages = new HashMap<Color, Map<Color, BufferedImage>>();
        private Map<Color, Map<Color, BufferedImage>> halfPixelImages = new HashMap<Color, Map<Color, BufferedImage>>();
    }

    /**
     * Keyed by the exact highDpiScale double, so two scales that differ only slightly get separate
     * caches; entries are created lazily by getImageCache.
     */
    private Map<Double, ColourImageMaps> imageCaches = new HashMap<Double, ColourImageMaps>();

    private Font font;
    private char residue;
    private double baseOffset;
    private double fontHeight;
    /**
     * Upper bound in pixels on the inked glyph height; renderImage throws IllegalStateException
     * when the measured height exceeds it.
     */
    private final int maximumHeight;
    private int residueBoxWidth;
    /**
     * Top ink row found in the scratch image by the most recent renderImage call; it stays 0 until
     * a render succeeds, which getMinimumY treats as uninitialised.
     */
    private int minimumY;
    /**
     * Distance from the drawing row y to the top ink row, set only by normal (not half-pixel)
     * renders; for example y = 12 and a top ink row of 3 give 9.
     */
    private int drawYOffset;
    private final int fontSize; // directly from the font
    /**
     * Columns between the scratch image's one-column margin and the first ink column, kept per
     * mode from the most recent render of that mode; 0 before any render.
     */
    private int normalImageInset;
    private int halfPixelOffsetImageInset;

    /**
     * Fields are copied as given and the font size is read once; the constructor also empties the
     * static glyph-shape cache, discarding shapes built for every font and string, not only for
     * this residue.
     */
    public ResidueImageCache(Font font, char residue, double baseOffset, double fontHeight, int maximumHeight, int residueBoxWidth) {
        this.font = font;
        this.fontSize = font.getSize();
        this.residue = residue;
        this.baseOffset = baseOffset;
        this.fontHeight = fontHeight;
        this.maximumHeight = maximumHeight;
        this.residueBoxWidth = residueBoxWidth;
        ResidueImageCache.glyphCache.clear();
    }

    /**
     * The lookup goes through scale, then the half-pixel choice, then background, then foreground,
     * creating empty maps along the way; a hit returns the same BufferedImage instance each time,
     * so callers share it. forImagePositioning is not part of the key and only affects the
     * rendering done on a miss.
     */
    public BufferedImage getImage(Color background, Color foreground, double highDpiScale, boolean forImagePositioning,  boolean forHalfPixelOffset) {
        ColourImageMaps imageCache = getImageCache(highDpiScale);

        Map<Color, Map<Color, BufferedImage>> imageMap = forHalfPixelOffset ? imageCache.halfPixelImages : imageCache.normalImages;
        Map<Color, BufferedImage> colourMap = imageMap.get(background);
        if(colourMap == null) {
            colourMap = new HashMap<Color, BufferedImage>();
            imageMap.put(background, colourMap);
        }
        BufferedImage image = colourMap.get(foreground);
        if(image != null) {
            return image;
        }

        // Rendering also updates minimumY, the inset for the chosen mode and, in normal mode,
        // drawYOffset as side effects, so those getters reflect the most recent miss, not the most
        // recent lookup.
        image = renderImage(background, foreground, highDpiScale, forImagePositioning, forHalfPixelOffset);
        colourMap.put(foreground, image);

        return image;

    }

    /**
     * Creates and stores an empty ColourImageMaps the first time a scale is seen; entries are
     * never removed from imageCaches.
     */
    private ColourImageMaps getImageCache(double highDpiScale) {
        ColourImageMaps imageCache = imageCaches.get(highDpiScale);
        if(imageCache == null) {
            imageCache = new ColourImageMaps();
            imageCaches.put(highDpiScale, imageCache);
        }
        return imageCache;
    }

    /**
     * Horizontal scale factor applied to a single-character outline in createGlyphShapes; it is
     * 1.0 whenever the bundled fonts are not in use. Each character matches at most one of the
     * first tests, sizes 8 and 9 then replace some values, and sizes of 75 and up multiply the
     * result by 0.95. For example, 'W' gives 0.80 at size 30 and 0.75 × 0.95 = 0.7125 at size 80,
     * and 'T' gives 1.2 at size 8 rather than 1.3.
     */
    private static double getGlyphWidthScale(char residue, int wantedSize){
        if(!SequenceViewerSizeAndFontOptions.usesBundledFonts()) {
            return 1.0;
        }
        double widthScale = 1;
        if (residue == 'W') {
            widthScale = wantedSize >= 40 ? 0.75 : wantedSize >= 29 ? 0.80 : wantedSize >= 18 ? 0.82 : wantedSize >=16 ?  0.85 : 0.90;
        }
        if(residue == 'M') {
            widthScale = 0.95;
        }
        if (residue == 'T') {
            widthScale = 1.3;
        }
        if(residue == 'A') {
            widthScale = 1.1;
        }
        if(residue == 'C') {
            widthScale = 1.15;
        }
        if(residue == 'V') {
            widthScale = 1.15;
        }
        if(residue == 'R') {
            widthScale = 1.15;
        }
        if(residue == 'H') {
            widthScale = 1.0;
        }
        if(residue == 'B') {
            widthScale = 1.1;
        }
        if(residue == 'Q') {
            widthScale = 0.95;
        }
        if(residue == '-') {
            widthScale = 1.8;
        }
        if(residue == 'N') {
            widthScale = 1.05;
        }
        if(residue == 'Y') {
            widthScale = 1.1;
        }
        if(residue == 'I') {
            widthScale = 1.2;
        }
        if(residue == 'U') {
            widthScale = wantedSize >= 13 ? 1.10 : wantedSize >= 10 ? 1.0 : 0.9;
        }
        if(residue == 'Z') {
            widthScale = 1.1;
        }

        // These size-specific values replace the general ones above rather than multiplying them;
        // 'O' only gets a scale other than 1 at size 8.
        if(wantedSize == 8) {
            if(residue == 'M') {
                widthScale = 0.9;
            }
            if(residue == 'O') {
                widthScale = 0.95;
            }
            if(residue == 'V') {
                widthScale = 1.1;
            }
            if(residue == 'W') {
                widthScale = 0.75;
            }
            if(residue == 'T') {
                widthScale = 1.2;
            }
        }

        if(wantedSize == 9) {
            if(residue == 'H') {
                widthScale = 0.82;
            }
        }

        // Applied last, so it multiplies whichever value was chosen above.
        if(wantedSize >= 75) {
            widthScale *= 0.95;
        }

        return widthScale;
    }

    /**
     * Vertical scale factor for single-character outlines, independent of size; only 'J' (0.78)
     * and 'Q' (0.88) differ from 1, and only with the bundled fonts.
     */
    private static double getGlyphScale(char residue){

        if(!SequenceViewerSizeAndFontOptions.usesBundledFonts()) {
            return 1.0;
        }
        double scale = 1;
        if(residue == 'J') {
            scale = 0.78;
        }
        if(residue == 'Q') {
            scale = 0.88;
        }
        return scale;
    }

    /**
     * Vertical shift in pixels that drawGlyphs adds to the draw position; Java 2D's y axis points
     * down, so positive values move the glyph lower. '.', '-' and '*' return early and skip the
     * general size adjustments at the end.
     */
    private static double getGlyphOffset(char residue, int wantedSize){
        if(!SequenceViewerSizeAndFontOptions.usesBundledFonts()) {
            return 0;
        }
        double offset = 0.2;
        // The dot is lifted by a third of the font size; size 12 gives -4.0.
        if(residue == '.') {
            offset = -(double)wantedSize/3;
            return offset;
        }

        // 'J' and 'Q' fall through to the size adjustments below, so 'J' at size 11 ends at -0.8 -
        // 0.15 = -0.95 and 'Q' at size 14 at -0.35 - 0.1 = -0.45.
        if(residue == 'J') {
            offset = wantedSize >= 11 ? -0.8 :  wantedSize >= 7 ? -0.4 : 0.0;
        } else if(residue == 'Q') {
                offset = wantedSize  >= 12 ? -0.35 : 0.0;
        } else if(residue == '-') {
            // per-size tweaks for the hyphen glyph
            double glyphOffset;
            if(wantedSize == 20) {
                glyphOffset = -0.1;
            } else if(wantedSize == 19) {
                glyphOffset = -0.4;
            } else  if(wantedSize == 18) {
                glyphOffset = -0.15;
            } else  if(wantedSize == 17) {
                glyphOffset = +0.05;
            } else  if(wantedSize == 16) {
                glyphOffset = -0.18;
            } else  if(wantedSize == 15) {
                glyphOffset = -0.48;
            } else  if(wantedSize == 14) {
                glyphOffset = +0.25;
            } else  if(wantedSize == 12) {
                glyphOffset = -0.3;
            } else  if(wantedSize == 11) {
                glyphOffset = -0.6;
            } else  if(wantedSize == 8) {
                glyphOffset = 0.8;
            } else  if(wantedSize == 7) {
                glyphOffset = +0.25;
            } else {
                glyphOffset = 0.0;
            }
            // Every hyphen value is lowered by one more pixel, so size 15 gives -0.48 - 1.0 =
            // -1.48 and unlisted sizes such as 13 give -1.0.
            return glyphOffset - 1.0;
        } else if(residue == '*') {
            // The asterisk is moved down by a whole number of pixels: 1 below size 10, 2 for sizes
            // 10 to 19, and 3 from size 20.
            return wantedSize >= 20 ? 3 : wantedSize >= 10 ? 2 : 1;
        }

        // Every other character starts at 0.2 and loses 0.15 at sizes 7, 8 or 11 and 0.1 at size
        // 14; for example 'A' at size 8 gives 0.05.
        if(wantedSize == 11) {
            offset -= 0.15;
        }
        if(wantedSize == 8) {
            offset -= 0.15;
        }
        if(wantedSize == 7) {
            offset -= 0.15;
        }
        if(wantedSize == 14) {
            offset -= 0.1;
        }

        return offset;
    }

    /**
     * Returns 1 for sizes 7, 10, 15, 18 and 21 and 0 otherwise; the result depends only on the
     * size, not on the residue.
     */
    public static int getUpShift(int wantedSize){
        int objectAlignment = 0;
        if(wantedSize == 7 || wantedSize == 10 || wantedSize == 15 || wantedSize == 18 || wantedSize == 21) {
            objectAlignment = 1;
        }
        return objectAlignment;
    }

    /**
     * Returns -1 for sizes 7, 8, 9, 12 and 23 and 0 otherwise; size 7 is in both lists, so it gets
     * 1 from getUpShift and -1 here.
     */
    public static int getDownShift(int wantedSize){
        int objectAlignment = 0;
        if(wantedSize == 7 || wantedSize == 8 || wantedSize == 9 || wantedSize == 12 || wantedSize == 23) {
            objectAlignment = -1;
        }
        return objectAlignment;
    }


    /**
     * Draws the glyph twice: once into an opaque, padded scratch image that is only used to
     * measure where ink lands, and once into the returned image, offset by the measured top-left
     * corner so the crop starts at the first inked pixel. Both draws apply the same translations
     * and glyph tweaks; if they differed, the crop would not match the measured bounds.
     */
    private BufferedImage renderImage(Color background, Color foreground, double highDpiScale, boolean forImagePositioning, boolean forHalfPixelOffset) {

        // Both colours must be opaque, so the scratch fill makes every untouched pixel read back
        // exactly as background.getRGB(), which the bounds scan below compares against.
        if (background.getAlpha() != 255) {
            throw new RuntimeException("background alpha must be 255 for cached images " + background);
        }
        if (foreground.getAlpha() != 255) {
            throw new RuntimeException("foreground alpha must be 255 for cached images " + foreground);
        }
        int startX = 0;
        double offset = 0;
        // One spare column is added on each side of the residue box, and half-pixel mode drops one
        // column, which flips the width's parity: residueBoxWidth 10 gives width 12 in normal mode
        // and 11 in half-pixel mode.
        int width = residueBoxWidth + 2;
        if (forHalfPixelOffset) {
            width--;
        }
        // createGlyphShapes centres outlines on x = 0, so translating by half the width puts the
        // glyph centre mid-image. For width 12 the centre is 6.0, on the edge between columns 5
        // and 6; for width 11 it is 5.5, the middle of column 5.
        double xDisplacement = width / 2.0;
        // Two rows of padding are added to the font height, and height / 2 is integer division:
        // fontHeight 14.3 gives height 17 and, with baseOffset 4.0, y = (int)(8 + 4.0) = 12.
        int height = (int) (Math.ceil(fontHeight) + 2 + offset);
        int y = (int) (height/2 + baseOffset);

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = (Graphics2D)image.getGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setFont(font);

        graphics.setColor(background);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(foreground);
        // startX is always 0, so this translation only moves the origin down to the drawing row y.
        graphics.translate(startX, y);

        // True when the width is even, that is when the glyph centre falls on a pixel boundary as
        // in the width-12 example; the per-size tweaks choose different nudges for this case.
        boolean xDirty = width % 2 == 0;

        graphics.translate(xDisplacement, 0);

        // The hand-tuned transforms and pixel edits are only used at scales of 1 or below; larger
        // scales draw the plain outline.
        boolean overSampled = highDpiScale > 1;
        if(!overSampled) {
            applyGlyphTransform(graphics, xDirty);
        }

        // The returned shapes are used only in the failure message below.
        List<Shape> glyphs = drawGlyphs(graphics, 0, 0, residue + "");
        graphics.dispose();

        int backgroundRgb = background.getRGB();
        // With identical colours the scan could never tell ink from background, so this case is
        // rejected before scanning.
        if(backgroundRgb == foreground.getRGB()) {
            throw new RuntimeException("background and foreground should not be identical");
        }

        //find the extent of the rendering
        int minX = width;
        int minY = height;
        int maxX = 0;
        int maxY = 0;
        boolean found = false;

        // Every pixel is visited column by column, and any value that differs from the background
        // widens the inked box; partly covered antialiased edge pixels count as ink too.
        for(int x = 0; x < width; x++) {
            for(int i = 0; i < height; i++) {
                int rgb = image.getRGB(x, i);
                if(rgb != backgroundRgb) {
                    found = true;
                    maxX = Math.max(maxX, x);
                    minX = Math.min(minX, x);
                    maxY = Math.max(maxY, i);
                    minY = Math.min(minY, i);
                }
            }
        }

        // For 'Q' with the bundled fonts, the bottom edge of the box is raised by a size-dependent
        // number of rows before the checks and the crop, so those rows are left out of the final
        // image.
        maxY = adjustQTop(maxY);

        // No ink at all raises an exception whose message lists every layout input, the glyph
        // outlines, the render context and FontLoader's font info, to diagnose fonts that yield
        // empty shapes.
        if(!found) {
            String failedMessage = "failed to find rendered text for " + residue + ", foreground =" + foreground + ", background =" + background
                    + " width=" + width+ " height=" + height + " highDpiScale=" + highDpiScale + " isForImagePositioningCalculations=" + forImagePositioning + " forHalfPixelOffset=" + forHalfPixelOffset + " fontSize=" + fontSize + " baseOffset=" + baseOffset + " maximumHeight=" + maximumHeight + " drawStringYParameterMinusMinimumY=" + drawYOffset + " residueBoxWidth=" + residueBoxWidth + " font=" + font + " normalImageInset=" + normalImageInset + " halfPixelOffsetImageInset=" + halfPixelOffsetImageInset + " residueImageCacheFontHeight=" + fontHeight + " imageCentre=" + xDisplacement + " drawX=" + startX + " drawY=" + y
                    + " glyphs=" + describeGlyphs(glyphs);
            FontRenderContext context = graphics.getFontRenderContext();
            if(context != null) {
            failedMessage += " context=" + context.getTransform() + "/" + context.getAntiAliasingHint() + "/" + context.getFractionalMetricsHint();
            }
            failedMessage += " " + FontLoader.getFontInfo();
            throw new RuntimeException(failedMessage);
        }
        // Ink in the first or last row means the padding was not enough and the glyph may be
        // clipped, so rendering stops instead of caching a cut-off image; this also keeps minimumY
        // non-zero after any successful render.
        if(minY == 0) {
            throw new IllegalStateException();
        }
        if(maxY == height - 1) {
            throw new IllegalStateException();
        }
        // The side columns are padding, so ink touching them is clamped inward by one column,
        // which keeps the insets below at zero or more.
        if(minX == 0) {
            minX = 1;
        }
        if(maxX == width - 1) {
            maxX = width - 2;
        }

        this.minimumY = minY;
        // The inset is minX - 1 because column 0 is the padding column: ink starting at column 3
        // gives an inset of 2.
        if(forHalfPixelOffset) {
            halfPixelOffsetImageInset = minX - 1;
        } else {
            normalImageInset = minX - 1;
        }

            offset = this.minimumY;
        // Both sizes are inclusive pixel counts: ink from column 2 through column 8 is 7 wide.
        double widthF = maxX + 1 - minX;
        double heightF = maxY - minY + 1;

        // Only normal renders set drawYOffset, so a half-pixel render leaves the previous value in
        // place.
        if(!forHalfPixelOffset) {
            drawYOffset = y - (int)offset;
        }

        if(heightF > maximumHeight) {
            throw new IllegalStateException();
        }

        // Positioning images stay 1:1 so their size matches the measured box, while other images
        // are enlarged by highDpiScale; a box 7 wide at scale 1.5 becomes ceil(10.5) = 11 pixels.
        double scale = forImagePositioning ? 1 : highDpiScale;
        // The new image starts fully transparent (every pixel 0) and, unlike the scratch image, is
        // never filled with the background, so only drawn pixels become non-zero;
        // applyOutlineColours relies on this to skip empty pixels.
        BufferedImage highDpiImage = new BufferedImage((int)Math.ceil(widthF*scale), (int)Math.ceil(heightF*scale), BufferedImage.TYPE_INT_ARGB);
        Graphics2D resizedGraphics = highDpiImage.createGraphics();
        resizedGraphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        resizedGraphics.setFont(font);

        resizedGraphics.setColor(background);
        // The scale comes before the translations, so the crop offsets (-minX, -minY) and the
        // centring are given in unscaled pixels and are enlarged along with the glyph.
        resizedGraphics.scale(scale, scale);
        resizedGraphics.setColor(foreground);
        resizedGraphics.translate(-minX, -minY);
        resizedGraphics.translate(startX, y);

        resizedGraphics.translate(xDisplacement, 0);
        if(!overSampled) {
            applyGlyphTransform(resizedGraphics, xDirty);
        }
        drawGlyphs(resizedGraphics, 0, 0, residue + "");


        // The pixel edits run on the finished drawing, and only at scales of 1 or below, where the
        // image has the same pixel grid as the measured box.
        if(!overSampled) {
            applyOutlineColours(highDpiImage, background, foreground, xDirty);
        }

        resizedGraphics.dispose();

        return highDpiImage;
    }

    /**
     * Builds the glyph count followed by each shape's bounds and path segments, for renderImage's
     * error message.
     */
    private static String describeGlyphs(List<Shape> glyphs) {
        StringBuilder sb = new StringBuilder();
        sb.append("#=").append(glyphs.size());
        for (Shape glyph : glyphs) {
            sb.append(describeShape(glyph));
        }
        return sb.toString();
    }

    /**
     * Walks the outline path with an identity translation and appends each segment's type code and
     * six coordinate slots; slots a segment does not use print as 0.0 because a fresh array is
     * created for each segment. A null shape or null iterator gives a marker text instead.
     */
    static String describeShape(Shape glyph) {
        if(glyph == null) {
            return "(null)";
        }
        PathIterator pathIterator = glyph.getPathIterator(AffineTransform.getTranslateInstance(0, 0));
        if(pathIterator == null) {
            return "(null pathIterator)";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(" bounds=").append(glyph.getBounds()).append("/").append(glyph.getBounds2D()).append(" width=").append(glyph.getBounds().getWidth());
        while(!pathIterator.isDone()) {
            double[] data = new double[6];
            int type = pathIterator.currentSegment(data);
            sb.append(" type:").append(type).append(":").append(Arrays.toString(data));
            pathIterator.next();
        }
        return sb.toString();
    }

    /**
     * Nudges individual glyphs by fractions of a pixel for font sizes 7 to 13; other sizes and
     * unlisted residues leave the transform unchanged. The calls compose onto a graphics transform
     * already placed at the glyph centre, so a horizontal scale stretches around that centre and a
     * later translate is measured in scaled units. Many nudges differ by 0.5 between the xDirty
     * case and the centred case.
     */
    private void applyGlyphTransform(Graphics2D resizedGraphics, boolean xDirty) {
        // Each size block is independent; fontSize holds a single value, so at most one block
        // applies, and within a block each residue matches at most one test.
        if(fontSize == 13) {
            if (residue == 'B') {
                resizedGraphics.scale(1, 0.97);
                resizedGraphics.translate(xDirty ? 0.48 : 0, -0.05);
            }
            if (residue == 'C') {
                resizedGraphics.scale(1, 0.95);
                resizedGraphics.translate(0, -0.35);
            }
            if (residue == 'D') {
                resizedGraphics.translate(xDirty ? -0.3 : 0.15, 0);
                resizedGraphics.scale(1, 0.97);
                resizedGraphics.translate(0, -0.1);
            }
            if (residue == 'E') {
                resizedGraphics.translate(xDirty ? -0.45 : 0.05, 0.06);
            }
            if (residue == 'F') {
                resizedGraphics.scale(1, 0.95);
                resizedGraphics.translate(xDirty ? 0.55 : 0.05, -0.5);
            }
            // The order matters here: the first translate is in unscaled units, while the second
            // is shrunk by the 0.95 vertical scale.
            if(residue == 'G') {
                resizedGraphics.translate(0.15, -0.1);
                resizedGraphics.scale(1, 0.95);
                resizedGraphics.translate(xDirty ? 0.05 : -0.45, -0.25);
            }
            if (residue == 'H') {
                resizedGraphics.scale(xDirty ? 0.84 : 1, 1);
                resizedGraphics.translate(0, 0.10);
            }

            if (residue == 'I') {
                resizedGraphics.scale(0.75, 1);
                resizedGraphics.translate(xDirty ? 0.6 : 0, 0);
            }
            if (residue == 'J') {
                resizedGraphics.translate(xDirty ? -0.6 : 0, 0);
            }
            if (residue == 'K') {
                resizedGraphics.translate(xDirty ? 0.3 : 0.8, 0);
            }
            if (residue == 'L') {
                resizedGraphics.translate(xDirty ? 0.55 : 0.05, 0);
            }
            if (residue == 'M') {
                resizedGraphics.scale(xDirty ? 0.9 : 1, 1);
            }
            if (residue == 'N') {
                resizedGraphics.scale(xDirty ? 1.08 : 0.95, 1);
                resizedGraphics.translate(xDirty ? 0 : 0.10, 0);
            }
            if (residue == 'O') {
                resizedGraphics.scale(1, 0.96);
                resizedGraphics.translate(0, -0.35);
            }
            if (residue == 'P') {
                resizedGraphics.translate(xDirty ? -0.1 : 0.4, 0.05);
            }
            if (residue == 'R') {
                resizedGraphics.translate(xDirty ? -0.35 : 0.15, 0);
            }
            if (residue == 'S') {
                resizedGraphics.scale(1, 0.95);
                resizedGraphics.translate(0, -0.25);
            }
            if (residue == 'T') {
                resizedGraphics.translate(xDirty ? 0.5 : 0, 0);
            }

            if (residue == 'U') {
                resizedGraphics.scale(xDirty ? 0.75 : 0.89, 1);
                resizedGraphics.translate(xDirty ? 0 : 0.05, -0.2);
            }
            if (residue == 'Z') {
                resizedGraphics.scale(1, 0.98);
                resizedGraphics.translate(0, -0.05);
            }
            if (residue == '?') {
                resizedGraphics.scale(1, 0.95);
                resizedGraphics.translate(0, -0.2);
            }
        }

        if(fontSize == 12) {
            if (residue == 'B') {
                resizedGraphics.scale(1, 0.95);
                resizedGraphics.translate(xDirty ? 0.0 : -0.25, -0.1);
            }
            if (residue == 'C') {
                resizedGraphics.scale(1, 0.95);
                resizedGraphics.translate(0, -0.25);
            }
            if (residue == 'D') {
                resizedGraphics.scale(1, 0.95);
                resizedGraphics.translate(0, -0.10);
            }
            if (residue == 'E') {
                resizedGraphics.translate(xDirty ? 0.35 : -0.15, 0.1);
            }
            if (residue == 'F') {
                resizedGraphics.translate(xDirty ? 0.35 : -0.15, 0.35);
            }
            if (residue == 'G') {
                resizedGraphics.scale(1, 0.95);
                resizedGraphics.translate(xDirty ? 0.35 : -0.15, -0.15);
            }
            if (residue == 'H') {
                resizedGraphics.scale(xDirty ? 1.0 : 1.1, 1);
            }
            if (residue == 'I') {
                resizedGraphics.scale(0.8, 1);
                resizedGraphics.translate(xDirty ? 0.6 : 0, 0);
            }
            if (residue == 'J') {
                resizedGraphics.translate(xDirty ? -0.5 : 0, 0);
            }
            if (residue == 'K') {
                resizedGraphics.translate(xDirty ? 0 : 0.55, 0);
            }

            if (residue == 'L') {
                resizedGraphics.translate(xDirty ? 0.35 : -0.15, 0);
            }
            if (residue == 'M') {
                resizedGraphics.scale(xDirty ? 1 : 1.12, 1);
            }
            if (residue == 'N') {
                resizedGraphics.scale(xDirty ? 1.12 : 1, 1);
            }
            if (residue == 'O') {
                resizedGraphics.scale(1, 0.95);
                resizedGraphics.translate(0, -0.25);
            }
            if (residue == 'P') {
                resizedGraphics.translate(xDirty ? -0.2 : 0.25, 0.2);
            }
            if (residue == 'Q') {
                resizedGraphics.scale(1, 0.9);
                resizedGraphics.translate(0, -0.25);
            }

            if (residue == 'R') {
                resizedGraphics.translate(xDirty ? 0.4 : -0.1, 0.3);
            }

            if (residue == 'S') {
                resizedGraphics.scale(1, 0.95);
                resizedGraphics.translate(0, -0.25);
            }
            if (residue == 'T') {
                resizedGraphics.translate(xDirty ? 0.5 : 0, 0);
            }
            if (residue == 'U') {
                resizedGraphics.scale(xDirty ? 0.93 : 1.1, 1);
                resizedGraphics.translate(0, -0.25);
            }
            if (residue == '?') {
                resizedGraphics.scale(1, 0.95);
                resizedGraphics.translate(0, -0.2);
            }
        }
        if(fontSize == 11) {
            if (residue == 'B') {
                resizedGraphics.translate(xDirty ? 0.0 : 0.5, 0);
            }
            if (residue == 'D') {
                resizedGraphics.translate(xDirty ? 0.3 : -0.2, 0);
            }
            if (residue == 'E') {
                resizedGraphics.translate(xDirty ? 0.2 : -0.3, 0);
            }
            if (residue == 'F') {
                resizedGraphics.translate(xDirty ? 0.2 : -0.3, 0.05);
            }
            if (residue == 'H') {
                resizedGraphics.scale(xDirty ? 1.0 : 1.15, 1.1);
            }
            if (residue == 'I') {
                resizedGraphics.translate(xDirty ? 0.5 : 0, 0);
            }
            if (residue == 'J') {
                resizedGraphics.translate(xDirty ? -0.5 : 0, 0);
            }
            if (residue == 'K') {
                resizedGraphics.translate(xDirty ? -0.2 : 0.3, 0);
            }
            if (residue == 'L') {
                resizedGraphics.translate(xDirty ? 0.2 : 0.7, 0);
            }
            if (residue == 'N') {
                resizedGraphics.scale(xDirty ? 0.95 : 1.05, 1);
            }
            if (residue == 'P') {
                resizedGraphics.translate(xDirty ? 0.5 : 0, 0);
            }
            if (residue == 'R') {
                resizedGraphics.translate(xDirty ? 0.15 : 0.65, 0);
            }
            if (residue == 'T') {
                resizedGraphics.translate(xDirty ? 0.5 : 0, 0);
            }
            if (residue == 'U') {
                resizedGraphics.scale(xDirty ? 1.0 : 1.15, 1);
                resizedGraphics.translate(0, -0.2);
            }
        }

        if(fontSize == 10) {
            if (residue == 'B') {
                resizedGraphics.translate(xDirty ? -0.3 : 0.2, -0.1);
            }
            if (residue == 'D') {
                resizedGraphics.translate(xDirty ? 0.0 : 0.5, -0.1);
            }
            if (residue == 'E') {
                resizedGraphics.translate(xDirty ? 0.0 : 0.5, -0.1);
            }
            if (residue == 'F') {
                resizedGraphics.translate(xDirty ? 0.0 : 0.5, -0.1);
            }
            if (residue == 'G') {
                resizedGraphics.translate(xDirty ? 0.0 : 0.5, 0);
            }
            if (residue == 'H') {
                resizedGraphics.scale(xDirty ? 1.1 : 0.9, 1);
            }
            if (residue == 'I') {
                resizedGraphics.translate(xDirty ? 0.5 : 0, 0);
            }
            if (residue == 'J') {
                resizedGraphics.translate(xDirty ? -0.3 : 0.2, -0.25);
            }
            if (residue == 'K') {
                resizedGraphics.translate(xDirty ? 0.6 : 0.1, 0);
            }
            if (residue == 'L') {
                resizedGraphics.translate(xDirty ? 0.0 : 0.5, -0.2);
            }
            if (residue == 'M') {
                resizedGraphics.scale(xDirty ? 0.89 : 1, 1);
            }
            if (residue == 'N') {
                resizedGraphics.scale(xDirty ? 1.0 : 0.88, 1);
            }
            if (residue == 'P') {
                resizedGraphics.translate(xDirty ? 0.3 : -0.2, 0);
            }
            if (residue == 'R') {
                resizedGraphics.translate(xDirty ? 0.0 : 0.3, 0);
            }
            if (residue == 'T') {
                resizedGraphics.translate(xDirty ? 0.5 : 0, 0);
            }
            if (residue == 'U') {
                resizedGraphics.scale(xDirty ? 1.1 : 0.92, 1);
                resizedGraphics.translate(0, -0.1);
            }
        }
        if(fontSize == 9) {
            if (residue == 'B') {
                resizedGraphics.scale(1, 0.94);
                resizedGraphics.translate(xDirty ? -0.4 : 0.0, -0.1);
            }
            if (residue == 'D') {
                resizedGraphics.translate(xDirty ? 0.0 : 0.5, 0);
            }
            if (residue == 'E') {
                resizedGraphics.scale(1, 0.94);
                resizedGraphics.translate(xDirty ? 0.0 : 0.5, -0.1);
            }
            if (residue == 'F') {
                resizedGraphics.scale(1, 0.94);
                resizedGraphics.translate(xDirty ? 0.0 : 0.5, -0.1);
            }
            if (residue == 'G') {
                resizedGraphics.translate(xDirty ? 0.0 : 0.5, 0);
            }
            if (residue == 'H') {
                resizedGraphics.scale(xDirty ? 1.0 : 1.1, 1);
                resizedGraphics.translate(0,0.15);
            }
            if (residue == 'I') {
                resizedGraphics.translate(xDirty ? 0.5 : 0, 0);
            }
            if (residue == 'J') {
                resizedGraphics.translate(xDirty ? -0.3 : 0.2, -0.25);
            }
            if (residue == 'K') {
                resizedGraphics.translate(xDirty ? 0.6 : 0.1, 0);
            }
            if (residue == 'L') {
                resizedGraphics.translate(xDirty ? 0.0 : 0.5, -0.2);
            }
            if (residue == 'M') {
                resizedGraphics.scale(xDirty ? 1 : 1.1, 1);
            }
            if (residue == 'N') {
                resizedGraphics.scale(xDirty ? 0.8 : 0.88, 1);
            }
            if (residue == 'P') {
                resizedGraphics.scale(1, 0.95);
                resizedGraphics.translate(xDirty ? 0.3 : -0.2, 0.1);
            }
            if (residue == 'R') {
                resizedGraphics.translate(xDirty ? -0.2 : 0.4, 0.1);
            }

            if (residue == 'T') {
                resizedGraphics.translate(xDirty ? 0.5 : 0, 0);
            }
            if (residue == 'U') {
                resizedGraphics.scale(xDirty ? 1.2 : 0.95, 1);
                resizedGraphics.translate(0, -0.1);
            }
            if (residue == 'Y') {
                resizedGraphics.translate(0, 0.2);
            }
            if (residue == 'Z') {
                resizedGraphics.scale(1, 0.9);
            }
        }

        // Size 8 only shifts glyphs sideways, except for H, N and U, which are also scaled; size 7
        // below scales only U.
        if(fontSize == 8) {
            if (residue == 'B') {
                resizedGraphics.translate(xDirty ? 0.2 : 0.0, 0);
            }
            if (residue == 'D') {
                resizedGraphics.translate(xDirty ? 0.35 : 0.0, 0);
            }
            if (residue == 'E') {
                resizedGraphics.translate(xDirty ? -0.4 : 0.1, 0);
            }
            if (residue == 'F') {
                resizedGraphics.translate(xDirty ? -0.4 : 0.1, 0);
            }
            if (residue == 'G') {
                resizedGraphics.translate(xDirty ? -0.4 : 0.0, 0);
            }
            if (residue == 'H') {
                resizedGraphics.scale(xDirty ? 0.9 : 1.0, 1);
                resizedGraphics.translate(0, -0.08);
            }
            if (residue == 'I') {
                resizedGraphics.translate(xDirty ? 0.5 : 0, 0);
            }

            if (residue == 'L') {
                resizedGraphics.translate(xDirty ? -0.3 : 0.2, 0);
            }

            if (residue == 'N') {
                resizedGraphics.scale(xDirty ? 0.9 : 1.0, 1);
            }

            if (residue == 'P') {
                resizedGraphics.translate(xDirty ? -0.1 : 0.4, 0);
            }
            if (residue == 'R') {
                resizedGraphics.translate(xDirty ? 0.5 : 0, 0);
            }
            if (residue == 'T') {
                resizedGraphics.translate(xDirty ? 0.5 : 0, 0);
            }
            if (residue == 'U') {
                resizedGraphics.scale(xDirty ? 1 : 1.1, 1);
                resizedGraphics.translate(0, -0.2);
            }
        }

        if(fontSize == 7) {
            if (residue == 'B') {
                resizedGraphics.translate(xDirty ? 0.0 : 0.4, 0);
            }

            if (residue == 'E') {
                resizedGraphics.translate(xDirty ? 0.6 : 0.1, 0);
            }
            if (residue == 'F') {
                resizedGraphics.translate(xDirty ? 0.6 : 0.1, 0);
            }
            if (residue == 'G') {
                resizedGraphics.translate(-0.1, 0);
            }
            if (residue == 'H') {
                resizedGraphics.translate(xDirty ? 0.0 : -0.5, 0);
            }
            if (residue == 'I') {
                resizedGraphics.translate(xDirty ? 0.5 : 0, 0);
            }
            if (residue == 'J') {
                resizedGraphics.translate(xDirty ? 0.0 : 0.5, 0);
            }
            if (residue == 'K') {
                resizedGraphics.translate(xDirty ? 0.0 : 0.5, 0);
            }
            if (residue == 'L') {
                resizedGraphics.translate(xDirty ? 0.6 : 0.1, 0);
            }
            if (residue == 'P') {
                resizedGraphics.translate(xDirty ? 0.0 : 0.2, 0);
            }
            if (residue == 'T') {
                resizedGraphics.translate(xDirty ? 0.5 : 0, 0);
            }
            if (residue == 'U') {
                resizedGraphics.scale(xDirty ? 1 : 1.25, 1);
            }
        }
    }

    /**
     * Edits pixels of the cropped image in place for sizes 7 to 13. It can clear chosen edge rows
     * or columns to the background and set single pixels of 'A' and 'G'. For 'T' it turns one row
     * into a solid bar and reduces everything beneath it to the centre column.
     */
    private void applyOutlineColours(BufferedImage highDpiImage, Color background, Color foreground, boolean xDirty) {
        int width = highDpiImage.getWidth();
        int height = highDpiImage.getHeight();

        boolean removeFirstColumn = false;
        boolean removeLastColumn = false;
        boolean removeTopRow = false;
        boolean removeBottomRow = false;
        // Integer.MAX_VALUE means no row is flattened, because no y reaches it; only 'T' sets a
        // real row.
        int flatTop = Integer.MAX_VALUE; // row to flatten, if any
        if(residue == 'T') {
            if(fontSize >= 7 && fontSize <= 11) {
                flatTop = 0;
            }
            // This test runs after the previous one, so size 9 ends with row 1, not row 0.
            if(fontSize == 12 || fontSize == 13 || fontSize == 9) {
                flatTop = 1;
            }
        }
        if(fontSize == 7 && residue == 'G') {
            removeBottomRow = true;
        }
        // The remove flags only mark candidates; the pixel loop below clears a flagged row or
        // column only where a pixel is non-zero.
        if(fontSize == 9) {
            if(residue == 'C') {
                removeLastColumn = true;
            }
            if(residue == 'C' || residue == 'G' || residue == 'T' || residue == 'U' || residue == 'V' || residue == 'K' || residue == 'L' || residue == 'N' || residue == 'M' || residue == 'I' || residue == 'J') {
                removeTopRow = true;
            }
            if(residue == 'C' || residue == 'G' || residue == 'T'|| residue == 'A' || residue == 'K' || residue == 'N' || residue == 'H' || residue == 'P' || residue == 'R' || residue == 'Y' || residue == 'I' || residue == 'M') {
                removeBottomRow = true;
            }
        }
        if(fontSize == 10 && (residue == 'C' || residue == 'G' || residue == 'T'|| residue == 'A' || residue == 'E' || residue == 'F' || residue == 'H' || residue == 'K' || residue == 'I')) {
            removeBottomRow = true;
        }
        if(fontSize == 11) {
            if(residue == 'M' && !xDirty) {
                removeFirstColumn = true;
                removeLastColumn = true;
            }
            if(residue == 'H') {
                removeTopRow = true;
            }
        }
        if(fontSize == 12) {
            if(residue == 'A' || residue == 'T'|| residue == 'I' || residue == 'E' || residue == 'H' || residue == 'N' || residue == 'M' || residue == 'K' || residue == 'V' || residue == 'W' || residue == 'Y' || residue == 'L' || residue == 'X' || residue == 'Z') {
                removeTopRow = true;
                removeBottomRow = true;
            }
            if(residue == 'U') {
                removeTopRow = true;
            }
            if(residue == 'D' || residue == 'R' || residue == 'P' || residue == 'F') {
                removeBottomRow = true;
            }
            if(residue == 'C') {
                removeLastColumn = true;
            }
            if(residue == 'J') {
                removeTopRow = true;
            }
            if(xDirty) {
                if(residue == 'B' || residue == 'D' || residue == 'K') {
                    removeFirstColumn = true;
                }
                if(residue == 'H') {
                    removeFirstColumn = true;
                    removeLastColumn = true;
                }
            }
        }
        if(fontSize == 13) {
            if(residue == 'A' || residue == 'T'|| residue == 'I' || residue == 'N' || residue == 'M' || residue == 'K' || residue == 'V' || residue == 'W' || residue == 'Y' || residue == 'L' || residue == 'X' || residue == 'Z') {
                removeTopRow = true;
                removeBottomRow = true;
            }
            if(residue == 'U') {
                removeTopRow = true;
            }
            if(residue == 'D' || residue == 'R' || residue == 'P' || residue == 'E' || residue == 'H') {
                removeBottomRow = true;
            }
            if(xDirty) {
                if(residue == 'A' || residue == 'V' || (residue == 'W' && width >= 12)) {
                    removeLastColumn = true;
                    removeFirstColumn = true;
                }
            }
        }

        // flatTopColour is found while scanning row flatTop and then reused for every lower row,
        // which works because rows are processed from top to bottom.
        Color flatTopColour = null;
        for(int y = 0; y < height; y++) {
            if(y == flatTop) {
                // find the strongest non-centre colour in this row
                double centerColourRatio=0;
                for(int x = 0; x < width; x++) {
                    int rgb = highDpiImage.getRGB(x, y);
                    // Transparent pixels (0) are skipped; new Color(rgb) ignores the alpha bits
                    // and uses only the RGB channels.
                    if(rgb != 0) {
                        Color colour = new Color(rgb);
                        double colourRatio = colourMixRatio(colour, background, foreground);
                        if(colourRatio > centerColourRatio) {
                            boolean centre = x == width /2;
                            if(!centre) {
                                // From size 9 upward the bar is plain foreground; smaller sizes
                                // use ColorBlender.blend of the foreground and the strongest pixel
                                // with weight 128.
                                flatTopColour = fontSize >= 9 ? foreground : ColorBlender.blend(foreground, colour, 128);
                                centerColourRatio = colourRatio;
                            }
                        }
                    }
                }
            }
            for(int x = 0; x < width; x++) {
                int rgb = highDpiImage.getRGB(x, y);
                if(rgb != 0) {
                    Color colour = new Color(rgb);
                    double colourRatio = colourMixRatio(colour, background, foreground);

                    // Despite its name, clearRow applies to a single pixel: it is true when this
                    // pixel lies in a flagged edge row or column, or is one of the single pixels
                    // picked below.
                    boolean clearRow = (removeLastColumn && (x == width - 1)) || (removeTopRow && y == 0) || (removeBottomRow && (y == height - 1)) || (removeFirstColumn && x == 0);

                    boolean removePiece = false;

                    // Positions are measured from the centre column width / 2 and from the bottom
                    // row. For 'A' at size 12 with width 12 and height 14, the pixels at (3, 12),
                    // (8, 12), (5, 9) and (6, 9) are cleared.
                    if(residue == 'A' && fontSize == 12 && width %2 == 0) {
                        if(y == height - 2 && (x == width/2 - 3 || x == width/2 + 2)) {
                            clearRow = true;
                        }
                        if(y == height - 5 && (x == width/2 - 1 || x == width/2)) {
                            clearRow = true;
                        }
                    }

                    if(residue == 'A' && fontSize == 13 && width %2 == 0) {
                        if(y == height - 4 && (x == width/2 - 1 || x == width/2)) {
                            clearRow = true;
                        }
                        if(y == height - 4 && (x == width/2 - 2 || x == width/2 + 1)) {
                            clearRow = true;
                        }
                    }
                    if(residue == 'G' && fontSize == 13 && width %2 == 0) {
                        if(y == height - 4 && (x == width/2 + 1 || x == width/2 + 2)) {
                            clearRow = true;
                        }
                        if(y == height - 5 && (x == width/2 + 1 || x == width/2 + 2 || x == width/2 + 3)) {
                            // These pixels are filled with solid foreground instead of being
                            // cleared.
                            removePiece = true;
                        }
                    }


                    // Clearing takes priority over filling, which takes priority over the flat-top
                    // and stem rules.
                    if (clearRow) {
                        highDpiImage.setRGB(x, y, background.getRGB());
                    } else if(removePiece) {
                        highDpiImage.setRGB(x, y,  foreground.getRGB());
                    } else if(flatTopColour != null && y == flatTop) {
                        // pixels that are mostly foreground take the flat top colour, the rest become background
                        if(colourRatio > 0.1) {
                            highDpiImage.setRGB(x, y, flatTopColour.getRGB());
                        } else {
                            highDpiImage.setRGB(x, y, background.getRGB());
                        }
                    } else if(y > flatTop) {
                        if(x == width/2) {
                            highDpiImage.setRGB(x, y, flatTopColour != null ? flatTopColour.getRGB() : foreground.getRGB());
                        } else {
                            highDpiImage.setRGB(x, y, background.getRGB());
                        }
                    }

                }

            }
        }


    }

    /**
     * Averages, over the three channels, how far the pixel sits from the background (0) toward the
     * foreground (1). With a white background and black foreground, a grey of 128 gives (128 -
     * 255) / (0 - 255) ≈ 0.50 per channel. A channel where both colours agree counts as 0, so with
     * red (255,0,0) on white a pure foreground pixel scores only 2/3.
     */
    private static double colourMixRatio(Color colour, Color background, Color foreground) {
        double red = channelRatio(colour.getRed(), background.getRed(), foreground.getRed());
        double green = channelRatio(colour.getGreen(), background.getGreen(), foreground.getGreen());
        double blue = channelRatio(colour.getBlue(), background.getBlue(), foreground.getBlue());
        return (red + green + blue) / 3;
    }

    /**
     * Returns 0 for channels where the two colours are equal instead of dividing by zero; colours
     * that do not lie between the two give values outside 0 to 1.
     */
    private static double channelRatio(int color, int backgroundInt, int foregroundInt) {
        int delta = foregroundInt - backgroundInt;
        if(delta == 0)  {
            return 0;
        }
        return (double)(color - backgroundInt)/delta;
    }

    /**
     * Raises the measured bottom ink row of 'Q' with the bundled fonts, and the steps add up:
     * sizes 11 and 14 lose 1 row, size 50 loses 3 and size 103 loses 1+1+1+1+1+2+2 = 9. Other
     * sizes below 14 are unchanged.
     */
    private int adjustQTop(int maxY) {
        if (SequenceViewerSizeAndFontOptions.usesBundledFonts()) {
            if (residue == 'Q') {
                if (fontSize == 11 ||  fontSize >= 14) {
                    maxY -=1;
                }
                if (fontSize >= 34) {
                    maxY -=1;
                }
                if (fontSize >= 44) {
                    maxY -=1;
                }
                if (fontSize >= 57) {
                    maxY -=1;
                }
                if (fontSize >= 71) {
                    maxY -=1;
                }
                if (fontSize >= 82) {
                    maxY -=2;
                }
                if (fontSize >= 103) {
                    maxY -=2;
                }

            }
        }
        return maxY;
    }


    /**
     * Returns the inset recorded by the latest render in that mode; a cache hit in getImage does
     * not refresh it.
     */
    public int getInset(boolean forHalfPixelOffset) {
        return forHalfPixelOffset ? halfPixelOffsetImageInset : normalImageInset;
    }

    /**
     * @return the glyph shapes that were drawn
     */
    public static List<Shape> drawGlyphs(Graphics2D g2d, double x, double y, String glyph) {
        // The shapes come from the shared cache already centred on x = 0 and scaled for the
        // residue. Each is filled at (x, y), moved by the residue's vertical offset and by the
        // font's baseline offset, with the baseline offset truncated to whole pixels.
        List<Shape> glyphShapes = ResidueImageCache.createGlyphShapes(g2d.getFontRenderContext(), g2d.getFont(), glyph);
        for (Shape shape : glyphShapes) {
            // The transform is saved and restored around each fill, so the caller's transform,
            // including any tweaks from applyGlyphTransform, is unchanged afterwards.
            AffineTransform oldTransform = g2d.getTransform();
            double offsetY;
            if (glyph.length() > 1) {
                // the per-residue vertical tweak only applies to single characters
                offsetY = 0;
            } else {
                offsetY = getGlyphOffset(glyph.charAt(0), g2d.getFont().getSize());
            }
            // For example, y = 0, an offset of 0.2 and a baseline offset of 4.7 give drawY = 0.2 -
            // 4 = -3.8.
            double drawY = y + offsetY - (int)TextMetrics.getBaselineOffset(g2d, g2d.getFont());

            GuiUtilities.setAntialiasing(g2d, true);
            g2d.translate(x, drawY);
            g2d.fill(shape);

            g2d.setTransform(oldTransform);
        }
        return glyphShapes;
    }

    /**
     * Zero means no render has succeeded yet, because renderImage rejects ink in row 0; otherwise
     * the value comes from the most recent render in either mode.
     */
    public int getMinimumY() {
        if(minimumY == 0) {
            throw new RuntimeException("minimumY not initialised");
        }
        return minimumY;
    }

    /**
     * Set only by normal-mode renders; it is 0 before the first one.
     */
    public int getDrawYOffset() {
        return drawYOffset;
    }


    /**
     * Static, so it is shared by all instances and threads; lookups and inserts lock on the map
     * itself, and every constructor empties it.
     */
    private static final Map<TextMetrics.TextKey, List<Shape>> glyphCache = new HashMap<TextMetrics.TextKey, List<Shape>>();

    /**
     * Builds outlines for each glyph of the text in the font, centres their combined horizontal
     * extent on x = 0 and, for a single character, applies that residue's width and height scales.
     * The result is cached by render context, font and text, and every later call gets the same
     * list. Empty text reaches charAt(0) and throws StringIndexOutOfBoundsException.
     */
    public static List<Shape> createGlyphShapes(FontRenderContext frc, Font font, String text){
            TextMetrics.TextKey key = new TextMetrics.TextKey(frc, font, text);
        synchronized (glyphCache) {
            List<Shape> glyphOutlines = glyphCache.get(key);
            if (glyphOutlines == null) {
                AffineTransform fudgeTransform;
                if (text.length() > 1) {
                    fudgeTransform = new AffineTransform();
                } else {
                    char residue = text.charAt(0);
                    double glyphWidthScale = getGlyphWidthScale(residue, font.getSize());
                    double glyphScale = getGlyphScale(residue);
                    fudgeTransform = AffineTransform.getScaleInstance(glyphWidthScale, glyphScale);
                }

                GlyphVector gv = font.createGlyphVector(key.context, key.text);
                // Outlines are placed with their origin at this baseline offset, computed by
                // TextMetrics from the font and render context, rather than at y = 0.
                int baseOffsetFromCentre = (int)TextMetrics.getMetricsBaselineOffset(font, frc);
                // minX and maxX are combined over every glyph, so for text longer than one
                // character the whole string is centred rather than each glyph.
                double minX = Integer.MAX_VALUE;
                double maxX = -1;
                for (int i = 0; i < gv.getNumGlyphs(); i++) {
                    Shape outline = gv.getGlyphOutline(i, 0, baseOffsetFromCentre);
                    minX = Math.min(minX, outline.getBounds2D().getMinX());
                    maxX = Math.max(maxX, outline.getBounds2D().getMaxX());
                }
                double xDisplacement = (minX + maxX) / 2;

                glyphOutlines = new ArrayList<Shape>();
                // AffineTransform.translate concatenates, so points are shifted first and scaled
                // second: the outline is centred on x = 0, and the width scale then stretches it
                // around that centre. A glyph spanning x 1.0 to 7.0 is shifted by -4.0, and a
                // width scale of 1.1 turns it into a span of -3.3 to 3.3.
                fudgeTransform.translate(-xDisplacement, 0);
                for (int i = 0; i < gv.getNumGlyphs(); i++) {
                    Shape outline = gv.getGlyphOutline(i, 0, baseOffsetFromCentre);

                    Shape transformedOutline = fudgeTransform.createTransformedShape(outline);
                    // Only the single letter "A" is logged: at info level when its transformed
                    // outline has a non-zero width, and as a warning otherwise, with the full path
                    // description either way.
                    if ("A".equals(text)) {
                        String message = "For '" + text + "' transformedOutline=" + (transformedOutline != null ? transformedOutline.getBounds() : "null") + " outline=" + (outline != null ? outline.getBounds() : "null") +
                                " baseOffsetFromCentre=" + baseOffsetFromCentre + " font=" + font + " transform=" + fudgeTransform;
                        if(frc != null) {
                            message += " context=" + frc.getTransform() + "/" + frc.getAntiAliasingHint() + "/" + frc.getFractionalMetricsHint();
                        }
                        message += " outline=" + describeShape(outline) + " transformedOutline=" + describeShape(transformedOutline);
                        if (transformedOutline != null && transformedOutline.getBounds().width != 0) {
                            DebugLog.info(message);
                        } else {
                            DebugLog.warning(message);
                        }
                    }

                    glyphOutlines.add(transformedOutline);
                }
                // The stored list is the same instance returned to every later caller with an
                // equal key, so all callers share it.
                glyphCache.put(key, glyphOutlines);
            }

            return glyphOutlines;
        }
    }



}
