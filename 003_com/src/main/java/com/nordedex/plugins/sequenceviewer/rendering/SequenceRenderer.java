/*
 * Paints the residue cells of a sequence viewer, one row range at a time. Each position whose
 * canvas point lies inside the padded clip regions gets fill and line colours from the colour
 * scheme, the selection, its highlight level and its mask state. Neighbouring cells with equal
 * colours merge into chained ColorRun objects. Painting lags two runs behind the current one, so a
 * narrow gap run can still take pixels from the runs on both sides before the older run is drawn.
 * With a large font, a second pass over the same positions draws the letters from a glyph cache.
 * Highlight levels come from the cursor, the selection edges and a comparison with the reference
 * or consensus row.
 */
package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.plugins.sequenceviewer.CanvasLayout;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;
import com.nordedex.plugins.sequenceviewer.SequenceViewerLayout;
import com.nordedex.plugins.sequenceviewer.SequenceViewerPreferences;
import com.nordedex.plugins.sequenceviewer.ViewerFlags;
import com.nordedex.plugins.sequenceviewer.colors.ColorSchemeManager;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrame;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.List;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.State;
import jebl.util.MaybeBoolean;

import unnamed.SequenceSelection2;

/**
 * Paints the residues of the sequences in the viewer.
 */
public final class SequenceRenderer {
    /**
     * Set only by the constructor. displaySettings supplies the font, column width and track
     * height. viewerState supplies sequences, selection and preferences. canvasLayout maps a row
     * and position to a canvas point. paintOptions supplies annotations and selection colours.
     */
    private SequenceViewerLayout displaySettings;
    private SequenceViewer2 viewerState;
    private CanvasLayout canvasLayout;
    private SequenceViewerRenderer paintOptions;

    public SequenceRenderer(SequenceViewer2 viewerState, SequenceViewerLayout displaySettings, CanvasLayout canvasLayout, SequenceViewerRenderer paintOptions) {
        this.displaySettings = displaySettings;
        this.viewerState = viewerState;
        this.canvasLayout = canvasLayout;
        this.paintOptions = paintOptions;
    }

    /**
     * Paints the residue backgrounds within the clip regions and, when the font is large enough, the residue letters.
     */
    public  void paintResidues(SequenceViewerGeneiousGraphicsImplementation implementation, RenderTarget.RenderContext context, BufferedImage image,
                                            List<Rectangle> clipRegions, List<SequenceViewerRenderer.RangeRow> topRanges,
                                            boolean reverseComplementArea, SequenceViewerTranslationFrame frame) {
        // Decides in drawResidue whether glyph images are blitted or the letter falls back to
        // drawString.
        boolean paintResidueTextOnCanvas = context.drawLabels;
        SequenceSelection2 sequenceSelection = viewerState.selection;
        // A translation frame selects both the translation colours and the TRANSLATION_RESIDUES
        // layout pass. Without a frame, the reverse-complement flag picks the layout pass.
        ColorSchemeManager colorScheme = frame != null ? viewerState.translationColors : viewerState.residueColors;
        CanvasLayout.CanvasPosition pass = frame != null ? CanvasLayout.CanvasPosition.TRANSLATION_RESIDUES : (reverseComplementArea ? CanvasLayout.CanvasPosition.REVERSE_COMPLEMENT_RESIDUES : CanvasLayout.CanvasPosition.RESIDUES);
        // The large-font flag splits the painting. With a large font, backgrounds come from
        // getBackgroundColorAt and a later text pass draws the letters. Otherwise zoomed-out
        // colours are used and gaps become thin lines.
        boolean largeFont = displaySettings.isLargeFont();

        Font sequenceFont = displaySettings.getSequenceFont();
        if (largeFont) {
            implementation.setFont(sequenceFont);
        }

        double colWidth = displaySettings.characterWidth;
        int rowHeight = displaySettings.trackWidth;
        //Pad around the area we draw by a column width and a track height.
        final int PADDING_VALUE = rowHeight;
        // Each clip is widened by one column on the left and right and by one track height above
        // and below. Cells whose centre falls just outside the clip are still painted. Example:
        // clip (100,50,200,40) with colWidth 8.6 and rowHeight 20 becomes (92,30,216,80).
        int padRight = (int) colWidth;
        int padTop = PADDING_VALUE;


        List<Rectangle> cRegions = new ArrayList<Rectangle>();
        for (Rectangle clip : clipRegions) {
            cRegions.add(new Rectangle((int) clip.getMinX() - padRight, (int) clip.getMinY() - padTop, (int) clip.getWidth() + 2 * padRight, (int) clip.getHeight() + 2 * padTop));
        }

        int count_containtsPoint = 0;
        int count_containsPoint_true = 0;
        int count_flushRun = 0;
        // The same point object is passed to every locate call in both passes.
        Point2D.Double loc = new Point2D.Double();
        for (SequenceViewerRenderer.RangeRow topRange : topRanges) { //rows
            int row = topRange.rowIndex;
            // Only non-negative rows obey showResidues, so the consensus row (-1) still passes
            // this check.
            if (row >= 0 && !viewerState.preferences.showResidues) {
                // if layout says we shouldn't draw residues, then don't
                continue;
            }
            int length = viewerState.sequences.getLength(row);
            for (SequenceViewerRenderer.ResidueRange r : topRange.ranges) {
                int start, end;
                start = r.minimum;
                // Clamps the range to the sequence length. For an empty sequence end becomes -1
                // and no position is visited.
                end = Math.min(r.maximum, length - 1);

                int maxPos = end;
                CharSequence sequence = viewerState.sequences.getSequence(row);
                // Selection shading applies only in the main residue area, only with the grid
                // drawn and only on a selected row.
                boolean useSelection = context.drawGrid && sequenceSelection.isRowSelected(row) && !reverseComplementArea && frame == null;
                // Row -1 is the consensus row, and it is skipped while the consensus is hidden.
                if (row == -1 && !viewerState.consensusState.isShown()) {
                    continue;
                }
                // Each row range starts a fresh, closed run, so no run chain spans two ranges.
                ColorRun lastRun = new ColorRun();
                for (int i = start; i <= maxPos; i++) { //position
                    Point2D locate = canvasLayout.locate(row, i, pass, frame, loc);
                    count_containtsPoint++;
                    if (containsPoint(cRegions, locate)) {
                        count_containsPoint_true++;


                        char residue = (char) sequence.charAt(i);
                        residue = Character.toUpperCase(residue);
                        //todo: factor out all this color stuff, it doesn't sound like it belongs in rendering

                        boolean sequenceOnReverseStrand = reverseComplementArea && !viewerState.residueColors.hasOverride();
                        if (sequenceOnReverseStrand) {
                            residue = (char) viewerState.sequences.complement(row, residue);
                        }
                        if (frame != null) {
                            // In a translation frame, the translated residue replaces the letter
                            // for every later lookup and comparison.
                            residue = (char) viewerState.translator.translatedResidue(row, i, frame, paintOptions.annotations, false);
                        }
                        char maybeColoredResidue = residue;
                        int lineThickness = 1;  //draws a 1 pixel line that represents a deletion.

                        // A masked cell paints nothing and leaves the current run untouched.
                        boolean skip = viewerState.maskOptions.isEnabled() && viewerState.sequences.getMaskState(row, i, paintOptions.annotations) == MaybeBoolean.True;
                        if (skip) {
                            continue;
                        }
                        // The level ranges from 0 to 3; see getHighlightLevel.
                        int fadingLevel = getHighlightLevel(row, i, sequenceOnReverseStrand, frame, residue);
                        // Any highlight turns the colour lookup key into '.', so the scheme's
                        // colour for '.' marks the cell. A zero character keeps its value.
                        if (fadingLevel > 0 && maybeColoredResidue > 0) {
                            //Set a '.' as this indicates a difference
                            maybeColoredResidue = '.';
                        }


                        double x = locate.getX();
                        double y = locate.getY();
                        boolean selectedInRC = reverseComplementArea || frame != null;
                        boolean selected = useSelection && viewerState.selection.isCellSelected(row, i) && !selectedInRC;

                        Color background = largeFont ? colorScheme.getBackgroundColorAt(row, i, maybeColoredResidue) : colorScheme.getZoomedOutColorAt(row, i, maybeColoredResidue);

                        // A zero character paints no background and cancels any fading.
                        if (maybeColoredResidue == 0) {
                            background = null;
                            fadingLevel = 0;
                        }

                        if (!viewerState.preferences.showColors) {
                            background = null;
                        }

                        // With a large font, a selected cell gets no background here, because the
                        // text pass paints the selection colour behind the letter. With a small
                        // font, the selection colour fills the cell directly.
                        if (selected) {
                            if (largeFont) {
                                background = null;
                            } else {
                                background = SelectionColors.getSelectionColor(viewerState, context, largeFont);
                            }
                        }

                        // The main area asks with the whole context. Reverse-complement and
                        // translation areas pass only the drawGrid and highlightSelection flags.
                        Color selectionColor = !reverseComplementArea && frame == null ? paintOptions.selectionColors.getColorAt(row, i, context) : paintOptions.selectionColors.getColorAt(row, i, context.drawGrid, context.highlightSelection);
                        Color boxColor = null;
                        // When zoomed out, a gap becomes a horizontal line over the selection
                        // colour. The line is faded when highlighted, or black when showBlackBoxes
                        // is set. A highlighted non-gap cell gets the fading colour as its fill.
                        if (!largeFont) {
                            if (residue == '-') {
                                if (fadingLevel > 0) {
                                    boxColor = getFadingColor(fadingLevel);
                                } else {
                                    boxColor = colorScheme.getZoomedOutColorAt(row, i, '-');
                                }
                                background = selectionColor;

                                if (viewerState.preferences.showBlackBoxes) {
                                    boxColor = Color.BLACK;
                                }
                            } else if (fadingLevel > 0) {
                                background = getFadingColor(fadingLevel);
                            }
                        }
                        // A selected gap line is drawn in the selection colour.
                        if (selected && boxColor != null) {
                            boxColor = SelectionColors.getSelectionColor(viewerState, context, largeFont);
                        }

                        boolean needsSpaceMarkerIfEmpty = false;
                        // Every showSpacesEvery-th position forces a run boundary. With 10,
                        // positions 0, 10 and 20 each start a new run.
                        if (viewerState.spacesEnabled) {
                            needsSpaceMarkerIfEmpty = i % viewerState.preferences.showSpacesEvery == 0;
                        }
                        // A run closes when its line or fill colour, its row y, its thickness or a
                        // spacing mark changes. The run two back is painted only now, after its
                        // successor's edges have been adjusted against the closing run.
                        if (lastRun.open && (needsSpaceMarkerIfEmpty || !GeneralUtilities.safeEquals(lastRun.lineColor, boxColor)
                                || !GeneralUtilities.safeEquals(lastRun.fillColor, background)
                                || lastRun.centerY != y || lastRun.lineThickness != lineThickness)) {
                            //start new run
                            count_flushRun++;
                            if (lastRun.previous != null) {
                                flushRun(implementation, lastRun.previous, lastRun, rowHeight);
                            }
                            ColorRun prev = lastRun;
                            lastRun = new ColorRun();
                            lastRun.previous = prev;
                            lastRun.open = false;
                        }
                        // A new run starts at the cell's rounded left edge, and endX is inclusive.
                        // With colWidth 10 and a centre of 45, startX is 40. A preceding run on
                        // the same row that ended at 40 drops to 39, so the two runs do not
                        // overlap by a pixel.
                        if (!lastRun.open) {
                            lastRun.open = true;
                            lastRun.fillColor = background;
                            lastRun.lineColor = boxColor;
                            lastRun.centerY = y;
                            lastRun.startX = (int) Math.round(x - colWidth / 2);
                            if (lastRun.previous != null && lastRun.previous.endX == lastRun.startX && lastRun.previous.centerY == lastRun.centerY) {
                                lastRun.previous.endX--;
                            }
                            lastRun.lineThickness = lineThickness;
                            lastRun.isGap = residue == '-';
                            lastRun.gapRun = residue == '-';
                            // Points to the first run of the current stretch of runs with the same
                            // gap kind on the same row. The outline uses it to span the whole
                            // stretch.
                            lastRun.leftmostRun = lastRun.previous != null && lastRun.previous.gapRun == lastRun.gapRun && lastRun.previous.centerY == lastRun.centerY ? lastRun.previous.leftmostRun : lastRun;
                        }
                        // Extends the run to the current cell's right edge, never below startX.
                        lastRun.endX = Math.max((int) Math.round(x + colWidth / 2), lastRun.startX);
                    }
                }

                //store last one...
                if (lastRun.previous != null) {
                    // At the end of a range the remaining chain is drained in order: first the run
                    // two back, then the run before the last one. The last run is painted last,
                    // with an outline if it ends a non-gap stretch.
                    flushRun(implementation, lastRun.previous, lastRun, rowHeight);
                }
                if (lastRun.open) {
                    count_flushRun++;
                    flushRun(implementation, lastRun, null, rowHeight);
                    {
                        lastRun.open = false;
                        paintRun(implementation, lastRun, rowHeight, needsBorder(lastRun, null));
                    }
                }
                // Letters are drawn after every background of the range is painted, so later fills
                // cannot cover earlier letters.
                if (largeFont) { //draw text
                    for (int i = start; i <= maxPos; i++) {
                        Point2D locate = canvasLayout.locate(row, i, pass, frame, loc);
                        if (containsPoint(cRegions, locate)) {
                            char residue = (char) sequence.charAt(i);
                            residue = Character.toUpperCase(residue);
                            // residueForPrefs is the colour lookup key. On the reverse strand it
                            // follows the complement only without a colour override. In a frame it
                            // is the translated residue, requested here with the final flag set to
                            // true.
                            char residueForPrefs = residue;
                            if (reverseComplementArea) {
                                residue = (char) viewerState.sequences.complement(row, residue);
                                if (!viewerState.residueColors.hasOverride()) {
                                    residueForPrefs = residue;
                                }
                            }
                            if (frame != null) {
                                residue = (char) viewerState.translator.translatedResidue(row, i, frame, paintOptions.annotations, true);
                                residueForPrefs = residue;
                            }

                            // A zero character draws no letter.
                            if (residue == 0) {
                                continue;
                            }
                            boolean hasMask = viewerState.maskOptions.isEnabled() && viewerState.sequences.getMaskState(row, i, paintOptions.annotations) == MaybeBoolean.True;

                            if (hasMask) {
                                continue;
                            }

                            double x = locate.getX();
                            double y = locate.getY();
                            boolean selectedInRC = reverseComplementArea || frame != null;
                            boolean selected = useSelection && viewerState.selection.isCellSelected(row, i) && !selectedInRC;
                            Color foreground1;
                            char colorUsedAsLookupKey = residueForPrefs;
                            int fadingLevel = getHighlightLevel(row, i, reverseComplementArea, frame, residue);
                            // A highlighted letter uses the fading colour, and its background is
                            // looked up under '.'.
                            if (fadingLevel > 0) {
                                colorUsedAsLookupKey = '.';
                                foreground1 = getFadingColor(fadingLevel);
                            } else {
                                foreground1 = colorScheme.getForegroundColorAt(row, i, residueForPrefs);
                            }
                            if (!viewerState.preferences.showColors) {
                                foreground1 = Color.BLACK;
                            }
                            // Where the scheme has a background for the residue, a highlighted
                            // letter is darkened instead. Level 1 gives DARK_GREY; level 2 gives
                            // getFadingColor(1), which is PALE_GREY.
                            Color bgAtThisPos = colorScheme.getBackgroundColorAt(row, i, residueForPrefs);
                            if (bgAtThisPos != null) {
                                if (fadingLevel > 0) {
                                    if (fadingLevel == 1) {
                                        foreground1 = DARK_GREY;
                                    } else {
                                        foreground1 = getFadingColor(fadingLevel - 1);
                                    }
                                }
                            }
                            if (selected) {
                                foreground1 = SelectionColors.getSelectionColor(viewerState, context, largeFont);
                            }
                            // Falls back to black when the scheme gives no foreground.
                            if (foreground1 == null) {
                                foreground1 = Color.BLACK;
                            }
                            Color bgForPrefs = colorScheme.getBackgroundColorAt(row, i, colorUsedAsLookupKey);
                            if (!viewerState.preferences.showColors) {
                                bgForPrefs = null;
                            }
                            if (selected) {
                                bgForPrefs = null; //don't override selection
                            }
                            //use selection colour if the others would have left this at null
                            Color bg = bgForPrefs == null ? (selectedInRC ?
                                    paintOptions.selectionColors.getColorAt(row, i, context.drawGrid, context.highlightSelection)
                                    : paintOptions.selectionColors.getColorAt(row, i, context))
                                    : bgForPrefs;
                            // bg is the scheme background, or the selection colour when
                            // preferences or selection cleared it. A letter in its own background
                            // colour would be invisible, so equal colours throw with a message
                            // listing the selection, residue, colours, scheme and lookup results.
                            if (bg.equals(foreground1)) {
                                String badMessage = "selected=" + selected + " residue =" + residue + " background =" + bg
                                        + " foreground =" + foreground1;
                                String cscheme = colorScheme.getSchemeName();
                                badMessage += " scheme=" + cscheme + " reverse=" + reverseComplementArea + " translationFrame=" + frame;
                                String fglookup = colorUsedAsLookupKey + " real fg=" + colorScheme.getForegroundColorAt(row, i, colorUsedAsLookupKey);
                                badMessage += " fglookup=" + fglookup + " real bg=" + colorScheme.getBackgroundColorAt(row, i, colorUsedAsLookupKey);
                                throw new RuntimeException(badMessage);
                            }

                            // Integer.MAX_VALUE is passed as the fontSize handed to GlyphCache.
                            drawResidue(implementation, paintResidueTextOnCanvas, image, sequenceFont, x, y, bg, foreground1, residue,  Integer.MAX_VALUE);
                        }
                    }
                }


            }
        }

    }

    /**
     * Adds one for each of three conditions: the cursor is at the cell, the cell is a selection
     * edge, and the cell is difference-highlighted. With one-sided highlighting, only the end edge
     * counts on the forward strand and only the start edge on the reverse strand. A cursor cell on
     * a forward end edge that also differs scores 3.
     */
    int getHighlightLevel(int row, int i, boolean sequenceOnReverseStrand, SequenceViewerTranslationFrame frame, char residue) {
        int fadingLevel = 0;
        if (viewerState.selectionCursor.isCursorAt(row, i)) fadingLevel++;

        boolean startHit = viewerState.selectionCursor.isEdge(row, i, true);
        boolean endHit = viewerState.selectionCursor.isEdge(row, i, false);
        if (viewerState.highlightState.isOneSided()) {
            if ((sequenceOnReverseStrand && startHit) || (!sequenceOnReverseStrand && endHit)) {
                fadingLevel++;
            }
        } else {
            if (startHit || endHit) {
                fadingLevel++;
            }
        }

        boolean localHighlight = isSelectionHighlighted(row, i, sequenceOnReverseStrand, frame, residue);
        if (localHighlight) fadingLevel++;
        return fadingLevel;
    }


    private static final Color LIGHT_GREY = new Color(192, 192, 192);
    private static final Color PALE_GREY = new Color(222, 222, 222);
    private static final Color DARK_GREY = new Color(102, 102, 102);

    /**
     * Any level from 1 upward gives PALE_GREY. Levels of 0 or less throw, so every caller first
     * checks that the level is above 0.
     */
    static Color getFadingColor(int fadingLevel) {
        if (fadingLevel <= 0) {
            throw new IllegalArgumentException("Should only call getFadingColor on fadingLevel>=1");
        } else {
            return PALE_GREY;
        }
    }

    /**
     * Returns the reference row index when comparing to the reference is enabled. Otherwise it
     * returns -1, the consensus row.
     */
    public int getSelectedIndex() {
        return viewerState.preferences.getHighlightComparedToReference() ? viewerState.referenceSelection.getIndex() : -1;
    }

    /**
     * A row is compared unless it is the comparison row itself. Comparing against the consensus
     * needs the consensus shown, and highlighting must be on in every case.
     */
    public boolean isRowSelectable(int row) {
        int selectedIndex = getSelectedIndex();
        if (row == selectedIndex) {
            return false;
        } else if (selectedIndex == -1) {
            if (!viewerState.consensusState.isShown()) {
                return false;
            }
        }
        if (!viewerState.highlightState.isHighlighted()) {
            return false;
        }
        return true;
    }

    /**
     * Fetches the comparison row's residue in the same column, complementing it on the reverse
     * strand and translating it in a frame. When the two rows read the column in different frames,
     * '#' stands in, so the residues cannot be equal. A cell is highlighted when the pair fails
     * the highlight preference and the cell is not masked.
     */
    boolean isSelectionHighlighted(int row, int i, boolean sequenceOnReverseStrand, SequenceViewerTranslationFrame frame, char residue) {
        if (!isRowSelectable(row)) {
            return false;
        }
        int selectedIndex = getSelectedIndex();
        char selectedResidue = (char) viewerState.sequences.getResidue(selectedIndex, i);
        if (sequenceOnReverseStrand) {
            selectedResidue = (char) viewerState.sequences.complement(selectedIndex, selectedResidue);
        }
        if (frame != null) {
            int localFrame = viewerState.translator.frameAt(row, i, frame, paintOptions.annotations);
            int selectedFrame = viewerState.translator.frameAt(selectedIndex, i, frame, paintOptions.annotations);
            if (localFrame != selectedFrame) {
                selectedResidue = '#'; //frames don't match, so selected residue doesn't either...
            } else {
                selectedResidue = (char) viewerState.translator.translatedResidue(selectedIndex, i, frame, paintOptions.annotations, false);
            }
        }
        boolean localHighlight = !matchesHighlight(selectedResidue, residue, viewerState.isNucleotide() && frame == null) && !(viewerState.sequences.getMaskState(row, i, paintOptions.annotations) == MaybeBoolean.True);
        return localHighlight;
    }

    /**
     * Compares a residue with the residue of the selected sequence according to the highlight preference.
     *
     * @param selected character of the selected sequence
     * @param query    character being drawn
     * @param isDNA    true if the residues are nucleotides
     * @return true if the pair matches the highlight preference
     */
    public boolean matchesHighlight(char selected, char query, boolean isDNA) {
        // For DNA, U becomes T on both sides, so RNA and DNA residues compare alike.
        if (isDNA) {
            if (selected == 'U') {
                selected = 'T';
            }
            if (query == 'U') {
                query = 'T';
            }
        }
        SequenceViewerPreferences.HighlightWhat option = viewerState.preferences.highlightWhat;
        // For Ambiguities, a character jebl does not recognise counts as a match. Transitions and
        // Transversions always fail for protein.
        switch (option) {
            case Agreements:
                return selected == query;
            case Disagreements:
                return selected != query;
            case Gaps:
                return query == '-';
            case Ambiguities: {
                if (isDNA) {
                    NucleotideState state = Nucleotides.getState(query);
                    if (state == null) return true;
                    return state.isAmbiguous() && !state.isGap();
                } else {
                    AminoAcidState state = AminoAcids.getState(query);
                    if (state == null) {
                        return true;
                    }
                    return state.isAmbiguous() && !state.isGap();
                }
            }
            case Transitions: {
                return isDNA && Nucleotides.isPossibleTransition(selected, query);
            }
            case Transversions: {
                return isDNA && Nucleotides.isPossibleTransversion(selected, query);
            }

        }
        // Reached only for a preference value with no case above.
        throw new IllegalStateException("Unknown highlight preferences: " + viewerState.preferences.highlightWhat);
    }




    /**
     * Returns true if any padded clip holds the point; an empty list paints nothing.
     */
    private boolean containsPoint(List<Rectangle> cRegions, Point2D locate) {
        for (Rectangle clipRegion : cRegions) {
            if (clipRegion.contains(locate)) {
                return true;
            }
        }
        return false;
    }



    /**
     * Holds data about a current run that is being accumulated for making a bigger rectangle.
     */
    final static class ColorRun {
        /**
         * The link to the earlier run. paintRun clears it, so a chain never holds more than three
         * live runs.
         */
        ColorRun previous;

        boolean open = false;
        Color fillColor;
        Color lineColor;
        /**
         * startX and endX are inclusive pixel columns.
         */
        int startX;
        int endX;
        /**
         * Both gap flags are set together. gapRun drives borders and leftmostRun, while isGap
         * drives edge adjustment.
         */
        boolean gapRun;
        ColorRun leftmostRun;
        double centerY;
        int lineThickness;
        public boolean isGap;

        /**
         * Returns the inclusive number of pixels for this run
         * @return endX-startX+1
         */
        public int getWidth() {
            return endX - startX + 1;
        }

        /**
         * For example, startX 40 and endX 44 give width 5, which counts as wide.
         */
        public boolean isWide() {
            return getWidth() >= 5; //at least 5 pixels wide to move the gaps
        }
    }


    /**
     * Adjusts prev's edges against both of its neighbours, then paints the run before prev and
     * drops the link to it. The border check looks at that run's successor.
     */
    private void flushRun(GeneiousGraphics2D implementation, ColorRun prev, ColorRun current, int trackHeight) {
        adjustRunEdges(prev.previous, prev, current);

        if (prev.previous != null) {
            paintRun(implementation, prev.previous, trackHeight, needsBorder(prev.previous, prev));
            prev.previous.previous = null;
        }
    }

    /**
     * Outlines only non-gap runs that end a stretch: the last run, a run followed by another row,
     * or a run followed by a gap. Disabled highlighting or showBlackBoxes off means no outline.
     */
    private boolean needsBorder(ColorRun lastRun, ColorRun lastLastRun) {
        if (viewerState.highlightState.isDisabled()) {
            return false;
        }
        if (!viewerState.preferences.showBlackBoxes) {
            return false;
        }

        if (lastRun.gapRun) {
            return false;
        }
        if (lastLastRun == null) {
            return true;
        }
        if (lastLastRun.centerY != lastRun.centerY) {
            return true;
        }
        if (lastLastRun.gapRun != lastRun.gapRun) {
            return true;
        }
        return false;
    }

    /**
     * Moves the edges of a narrow gap run by a pixel into wide neighbouring runs, so that narrow gaps stay visible.
     *
     * @param previous run before the gap
     * @param curr     run that may be a gap
     * @param next     run after the gap
     */
    private static void adjustRunEdges(ColorRun previous, ColorRun curr, ColorRun next) {
        // Example: a one-pixel gap at 50..50 between wide runs 40..49 and 51..60 becomes 49..51,
        // and the runs become 40..48 and 52..60. A two-pixel gap grows by one pixel only, taken
        // from the previous run first.
        if (previous == null || next == null) {
            return;
        }

        if (curr.isGap) {
            if (curr.getWidth() == 1) {
                if (previous.isWide()) {
                    previous.endX--;
                    curr.startX--;
                }
                if (next.isWide()) {
                    curr.endX++;
                    next.startX++;
                }
            } else if (curr.getWidth() == 2) {
                if (previous.isWide()) {
                    previous.endX--;
                    curr.startX--;
                } else if (next.isWide()) {
                    curr.endX++;
                    next.startX++;
                }
            }
        }
    }

    /**
     * Note this method has a side effect on the run.
     *
     * @param run     to paint
     * @param outline true if we draw bounding around the run
     */
    private static void paintRun(GeneiousGraphics2D implementation, ColorRun run, int trackHeight, boolean outline) {
        // The fill covers the whole track. The line sits at the track's vertical centre. With
        // trackHeight 20 and centerY 100, startY is 90 and a one-pixel line is at 100, while a
        // three-pixel line covers 99..101.
        run.previous = null;
        if (run.fillColor != null || run.lineColor != null) {
            int startX = run.startX;
            int width = run.getWidth();
            int startY = (int) run.centerY - trackHeight / 2;
            if (run.fillColor != null) {
                implementation.setColor(run.fillColor);
                implementation.fillRect(startX, startY, width, trackHeight);
            }
            if (run.lineColor != null) {
                implementation.setColor(run.lineColor);
                if (run.lineThickness > 1) {

                    implementation.fillRect(startX, startY + trackHeight / 2 - run.lineThickness / 2, width, run.lineThickness);
                } else {
                    implementation.fillRect(startX, startY + trackHeight / 2, width, 1);
                }
            }

        }


        // The outline runs from the stretch's first run to this run's end. It starts one pixel
        // above the track and is trackHeight+1 high.
        if (outline) {
            int xStart = run.leftmostRun.startX;
            int width = run.endX - xStart;
            int yStart = (int) run.centerY - trackHeight / 2;
            implementation.setColor(Color.BLACK);
            drawRectOutline(implementation, xStart, yStart - 1, width, trackHeight + 1);
        }
    }

    /**
     * Draws four one-pixel rectangles covering columns xStart..xStart+width and rows
     * yStart..yStart+height inclusive. The +1 on the horizontal edges closes the corner pixel.
     */
    public static void drawRectOutline(GeneiousGraphics2D implementation, int xStart, int yStart, int width, int height) {
        //top and bottom
        implementation.fillRect(xStart, yStart, width + 1, 1);
        implementation.fillRect(xStart, yStart + height, width + 1, 1);
        //right and left
        implementation.fillRect(xStart, yStart, 1, height);
        implementation.fillRect(xStart + width, yStart, 1, height);

    }

    /**
     * Built on first use and then kept for the life of this renderer.
     */
    private String alphabetCache = null;

    private GlyphCache glyphCache;

    /**
     * Protein viewers use the amino-acid codes alone. Other viewers use the nucleotide codes plus
     * the amino-acid codes, and '-' and 'U' are always appended.
     */
    private String getAlphabet() {
        if (alphabetCache != null) {
            return alphabetCache;
        }
        List<State> states = new ArrayList<State>();
        if (viewerState.isProtein()) {
            states.addAll(AminoAcids.getStates());
        } else {
            states.addAll(Nucleotides.getStates());
            states.addAll(AminoAcids.getStates());
        }
        StringBuilder filter = new StringBuilder();
        for (State s : states) {
            filter.append(s.getCode());
        }
        filter.append("-");
        filter.append("U");
        alphabetCache = filter.toString();
        return alphabetCache;
    }

    private void drawResidue(SequenceViewerGeneiousGraphicsImplementation implementation, boolean paintResidueTextOnCanvas, BufferedImage image,
                             Font sequenceFont, double centerX, double baselineY, Color backgroundColor,
                             Color foregroundColor, char residue, int fontSize) {

        residue = Character.toUpperCase(residue);

        // The cache is rebuilt when it is missing, when the antialias flag from ViewerFlags
        // differs or when the font changes.
        boolean antialias = ViewerFlags.isDefault;
        if (glyphCache == null ||
                glyphCache.isAntialiased() != antialias
                || !glyphCache.matchesFont(sequenceFont)) {
            glyphCache = new GlyphCache(sequenceFont, antialias, getAlphabet(), fontSize);
        }

        Graphics2D canvas = implementation.getGraphics();
        BufferedImage drawing = glyphCache.getGlyph(residue, foregroundColor, backgroundColor);

        // The glyph is centred on centerX, and its top is placed from the cached baseline. With an
        // image, the raster pixels are replaced directly. Otherwise drawImage runs, and the
        // translation is undone afterwards. Without a canvas or labels, drawString uses the cache
        // offsets.
        if (canvas != null && paintResidueTextOnCanvas) {
            int leftEdge = (int) Math.round(centerX - drawing.getWidth(viewerState.imageObserver) / 2.0);
            int topEdge = (int) Math.round(baselineY - glyphCache.getBaseline(residue));


            if (image != null) {
                WritableRaster raster = image.getRaster();
                Raster colorCached = drawing.getRaster();
                raster.setRect(leftEdge, topEdge, colorCached);
            } else {
                canvas.translate(leftEdge, topEdge);
                canvas.drawImage(drawing, 0, 0, viewerState.imageObserver);
                canvas.translate(-leftEdge, -topEdge);
            }


        } else {
            implementation.setColor(foregroundColor);
            double x = centerX + glyphCache.getLeftOffset(residue);
            double y = baselineY + glyphCache.getTopOffset(residue);
            implementation.drawString(String.valueOf(residue), (int) x, (int) y);
        }
    }

}
