/*
 * Paints the residue strip of each sequence row onto the viewer canvas, either as one flat block
 * per row or as pixel-wide segments whose shape shows whether the residues under them are gaps,
 * bases or a mix. paint walks row segments and visible ranges, paintRange clips them to the
 * sequence or annotation extent, and paintSegments repeats paintSpan for the forward lane, the
 * reverse complement and each visible translation frame. paintSpan and paintRun map residue ranges
 * to pixel columns, and paintSegmentRuns groups residues by pixel. appendSegment keeps recent
 * segments in a backward-linked chain and draws each one only after mergeSegments has adjusted the
 * segment following it. The static leftPoint and rightPoint buffers are shared by every instance.
 */
package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerLocations;
import com.nordedex.plugins.sequenceviewer.SequenceViewerLocations.CanvasPosition;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.SequenceViewerResidues.Gaps;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationPosition;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerPainter.PaintParameters;
import com.nordedex.plugins.sequenceviewer.selection.IntervalIndex;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrame;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.util.List;

import jebl.util.MaybeBoolean;

import org.virion.jam.util.SimpleListener;

public class ResidueRenderer
{
    /**
     * Supplies layout, colours, residues, annotations and selection state for every paint call; it
     * is the only state each renderer stores.
     */
    private SequenceViewerManager view;

    public ResidueRenderer(SequenceViewerManager view)
    {
        this.view = view;
    }

    /**
     * Read from user preferences once per renderer, with 500 passed as the fallback argument;
     * paint compares it against row height times sequence count to decide when unselected rows
     * become flat blocks.
     */
    public final int maxHighlightSequences=
    
        UserEditablePreferences.getIntSettingIfNotPresent("contigView.maximumVisibleSequencesForHighlighting", 500);

    /**
     * Paints each row's visible ranges at the ordinary offset and, for sequences longer than the
     * display maximum, a second time shifted by that window. The three flags are computed once
     * before the loop because they depend only on view-wide state.
     */
    public void paint(List<SequenceViewerCanvasPainter.SequenceRowSegments> rowSegments,
                      boolean isMainResiduePaint, SequenceViewerPainter.PaintParameters parameters)
    {
        // More than 100000 residues makes appendSegment skip gap lookups (gapsUnknown) and may
        // force flat blocks.
        boolean isLargeSequence=view.layout.getResidueCount()>100000;
        boolean forceGaps=isLargeSequence&&!view.controls.highlightOptions.enabled.getValue()&&!view.colors.getPalette().isInverted();
        boolean limitSequencesTo500=view.layout.isWrapped()&&view.layout.getRowHeight()*view.getSequenceCount()>maxHighlightSequences;

        for (SequenceViewerCanvasPainter.SequenceRowSegments rowSegment : rowSegments)
        {
            int sequenceIndex=rowSegment.sequenceIndex;

            // While the layout is collapsed, only rows with a negative index such as -1 are drawn.
            if (sequenceIndex>=0&&view.layout.isCollapsed())
                continue;

            boolean selected;
            // Index -1 and reference sequences count as selected, so they keep full residue detail
            // even when the limit below applies.
            if(sequenceIndex==-1||view.referenceSequence.contains(sequenceIndex))
                selected=true;
            else selected=false;

            // Example: with wrapping on, row height 20 and 30 sequences, 600 exceeds a limit of
            // 500, so every row that is not selected is painted as a block.
            boolean allGaps=forceGaps||(limitSequencesTo500&&!selected);

            for (SequenceViewerCanvasPainter.VisibleRange visibleRange : rowSegment.ranges)
            {
                int rowLeftRes=visibleRange.start, rowRightRes=visibleRange.end;
                if (isMainResiduePaint&&sequenceIndex==-1&&!view.consensus.isVisible())
                    continue;  // consensus row not visible

                // Offset 0 paints the range as is; paintRange clips it to the sequence extent.
                paintRange(parameters, sequenceIndex, allGaps, isLargeSequence, rowLeftRes, rowRightRes, 0);
                int windowSize=view.getDisplayMaxLength();
                // Example: display maximum 1000 and a 2500 residue sequence; the second pass clips
                // to residues up to 1499, and paintRun adds 1000 back, so residues 1000 to 2499
                // are drawn in the same columns as the first window.
                if (windowSize>0&&sequenceIndex>=0&&view.residues.getLength(sequenceIndex)>windowSize)
                    paintRange(parameters, sequenceIndex, allGaps, isLargeSequence, rowLeftRes, rowRightRes, windowSize);

                // Runs after the ranges so the row painter's output lands on top of the residue
                // strip just drawn.
                if(view.layout.isRowDirty(sequenceIndex)){
                    view.rowPainter.paintRow(sequenceIndex, parameters.graphicsImplementation, true);
                }

            }
        }
    }

    /**
     * Clips [rowLeftRes, rowRightRes] to the residues the sequence covers, shifted left by
     * windowSize. When the row is forced to blocks or has annotations counted at its start or end,
     * the annotation extent replaces the residue extent at that edge.
     */
    private void paintRange(SequenceViewerPainter.PaintParameters parameters, int sequenceIndex, boolean allGaps,
                            boolean isLargeSequence, int rowLeftRes, int rowRightRes, int windowSize)
    {
        int sequenceStart=view.residues.getStartOffset(sequenceIndex);
        if (allGaps||view.annotations.countInRange(sequenceIndex, sequenceStart, false)>0)
            sequenceStart=view.annotations.getFirstStart(sequenceIndex);
        // Subtracting windowSize maps residues of a later window onto the columns of the first;
        // with windowSize 0 this is a plain clip.
        int left=Math.max(rowLeftRes, sequenceStart-windowSize);
        // Inclusive end index, hence the minus one; the annotation end gets the same minus one.
        int sequenceEnd = view.residues.getLength(sequenceIndex)-1;
        if (allGaps||view.annotations.countInRange(sequenceIndex, sequenceEnd, false)>0)
            sequenceEnd=view.annotations.getLastEnd(sequenceIndex)-1;
        int right=Math.min(rowRightRes, sequenceEnd-windowSize);
        // An empty clip, such as a row range lying wholly past the sequence end, draws nothing.
        if (right>=left)
        {
            if (allGaps)
            {
                fillResidueBlock(parameters, sequenceIndex, left, right);
            }
             else
            {
                paintSegments(parameters, sequenceIndex, left, right, windowSize, isLargeSequence);
            }
        }
    }

    // this simply fills in the entire residue block with the color of the sequence without painting any individual
    // residues.  It is used when we have a lot of residues to paint
    private void fillResidueBlock(PaintParameters parameters, int sequenceIndex, int left, int right)
    {
        SequenceViewerLocations.CanvasPosition residueLocation= SequenceViewerLocations.CanvasPosition.RESIDUES;
        // Centre points of the first and last residue of the clipped range in the plain residue
        // lane.
        Point2D leftPos= view.locations.getPositionAt(sequenceIndex, left, residueLocation, leftPoint);
        Point2D rightPos= view.locations.getPositionAt(sequenceIndex, right, residueLocation, rightPoint);
        SequenceViewerGeneiousGraphicsImplementation g= parameters.graphicsImplementation;
        g.setColor(view.colors.getColor(sequenceIndex, false));

        int left1 = (int)leftPos.getX();
        int right1 = (int)rightPos.getX();
        // The block is centred vertically on the residue row and spans lineHeight pixels, yMin to
        // yMax inclusive.
        int yMin=(int)Math.round(leftPos.getY()-view.layout.lineHeight/2);
        int yMax=yMin+view.layout.lineHeight-1;

        // Width is measured between residue centres, and a one-residue range gives 0, so it is
        // raised to 1 to keep the block visible.
        int width = right1 - left1;
        if (width < 1)
            width = 1;

        g.fillRect(left1, yMin, width, yMax - yMin + 1);
    }

    /**
     * Builds one PaintContext for the row and reuses it for every pass, changing its reverse and
     * translationFrame fields so paintRun and appendSegment pick the matching lane and character
     * source. The selection interval index is fetched once, up to the row's last residue.
     */
    private void paintSegments(PaintParameters parameters, int sequenceIndex, int left, int right, int windowSize, boolean isLargeSequence)
    {
        int lastResidue = view.residues.getLastResidue(sequenceIndex);
        IntervalIndex selectedIntervalIndex = view.selectionManager.getSelections().getIntervalIndex(sequenceIndex, lastResidue);
        // renderSelection becomes highlightEnabled and isLargeSequence becomes gapsUnknown, so
        // large sequences skip gap queries in appendSegment.
        PaintContext paintContext = new PaintContext(view, parameters, parameters.graphicsImplementation,
                                                     sequenceIndex,
                                                     parameters.renderSelection, view.painterState.listener,
                                                     selectedIntervalIndex, isLargeSequence);
        if (view.controls.annotationOptions.isEnabled())
            paintSpan(paintContext, left, right, windowSize);

        if (view.layout.hasReverseComplement())
        {
            // reverse must be cleared again before the translation passes, because paintRun tests
            // reverse after translationFrame and reverse would win.
            paintContext.reverse = true;
            paintSpan(paintContext, left, right, windowSize);
            paintContext.reverse = false;
        }

        // Rows that are not visible still get their forward and reverse strips but no translation
        // frames.
        if (!view.layout.isRowVisible(sequenceIndex)) return;

        for (SequenceViewerTranslationFrame frame : SequenceViewerTranslationFrame.values())
        {
            // The frame is set on the context before the visibility test and remains set after the
            // loop ends.
            paintContext.translationFrame = frame;
            if (view.layout.isFrameVisible(frame))
                paintSpan(paintContext, left, right, windowSize);
        }
    }

    /**
     * Per-row state shared by the span, run and segment painters during one paintSegments call;
     * reverse and translationFrame select which lane is being drawn.
     */
    private static class PaintContext
    {
        SequenceViewerManager view;
        private final PaintParameters parameters;
        GeneiousGraphics2D graphics;
        int sequenceIndex;
        private IntervalIndex selection;
        /**
         * True for sequences over 100000 residues; appendSegment then uses Gaps.UNKNOWN instead of
         * querying the residues.
         */
        private final boolean gapsUnknown;
        /**
         * Comes from parameters.renderSelection and gates the isSelected checks in appendSegment.
         */
        boolean highlightEnabled;
        private SimpleListener listener;

        /**
         * The defaults mean the forward nucleotide lane; paintSegments sets these for reverse
         * complement and translation passes.
         */
        boolean reverse = false;
        SequenceViewerTranslationFrame translationFrame = null;

        public PaintContext(SequenceViewerManager view, PaintParameters parameters, GeneiousGraphics2D graphics,
                            int sequenceIndex, boolean highlightEnabled, SimpleListener listener,
                            IntervalIndex selection, boolean gapsUnknown)
        {
            this.view = view;
            this.parameters = parameters;
            this.graphics = graphics;
            this.sequenceIndex = sequenceIndex;
            this.highlightEnabled = highlightEnabled;
            this.listener = listener;
            this.selection = selection;
            this.gapsUnknown = gapsUnknown;
        }

        /**
         * Delegates to the interval index fetched for this row; it is dereferenced directly, so
         * the context must be given one.
         */
        public boolean isSelected(int residue)
        {
            return selection.containsPosition(residue);
        }
    }

    /**
     * With highlighting on, cuts [left, right] at block boundaries so no run crosses a block.
     * Example: blockSize 10, left 3, right 25 gives paintRun calls for 3 to 9, 10 to 19, and after
     * the loop 20 to 25. With highlighting off, one run covers the whole span.
     */
    private static void paintSpan(PaintContext paintContext, int left, int right, int leftOffset)
    {
        int rightSide;
        SequenceViewerManager view = paintContext.view;
        if (view.controls.highlightOptions.enabled.getValue())
            for (int pos = left; pos <= right;)
            {
                // Last residue of the block containing pos; once it reaches right, the remaining
                // piece is painted by the call after the loop.
                rightSide = pos-pos%view.layout.blockSize+view.layout.blockSize-1;
                if (rightSide>=right)
                    break;
                paintRun(paintContext, left, rightSide, leftOffset);
                left=rightSide+1;
                pos=rightSide+1;
            }
        paintRun(paintContext, left, right, leftOffset);
    }

    /**
     * Converts a residue range into inclusive pixel columns in the lane chosen by the context,
     * then hands both ranges to paintSegmentRuns.
     */
    private static void paintRun(PaintContext paintContext, int left, int right, int leftOffset)
    {
        CanvasPosition location=CanvasPosition.RESIDUES;
        if (paintContext.translationFrame!=null)
            location= CanvasPosition.TRANSLATION_RESIDUES;
        // Reverse is tested last, so it overrides a translation frame if both are set.
        if (paintContext.reverse)
            location= CanvasPosition.REVERSE_COMPLEMENT_RESIDUES;
        SequenceViewerManager view = paintContext.view;
        Point2D leftPos= view.locations.getPositionForFrame(paintContext.sequenceIndex, left, location, paintContext.translationFrame, leftPoint);
        Point2D rightPos= view.locations.getPositionForFrame(paintContext.sequenceIndex, right, location, paintContext.translationFrame, rightPoint);
        // Positions are residue centres, so half a residue width is taken off the left and added
        // to the right to cover the outer edges.
        double residueRadius = view.layout.residueWidth /2.0d;
        int leftX=(int)Math.round(leftPos.getX()-residueRadius);
        int rightX=(int)Math.round(rightPos.getX()+residueRadius);
        int yMin=(int)Math.round(leftPos.getY()-view.layout.lineHeight/2);
        int yMax=yMin+view.layout.lineHeight-1;

        // leftOffset re-adds the window shift removed in paintRange, so gap and colour lookups use
        // real residue indices while pixels stay in the first window.
        paintSegmentRuns(paintContext, leftX, rightX, left+leftOffset, right+leftOffset, yMin, yMax);
    }


    /**
     * One horizontal piece of the strip, covering pixel columns start to end inclusive, with the
     * attributes that decide its colour and shape. Segments link backwards through previous, and
     * flushSegment unlinks a segment's predecessor once that predecessor is drawn. runStart points
     * at the first of the consecutive segments sharing the same gaps value.
     */
    private static final class RunSegment {
        RunSegment previous;
        /**
         * True while appendSegment may still extend the segment's end.
         */
        boolean open = false;
        boolean selected;
        Gaps gaps;
        int gapLevel;
        boolean highlightSelection;
        int start;
        int end;
        /**
         * someGaps collects GapsRequested and noGaps collects baseRequested from every run merged
         * into this segment; mergeSegments reads them.
         */
        public boolean someGaps;
        public boolean noGaps;
        public Color fillColor;
        public Color altColor;
        public RunSegment runStart;

        private int length() {
            return end-start+1;
        }

        /**
         * Five pixels is the width a neighbour needs before mergeSegments takes a column from it.
         */
        private boolean hasMinimumLength() {
            return length()>=5;
        }
    }


    /**
     * Walks residues left to right, accumulating each one's pixel position, and closes a segment
     * each time the integer pixel passes the start of the current run, so every segment covers
     * whole pixels and the residues that fall in them.
     */
    private static void paintSegmentRuns(PaintContext paintContext, int left, int right, int leftResidue, int rightResidue, int yMin, int yMax)
    {
        // Example: 100 pixels for 1000 residues gives 0.1 pixels per residue, so about ten
        // residues share each pixel column.
        double pixelsPerResidue = (double)(right - left + 1) / (rightResidue - leftResidue + 1);
        RunSegment runSegment = new RunSegment();
        int runLeft = left;
        int runLeftResidue = leftResidue;

        double residueLeft = left;

        int windowSize = paintContext.view.getDisplayMaxLength();

        boolean isWrapped = paintContext.view.residueMapping.isEnabled();

        // temp point used to reduce allocations
        Point2D.Double temp = isWrapped ? new Point2D.Double() : null;
        for (int i=leftResidue;i<=rightResidue;i++)
        {
            // Integer pixel reached by residue i, clamped to the right edge.
            int residueRight = Math.min((int)residueLeft, right);

            if (isWrapped) {

                // update residueLeft to be relative to the top of the wrapped panel.
                int nextResidue = i;
                // Repeated subtraction reduces i modulo windowSize when windowSize is above 0, so
                // the position is looked up in the first window.
                while(windowSize > 0 && nextResidue >= windowSize) {
                    nextResidue -= windowSize;
                }
                residueLeft = paintContext.view.locations.getPositionForAnnotation(paintContext.sequenceIndex, nextResidue,
                        SequenceViewerLocations.CanvasPosition.RESIDUES, (AnnotationPosition) null, temp).getX();
            }

            // The pixel has moved past runLeft, so residues runLeftResidue to i-1 fill pixels
            // runLeft to residueRight-1, and a new run starts at residue i.
            if (residueRight > runLeft)
            {
                runSegment = appendSegment(paintContext, runLeft, residueRight - 1, runLeftResidue, i - 1, yMin, yMax, runSegment,
                                           true
                        );
                runLeft = residueRight;
                runLeftResidue = i;
            } else if (pixelsPerResidue< 0.1)  // skip over large number of residues
            {
                // Residues left before the next pixel column; all but three are skipped so the
                // boundary is still found residue by residue. Example: 0.05 pixels per residue,
                // residueLeft 10.2 and residueRight 10 give (11 - 10.2) / 0.05 = 16, so 13
                // residues and 0.65 pixels are skipped.
                int skipCount = (int) ((residueRight + 1. - residueLeft) / pixelsPerResidue);
                if (skipCount > 3)
                {
                    residueLeft += (skipCount - 3) * pixelsPerResidue;
                    i += skipCount - 3;
                }
            }
            residueLeft += pixelsPerResidue;
        }

        // Appends the final run with concat false, which also draws every segment still held in
        // the chain.
        appendSegment(paintContext, runLeft, right, runLeftResidue, rightResidue, yMin, yMax, runSegment, false);
    }


    /**
     * Decides whether a segment gets the black stipple or a full-width gap line. Nothing splits
     * while the layout is disabled or shading is off; otherwise the last segment (current null)
     * splits, and an earlier one splits where its gaps value differs from the segment after it.
     */
    private static boolean shouldSplitSegment(SequenceViewerManager view, RunSegment previous, RunSegment current)
    {
        if (view.layout.isDisabled()) return false;

        if (!view.controls.shadeOptions.enabled.getValue()) return false;

        if (current == null) return true;

        if (current.gaps != previous.gaps) return true;

        return false;
    }


    /**
     * Classifies one pixel run (start to end) covering residues startResidue to endResidue, then
     * extends the open segment when every attribute matches, or closes it and opens a new one.
     * Returns the segment to pass in on the next call.
     */
    private static RunSegment appendSegment(PaintContext paintContext, int start, int end,
                                            int startResidue, int endResidue,
                                            int yMin, int yMax, RunSegment previous,
                                            boolean concat)
    {
        int sequenceIndex = paintContext.sequenceIndex;

        // Large rows skip the residue query and are treated as UNKNOWN.
        Gaps gaps = paintContext.gapsUnknown ? Gaps.UNKNOWN : paintContext.view.residues.getGaps(sequenceIndex, startResidue, endResidue, paintContext.listener, true);
        boolean miscellaneous=false;

        SequenceViewerManager view = paintContext.view;
        boolean editedRow = view.painterState.cursor.isRowSelected(sequenceIndex);

        boolean GapsRequested=false;
        boolean baseRequested=false;

        // Only the row under the edit cursor is scanned, and only from the annotation start to the
        // end before the trailing gap. miscellaneous stays true only if every scanned residue
        // matches the cursor, or if nothing is scanned.
        if (gaps!=Gaps.UNKNOWN&&editedRow)
        {
            int startPaint=Math.max(startResidue, view.annotations.getMinStart(sequenceIndex));
            int endPaint=Math.min(endResidue, view.residues.getEnd(sequenceIndex)-view.annotations.getTrailingGap(sequenceIndex)-1);
            miscellaneous=true;
            for (int residue=startPaint;residue<=endPaint;residue++)
            {
                char c = view.residues.getResidue(sequenceIndex, residue);
                // The compared character follows the lane: complemented on the reverse pass and
                // replaced by the translated residue in a frame pass.
                if (paintContext.reverse)
                    c= view.residues.complement(sequenceIndex, c);
                if (paintContext.translationFrame!=null)
                    c= view.baseTranslation.translate(sequenceIndex, residue, paintContext.translationFrame, view.painterState.listener, false, false);
                if (!view.painterState.cursor.isMatch(sequenceIndex, residue, paintContext.reverse, paintContext.translationFrame, c))
                {
                    miscellaneous=false;

                    // For a mixed run the scan continues until it has seen both a mismatching gap
                    // and a mismatching base; for any other run the first mismatch ends it.
                    if (gaps.isSomeGaps())
                    {
                        if (c=='-')
                        {
                            GapsRequested=true;
                            if (baseRequested)
                                break;
                        }
                        else  // base
                        {
                            baseRequested=true;
                            if (GapsRequested)
                                break;
                        }
                    }
                    else break;
                }
            }
        }

        // Rows other than the edited one, and the row at index -1, request both flags whenever the
        // run is mixed.
        if (!editedRow&&gaps.isSomeGaps())
            GapsRequested=baseRequested=true;

        if (sequenceIndex==-1&&gaps.isSomeGaps())
            GapsRequested=baseRequested=true;

        // gapLevel ends between 0 and 2 and chooses the colour in drawSegment: 0 fill, 1
        // alternate, 2 dark.
        int gapLevel = 0;
        boolean selection = false;


        // In the SelectionOrAnnotation frame, a run not covered by annotations is marked, and
        // drawSegment then skips it.
        if (paintContext.translationFrame== SequenceViewerTranslationFrame.SelectionOrAnnotation &&
            !view.annotations.isCoveredBy(sequenceIndex, startResidue, endResidue))
            selection = true;

        if (miscellaneous)
            gapLevel++;

        boolean forward=view.annotations.hasInRange(sequenceIndex, startResidue, endResidue, true);
        boolean reverse=view.annotations.hasInRange(sequenceIndex, startResidue, endResidue, false);

        // With the reverse complement shown, only annotations running opposite to the lane being
        // painted raise the level; otherwise any annotation does.
        if (view.layout.hasReverseComplement())
        {
            if ((paintContext.reverse&&forward)||(!paintContext.reverse&&reverse))
            {
                gapLevel++;
            }
        } else if (forward||reverse)
            gapLevel++;

        // Caps the cursor match and annotation contributions together at 1, so the highlight below
        // can take it to 2 at most.
        if (gapLevel>1)
            gapLevel=1;

        if (view.annotations.hasHighlight(sequenceIndex, startResidue, endResidue))
            gapLevel++;

        // A run inside the annotation timer's range goes straight to the darkest level.
        if (view.annotationTimer.contains(startResidue, endResidue))
            gapLevel = 2;

        // While editing, a run containing gaps whose flag at startResidue is MaybeBoolean.True is
        // also marked and so left unpainted.
        if (view.editing.isActive()&&
            (gaps.isAllGaps()||gaps.isSomeGaps())
            &&view.residues.getFlag(sequenceIndex, startResidue, view.painterState.listener)== MaybeBoolean.True)
            selection = true;

        // Only the two end residues are tested, and the reverse and translation lanes never show
        // the selection colour.
        boolean selected = paintContext.highlightEnabled && (paintContext.isSelected(startResidue)||paintContext.isSelected(endResidue));
        if (paintContext.reverse||paintContext.translationFrame!=null)
            selected=false;
        Color fillColor=null;
        Color altColor=null;
        // Colours come from the palette only for nucleotide lanes; translation frames get black
        // and the palette fallback.
        if (paintContext.translationFrame==null)
        {
            fillColor=view.colors.getColor(sequenceIndex, startResidue, endResidue, view.residues.getResidueFlag(sequenceIndex, true), false);
            altColor=view.colors.getColor(sequenceIndex, startResidue, endResidue, view.residues.getResidueFlag(sequenceIndex, true), true);
        }
        if (fillColor==null)
            fillColor=Color.BLACK;
        if (altColor==null)
            altColor=ColorPalette.fallbackColor;

        GeneiousGraphics2D g = paintContext.graphics;

        // Any changed attribute closes the open segment: the one before it is merged against its
        // neighbours, the one before that is drawn and unlinked, and a fresh segment is linked
        // after the closed one.
        if (previous.open)
            if (previous.selected != selected || previous.gaps != gaps || previous.gapLevel != gapLevel
                || previous.highlightSelection != selection
                ||!GeneralUtilities.safeEquals(previous.fillColor, fillColor)
                ||!GeneralUtilities.safeEquals(previous.altColor, altColor)) {
                if (previous.previous != null)
                    flushSegment(view, g, paintContext, previous.previous, previous, yMin, yMax);

                RunSegment run = new RunSegment();
                run.previous = previous;
                previous = run;
                previous.open = false;
            }
            // ...and open up a fresh segment if necessary
        if (!previous.open) {
            previous.open = true;
            previous.selected = selected;
            previous.gaps = gaps;
            previous.gapLevel = gapLevel;
            previous.start = start;
            previous.someGaps= GapsRequested;
            previous.noGaps= baseRequested;
            previous.highlightSelection = selection;
            previous.fillColor=fillColor;
            previous.altColor=altColor;
        }

        // wrap up the current segment...
        previous.someGaps|= GapsRequested;
        previous.noGaps|= baseRequested;
        previous.end = end;
        // The last call drains the chain: the older segments are merged and drawn in turn, then
        // the open segment is drawn with split decided as for a final segment.
        if (!concat) {
            if (previous.previous != null)
                flushSegment(view, g, paintContext, previous.previous, previous, yMin, yMax);

            flushSegment(view, g, paintContext, previous, null, yMin, yMax);
            drawSegment(g, paintContext, previous, yMin, yMax, shouldSplitSegment(view, previous, null));
            previous.open = false;
        }

        return previous;
    }


    /**
     * Adjusts previous against its neighbours, then draws the segment before it and unlinks that
     * one so the chain stops growing.
     */
    private static void flushSegment(SequenceViewerManager view, GeneiousGraphics2D g, PaintContext paintContext, RunSegment previous,
                                     RunSegment run, int yMin, int yMax)
    {
        mergeSegments(previous.previous, previous, run);
        if (previous.previous != null)
        {
            drawSegment(g, paintContext, previous.previous, yMin, yMax, shouldSplitSegment(view, previous.previous, previous));
            previous.previous.previous = null;
        }
    }

 /** Tries to make the individual segments line up as well as possible */
    private static void mergeSegments(RunSegment one, RunSegment two, RunSegment three) {
        // Acts only when both neighbours exist. A middle segment of at most two pixels with mixed
        // gaps, between neighbours without mixed gaps, becomes all gaps or no gaps, decided first
        // by the neighbours' levels, then their gaps, then the flags collected in appendSegment,
        // then the longer neighbour.
        if (one != null&&three!=null)
        {
            boolean change=true;
            if (two.length()<=2&&two.gaps.isSomeGaps()&&!one.gaps.isSomeGaps()&&!three.gaps.isSomeGaps())
            {
                // Derived from the flags set in appendSegment; both can be true at once, and the
                // single-choice branches below use them to rule out an option.
                boolean canHaveBases=two.someGaps||!two.noGaps;
                boolean canHaveGaps=!two.someGaps||two.noGaps;

                if (two.gapLevel==0&&one.gapLevel==0&&three.gapLevel>0&&one.gaps.isAllGaps()&&canHaveGaps)
                    two.gaps= Gaps.NONE;
                else if (two.gapLevel==0&&one.gapLevel==0&&three.gapLevel>0&&one.gaps.isNoGaps()&&canHaveBases)
                    two.gaps= Gaps.ALL;
                else if (two.gapLevel==0&&one.gapLevel>0&&three.gapLevel==0&&three.gaps.isAllGaps()&&canHaveGaps)
                    two.gaps= Gaps.NONE;
                else if (two.gapLevel==0&&one.gapLevel>0&&three.gapLevel==0&&three.gaps.isNoGaps()&&canHaveBases)
                    two.gaps= Gaps.ALL;
                else if (two.gapLevel==0&&one.gapLevel>0&&three.gapLevel>0&&canHaveBases)
                    two.gaps= Gaps.ALL;
                else if (two.gapLevel==0&&one.gapLevel>0&&three.gapLevel>0&&canHaveGaps)
                    two.gaps= Gaps.NONE;
                else if (one.gaps.isAllGaps()&&three.gaps.isAllGaps()&&canHaveGaps)
                    two.gaps= Gaps.NONE;
                else if (one.gaps.isNoGaps()&&three.gaps.isNoGaps()&&canHaveBases)
                    two.gaps= Gaps.ALL;
                else if (!one.highlightSelection&&!three.highlightSelection )
                {
                    if (canHaveBases&& !canHaveGaps)
                        two.gaps= Gaps.ALL;
                    else if (!canHaveBases&&canHaveGaps)
                        two.gaps= Gaps.NONE;
                    else if (one.length()>=three.length())
                        two.gaps= one.gaps.isAllGaps()? Gaps.NONE: Gaps.ALL;
                    else two.gaps= three.gaps.isAllGaps()? Gaps.NONE : Gaps.ALL;
                    // These two fallback branches clear change, so a segment resolved here is not
                    // widened.
                    change=false;
                }
                else
                {
                    two.gaps=Gaps.NONE;
                    change=false;
                }

                // A segment left at level 0 whose chosen rendering does not match what its flags
                // recorded is lifted one level, giving it the alternate colour.
                if (two.gapLevel==0)
                {
                    if (two.gaps.isAllGaps () && !two.someGaps)
                        two.gapLevel++;
                    if (two.gaps.isNoGaps ()&&!two.noGaps)
                        two.gapLevel++;

                }
            }
            // change survives only for an all-gaps middle segment, including one that never
            // entered the branch above.
            if (!two.gaps.isAllGaps())
                change=false;
            if (change)
            {
                // Example: a 1 pixel gap between two neighbours of 5 or more pixels takes one
                // column from each and becomes 3 pixels wide; a 2 pixel gap takes one column, from
                // the left neighbour if it is long enough, otherwise from the right.
                if (two.length()==1)
                {
                    if (one.hasMinimumLength())
                    {
                        one.end--;
                        two.start--;
                    }
                    if (three.hasMinimumLength())
                    {
                        two.end++;
                        three.start++;
                    }
                }
                else if (two.length()==2)
                {
                    if (one.hasMinimumLength())
                    {
                        one.end--;
                        two.start--;
                    }
                    else if (three.hasMinimumLength())
                    {
                        two.end++;
                        three.start++;
                    }

                }
            }
        }
    }



    /**
     * Paints one segment in its gap style: a full-height bar for no gaps or unknown, a bar inset
     * one pixel top and bottom for mixed gaps, and a one pixel centre line for all gaps. With
     * split set, the black stipple or line runs from the start of the same-gaps run to this
     * segment's end.
     */
    private static void drawSegment(GeneiousGraphics2D g, PaintContext paintContext, RunSegment segment, int yMin, int yMax, boolean split)
    {
        // Set before the early return, so a later segment with the same gaps value still extends
        // from the run's first segment.
        segment.runStart =
                segment.previous!=null&&segment.previous.gaps==segment.gaps ?
                segment.previous.runStart : segment;

        // Segments marked in appendSegment, uncovered selection-frame runs and flagged edit runs,
        // are left undrawn.
        if (segment.highlightSelection)
            return;
        Color color;
        // Selection overrides the levels; otherwise level 2 uses the palette's dark colour, level
        // 1 the alternate colour and level 0 the fill colour.
        if (segment.selected)
            color = SequenceColors.getBackgroundColor(paintContext.view, paintContext.parameters, false, segment.gapLevel>0);
        else if (segment.gapLevel>1)
            color= ColorPalette.darkColor;
        else if (segment.gapLevel>0)
            color= segment.altColor;
        else
            color= segment.fillColor;
        g.setColor(color);
        if (segment.gaps.isNoGaps ()||segment.gaps.isUnknown())
        {
            g.fillRect(segment.start, yMin, segment.length(), yMax - yMin + 1);
            if (split)
            {
                g.setColor(Color.BLACK);
                int startX=segment.runStart.start;
                // The stipple starts one pixel above yMin and is two pixels taller than the bar.
                ColorPalette.drawStipple(g, startX, yMin-1, segment.start-startX+segment.length(), yMax-yMin+2);
            }
        }
        else if (segment.gaps.isSomeGaps())
        {
            g.fillRect(segment.start, yMin+1, segment.length(), yMax - yMin -1);
            if (split)
            {
                g.setColor(Color.BLACK);
                int startX=segment.runStart.start;
                ColorPalette.drawStipple(g, startX, yMin, segment.start-startX+segment.length(), yMax-yMin);
            }
        }
        else
        {
            if (split)
                g.setColor(Color.BLACK);
            // Integer midpoint of the row; for yMin 10 and yMax 29 the line is at 19.
            int y=(yMin+yMax)/2;
            int startX=  split ? segment.runStart.start: segment.start;
            g.fillRect(startX, y, segment.start-startX+segment.length(), 1);

        }
    }


    /**
     * Output buffers passed to location lookups in fillResidueBlock and paintRun; being static,
     * they are shared by every renderer and every call.
     */
    private static Point2D.Double leftPoint = new Point2D.Double();
    private static Point2D.Double rightPoint = new Point2D.Double();

}
