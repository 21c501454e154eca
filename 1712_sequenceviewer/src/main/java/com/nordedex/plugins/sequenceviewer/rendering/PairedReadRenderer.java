/*
 * Draws connector lines and outline rectangles for paired reads and picks their colour from the
 * pairing data held by SequenceViewerManager. drawPairedReadLines decides which read of a pair
 * draws the line and splits it in two when the pair wraps around a circular sequence. It hands
 * each piece to drawConnector, which turns columns into canvas points through viewer.locations.
 * getPairColor builds the colour from isOrientationMismatched, getPairOffset and
 * getAbsoluteExpectedDistance, passed into the options object. isWrapped and wrapOffset are static
 * helpers that measure a pair's span, folded onto a circular length when one is given.
 */
package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.plugins.sequenceviewer.SequenceViewerLocations;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import java.awt.Color;
import java.awt.geom.Point2D;

import jebl.util.MaybeBoolean;

import org.virion.jam.util.SimpleListener;

/**
 * The viewer can render connecting lines between paired reads. This class renders the connecting lines and provides some utility methods around the pairing information.
 */
public class PairedReadRenderer {

    private final SequenceViewerManager viewer;
    /**
     * Created and loaded from stored preferences in the constructor; every colour that
     * getPairColor returns comes from it.
     */
    private final SequenceCanvasPairedReadRendererOptions options;
        
    public PairedReadRenderer(SequenceViewerManager viewer) {
        this.viewer = viewer;
        options = new SequenceCanvasPairedReadRendererOptions();
        options.restorePreferences();
    }

    public SequenceCanvasPairedReadRendererOptions getOptions() {
        return options;
    }

    /**
     * Draws the lines joining paired reads.
     *
     * @param readIndex the index of the read
     * @param graphicsImplementation graphics implementation to be used
     * @param onlyLinkWrappingPartnerReads a value of true indicates lines should only be drawn if wrapping is on and the partner read has the same contig index as the given read
     */
    public void drawPairedReadLines(int readIndex, SequenceViewerGeneiousGraphicsImplementation graphicsImplementation, boolean onlyLinkWrappingPartnerReads) {
        if(readIndex < 0) {
            return;
        }
        // Here only -1 counts as unpaired, while the other helpers treat any negative value as
        // unpaired.
        int mate = viewer.pairedReads.getMateIndex(readIndex);
        if(mate == -1) {
            //its not paired, nothing to draw
            return;
        }
        SequenceCharSequence me = viewer.sequenceProvider.getCharSequence(readIndex);
        SequenceCharSequence mateSeq = viewer.sequenceProvider.getCharSequence(mate);
        // The leading gap length is the column where a read starts; comparing the two decides
        // which read is the source of the line.
        int myTrim = me.getLeadingGapsLength();
        int mateTrim = mateSeq.getLeadingGapsLength();
        // isWrapped is false whenever the wrapping column is zero or less, so views that do not
        // wrap always take the else branch.
        if(isWrapped(me, mateSeq, viewer.getWrappingColumn())) {
            // The read that starts later is the source, and the mate is the source on a tie. The
            // first piece runs from the source's end, folded back by the wrapping column and
            // clamped at 0, to the column before the other read starts; the second runs from the
            // unfolded end up to the wrapping column.
            if(mateTrim < myTrim) {
                drawConnector(readIndex, graphicsImplementation, mate, Math.max(0, me.getTrailingGapsStartIndex() - viewer.getWrappingColumn()), mateSeq.getLeadingGapsLength() - 1, onlyLinkWrappingPartnerReads);
                drawConnector(readIndex, graphicsImplementation, mate, me.getTrailingGapsStartIndex(), viewer.getWrappingColumn(), onlyLinkWrappingPartnerReads);
            } else {
                drawConnector(mate, graphicsImplementation, readIndex, Math.max(0, mateSeq.getTrailingGapsStartIndex() - viewer.getWrappingColumn()), me.getLeadingGapsLength() - 1, onlyLinkWrappingPartnerReads);
                drawConnector(mate, graphicsImplementation, readIndex, mateSeq.getTrailingGapsStartIndex(), viewer.getWrappingColumn(), onlyLinkWrappingPartnerReads);
            }
        }else {
            // When the pair does not wrap, only the read that starts no later than its mate draws,
            // from its end to the column before the mate starts, so the pair gets one line.
            if(mateTrim < myTrim) {
                return; //a line will already have been drawn by the connected read
            }   else{
                drawConnector(readIndex, graphicsImplementation, mate, me.getTrailingGapsStartIndex(), mateSeq.getLeadingGapsLength() - 1, onlyLinkWrappingPartnerReads);
            }
        }
    }

    private void drawConnector(int readIndex, SequenceViewerGeneiousGraphicsImplementation graphicsImplementation, int mate, int myStartX, int mateEndX, boolean onlyLinkWrappingPartnerReads) {
        // Nothing is drawn when no gap column lies between the reads: a read with trailing gaps
        // from 50 and a mate starting at 50 give 50 > 49.
        if(myStartX > mateEndX) {
            return;
        }
        Point2D p = viewer.locations.getPosition(readIndex, myStartX);
        int minY = (int)p.getY();
        // Half a residue spacing is taken off the start and added to the end, so the line reaches
        // the outer edges of the gap columns.
        int startX = (int)(p.getX() - viewer.layout.residueSpacing / 2.0);

        p = viewer.locations.getPosition(mate, mateEndX);
        int maxX = (int)(p.getX() + viewer.layout.residueSpacing / 2.0);
        int maxY = (int)p.getY();

        // True only when wrapping is on and both reads report the same contig index; with
        // onlyLinkWrappingPartnerReads set, every other case returns without drawing.
        boolean lineIsCrossContig = viewer.layout.isWrapping() && viewer.contigLayout.getContigIndex(readIndex) == viewer.contigLayout.getContigIndex(mate);
        
        if(onlyLinkWrappingPartnerReads && !lineIsCrossContig) return;

        graphicsImplementation.setColor(getPairColor(readIndex, false));

        // Both ends take the smaller y, the row higher on screen, which gives a horizontal line.
        if(lineIsCrossContig) {
            //draw a straight line instead
            minY = Math.min(minY, maxY);
            maxY = minY;
        }

        graphicsImplementation.drawLine(startX, minY, maxX, maxY);
    }

    /**
     * Returns null for a negative index; an unpaired read gets the options colour for its own
     * direction, forward being the negation of isReverse.
     */
    public Color getPairColor(int readIndex, boolean grayedOut) {
        if(readIndex < 0) {
            return null;
        }
        if(viewer.pairedReads.getMateIndex(readIndex) < 0) {
            //not paired, use the color of the read itself
            return this.options.getPairColor(!viewer.readDirections.isReverse(readIndex), grayedOut);
        }
        // The wrong-direction colour is used when isOrientationMismatched is false, meaning both
        // expected distances share a sign; otherwise the colour comes from the expected distance
        // and the measured offset.
        if(!isOrientationMismatched(readIndex)) {
            //orientation wrong stuff
            return this.options.getWrongDirectionColor(grayedOut);
        }
        int pairOffset = getPairOffset(readIndex);
        int absoluteExpectedDistance = getAbsoluteExpectedDistance(readIndex);

        return this.options.getDistanceColor(absoluteExpectedDistance, pairOffset, grayedOut);
    }

    /**
     * Throws for an unpaired read. True when the two expected distances have opposite signs or
     * either is zero: -300 and 300 give true, 300 and 300 give false.
     */
    public boolean isOrientationMismatched(int readIndex) {
        int mate = viewer.pairedReads.getMateIndex(readIndex);
        if (mate < 0) {
            throw new IllegalArgumentException ("Sequence " + readIndex + " is not paired");
        }
        int meDistance = viewer.pairedReads.getMateExpectedDistance(readIndex);
        int mateDistance = viewer.pairedReads.getMateExpectedDistance(mate);
        return !(meDistance < 0 && mateDistance < 0 || meDistance > 0 && mateDistance > 0);
    }

    /**
     * Throws for an unpaired read and returns the magnitude of this read's own expected distance;
     * the mate's value is not read.
     */
    public int getAbsoluteExpectedDistance(int readIndex) {
        if (viewer.pairedReads.getMateIndex(readIndex) < 0) {
            throw new IllegalArgumentException ("Sequence " + readIndex + " is not paired");
        }
        int meDistance = viewer.pairedReads.getMateExpectedDistance(readIndex);
        if(meDistance < 0) {
            meDistance = -meDistance;
        }
        return meDistance;
    }

    /**
     * Throws for an unpaired read. If this read's expected distance is negative the pair is
     * swapped, so the span runs from the mate's start to this read's end; otherwise it runs from
     * this read's start to the mate's end.
     */
    public int getPairOffset(int readIndex) {
        int mate = viewer.pairedReads.getMateIndex(readIndex);
        if(mate < 0) {
            throw new IllegalArgumentException ("Sequence " + readIndex + " is not paired");
        }
        int meDistance = viewer.pairedReads.getMateExpectedDistance(readIndex);
        SequenceCharSequence me = viewer.sequenceProvider.getCharSequence(readIndex);
        SequenceCharSequence mateSeq = viewer.sequenceProvider.getCharSequence(mate);
        if(meDistance < 0) {
            SequenceCharSequence temp = me;
            me = mateSeq;
            mateSeq = temp;
        }
        return wrapOffset(me, mateSeq, viewer.getWrappingColumn());
    }

    /**
     * Check if sequences represent a wrapped read
     *
     * @param seq1 the first read in the pair
     * @param seq2 the second read in the pair
     * @param wrappingColumn the length of a circular genome in columns, or zero if the genome is not circular
     * @return true if the pair is wrapped
     */
    public static boolean isWrapped(SequenceCharSequence seq1, SequenceCharSequence seq2, int wrappingColumn) {
        if(wrappingColumn <= 0) return false;
        // Putting the read that starts earlier first makes the unfolded offset run from the
        // leftmost start.
        if (seq1.getLeadingGapsLength() > seq2.getLeadingGapsLength()) {
            SequenceCharSequence temp = seq1;
            seq1 = seq2;
            seq2 = temp;
        }
        // A pair counts as wrapped when folding changes its offset. A start of 10 and an end of 49
        // give 40 unfolded; with a wrapping column of 60, 40 is above 30 and folds to -20, so the
        // pair is wrapped.
        return wrapOffset(seq1, seq2, wrappingColumn) != wrapOffset(seq1, seq2, 0);
    }

    public static int wrapOffset(SequenceCharSequence seq1, SequenceCharSequence seq2, int wrappingColumn) {
        int start1 = seq1.getLeadingGapsLength();
        // Trailing gaps start one past the last residue, hence the -1; with the +1 below, the
        // offset counts the columns from start1 to end2 inclusive.
        int end2 = seq2.getTrailingGapsStartIndex() - 1;
        int offset = end2 - start1 + 1;
        // Folding brings the offset into the range from -wrappingColumn/2 to wrappingColumn/2,
        // using integer halving, by adding or subtracting whole wrapping columns.
        if (wrappingColumn > 0) {
            while (offset < -wrappingColumn / 2) {
                offset += wrappingColumn;
            }
            while (offset > wrappingColumn / 2) {
                offset -= wrappingColumn;
            }
        }
        return offset;
    }


    /**
     * Highlights the paired reads of which one of the read pair is the currently selected row in the SequenceCanvas.
     * Only draws anything if paired read lines are active and no image is being printed or saved.
     */
    public void paintHighlightedPairs(SequenceViewerPainter.PaintParameters paintParameters) {
        if(!viewer.pairedReadLines.isActive() || paintParameters.printingOrSavingImage) {
            return;
        }
        final int selectedSequenceIndex = viewer.selection.getSelectedSequenceIndex();
        // Highlighting needs a selected sequence and the provider reporting MaybeBoolean.False for
        // the selected residue; no listener is passed.
        if (selectedSequenceIndex >= 0
                && (viewer.sequenceProvider.getResidueStatus(selectedSequenceIndex, viewer.selection.getSelectedResidue(), (SimpleListener) null) == MaybeBoolean.False)
                ) {
            int mateIndex = viewer.pairedReads.getMateIndex(selectedSequenceIndex);
            if (mateIndex >= 0) {
                //Draw highlighted line between paired reads
                drawPairedReadLines(selectedSequenceIndex, paintParameters.graphicsImplementation, false);
                // Both reads are passed because, for a pair that does not wrap,
                // drawPairedReadLines draws only from one side, and only that call produces the
                // line.
                drawPairedReadLines(mateIndex, paintParameters.graphicsImplementation, false);

                Color color = getPairColor(selectedSequenceIndex, false);
                // Darkened once and shared, so both reads' outlines have the same colour.
                color = color.darker();

                paintMateSpans(paintParameters, selectedSequenceIndex, color);
                paintMateSpans(paintParameters, mateIndex, color);
            }
        }
    }
    
    public void paintMateSpans(SequenceViewerPainter.PaintParameters paintParameters, int seqIndex, Color color) {
        SequenceViewerLocations.CanvasPosition pos = SequenceViewerLocations.CanvasPosition.RESIDUES;
        int leadingGapEnd = viewer.sequenceProvider.getCharSequence(seqIndex).getLeadingGapsLength();
        // Inclusive index of the last residue; a read whose start is past it has no residues and
        // is skipped below.
        int trailingGapStart = viewer.sequenceProvider.getCharSequence(seqIndex).getTrailingGapsStartIndex() - 1;
        if(leadingGapEnd > trailingGapStart) {
            //zero length read, skip drawing
            return;
        }
        // A read running past the circular length is outlined twice, from its start to the last
        // circular column and from column 0 to the overflow. With circular length 100, start 95
        // and last residue 104, the spans are 95..99 and 0..4.
        if (viewer.getCircularLength() > 0 && trailingGapStart >= viewer.getCircularLength()) {
            drawSpan(paintParameters, seqIndex, color, pos, leadingGapEnd, viewer.getCircularLength() - 1);
            drawSpan(paintParameters, seqIndex, color, pos, 0, trailingGapStart - viewer.getCircularLength());
        } else {
            drawSpan(paintParameters, seqIndex, color, pos, leadingGapEnd, trailingGapStart);
        }
    }

    private void drawSpan(SequenceViewerPainter.PaintParameters paintParameters, int seqIndex, Color color, SequenceViewerLocations.CanvasPosition pos, int startLoc, int endLoc) {
        Point2D p1 = viewer.locations.getPositionAt(seqIndex, startLoc, pos, null);
        Point2D p2 = viewer.locations.getPositionAt(seqIndex, endLoc, pos, null);
        SequenceViewerGeneiousGraphicsImplementation graphics = paintParameters.graphicsImplementation;
        graphics.setColor(color);
        // Half a residue width is added on each side so the box covers whole residues; the box is
        // centred on the start point's y, and that row is used for both ends.
        int x1 = (int)(p1.getX() - viewer.layout.residueWidth / 2.0);
        int x2 = (int)(p2.getX() + viewer.layout.residueWidth / 2.0);
        int y1 = (int)Math.round(p1.getY() - viewer.layout.rowHeight / 2);
        int y2 = y1 + viewer.layout.rowHeight - 1;
        int width = x2 - x1;
        // Kept at least one pixel wide, so a span whose two points meet still draws.
        if(width < 1) {
            width = 1;
        }
        graphics.drawRect(x1, y1, width, y2 - y1);
    }

}
