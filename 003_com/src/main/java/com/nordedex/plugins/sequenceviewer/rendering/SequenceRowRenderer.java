/*
 * Paints the sequence viewer's residue rows by turning residue ranges into horizontal pixel runs
 * that share colour, gap state, emphasis and visibility. drawSegments clamps each range to the
 * row's region between leading and trailing gaps. It then fills the range as one black block, for
 * views over 100000 residues outside codon view or filtered rows in wide codon mode, or passes it
 * to drawRow. drawRow paints the forward strand, the complement and each visible translation frame
 * through drawSplitByCodon and drawSpan. drawRuns walks residues across pixel columns and feeds
 * each column span to addRun, which merges spans into linked RenderRun records. Runs are painted
 * two steps behind the newest run, so adjustGapRun can reshape a short run and move pixels between
 * neighbours before any of them reach paintRun.
 */
package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.AlignmentSequenceStore;
import com.nordedex.plugins.sequenceviewer.AlignmentSequenceStore.Gaps;
import com.nordedex.plugins.sequenceviewer.CanvasLayout;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrame;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.util.List;

import jebl.util.MaybeBoolean;

import org.virion.jam.util.SimpleListener;

/**
 * Paints the residue rows of the sequence viewer as runs of blocks and gap lines.
 */
public class SequenceRowRenderer {

    /**
     * Supplies every setting, store, layout and selection this renderer reads; the static helpers
     * reach the same viewer through RowPaintContext.
     */
    private SequenceViewer2 viewer;

    public SequenceRowRenderer(SequenceViewer2 viewer) {
        this.viewer = viewer;
    }

    /**
     * Rows with a non-negative index are skipped unless showAllRows is set, so by default only
     * negative rows reach the painters. When selectionRanges is true, ranges on row -1 are dropped
     * while the viewer has no selection. A range lying wholly inside the leading or trailing gaps
     * ends up with maximum below minimum and paints nothing.
     */
    public void drawSegments(List<SequenceViewerRenderer.RangeRow> rowRanges, boolean selectionRanges, RenderTarget.RenderContext rowTarget) {
        // Above 100000 residues, outside codon view, every range is filled as one solid block
        // instead of being split into runs.
        boolean largeSelection = viewer.displaySettings.residueCount() > 100000 && !viewer.viewerSettings.isCodonView();
        // True in codon mode when one spacing step covers more than 500 pixels; it only takes
        // effect together with the row filter test below.
        boolean codonModeAndBig = viewer.displaySettings.isCodonMode() && viewer.displaySettings.getSpacing() * viewer.getCharWidth() > 500;
        for (SequenceViewerRenderer.RangeRow record : rowRanges) {
            int row = record.rowIndex;
            if (row >= 0 && !viewer.viewerSettings.showAllRows) {
                continue;
            }

            // Row -1 never counts as filtered out; other rows count as filtered out when the row
            // filter lacks them.
            final boolean partOfFilteredRow = row != -1 && !viewer.rowFilter.hasRow(row);
            final boolean spansConsecutively = largeSelection || (codonModeAndBig && partOfFilteredRow);
            for (SequenceViewerRenderer.ResidueRange range : record.ranges) {
                if (!selectionRanges || row != -1 || viewer.selectionState.hasSelection()) {
                    // Clamping example: range 0..50 on a row whose leading gaps length is 5 and
                    // whose trailing gaps start at 40 becomes 5..39.
                    int minimum = Math.max(range.minimum, viewer.sequenceStore.getLeadingGapsLength2(row));
                    int maximum = Math.min(range.maximum, viewer.sequenceStore.getTrailingGapsStart(row) - 1);

                    if (maximum >= minimum) {
                        if (spansConsecutively) {
                            fillResidueRange(rowTarget, row, minimum, maximum);
                        }
                        else {
                            drawRow(rowTarget, row, minimum, maximum);
                        }
                    }
                }
            }
        }
    }

    /**
     * Paints the same range in a fixed order: forward residues, then the reverse complement when
     * shown, then each visible translation frame. The complement flag must be cleared before the
     * frame loop, because drawSpan lets complement override translation, and every frame pass
     * would otherwise land on complement positions. The target's drawGrid flag is passed as the
     * context's highlight switch.
     */
    private void drawRow(RenderTarget.RenderContext rowTarget, int row, int minimum, int maximum) {
        List<Interval> intervals = viewer.intervalIndex.getRowIntervals().get(row);
        RowPaintContext context = new RowPaintContext(viewer, rowTarget, rowTarget.implementation, row, rowTarget.drawGrid, viewer.model.listener, intervals);
        drawSplitByCodon(context, minimum, maximum, Color.black);
        if (viewer.displaySettings.showComplement()) {
            context.complement = true;
            drawSplitByCodon(context, minimum, maximum, Color.black);
            context.complement = false;
        }
        // The frame is stored on the context before the visibility check; the context is discarded
        // when drawRow returns, so the frame left on it afterwards has no further effect.
        for (SequenceViewerTranslationFrame frame : SequenceViewerTranslationFrame.values()) {
            context.translationFrame = frame;
            if (viewer.displaySettings.isFrameVisible(frame)) {
                drawSplitByCodon(context, minimum, maximum, Color.black);
            }
        }
    }

    /**
     * Paints a single black rectangle from the located x of the first residue to that of the last,
     * one row height tall. It adds neither the half-residue padding nor the run splitting that
     * drawSpan applies, so gap states, colours and selection are not shown.
     */
    private void fillResidueRange(RenderTarget.RenderContext rowTarget, int row, int minimum, int maximum) {
        // we do a faster method for rendering all residues, assuming
        // that all residues are best rendered as blocks and with no
        // other overlays
        CanvasLayout.CanvasPosition position = CanvasLayout.CanvasPosition.RESIDUES;
        // Both points reuse the shared scratch objects, so minPoint and maxPoint must be read
        // before any further locate call writes into them.
        Point2D minPoint = viewer.canvasLayout.locate(row, minimum, position, scratchPointA);
        Point2D maxPoint = viewer.canvasLayout.locate(row, maximum, position, scratchPointB);
        SequenceViewerGeneiousGraphicsImplementation graphics = rowTarget.implementation;
        graphics.setColor(Color.BLACK);

        int minX = (int) minPoint.getX();
        int maxX = (int) maxPoint.getX();

        // The located y is treated as the row's centre: y 25 with row height 10 gives a top of 20,
        // so the block covers rows 20..29.
        int expectedMinY = (int) Math.round(minPoint.getY() - viewer.displaySettings.rowHeight / 2);
        //Make sure to keep expectedMaxY and expectedMinY ints so the row heights are equal
        int expectedMaxY = expectedMinY + viewer.displaySettings.rowHeight - 1;
        graphics.fillRect(minX, expectedMinY, maxX - minX, expectedMaxY - expectedMinY + 1);
    }

    /**
     * In codon view, cuts the range at codon boundaries so no span crosses one, then paints the
     * remainder; otherwise the range is painted as one span. With codonLength 3 and residues
     * 4..10, index 4 gives end 5, so 4..5 is drawn. Index 6 gives end 8, so 6..8 is drawn. Index 9
     * gives end 11, which reaches the maximum, so the loop stops and the final call draws 9..10.
     */
    private static void drawSplitByCodon(RowPaintContext context, int minResidue, int maxResidue, Color color) {
        SequenceViewer2 viewer = context.viewer;
        if (viewer.viewerSettings.isCodonView()) {
            for (int index = minResidue; index <= maxResidue; index++) {
                // end is the last residue of the codon that holds index, found from index modulo
                // codonLength.
                int end = index - (index % viewer.displaySettings.codonLength) + viewer.displaySettings.codonLength - 1;
                if (end >= maxResidue) {
                    break;
                }
                drawSpan(context, minResidue, end, color);
                minResidue = end + 1;
                // Setting index to end lets the loop's increment land on the first residue of the
                // next codon.
                index = end;
            }
        }
        drawSpan(context, minResidue, maxResidue, color);
    }

    /**
     * Chooses the layout lane for the pass, with complement taking precedence over translation. It
     * converts the first and last residues to a pixel box and hands that box to drawRuns.
     */
    private static void drawSpan(RowPaintContext context, int minResidue, int maxResidue, Color color) {
        // sort out which positions we're laying this out using
        CanvasLayout.CanvasPosition position = CanvasLayout.CanvasPosition.RESIDUES;
        if (context.translationFrame != null) {
            position = CanvasLayout.CanvasPosition.TRANSLATION_RESIDUES;
        }
        if (context.complement) {
            position = CanvasLayout.CanvasPosition.REVERSE_COMPLEMENT_RESIDUES;
        }

        SequenceViewer2 viewer = context.viewer;

        Point2D minPoint = viewer.canvasLayout.locate(context.row, minResidue, position, context.translationFrame, scratchPointA);
        Point2D maxPoint = viewer.canvasLayout.locate(context.row, maxResidue, position, context.translationFrame, scratchPointB);
        double halfWidth = viewer.displaySettings.residueWidth / 2.0;
        // The box widens by half a residue on each side of the located points: residueWidth 10
        // with located x values 105 and 135 gives minX 100 and maxX 140.
        int minX = (int) Math.round(minPoint.getX() - halfWidth);
        int maxX = (int) Math.round(maxPoint.getX() + halfWidth);
        int minY = (int) Math.round(minPoint.getY() - viewer.displaySettings.rowHeight / 2);
        int maxY = minY + viewer.displaySettings.rowHeight - 1;

        context.graphics.setColor(color);
        drawRuns(context, minX, maxX, minResidue, maxResidue, minY, maxY);
    }

    /**
     * Carries per-pass state shared by drawSpan, drawRuns, addRun and paintRun; drawRow switches
     * complement and translationFrame between passes over the same row.
     */
    private static class RowPaintContext {

        SequenceViewer2 viewer;
        private final RenderTarget.RenderContext rowTarget;
        GeneiousGraphics2D graphics;
        int row;
        private List<Interval> intervals;
        /**
         * When false, no run is ever marked as highlighted, whatever the intervals hold.
         */
        boolean highlight;
        private SimpleListener listener;

        boolean complement = false;
        SequenceViewerTranslationFrame translationFrame = null;

        public RowPaintContext(
                SequenceViewer2 viewer,
                RenderTarget.RenderContext rowTarget,
                GeneiousGraphics2D graphics,
                int row, boolean highlight, SimpleListener listener, List<Interval> intervals) {
            this.viewer = viewer;
            this.rowTarget = rowTarget;
            this.graphics = graphics;
            this.row = row;
            this.highlight = highlight;
            this.listener = listener;
            this.intervals = intervals;
        }

        /**
         * Linear scan over the row's intervals, returning true at the first interval that contains
         * the position.
         */
        public boolean containsPosition(int position) {
            int intervalCount = intervals.size();
            for (int i = 0; i < intervalCount; i++) {
                Interval interval = intervals.get(i);
                if (interval.contains(position)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Maps residues onto pixel columns and calls addRun once per column span, passing the residues
     * that fell inside that span. pixelSpacing is pixels per residue: 4 residues in a 40 pixel box
     * give 10, so each residue gets its own 10 pixel span, while 4 residues in 2 pixels give 0.5,
     * so two residues share each column.
     */
    private static void drawRuns(RowPaintContext context, int minX, int maxX, int minResidue, int maxResidue, int minY, int maxY) {
        double pixelSpacing = (double) (maxX - minX + 1) / (maxResidue - minResidue + 1);
        RenderRun pending = new RenderRun();  // incomplete run
        int startRunAt = minX;
        int startRunResidue = minResidue;
        double x = minX;
        for (int j = minResidue; j <= maxResidue; j++) {
            // Clamped to maxX so the accumulated x never yields a span beyond the box.
            int xi = Math.min((int) x, maxX);
            // Entering a new pixel column closes the span begun at startRunAt, covering the
            // residues before j.
            if (xi > startRunAt) {
                // run has ended
                pending = addRun(context, startRunAt, xi - 1, startRunResidue, j - 1, minY, maxY, pending, true);

                startRunAt = xi;
                startRunResidue = j;
            } else if (pixelSpacing < 0.1) {
                // this is a good optimisation! we totally ignore small
                // residues, as we only really care about drawing blocks
                // of contiguous residues
                int offset = (int) ((xi + 1.0 - x) / pixelSpacing);
                if (offset > 3) {
                    x += (offset - 3) * pixelSpacing;
                    j += offset - 3;
                }
            }

            x += pixelSpacing;

        }
        // this bit ensures we capture all the last run
        addRun(context, startRunAt, maxX, startRunResidue, maxResidue, minY, maxY, pending, false);

    }

    /**
     * Decides whether paintRun outlines the block ending at this run. It returns false when
     * display is suppressed or gap runs are hidden. Otherwise it returns true at the last run or
     * where the next run's gap state differs, so each outline closes one block of runs sharing a
     * gap state.
     */
    private static boolean shouldFlushRun(SequenceViewer2 viewer, RenderRun run, RenderRun nextRun) {
        if (viewer.displaySettings.isSuppressed()) {
            return false;
        }
        if (!viewer.viewerSettings.showGapRuns) {
            return false;
        }
        if (nextRun == null) {
            return true;
        }
        if (nextRun.gaps != run.gaps) {
            return true;
        }
        return false;
    }

    /**
     * A span of pixels whose residues share colour, gap state, emphasis, highlight and visibility,
     * linked back to the run before it. open marks a run that still accepts spans. startsWithGap
     * and endsWithGap record whether an unselected gap character or an unselected non-gap
     * character was seen. blockStart points at the first run of the current stretch that has the
     * same gap state.
     */
    private final static class RenderRun {

        // drawing involves first computing a run
        // some info about how to draw the run
        // then backtracking over a few runs
        // so we can decide if the run should be drawn outlined
        // and then drawing it later

        RenderRun previous;
        boolean open = false;
        boolean selected;
        AlignmentSequenceStore.Gaps gaps;
        int emphasis;
        boolean hidden;
        int startX, endX;
        public boolean startsWithGap;
        public boolean endsWithGap;
        public Color color;
        public RenderRun blockStart;

        private int length() {
            return endX - startX + 1;
        }

        /**
         * Runs of five pixels or more may give one pixel to a short all-gaps neighbour in
         * adjustGapRun.
         */
        private boolean isWide() {
            return length() >= 5;
        }
    }

    /**
     * Works out the display properties of one pixel span, extends the open run when they match,
     * and otherwise starts a new run linked to it. When a run closes, its predecessor is adjusted
     * against both neighbours and the run before that is painted. Returns the run to pass to the
     * next call; after a call with resultContinuesRun false, every run has been painted and the
     * returned run is closed.
     */
    private static RenderRun addRun(
            RowPaintContext context,
            int resultStartX,
            int resultEndX,
            int startResiduePosition,
            int endResiduePosition,
            int minY,
            int maxY,
            RenderRun run,
            boolean resultContinuesRun) {
        int row = context.row;

        Color residueColor = null;
        // Translation passes carry no residue colour, so paintRun falls back to emphasis colours
        // or black.
        if (context.translationFrame == null) {
            residueColor = context.viewer.colorScheme.colorFor(row,
                                                               startResiduePosition,
                                                               endResiduePosition,
                                                               context.viewer.sequenceStore.getCharSequence2(row));
        }

        Gaps gaps = context.viewer.sequenceStore.getGapState(row, startResiduePosition, endResiduePosition, context.listener);
        boolean hidden = false; // should draw boxes for the next and last run?
        boolean forceSelection = false;
        boolean someSelected = false;
        boolean someVisible = false;
        SequenceViewer2 viewer = context.viewer;
        // The scan covers positions from the row's selection start up to the sequence length minus
        // the selection end minus one. forceSelection stays true only if every scanned cell is
        // selected, which includes the case where the clamped range is empty. Among unselected
        // cells, a '-' sets someSelected and any other character sets someVisible. The scan stops
        // once both are set, or at the first unselected cell when the gap state is not mixed.
        if (!Gaps.UNKNOWN.equals(gaps) && viewer.model.settings.hasGapsFor(row)) {
            // check if all excluded gaps
            int visibleMinimum = Math.max(startResiduePosition, viewer.rowSelection.getSelectionStart(row));
            int visibleMaximum = Math.min(endResiduePosition, viewer.sequenceStore.getSequenceLength(row) -
                                                              viewer.rowSelection.getSelectionEnd(row) - 1);
            forceSelection = true;
            for (int i = visibleMinimum; i <= visibleMaximum; i++) {
                char ch = viewer.sequenceStore.getUpperCase(row, i);
                // The character is mapped to the strand or frame being painted before the
                // selection test and the '-' comparison.
                if (context.complement) {
                    ch = viewer.sequenceStore.getNucleotideChar(row, ch);
                }
                if (context.translationFrame != null) {
                    // if we are in translation frame mode, need to translate
                    // the selected character
                    ch = viewer.translator.getTranslatedChar(row, i, context.translationFrame, viewer.model.listener, false);
                }
                boolean selectedChar = viewer.model.settings.isSelectedCell(row, i, context.complement, context.translationFrame, ch);
                if (!selectedChar) {
                    forceSelection = false;
                    if (!gaps.isSomeGaps()) {
                        break;
                    }
                    if (ch == '-') {
                        someSelected = true;
                        if (someVisible) {
                            break;
                        }
                    } else {
                        someVisible = true;
                        if (someSelected) {
                            break;
                        }
                    }
                }
            }
        }
        // A mixed-gap span on row -1 is treated as holding both kinds of character without
        // scanning.
        if (row == -1 && gaps.isSomeGaps()) {
            someVisible = true;
            someSelected = true;
        }

        int emphasis = 0;

        // In the SelectionOrAnnotation frame, spans outside the row selection range are hidden.
        boolean forceHidden = context.translationFrame == SequenceViewerTranslationFrame.SelectionOrAnnotation
                              && !viewer.rowSelection.isPartOfRange(row, startResiduePosition, endResiduePosition);


        if (forceHidden) {
            hidden = true;
        }

        // Emphasis reaches at most two: one for a fully selected cell range or a selected range,
        // one for a selection edge inside the span.
        if (forceSelection) {
            emphasis++;
        } else if (viewer.rowSelection.isSelectedRange(row, startResiduePosition, endResiduePosition)) {
            emphasis++;
        }

        boolean selectedEdge1 = viewer.rowSelection.hasEdge(row, startResiduePosition, endResiduePosition, true);
        boolean selectedEdge2 = viewer.rowSelection.hasEdge(row, startResiduePosition, endResiduePosition, false);
        // With the complement shown, the edge found by hasEdge(..., true) counts only on the
        // complement pass and the one found by hasEdge(..., false) only on the forward pass;
        // otherwise either edge counts.
        if (viewer.displaySettings.showComplement()) {
            if ((context.complement && selectedEdge1) ||
                (!context.complement && selectedEdge2)) {
                emphasis++;
            }
        } else {
            if (selectedEdge1 || selectedEdge2) {
                emphasis++;
            }
        }

        // With highlighting on, a span containing any gaps is hidden when its first residue is
        // definitely a gap; MaybeBoolean values other than True leave it visible.
        if (viewer.highlightOptions.isEnabled()) {
            if (gaps.isAllGaps() || gaps.isSomeGaps()) {
                if (viewer.sequenceStore.maybeGapAt(row,
                                                    startResiduePosition,
                                                    viewer.model.listener) == MaybeBoolean.True) {
                    hidden = true;
                }
            }
        }

        // Highlighting needs the context's highlight flag and an interval covering either end of
        // the span; complement and translation passes never highlight.
        boolean highlightRun = context.highlight
                               && (context.containsPosition(startResiduePosition) ||
                                   context.containsPosition(endResiduePosition));

        if (context.complement || context.translationFrame != null) {
            highlightRun = false;
        }

        GeneiousGraphics2D graphics = context.graphics;

        // if we have changed any of these properties, then we need to
        // shift the way we're drawing
        if (run.open
            && (run.selected != highlightRun
                || run.gaps != gaps
                || run.emphasis != emphasis
                || run.hidden != hidden
                || !GeneralUtilities.safeEquals(run.color, residueColor))) {
            if (run.previous != null) {
                flushRun(viewer, graphics, context, run.previous, run, minY, maxY);
            }
            RenderRun nextRun = new RenderRun();
            nextRun.previous = run;
            run = nextRun;
            run.open = false; // this is a lie but means we pick up below and copy over the details.
        }

        if (!run.open) {
            run.open = true;

            run.selected = highlightRun;
            run.gaps = gaps;
            run.emphasis = emphasis;
            run.startX = resultStartX;
            run.hidden = hidden;
            run.startsWithGap = someSelected;
            run.endsWithGap = someVisible;
            run.color = residueColor;
        }

        // The flags accumulate over every span merged into the run, so a run mixing both kinds of
        // unselected character ends with both set.
        run.startsWithGap |= someSelected;
        run.endsWithGap |= someVisible;

        // override the end every single time
        run.endX = resultEndX;

        // Closing the row adjusts the predecessor against this run and paints the run before it,
        // then paints the predecessor and finally this run. The last run itself is never adjusted,
        // since adjustGapRun returns at once without a successor.
        if (!resultContinuesRun) {
            if (run.previous != null) {
                flushRun(viewer, graphics, context, run.previous, run, minY, maxY);
            }
            flushRun(viewer, graphics, context, run, null, minY, maxY);
            paintRun(graphics, context, run, minY, maxY, shouldFlushRun(viewer, run, null));
            run.open = false;
        }

        return run;
    }

    /**
     * Adjusts run against its neighbours, then paints the run before it, whose boundaries can no
     * longer change. It then unlinks that painted run's own predecessor so the chain stays short.
     * The painted run keeps its blockStart, which the next paintRun reads through run.previous.
     */
    private static void flushRun(SequenceViewer2 viewer, GeneiousGraphics2D graphics, RowPaintContext context, RenderRun run, RenderRun nextRun, int minY, int maxY) {

        adjustGapRun(run.previous, run, nextRun);
        if (run.previous != null) {
            paintRun(graphics, context, run.previous, minY, maxY, shouldFlushRun(viewer, run.previous, run));
            run.previous.previous = null;
        }
    }

    /**
     * Reshapes a run only when both neighbours exist. A run of one or two pixels with mixed gaps,
     * lying between two runs without mixed gaps, is forced to all gaps or no gaps. The choice
     * favours agreement with emphasised neighbours first, then with matching neighbours. canBeAll
     * is false only when unselected non-gaps and no unselected gaps were seen; canBeNone is false
     * only in the opposite case.
     */
    private static void adjustGapRun(RenderRun previous, RenderRun run, RenderRun nextRun) {
        if (previous == null || nextRun == null) return;

        boolean shortenAdjacent = true;

        if (run.length() <= 2 && run.gaps.isSomeGaps() && !previous.gaps.isSomeGaps() && !nextRun.gaps.isSomeGaps()) {
            // run of length 1 or 2 that's next to two runs of nogaps or allgaps

            boolean canBeAll = run.startsWithGap || !run.endsWithGap;

            boolean canBeNone = !run.startsWithGap || run.endsWithGap;

            if (run.emphasis == 0 && previous.emphasis == 0 && nextRun.emphasis > 0 && previous.gaps.isAllGaps() && canBeNone) {
                run.gaps = Gaps.NONE;
            } else if (run.emphasis == 0 && previous.emphasis == 0 && nextRun.emphasis > 0 && previous.gaps.isNoGaps() && canBeAll) {
                run.gaps = Gaps.ALL;
            } else if (run.emphasis == 0 && previous.emphasis > 0 && nextRun.emphasis == 0 && nextRun.gaps.isAllGaps() && canBeNone) {
                run.gaps = Gaps.NONE;
            } else if (run.emphasis == 0 && previous.emphasis > 0 && nextRun.emphasis == 0 && nextRun.gaps.isNoGaps() && canBeAll) {
                run.gaps = Gaps.ALL;
            } else if (run.emphasis == 0 && previous.emphasis > 0 && nextRun.emphasis > 0 && canBeAll) {
                run.gaps = Gaps.ALL;
            } else if (run.emphasis == 0 && previous.emphasis > 0 && nextRun.emphasis > 0 && canBeNone) {
                run.gaps = Gaps.NONE;
            } else if (previous.gaps.isAllGaps() && nextRun.gaps.isAllGaps() && canBeNone) {
                run.gaps = Gaps.NONE;
            } else if (previous.gaps.isNoGaps() && nextRun.gaps.isNoGaps() && canBeAll) {
                run.gaps = Gaps.ALL;
            } else {
                // we give up, the case following might fix it
                if (previous.hidden || nextRun.hidden) {
                    run.gaps = Gaps.NONE;
                    shortenAdjacent = false;
                } else if (canBeAll && !canBeNone) {
                    run.gaps = Gaps.ALL;
                    shortenAdjacent = false;
                } else if (!canBeAll && canBeNone) {
                    run.gaps = Gaps.NONE;
                    shortenAdjacent = false;
                } else {
                    shortenAdjacent = false;
                    if (previous.length() >= nextRun.length()) {
                        run.gaps = previous.gaps.isAllGaps() ? Gaps.NONE : Gaps.ALL;
                    } else {
                        run.gaps = nextRun.gaps.isAllGaps() ? Gaps.NONE : Gaps.ALL;
                    }
                }
            }
            // A forced choice that the scan contradicts gains emphasis: all gaps without any
            // unselected gap seen, or no gaps without any unselected non-gap seen.
            if (run.emphasis == 0) {
                if (run.gaps.isAllGaps() && !run.startsWithGap) {
                    run.emphasis++;
                }
                if (run.gaps.isNoGaps() && !run.endsWithGap) {
                    run.emphasis++;
                }
            }
        }
        if (!run.gaps.isAllGaps()) {
            shortenAdjacent = false;
        }

        // Example: a one-pixel run at 10 between wide runs 0..9 and 11..20 becomes 9..11, leaving
        // 0..8 and 12..20. A two-pixel run takes only one pixel, from the previous run when that
        // run is wide.
        if (shortenAdjacent) {
            // all gaps: widen the short run into its wide neighbours
            if (run.length() == 1) {
                if (previous.isWide()) {
                    previous.endX--;
                    run.startX--;
                }
                if (nextRun.isWide()) {
                    run.endX++;
                    nextRun.startX++;
                }
            } else if (run.length() == 2) {
                if (previous.isWide()) {
                    previous.endX--;
                    run.startX--;
                } else if (nextRun.isWide()) {
                    run.endX++;
                    nextRun.startX++;
                }
            }
        }
    }

    /**
     * Paints one run and, when thisOrNextFlush is set, a black outline or line reaching back to
     * the start of its same-gap block. blockStart is set before the hidden check so that later
     * runs still chain through a hidden run. Colour priority is the selection colour for
     * highlighted runs, then an emphasis fade, then the residue colour, then black.
     */
    private static void paintRun(GeneiousGraphics2D graphics, RowPaintContext context, RenderRun run, int minY, int maxY, boolean thisOrNextFlush) {
        Color color;
        // work out the start of the block of runs sharing this gap state
        run.blockStart = run.previous != null && run.previous.gaps == run.gaps ? run.previous.blockStart : run;

        if (run.hidden) {
            // hidden runs are not painted
            return;
        }

        if (run.selected) {
            color = SelectionColors.colorFor(context.viewer, context.rowTarget, false);
        } else {
            if (run.emphasis > 0) {
                color = SequenceRenderer.getFadingColor(run.emphasis);
            } else {
                color = run.color != null ? run.color : Color.BLACK;
            }
        }

        graphics.setColor(color);

        // No-gaps and unknown runs fill the whole row height; their outline starts one pixel above
        // the fill.
        if (run.gaps.isNoGaps() || run.gaps.isUnknown()) {
            graphics.fillRect(run.startX, minY, run.length(), maxY - minY + 1);
            if (thisOrNextFlush) {
                graphics.setColor(Color.BLACK);
                int startFill = run.blockStart.startX;
                SequenceRenderer.drawRectOutline(graphics, startFill, minY - 1, run.startX + run.length() - startFill, maxY - minY + 2);
            }
        } else if (run.gaps.isSomeGaps()) {
            graphics.fillRect(run.startX, minY + 1, run.length(), (maxY - minY - 1));
            if (thisOrNextFlush) {
                graphics.setColor(Color.BLACK);
                int startFill = run.blockStart.startX;
                SequenceRenderer.drawRectOutline(graphics, startFill, minY, run.startX + run.length() - startFill, maxY - minY);
            }
        } else {
            if (thisOrNextFlush) {
                graphics.setColor(Color.BLACK);
            }

            // line gaps
            int mid = (minY + maxY) / 2;
            int startFill = run.blockStart.startX;
            graphics.fillRect(startFill, mid, run.startX + run.length() - startFill, 1);
        }
    }

    /**
     * Shared out-parameters for canvasLayout.locate, one for each end of a span; being static,
     * every renderer instance and call overwrites the same two points.
     */
    private static Point2D.Double scratchPointA = new Point2D.Double();
    private static Point2D.Double scratchPointB = new Point2D.Double();
}
