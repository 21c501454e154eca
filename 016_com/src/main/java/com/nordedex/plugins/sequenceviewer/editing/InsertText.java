/*
 * Inserts typed text into every selected region of the sequence viewer. Texts from merged actions
 * are applied one after another. After each text, the selection is rebuilt as regions placed just
 * after the inserted characters. When one residue is selected and the first text is a single
 * character, that residue is overwritten in every selected sequence. Otherwise any selection is
 * deleted first and the text is inserted at the region's first column, with gaps instead of text
 * for contig sequences in consensus-only regions.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SelectionController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import jebl.util.MaybeBoolean;

/**
 * Responsible for inserting text into a part of the sequence.
 *
 *
 */
public class InsertText extends EditingAction {

    /**
     * Texts in insertion order. The single-text constructor makes an immutable one-element list,
     * so this list is only ever read.
     */
    final List<String> texts;


    /** create an InsertText item for adding text
     */
    public InsertText(String textToReplaceWith) {
        this.texts = (Collections.singletonList(textToReplaceWith));
    }

    /**
     * Concatenates both lists with action1 first, so merging actions holding "A" and "C" gives
     * ["A", "C"].
     */
    public InsertText(InsertText action1, InsertText action2) {
        this.texts = new ArrayList<String>();
        this.texts.addAll(action1.texts);
        this.texts.addAll(action2.texts);
    }

    @Override
    public String toString() {
        return "insert text ="+StringUtilities.join(", ", texts);
    }

    @Override
    public EditingAction apply(SequenceViewerManager controller, boolean isInteractive, boolean isUndoRedo) {
        SequenceEditingController editingModel = controller.editingModel;
        SelectionController selectionModel = controller.selectionModel;


        // Only the first text decides whether the selection is kept for overwriting. Otherwise the
        // selection is deleted through executeEdit, with isUndoRedo passed on.
        if (!isSingleResidueReplacement(selectionModel, texts.get(0))) {
            // remove anything selected (just like most editors)
            if (selectionModel.isSomethingSelected()) {
                controller.editingModel.executeEdit(new DeleteSelectionEdit(false), false, true, isUndoRedo);
            }
        }

        // These bounds are captured after any deletion, so scrollToRegion can compare them with
        // the bounds after insertion.
        int delSelectionStart = getSelectionStart(controller);
        int delSelectionEnd = getSelectionEnd(controller);

        // k counts the texts already processed. Only k == 0 may take the overwrite path, so later
        // merged texts are always inserted.
        int k = 0;
        for (String text : texts) {
            // Reread on every pass, because the previous text replaced the selection with regions
            // after its inserted characters.
            List<SelectedRegion> initialSelection = editingModel.splitSelectedRegions(selectionModel.getSelectedRegions());
            List<SelectedRegion> finalSelection = new ArrayList<SelectedRegion>();

            for (int i = 0; i < initialSelection.size(); i++) {
                SelectedRegion selectedRegion = initialSelection.get(i);

                SelectedRegion origin = selectedRegion.getOriginalRegion();
                // In consensus-only regions, sequences lying in a contig at the column must not be
                // overwritten or given text.
                boolean isConsensusOnlyRegion = origin != null && origin.onlyContainsConsensusSequence();

                int column = selectedRegion.getSelectedResidues().getMin();
                Interval selectedSequences = selectedRegion.getSelectedSequences();
                if (k == 0 && isSingleResidueReplacement(selectionModel, text)) {
                    for (int j = selectedSequences.getMin();
                         j <= selectedSequences.getMaxInclusive();
                         j++) {
                        char oldSymbol = controller.sequenceStore.getResidue(j, column);
                        // The typed character is uppercased before comparing, so typing 'a' over
                        // 'A' changes nothing.
                        char newSymbol = Character.toUpperCase(text.charAt(0));
                        if (oldSymbol != newSymbol &&
                                (!isConsensusOnlyRegion ||
                                        controller.sequenceStore.isInContig(j, column, null) != MaybeBoolean.True)) {
                            // A change to or from '-' goes through shiftGapsIntoRange and
                            // replaceSequenceRange instead of a single setResidue.
                            if(oldSymbol == '-' || newSymbol == '-') {
                                editingModel.shiftGapsIntoRange(j, j, column, column, controller.gapOffset, false);
                                editingModel.replaceSequenceRange(j, j, column, text);
                            } else {
                                editingModel.setResidue(j, column, newSymbol);
                            }
                        }
                    }

                } else {
                    assert !selectionModel.isSomethingSelected();
                    if (isConsensusOnlyRegion) {

                        // The gap string matches the text length, so every sequence in the block
                        // grows by the same amount; for example, "AC" gives "--".
                        String gapString = CharSequenceUtilities.repeatedCharSequence("-", text.length()).toString();
                        int rangeMin = selectedSequences.getMin();
                        boolean isGapRegion = false;

                        // we have to break the selection into segments not covered by the selection
                        // and segments in-between which will have gaps inserted instead.
                        for (int j = selectedSequences.getMin();
                             j <= selectedSequences.getMaxInclusive();
                             j++) {
                            boolean isContigSequence = controller.sequenceStore.isInContig(j, column, null) == MaybeBoolean.True;
                            boolean isContigSequenceOnLeft = controller.sequenceStore.isInContig(j, column - 1, null) == MaybeBoolean.True;
                            // A sequence joins a gap run when it is in a contig at this column or
                            // the one to its left. Each switch between runs flushes the previous
                            // run from rangeMin to j - 1. If the first sequence starts a gap run,
                            // that first flush covers an empty range.
                            boolean isNewGapRegion = isContigSequence || isContigSequenceOnLeft;
                            if (isGapRegion != isNewGapRegion) {
                                editingModel.replaceSequenceRange(rangeMin, j - 1, column, isGapRegion ? gapString : text);
                                isGapRegion = isNewGapRegion;
                                rangeMin = j;
                            }
                        }
                        // Flushes the last run, which the loop never closes.
                        editingModel.replaceSequenceRange(rangeMin, selectedSequences.getMaxInclusive(), column, isGapRegion ? gapString : text);

                    } else {
                        // insert the text into all of the selected sequences
                        editingModel.replaceSequenceRange(selectedSequences.getMin(), selectedSequences.getMaxInclusive(), column, text);
                    }
                    // all later selected regions and the regions already collected for the new selection
                    // should now be shifted.

                    for (int j = i + 1; j < initialSelection.size(); j++) {
                        initialSelection.set(j, SequenceEditingController.shiftRegionAfter(initialSelection.get(j), selectedSequences, column, text.length()));
                    }
                    // Regions already placed by earlier iterations get the same shift, which keeps
                    // them consistent with this insertion.
                    for (int j = 0; j < finalSelection.size(); j++) {
                        finalSelection.set(j, SequenceEditingController.shiftRegionAfter(finalSelection.get(j), selectedSequences, column, text.length()));
                    }

                    // Shared annotations are updated only when the block spans from sequence 0 to
                    // the sequence count and the document is an alignment.
                    if (selectedSequences.getMin() == 0
                            && selectedSequences.getMaxExclusive() == controller.getSequenceCount()) {
                        if (controller.isAlignment()) {
                            controller.annotationManager.insertResidues(-1, -1, column, text);
                            controller.annotationModel.invalidate(-1, -1);
                        }
                    }
                }

                int insertedLength = text.length();
                // place the new selection just after the inserted text
                if (origin != null && origin.onlyContainsConsensusSequence()) {
                    // For example, inserting "AC" at column 10 places the new region at column 12.
                    // For consensus-only origins the region is on sequence -1 rather than the
                    // selected block.
                    finalSelection.add(new SelectedRegion(new Interval(-1), new Interval(column + insertedLength, column + insertedLength)));
                } else {
                    finalSelection.add(new SelectedRegion(selectedSequences, new Interval(column + insertedLength, column + insertedLength)));
                }
            }
            k++;
            // The LinkedHashSet drops duplicate regions while keeping their order.
            LinkedHashSet<SelectedRegion> finalSelectionSet = new LinkedHashSet<SelectedRegion>(finalSelection);
            controller.sequenceStore.updateHighlighting(); // make sure the highlight model has been updated

            // update the selection
            selectionModel.setSelection(new ArrayList<SelectedRegion>(finalSelectionSet));
        }
        // Repainting and scrolling are skipped during undo/redo.
        if (!isUndoRedo) {
            controller.prepareRepaint();
            controller.selectionModel.scrollToRegion(delSelectionStart, getSelectionStart(controller), delSelectionEnd, getSelectionEnd(controller));
        }
        return null;

    }

    /**
     * Returns the inclusive maximum of the bounding selected sequences, which is passed as the
     * first pair of values to scrollToRegion.
     */
    private int getSelectionStart(SequenceViewerManager controller) {
        return controller.selectionModel.getBoundingSelectedSequences().getMaxInclusive();
    }

    /**
     * Returns the exclusive end of the bounding selected residues.
     */
    private int getSelectionEnd(SequenceViewerManager controller) {
        return controller.selectionModel.getBoundingSelectedResidues().getMaxExclusive();

    }

    /**
     * True only for one selected region one residue wide with one-character text. For example, a
     * width-1 region with text "AC" returns false, so the text is inserted instead.
     */
    private boolean isSingleResidueReplacement(SelectionController selectionModel, String txt) {
        List<SelectedRegion> selectedRegions = selectionModel.getSelectedRegions();
        return selectedRegions.size() == 1
                && selectedRegions.get(0).getSelectedResidues().getLength() == 1
                && txt.length() == 1;
    }
}
