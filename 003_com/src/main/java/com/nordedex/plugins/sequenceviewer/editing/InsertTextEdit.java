/*
 * Applies typed text to every block of the viewer's selection, one queued string after another.
 * When exactly one single-row block is selected and one character is typed, the first string
 * overwrites the existing base in each covered column. Otherwise the text is written at the
 * block's row and later blocks are shifted to make room. After each string the selection is
 * replaced by the de-duplicated regions one row further on, so the next string lands after the
 * previous one. Two edits can be merged into one that replays both texts in order.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jebl.util.MaybeBoolean;

import unnamed.SequenceRegion;
import unnamed.SequenceSelection2;

public class InsertTextEdit extends EditingAction {
    /**
     * Strings to insert, applied in list order; the single-string constructor stores an immutable
     * one-element list.
     */
    final List<String> texts;
    
    public InsertTextEdit(String texts) {
        this.texts = Collections.singletonList(texts);
    }
    
    /**
     * Merges two edits into one whose texts are the first edit's strings followed by the second's,
     * e.g. ["A"] and ["C","G"] give ["A","C","G"].
     */
    public InsertTextEdit(InsertTextEdit editingAction, InsertTextEdit editingAction2) {
        this.texts = new ArrayList<String>();
        this.texts.addAll(editingAction.texts);
        this.texts.addAll(editingAction2.texts);
    }

    @Override
    public String toString() {
        return "insert text =" + StringUtilities.join(", ", texts);
    }

    @Override
    public EditingAction execute(SequenceViewer2 manager, boolean sourceIsUser) {
        AnnotationEditor editor = manager.editor;
        SequenceSelection2 selection = manager.selection;
        // Anything other than the single-character overwrite case first applies a
        // SelectionState(false) through the editor when intervals are selected; the assert in the
        // insertion branch relies on this having happened.
        if(!isSingleBaseMatch(selection, texts.get(0)) && selection.hasSelectedIntervals()) {
            manager.editor.applySelectionState(new SelectionState(false), false, true);
        }
        for(int textNo=0; textNo<texts.size(); textNo++) {
            String text = texts.get(textNo);
            // Regions are re-read on every pass because the previous pass replaced the selection's
            // block list.
            List<SequenceRegion> regions = editor.getRegions(selection.getSelectionBlocks());
            List<SequenceRegion> insertionRegions = new ArrayList<SequenceRegion>();
            for(int regionNo=0; regionNo<regions.size(); regionNo++) {
                SequenceRegion region = regions.get(regionNo);
                // check if this is an insertion region
                SequenceRegion leftPart = region.getLinked();
                boolean isInsertion = leftPart != null && leftPart.isInsertion();

                int row = region.getRows().getMin();
                Interval columns = region.getColumns();
                // Only the first string can take the overwrite path; later strings in the same
                // edit are always inserted.
                if(textNo==0 && isSingleBaseMatch(selection, text)) {
                    // if the there is only one base and a single character typed, then just replace that existing character
                    for(int column = columns.getMin(); column <= columns.getMaxInclusive(); column++) {
                        char existingCharacter = manager.model.getCharAt(column, row);
                        char newCharacter = Character.toUpperCase(text.charAt(0));
                        if(existingCharacter != newCharacter) {
                            // Inside an insertion region, columns whose gap state is definitely
                            // True are left untouched.
                            if(!isInsertion || manager.model.getGapState(column, row, null)!=MaybeBoolean.True) {
                                // When either the old or the new character is '-', the column is
                                // first given the viewer's gapState and then the text is written,
                                // instead of a plain character swap.
                                if(existingCharacter != '-' && newCharacter != '-') {
                                    editor.setCharacter(column, row, newCharacter);
                                }
                                else {
                                    // should ensure gap state is set if adding a gap.
                                    editor.setRegion(column, column, row, row, manager.gapState, false);
                                    editor.setText(column, column, row, text);
                                }
                            }
                        }
                    }
                }
                else {
                    assert !selection.hasSelectedIntervals(); // this shouldn't happen - it should be handled above

                    // handle a the case where a larger region is selected.  In this case, actually replace that portion of the sequence
                    if(isInsertion) {
                        for(int column = columns.getMin(); column <= columns.getMaxInclusive(); column++) {
                            // A column gets dashes of the text's length when it is a gap at this
                            // row or at the row before; otherwise the typed text is written there.
                            boolean isContainedInInsertionRegion = manager.model.getGapState(column, row, null)==MaybeBoolean.True;
                            boolean isContainedInActualInsertion = manager.model.getGapState(column, row-1, null)==MaybeBoolean.True;
                            if(!isContainedInInsertionRegion && !isContainedInActualInsertion) {
                                editor.setText(column, column, row, text);
                            }
                            else {
                                editor.setText(column, column, row, CharSequenceUtilities.repeatedCharSequence("-", text.length()).toString());
                            }
                        }
                    }
                    else {
                        editor.setText(columns.getMin(), columns.getMaxInclusive(), row, text);
                    }
                    // after we insert text in one region, all following regions must be shifted
                    for(int futureRegionNo=regionNo+1; futureRegionNo<regions.size();futureRegionNo++) {
                        SequenceRegion futureRegion = regions.get(futureRegionNo);
                        regions.set(futureRegionNo, AnnotationEditor.shiftRegion(futureRegion, columns, row, text.length()));
                    }
                    for(int insertionRegionNo=0; insertionRegionNo<insertionRegions.size();insertionRegionNo++) {
                        SequenceRegion previousInterval = insertionRegions.get(insertionRegionNo);
                        insertionRegions.set(insertionRegionNo, AnnotationEditor.shiftRegion(previousInterval, columns, row, text.length()));
                    }
                }
                if(isInsertion) {
                    // add the new region to the list of regions we should select
                    insertionRegions.add(new SequenceRegion(new Interval(-1), new Interval(row+1, row+1)));
                }
                else {
                    insertionRegions.add(new SequenceRegion(columns, new Interval(row+1, row+1)));
                }
            }
            // The LinkedHashSet drops duplicate regions while keeping the order they were first
            // added.
            Set<SequenceRegion> uniqueIntervals = new LinkedHashSet<SequenceRegion>(insertionRegions);
            selection.setBlockList(new ArrayList<SequenceRegion>(uniqueIntervals));
        }
        return null;
    }

    private boolean isSingleBaseMatch(SequenceSelection2 selection, String text) {
        List<SequenceRegion> selectionBlocks = selection.getSelectionBlocks();
        // True only for exactly one selection block spanning one row, paired with a one-character
        // text.
        return selectionBlocks.size()==1 && selectionBlocks.get(0).getRows().getLength()==1 && text.length()==1;
    }
    
}
