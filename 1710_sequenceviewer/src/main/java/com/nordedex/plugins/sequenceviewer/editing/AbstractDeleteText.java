/*
 * Deletes text at each cursor position one column at a time, repeating the step `count` times.
 * Each pass turns the cursor mover's regions into edit regions. It then removes one residue column
 * per region, or, for a leading-sentinel region on the caret's row, overwrites a base with a gap.
 * After each removal it shifts the regions still waiting and those already produced so they follow
 * the removed column. The new caret positions are de-duplicated in order and written back to the
 * cursor mover, so the next pass starts from them.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.selection.CursorMover;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Subclasses supply count and fillFromLeft; fillFromLeft goes straight to removeColumns and also
 * enables the extra shift of other rows' regions.
 */
abstract class AbstractDeleteText extends EditingAction {
    final int count;
    final boolean fillFromLeft;

    public AbstractDeleteText(boolean fillFromLeft, int count) {
        this.fillFromLeft = fillFromLeft;
        this.count = count;
    }

    protected EditingAction deleteText(SequenceViewerContext context, boolean addItalics) {
        int count = this.count;
        final CursorMover cursorMover = context.cursorMover;
        assert !cursorMover.hasRegions();
        for (int i=0; i < count; i++) {
            
            // Regions are read again each pass because the previous pass replaced them through
            // setRegions.
            List<SelectedRegion> refRegions = context.editor.toEditRegions(cursorMover.getRegions());
            List<SelectedRegion> residueRegions = new ArrayList<SelectedRegion>();
            for (int ix=0; ix < refRegions.size(); ix++) {
                SelectedRegion refRegion = refRegions.get(ix);
                SelectedRegion originalRegion = refRegion.getOriginalRegion();
                boolean usIsLeadingSentinel = originalRegion != null && originalRegion.isLeadingSentinel();
                int srcIndex = Integer.MIN_VALUE;
                // srcIndex stays Integer.MIN_VALUE unless a leading-sentinel region has an active
                // caret, which keeps the gap-replacement branch below from running.
                if (usIsLeadingSentinel && context.caret.isActive()) {
                    srcIndex = context.caret.getIndex();
                }
                Interval refRange = refRegion.getSequenceInterval();
                int result = refRegion.getResidueInterval().getMin();
                // With addItalics the column left of the cursor is removed instead of the one at
                // it; a cursor at residue 0 then gives -1, which falls to the else branch and
                // deletes nothing.
                if (addItalics) {
                    result--;
                }

                
                int shift=0;
                if (result >= 0) {

                    boolean replaceWithGap = false;
                    if (usIsLeadingSentinel && srcIndex >= 0) {
                        SequenceCharSequence row = context.alignment.getSequence(srcIndex);
                        // Only a non-gap residue inside the caret row's length is overwritten with
                        // '-', so the alignment keeps its width.
                        if (result < row.length() && !row.isGap(result)) {
                            replaceWithGap = true;
                        }
                    }

                    
                    if (replaceWithGap) {
                        AnnotationPasteEditing.replaceBases(context, result, '-', refRange, srcIndex, true);
                    }
                    else {
                        boolean belowMax = result < context.maxLength;
                        // removeColumns returns the shift it applied. When it is 1, regions at or
                        // before result move right by one; otherwise regions after result move
                        // left by one. Example: shift 0, result 3, a later region at residue 5 on
                        // the same rows becomes 4.
                        shift = context.editor.removeColumns(refRange.getMin(), refRange.getMaxInclusive(), result, result, context.maxLength, fillFromLeft);
                        for (int ix2=ix+1; ix2 < refRegions.size(); ix2++) {
                            refRegions.set(ix2, shiftRegion(refRegions.get(ix2), refRange, result, shift==1, false));
                        }
                        for (int ix2=0; ix2 < residueRegions.size(); ix2++) {
                            residueRegions.set(ix2, shiftRegion(residueRegions.get(ix2), refRange, result, shift==1, false));
                        }
                        // When fillFromLeft removed a column below maxLength with no shift,
                        // regions on other rows (reverse=true) that start past residue 0 also move
                        // left by one.
                        if (belowMax && fillFromLeft && shift==0) {
                            for (int ix2=ix+1; ix2 < refRegions.size(); ix2++) {
                                refRegions.set(ix2, shiftRegion(refRegions.get(ix2), refRange, 0, false, true));
                            }
                            for (int ix2=0; ix2 < residueRegions.size(); ix2++) {
                                residueRegions.set(ix2, shiftRegion(residueRegions.get(ix2), refRange, 0, false, true));
                            }
                        }
                    }
                } else {
                    result = 0;
                }

                
                if (usIsLeadingSentinel) {
                    residueRegions.add(new SelectedRegion(new Interval(-1), new Interval(result+shift, result+shift)));
                }
                else {
                    residueRegions.add(new SelectedRegion(refRange, new Interval(result+shift, result+shift)));
                }
            }
            // LinkedHashSet drops regions that collapsed onto the same position while keeping
            // their order.
            LinkedHashSet<SelectedRegion> uniq = new LinkedHashSet<SelectedRegion>(residueRegions);
            residueRegions = new ArrayList<SelectedRegion>(uniq);
            cursorMover.setRegions(residueRegions);
        }
        return null;
    }

    
    /**
     * Moves a region by one residue when it lies on refRange (in either direction) or, with
     * reverse, when it does not. It moves left if it starts after index and after is false, right
     * if it starts at or before index and after is true, and otherwise stays. The moved region
     * keeps the earliest original region, so getOriginalRegion still leads back to the region
     * before any shifting.
     */
    private static SelectedRegion shiftRegion(SelectedRegion region, Interval refRange, int index, boolean after, boolean reverse) {
        boolean ours =  refRange.equals(region.getSequenceInterval()) || refRange.reverse().equals(region.getSequenceInterval());
        if (reverse) ours = !ours;
        if (ours) {
            SelectedRegion orig = region.getOriginalRegion();
            if (orig == null) orig = region;
            if (region.getResidueInterval().getMin() > index && !after) {
                int endPos = region.getResidueInterval().getMin()-1;
                region = new SelectedRegion(region.getSequenceInterval(), new Interval(endPos, endPos), orig);
            }
            else if (region.getResidueInterval().getMin() <= index && after) {
                int endPos = region.getResidueInterval().getMin()+1;
                region = new SelectedRegion(region.getSequenceInterval(), new Interval(endPos, endPos), orig);
            }
        }
        return region;
    }
    

}
