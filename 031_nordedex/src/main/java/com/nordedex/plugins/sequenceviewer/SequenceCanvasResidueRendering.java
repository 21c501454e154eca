/*
 * Paints the residue rows of the sequence viewer. For each row, renderResidues makes two passes
 * over the visible residues: the first merges neighbouring residues with the same fill, line
 * colour, y and line thickness into one RenderResidueBackground run, which fillBackground paints
 * as a single rectangle; the second, done only when residues are wide enough for text, draws each
 * glyph. A glyph is drawn as a string, or stamped from a prerendered image held in a 256-slot
 * per-character array of ResidueImages, which caches one image per background and foreground
 * colour pair. That array is flushed, and a shared top edge and baseline are measured from every
 * renderable character, whenever the font or antialias setting changes. isMatchingConsensus
 * decides when a residue's colour is looked up under '.' instead of its own letter.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.State;

public final class SequenceCanvasResidueRendering {
    private SequenceViewerProperties properties;
    private SequenceViewerManager manager;
    private SequenceViewerLocations locations;
    private SequenceCanvasRenderer renderer;


    public SequenceCanvasResidueRendering(SequenceViewerManager manager, SequenceViewerProperties properties,
                                          SequenceViewerLocations locations, SequenceCanvasRenderer renderer) {
        this.properties = properties;
        this.manager = manager;
        this.locations = locations;
        this.renderer = renderer;

    }


    /**
     * Renders residues onto a canvas.
     *
     * @param graphics     The graphics on which to paint the residues.
     * @param params       whether cached residue images may be used and whether the selection is painted.
     * @param canvas       image into which cached residue images are copied, or null to draw through graphics.
     * @param rowBounds    the rectangles in which residues are painted.
     * @param firstRow     first residue to paint.
     * @param lastRow      last residue to paint.
     * @param reverse      whether the reverse complement is painted.
     * @param frame        translation frame, or negative for plain residues.
     * @param onlySelected only paint sequences that have selected residues.
     */
    public void renderResidues(SequenceViewerGeneiousGraphicsImplementation graphics,
                               SequenceViewerPainter.PaintParameters params,
                               BufferedImage canvas, List rowBounds,
                               int firstRow, int lastRow, boolean reverse, int frame, boolean onlySelected) {

        // When true, and the graphics exposes a Graphics2D, drawResidue stamps cached glyph images
        // instead of drawing strings.
        boolean cache = params.cacheImages;

        final SequenceViewerSelection selection = manager.selection;
        final SequenceViewerColors colors = frame >= 0 ? manager.translationColors : manager.residueColors;

        // A translation frame takes precedence over reverse when choosing where residues are
        // located on the canvas.
        final SequenceViewerLocations.CanvasPosition position;
        if (frame >= 0) {
            position = SequenceViewerLocations.CanvasPosition.TRANSLATION_RESIDUES;
        } else if (reverse) {
            position = SequenceViewerLocations.CanvasPosition.REVERSE_COMPLEMENT_RESIDUES;
        } else {
            position = SequenceViewerLocations.CanvasPosition.RESIDUES;
        }


        // inset of the residue background from the top and bottom of the row
        final int OFFSET = SequenceViewerConstants.backgroundInset + SequenceViewerConstants.backgroundGap / 2;

        // Below the minimum text width no letters are drawn. Residue identity is then shown only
        // by block colour, and gaps and consensus matches get line markings in the background pass
        // instead.
        final boolean DRAW_TEXT = properties.getMinimumTextWidth() <= properties.residueWidth;

        Font font = properties.getZoomedFont();
        graphics.setFont(font);

        double foregroundOffset = properties.getBaselineOffset(font);

        // Passed to drawResidue as its width argument, which becomes the width of the cached glyph
        // images.
        double backgroundOffset = Math.ceil(SequenceViewerUtilities.getReferenceWidth(font));

        double characterWidth = properties.residueWidth;


        // Half-height of the background band, measured from the residue's centre y. For example, a
        // row height of 20 with an OFFSET of 3 gives 7, so fillBackground paints from y-7 with
        // height 14 plus backgroundExtraHeight.
        int backgroundY = properties.rowHeight / 2 - OFFSET;

        char glyph;
        char lookupGlyph;

        Color foreground;
        Color background;
        Color selectedBackground;
        Color defaultBackground;


        // areas to paint, grown by one residue and one row on each side
        List existingAnnotations = new ArrayList();
        // Each rectangle is widened by one residue on the left and right, and one row above and
        // below. For example, (100,40,50,20) with a residue width of 10 and a row height of 16
        // becomes (90,24,70,52), so residues only partly inside the area still get painted.
        for (Iterator iterator = rowBounds.iterator(); iterator.hasNext();) {
            Rectangle r = (Rectangle) iterator.next();
            existingAnnotations.add(new Rectangle((int) r.getMinX() - (int) characterWidth,
                                                  (int) r.getMinY() - properties.rowHeight,
                                                  (int) r.getWidth() + 2 * (int) characterWidth,
                                                  (int) r.getHeight() + 2 * properties.rowHeight));

        }


        int backgroundKeepsGoing = 0;
        int textsKeepGoing = 0;
        int keepGoingAnnotationsMustGoOn = 0;

        Point2D.Double point = new Point2D.Double();
        // Rows start at manager.getFirstRow(), which can be -1. The code treats row -1 as the
        // consensus row, for example in isMatchingConsensus and in complement(-1, ...).
        for (int row = manager.getFirstRow(); row < manager.getSequenceCount(); row++) {
            // The showResidues option hides only rows 0 and above, so the consensus row is still
            // painted.
            if (row >= 0 && !(manager.options.showResidues)) {
                continue;
            }
            // firstRow and lastRow bound the residue index j. This clamps to the row's length, so
            // for an empty sequence lastResidue is -1 and neither pass runs.
            int lastResidue = Math.min(lastRow, manager.sequences.getLength(row) - 1);

            Logs.debug("drawing from residues " + firstRow + "to " + lastResidue);

            final CharSequence sequenceChars = manager.sequences.getCharacters(row);

            // Selection highlighting applies only to forward, untranslated rows, and only when the
            // caller asks for it.
            boolean selectedRow = params.drawSelection && selection.hasSelection(row) && !reverse && frame == -1;
            if (onlySelected && !selectedRow) {
                continue;
            }

            // The consensus row is painted only when consensus.renderNow accepts the number of
            // residues in range (lastRow - firstRow + 1). Ordinary rows always continue.
            if (row != -1 || manager.consensus.renderNow(lastRow - firstRow + 1)) {

                if (manager.rowLayout.hasNothingToPaint(row, existingAnnotations, firstRow, lastResidue, point)) {
                    continue;  // nothing to paint in this row
                }
                // A fresh run state for each row, so a background run never crosses into another
                // row.
                RenderResidueBackground state = new RenderResidueBackground();

                for (int j = firstRow; j <= lastResidue; j++) {
                    Point2D point2D = locations.getResidueLocation(row, j, position, frame, point);
                    keepGoingAnnotationsMustGoOn++;
                    // Residues whose location falls outside every grown rectangle are skipped
                    // without painting.
                    if (!containsPoint(existingAnnotations, point2D)) {
                        continue;
                    }

                    textsKeepGoing++;
                    glyph = Character.toUpperCase(sequenceChars.charAt(j));

                    if (reverse) {
                        glyph = manager.sequences.complement(row, glyph);
                    }

                    if (frame >= 0) {
                        glyph = manager.sequences.getTranslation(row, j, frame, renderer.translationSettings, false);
                    }


                    if (manager.isHidingEnds()) {
                        if (manager.sequences.isInHiddenEnd(row, j, renderer.translationSettings)) {
                            continue;
                        }
                    }


                    boolean selected;
                    boolean saveSequence = false;
                    lookupGlyph = glyph;
                    // A residue that matches the consensus takes its colours from '.'. When no
                    // text is drawn, it is marked with the thick grey line set up below.
                    if (isMatchingConsensus(row, j, reverse, frame, glyph)) {
                        lookupGlyph = '.';
                        if (!DRAW_TEXT) {
                            saveSequence = true;
                        }
                    }
                    double locationX = point2D.getX();
                    double locationY = point2D.getY();

                    selected = selectedRow && selection.isSelected(row, j);
                    selectedBackground = colors.getBackground(row, j, lookupGlyph, selected);

                    // Without text, a residue with no background colour falls back to a brightened
                    // foreground colour, so its identity still shows as a block colour.
                    if (selectedBackground == null && !DRAW_TEXT && manager.options.colorResidues) {
                        selectedBackground = colors.getForeground(row, j, lookupGlyph, selected);
                        if (selectedBackground != null) {
                            selectedBackground = selectedBackground.brighter();
                        }
                    }


                    if (!manager.options.colorResidues) {
                        selectedBackground = null;
                    }

                    // Reverse-complement and translation rows use the alternate background, while
                    // forward rows use the default one.
                    defaultBackground =
                            (reverse || frame >= 0) ?
                            renderer.getAlternateBackground(row, j, params.drawSelection) :
                            renderer.getDefaultBackground(row, j, params.drawSelection);

                    foreground = null;


                    // For a gap with no text, the block takes the default background, and a
                    // 1-pixel black line (white when selected) is drawn through its middle.
                    int borderThickness = 1;
                    if (glyph == '-' && !DRAW_TEXT) {
                        foreground = defaultBackground;

                        background = selected ? Color.WHITE : Color.BLACK;
                    } else {
                        background = null;
                    }

                    // A consensus match with no text becomes a default-background block crossed by
                    // a 3-pixel light grey band (white when selected). This overrides the gap
                    // styling.
                    if (saveSequence) {
                        borderThickness = 3;
                        background = selected ? Color.WHITE : Color.LIGHT_GRAY;

                        foreground = defaultBackground;
                    }

                    // The fill uses the residue's colour when there is one, otherwise the default
                    // background.
                    if (foreground == null) {
                        // if equals null then use default
                        foreground = (selectedBackground != null) ? selectedBackground : defaultBackground;
                    }

                    boolean shouldDrawGridBelow = false;

                    if (manager.showGrid) {
                        // Ends a run at every gridInterval-th residue, for example at j = 0, 10,
                        // 20 for an interval of 10. gridInterval must be nonzero here, because j %
                        // 0 throws ArithmeticException.
                        if (j % manager.options.gridInterval == 0) {
                            shouldDrawGridBelow = true;
                        }
                    }

                    // Colours are compared by reference, so two equal but distinct Color objects
                    // also end the current run and start a new one.
                    if (state.active &&
                        (shouldDrawGridBelow || state.lineColor != background || state.fillColor != foreground ||
                         state.y != locationY || state.lineThickness != borderThickness)) {
                        backgroundKeepsGoing++;
                        fillBackground(graphics, state, characterWidth, backgroundY);
                        state.active = false;
                    }

                    if (!state.active) {
                        state.active = true;
                        state.fillColor = foreground;
                        state.lineColor = background;
                        state.y = locationY;
                        state.startX = locationX;
                        state.lineThickness = borderThickness;
                    }
                    // The run's right edge moves to each residue added, so fillBackground covers
                    // from the first residue's centre to the last one's, plus half a residue on
                    // each side.
                    state.endX = locationX;
                }
                // Flushes the last open run of the row, which the loop itself never paints.
                if (state.active) {
                    backgroundKeepsGoing++;
                    fillBackground(graphics, state, characterWidth, backgroundY);
                    state.active = false;
                }

                if (DRAW_TEXT) {
                    for (int j = firstRow; j <= lastResidue; j++) {

                        final Point2D point2D = locations.getResidueLocation(row, j, position, frame, point);
                        if (!containsPoint(existingAnnotations, point2D)) {
                            continue;
                        }
                        boolean selected;
                        glyph = Character.toUpperCase(sequenceChars.charAt(j));

                        if (reverse) {
                            glyph = manager.sequences.complement(row, glyph);
                        }

                        if (frame >= 0) {
                            glyph = manager.sequences.getTranslation(row, j, frame, renderer.translationSettings, true);
                        }

                        // A '\0' glyph produces no letter at all.
                        if (glyph == '\0') {
                            continue;
                        }


                        if (manager.isHidingEnds()) {
                            if (manager.sequences.isInHiddenEnd(row, j, renderer.translationSettings)) {
                                continue;
                            }
                        }

                        lookupGlyph = glyph;
                        if (isMatchingConsensus(row, j, reverse, frame, glyph)) {
                            lookupGlyph = '.';
                        }
                        final double locationX = point2D.getX();
                        final double locationY = point2D.getY();

                        selected = selectedRow && selection.isSelected(row, j);
                        foreground = colors.getForeground(row, j, lookupGlyph, selected);

                        // The order matters: colouring off forces black, selection then overrides
                        // with white, and black is the fallback when the scheme has no foreground.
                        if (!manager.options.colorResidues) {
                            foreground = Color.BLACK;
                        }

                        if (selected) {
                            foreground = Color.WHITE;
                        }

                        if (foreground == null) {
                            foreground = Color.BLACK;
                        }

                        background = colors.getBackground(row, j, lookupGlyph, selected);

                        if (!manager.options.colorResidues) {
                            background = null;
                        }

                        if (background == null) {
                            background =
                                    (reverse || frame >= 0) ?
                                    renderer.getAlternateBackground(row, j, params.drawSelection) :
                                    renderer.getDefaultBackground(row, j, params.drawSelection);
                        }

                        // Equal colours would make the glyph invisible, and ResidueImages cannot
                        // find glyph pixels in that case. So this throws with a full diagnostic
                        // message instead of drawing.
                        if (background.equals(foreground)) {
                            String message = "selected=" + selected + " residue =" + glyph + " background =" + background + " foreground =" + foreground;
                            message += " scheme=" + colors.getSchemeName();
                            message += " reverse=" + reverse + " translationFrame=" + frame;
                            message += " fglookup=" + lookupGlyph + " real fg=" + colors.getForeground(row, j, lookupGlyph, selected);
                            message += " real bg=" + colors.getBackground(row, j, lookupGlyph, selected);
                            throw new RuntimeException(message);
                        }

                        drawResidue(graphics, cache, canvas, font, locationX, locationY, backgroundOffset,
                                    foregroundOffset,
                                    background, foreground, glyph);
                    }
                }

            }
        }

    }

    /**
     * Returns false for the consensus row itself, and whenever the consensus is not shown, not
     * rendering, or dot-matching is off. A hit from consensusComparison wins outright. Otherwise
     * the residue is compared with the consensus character (complemented for reverse rows), or, in
     * a translation frame, with the translated consensus residue, but only when both codons start
     * at the same column. Residues in a hidden end never match.
     */
    public boolean isMatchingConsensus(int row, int column, boolean reverse, int frame, char sequenceCharacter) {
        if (row == -1 || !manager.consensus.showingConsensus() ||
            !manager.consensus.isRenderingNow() || !manager.options.dotConsensusMatches) {
            return false;
        }

        char backgroundChar;

        if (manager.consensusComparison.matches(row, column)) {
            return true;
        }

        backgroundChar = manager.consensus.getCharacters().charAt(column);
        if (reverse) {
            backgroundChar = manager.sequences.complement(-1, backgroundChar);
        }

        if (frame >= 0 && manager.sequences.getCodonStart(row, column, frame,
                                        renderer.translationSettings)
                          != manager.sequences.getCodonStart(-1, column, frame,
                                            renderer.translationSettings)) {
            return false;
        }

        if (frame >= 0) {
            backgroundChar = manager.sequences.getTranslation(-1, column, frame, renderer.translationSettings, false);
        }

        return sequenceCharacter == backgroundChar && !manager.sequences.isInHiddenEnd(row, column,
                                                                           renderer.translationSettings);

    }


    /**
     * A linear scan over the grown rectangles. An empty list matches nothing, so nothing in the
     * row gets painted.
     */
    private boolean containsPoint(List rectangles, Point2D point2D) {
        for (Iterator iterator = rectangles.iterator(); iterator.hasNext();) {
            Rectangle r = (Rectangle) iterator.next();
            if (r.contains(point2D)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param characterWidth    the width of the region of background to paint for each residue.
     * @param backgroundOffsetY distance from the center of the glyph to the start of the background
     */
    private static void fillBackground(GeneiousGraphics2D graphics, RenderResidueBackground state,
                                       double characterWidth, int backgroundOffsetY) {
        // A run with no fill colour paints nothing, not even its line. For example, with startX
        // 100, endX 120 and width 10, x = 95 and the width = round(125) - 95 + 1 = 31, covering
        // three residues.
        if (state.fillColor != null) {
            graphics.setColor(state.fillColor);

            final int x = (int) Math.round(state.startX - characterWidth / 2);
            final int ACTUAL_WIDTH = (int) Math.round(state.endX + characterWidth / 2) - x + 1;

            final int RECT_Y = (int) state.y - backgroundOffsetY;

            graphics.fillRect(x, RECT_Y, ACTUAL_WIDTH, backgroundOffsetY * 2 + SequenceViewerConstants.backgroundExtraHeight);

            if (state.lineColor != null) {
                graphics.setColor(state.lineColor);

                // A thick line is a filled band centred on the row's middle; thickness 3 starts
                // one pixel above it (3/2 = 1). A thin line is drawn at RECT_Y +
                // backgroundOffsetY, which equals the run's y.
                if (state.lineThickness > 1) {
                    graphics.fillRect(x, RECT_Y + backgroundOffsetY - (state.lineThickness / 2), ACTUAL_WIDTH, state.lineThickness);
                } else {
                    graphics.drawLine(x, RECT_Y + backgroundOffsetY, x + ACTUAL_WIDTH, RECT_Y + backgroundOffsetY);
                }
            }
        }
    }

    /**
     * Snapshot of the antialias setting, compared on each lookup so that a change flushes the
     * image cache.
     */
    private boolean antialias = SequenceViewerConstants.antialiasText;
    private Font cachedFont = null;
    private double fontHeight;

    /**
     * Indexed directly by the char value, so only character codes below 256 can be cached.
     */
    private ResidueImages[] residueImages = new ResidueImages[256];  // cache 8 bits only
    private int minimumY;
    private int baseline;


    /**
     * Fonts are compared by reference first. An equal but distinct Font only replaces cachedFont,
     * with no flush. Otherwise every cached image is dropped, and all renderable characters are
     * rendered once, with the colours of the current request, to measure a shared top edge and
     * baseline.
     */
    private BufferedImage getResidueImage(Font font, char character, Color background, Color foreground,
                                          double width,
                                          double height) {

        if (font != cachedFont || antialias != SequenceViewerConstants.antialiasText) {
            if (font.equals(cachedFont) && antialias == SequenceViewerConstants.antialiasText) {
                cachedFont = font;
            } else {
                antialias = SequenceViewerConstants.antialiasText;

                long startTime = System.currentTimeMillis();

                cachedFont = font;

                //flush
                for (int i = 0; i < 256; i++) {
                    residueImages[i] = null;
                }

                fontHeight = properties.getFontHeight(font);

                int highestPixel = 0;
                String residues = getRenderableCharacters();
                minimumY = Integer.MAX_VALUE;
                int nBins = 100;
                // One bin per image height, so every measured glyph must be under 100 pixels tall.
                int deptharray[] = new int[nBins];
                for (char residue : residues.toCharArray()) {
                    // A forced minimum of 0 lets each image measure its own top edge instead of
                    // having a shared one imposed.
                    ResidueImages image = new ResidueImages(font, residue, width, height, fontHeight, 0); // 0: no forced minimum Y yet

                    int h = image.getImage(background, foreground).getHeight(manager.imageObserver);
                    int y = image.getMinimumY();
                    // minimumY becomes the topmost pixel row reached by any renderable character.
                    if (y < minimumY) minimumY = y;
                    deptharray[h]++;

                    if (h > highestPixel) {
                        highestPixel = h;
                    }
                }

                // baseline becomes the most common image height, with the lowest height winning
                // ties because of the strict >. It is then halved. For example, if 30 glyphs are
                // 12 pixels tall and 10 are 16, baseline = 6, and drawResidue places each image's
                // top 6 pixels above the residue centre.
                baseline = 0;
                for (int i = 0; i < nBins; i++) {
                    if (deptharray[i] > deptharray[baseline]) {
                        baseline = i;
                    }
                }

                baseline /= 2;

                Logs.logIfSlow(startTime, 100, "calculate residue height");
            }
        }

        // Images are built lazily for each character, using the shared minimumY so that every
        // trimmed image starts at the same row and the glyphs line up.
        if (residueImages[character] == null) {
            residueImages[character] = new ResidueImages(font, character, width, height, fontHeight, minimumY);
        }


        return residueImages[character].getImage(background, foreground);
    }

    /**
     * Builds the set measured for the shared top edge: the amino-acid state codes for proteins,
     * nucleotide codes followed by amino-acid codes otherwise, and always '-'. A drawn character
     * whose top rises above this set's highest pixel makes renderImage throw.
     */
    private String getRenderableCharacters() {
        List stateList = new ArrayList();
        if (manager.isProtein()) {
            stateList.addAll(AminoAcids.getStates());
        } else {
            stateList.addAll(Nucleotides.getStates());
            stateList.addAll(AminoAcids.getStates());
        }

        StringBuilder residues = new StringBuilder();
        for (Iterator stateIterator = stateList.iterator(); stateIterator.hasNext();) {
            State state = (State) stateIterator.next();
            residues.append(state.getCode());
        }
        residues.append("-");

        String s = residues.toString();
        return s;
    }

    private void drawResidue(SequenceViewerGeneiousGraphicsImplementation graphics, boolean cache, BufferedImage canvas,
                             Font font, double x, double y, double width, double height, Color background,
                             Color foreground, char character) {
        character = Character.toUpperCase(character);
        Graphics2D graphics2D = graphics.getGraphics2D();
        // Without a Graphics2D, or with caching off, only the letter is drawn as text; its
        // background comes from the earlier fillBackground pass.
        if (graphics2D == null || cache == false) {
            graphics.setColor(foreground);
            graphics.drawStringCentred(String.valueOf(character), (int) x, (int) y);
        } else {
            final BufferedImage residueImage = getResidueImage(font, character, background, foreground, width, height);
            // Centres the image horizontally on x and puts its top at y minus the shared baseline.
            int xx = (int) Math.round(x - residueImage.getWidth(manager.imageObserver) / 2d);
            int yy = (int) Math.round(y - baseline);

            // With a canvas, the image's pixel values are written straight into its raster,
            // replacing what is there, including the image's background pixels.
            if (canvas != null) {
                WritableRaster raster = canvas
                        .getRaster();

                raster.setRect(xx, yy, residueImage
                        .getRaster());

            } else {
                // The translation is undone right after drawing, so later painting through
                // graphics2D is not shifted.
                graphics2D.translate(xx, yy);
                graphics2D.drawImage(residueImage, 0, 0, manager.imageObserver);
                graphics2D.translate(-xx, -yy);
            }
        }
    }

    /**
     * One pending background run: startX and endX are the centres of its first and last residue,
     * and active marks whether a run is open.
     */
    public static class RenderResidueBackground {
        public boolean active = false;
        public Color fillColor, lineColor;
        public double startX, endX;
        public double y;
        public int lineThickness;
    }

    /**
     * Glyph images for one character, kept in a map from background colour to a map from
     * foreground colour to image. Both levels use Color.equals for lookup.
     */
    public static class ResidueImages {
        private Map imageCache = new HashMap();
        private Font font;
        private char character;
        private double width, baseline, height;
        private int forcedMinimumY;
        private int minimumY;

        /**
         * The argument order is width, baseline, height. getResidueImage passes its height
         * argument (the caller's baseline offset) as baseline, and the font height as height.
         */
        public ResidueImages(Font font, char character, double width, double baseline, double height, int forcedMinimumY) {
            this.font = font;
            this.character = character;
            this.width = width;
            this.baseline = baseline;
            this.height = height;
            this.forcedMinimumY = forcedMinimumY;
        }

        public BufferedImage getImage(Color background, Color foreground) {

            Map foregrounds = (Map) this.imageCache.get(background);
            if (foregrounds == null) {
                foregrounds = new HashMap();
                this.imageCache.put(background, foregrounds);
            }

            BufferedImage image = (BufferedImage) foregrounds.get(foreground);

            if (image != null) {
                return image;
            }

            image = renderImage(background, foreground);
            foregrounds.put(foreground, image);

            return image;

        }

        /**
         * Draws the glyph on an oversized canvas and scans every pixel for ones differing from the
         * background to find the glyph's bounds, then redraws it into an image trimmed to those
         * bounds.
         */
        private BufferedImage renderImage(Color background, Color foreground) {
            // Exact RGB comparison in the scan needs opaque colours; a translucent colour would
            // blend, and the pixels would no longer match.
            if (background.getAlpha() != 255) {
                throw new RuntimeException("background alpha must be 255 for cached images " + background);
            }
            if (foreground.getAlpha() != 255) {
                throw new RuntimeException("foreground alpha must be 255 for cached images " + foreground);
            }

            final int ACTUAL_WIDTH = (int) Math.ceil(width) + 2;
            final int HEIGHT = (int) Math.ceil(height) + 2;

            BufferedImage image =
                    new BufferedImage(ACTUAL_WIDTH, HEIGHT,
                                      BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = (Graphics2D) image.getGraphics();
            if (SequenceViewerConstants.antialiasText) {
                graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                                          RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            }
            graphics.setFont(font);
            graphics.setColor(background);
            graphics.fillRect(0, 0, ACTUAL_WIDTH, HEIGHT);
            graphics.setColor(foreground);


            // Integer division: a height of 14.3 gives HEIGHT 17, and with a baseline of 4.6, y =
            // (int)(8 + 4.6) = 12.
            int y = (int) (HEIGHT / 2 + baseline);
            graphics.drawString(String.valueOf(character), 0, y);

            int background1 = background.getRGB();
            int foreground1 = foreground.getRGB();

            if (background1 == foreground1) {
                throw new RuntimeException("background and foreground should not be identical");
            }

            int maximumX = 0;
            int minimumX = (int) ACTUAL_WIDTH;


            int maximumY = 0;
            int minimumY = (int) HEIGHT;
            boolean foundAnyPixels = false;

            for (int x = 0; x < ACTUAL_WIDTH; x++) {
                for (int j = 0; j < HEIGHT; j++) {
                    if (image.getRGB(x, j) != background1) {
                        maximumX = Math.max(maximumX, x);
                        minimumX = Math.min(minimumX, x);
                        maximumY = Math.max(maximumY, j);
                        minimumY = Math.min(minimumY, j);
                        foundAnyPixels = true;
                    }
                }
            }


            if (!foundAnyPixels) {
                throw new RuntimeException("failed to find rendered textfor " + character + ", foreground =" + foreground + ", background =" + background);
            }


            // With a forced value, the measured top is replaced by the shared one so every image
            // shares the same top row. A glyph reaching above it throws.
            if (forcedMinimumY > 0) {
                if (minimumY < forcedMinimumY) {
                    throw new RuntimeException("residue " + character + " extends higher than the current highest residue. Is it in getRenderableCharacters()?");
                }
                minimumY = forcedMinimumY;
            }


            // A glyph touching the top, bottom or right edge of the canvas may have been clipped,
            // so these cases throw.
            if (minimumY == 0) {
                throw new RuntimeException("minimumY==0 for " + character);
            }
            if (maximumY == HEIGHT - 1) {
                throw new RuntimeException("maximumY==" + (HEIGHT - 1) + " for " + character);
            }
            if (maximumX == ACTUAL_WIDTH - 1) {
                throw new RuntimeException("maximumX==" + (ACTUAL_WIDTH - 1) + " for " + character);
            }

            // Recorded so that getMinimumY can report this glyph's top to getResidueImage's
            // measuring pass.
            this.minimumY = minimumY;

            // The glyph is redrawn shifted left by minimumX and up by minimumY. For example, y =
            // 12 and minimumY = 3 give a y_trim of 9, and a minX of 1 with a maxX of 8 gives an
            // 8-pixel-wide image.
            int y_trim = y - minimumY;
            image =
                    new BufferedImage(maximumX + 1 - minimumX, maximumY - minimumY + 1,
                                      BufferedImage.TYPE_INT_ARGB);
            graphics = (Graphics2D) image.getGraphics();
            if (SequenceViewerConstants.antialiasText) {
                graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                                          RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            }
            graphics.setFont(font);
            graphics.setColor(background);
            graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
            graphics.setColor(foreground);
            graphics.drawString(String.valueOf(character), -minimumX, y_trim);

            return image;


        }

        public int getMinimumY() {
            // 0 marks "not yet rendered". renderImage rejects a top of 0, so a valid value is
            // never 0, and this must only be called after getImage.
            if (minimumY == 0) {
                throw new RuntimeException("minimumY not initialised");
            }
            return minimumY;
        }
    }

}
