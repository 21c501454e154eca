/*
 * Applies an annotation generator's output to every sequence in the viewer. For each row it
 * removes matching annotations, replaces residue ranges, adds new annotations and sets document
 * fields and notes, then commits once at the end. Results are matched to rows by position. When
 * the results were computed on gapless sequences, annotation positions and residue ranges are
 * mapped onto the gapped row before use. The row text is reread after each residue edit, so later
 * mappings see the edited sequence.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.DocumentFieldAndValue;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.SequenceGapInformation;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator.AnnotationGeneratorResult;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator.AnnotationGeneratorResult.ResidueAdjustment;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;
import com.nordedex.plugins.sequenceviewer.annotations.EditableAnnotation;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Add, remove, or reset a group of annotations for a set of sequences.
 */
public class ApplyAnnotationResultsAction extends EditingAction {
    /**
     * Holds one result per viewer row, in row order; execute asserts that the count equals the
     * sequence count.
     */
    public final List<AnnotationGeneratorResult> results;
    /**
     * True when result coordinates refer to the sequence with its gaps removed; they must then be
     * mapped to gapped positions before they touch the row.
     */
    public final boolean forGaplessSequences;

    public ApplyAnnotationResultsAction(List<AnnotationGeneratorResult> results, boolean forGaplessSequences) {
        this.results = results;
        this.forGaplessSequences = forGaplessSequences;
    }

    @Override
    public String toString() {
        return results.toString() + " resultsAreForGaplessSequences="+forGaplessSequences;
    }

    @Override
    public EditingAction execute(SequenceViewer2 viewer, boolean isUndo) {
        assert results.size() == viewer.getSequenceCount();
        for(int sequenceIndex = 0; sequenceIndex < viewer.getSequenceCount(); sequenceIndex++) {
            CharSequence currentSequence = viewer.sequences.getSequence(sequenceIndex);
            AnnotationGeneratorResult thisResult = results.get(sequenceIndex);
            List<SequenceAnnotation> annotationsToRemove = thisResult.getAnnotationsToRemove();
            if(forGaplessSequences) {
                annotationsToRemove = SequenceExtractionUtilities.adjustAnnotationsForGaps(currentSequence, annotationsToRemove);
            }
            // A set gives quick membership checks against each existing annotation, and duplicates
            // in the removal list collapse into one entry.
            Set<SequenceAnnotation> removeSet = new HashSet<SequenceAnnotation>(annotationsToRemove);
            if (!removeSet.isEmpty()) {
                // The types are collected first so that the && check skips the toAnnotation
                // conversion for any annotation whose type is not being removed.
                Set<String> typesToDelete = new HashSet<String>();
                for (SequenceAnnotation ann : removeSet) {
                    typesToDelete.add(ann.getType());
                }
                for(EditableAnnotation eann : viewer.annotations.getAnnotations(sequenceIndex, false)) {
                    if (typesToDelete.contains(eann.getType()) && removeSet.contains(eann.toAnnotation())){
                        // A matching annotation is detached from the row, and its row is refreshed
                        // right after.
                        eann.detach();
                        viewer.editor.refreshRow(sequenceIndex);
                    }
                }
            }
            for(ResidueAdjustment at : thisResult.getResidueAdjustments()) {
                // lo is inclusive and hi is exclusive; an empty range (lo == hi) is a pure
                // insertion point.
                int lo = at.getFirstResidueToReplaceInclusive();
                int hi = at.getLastResidueToReplaceExclusive();
                if(forGaplessSequences) {
                    SequenceGapInformation gapInfo = new SequenceGapInformation(currentSequence);
                    // At the very end of the ungapped sequence there is no residue at lo to map.
                    // The point is therefore placed just after the last residue's gapped index:
                    // with ungapped length 5 and lo 5, the new lo is getGappedIndex(4)+1.
                    if (lo == hi) {
                        if (lo > 0 && lo == gapInfo.getUngappedSequenceLength()) {
                            lo = gapInfo.getGappedIndex(lo-1)+1;
                        }
                        else {
                            lo = gapInfo.getGappedIndex(lo);
                        }
                        hi = lo;
                    }
                    else {
                        // The first residue and the last residue are mapped separately, so any
                        // gaps inside the range become part of the replaced span. For example, if
                        // residue 2 is at gapped 3 and residue 3 is at gapped 5, then lo 2, hi 4
                        // becomes 3..6.
                        lo = gapInfo.getGappedIndex(lo);
                        hi = gapInfo.getGappedIndex(hi-1) + 1;
                    }
                }
                // The end must lie within the row's current length. If it doesn't, execution stops
                // with an exception, and rows and adjustments already handled stay edited.
                if (hi > viewer.sequences.getLength(sequenceIndex)) {
                    throw new IllegalStateException("ResidueAdjustment "+at+" getLastResidueToReplaceExclusive must be <= sequenceLength("+viewer.sequences.getLength(sequenceIndex)+")");
                }
                // shiftBases takes an inclusive end, hence hi - 1. An empty range skips this call,
                // and empty replacement text skips the insertion at lo.
                if (lo < hi) {
                    viewer.editor.shiftBases(sequenceIndex, sequenceIndex, lo, hi - 1, viewer.gapIndex, false);
                }
                if (at.getNewResidues().length() > 0) {
                    viewer.editor.insertText(sequenceIndex, sequenceIndex, lo, at.getNewResidues());
                }
                // The row text is reread so that the next adjustment's gap mapping, and the added
                // annotations, use the edited sequence.
                currentSequence = viewer.sequences.getSequence(sequenceIndex);
            }

            // Annotations to add are mapped against the sequence after all residue edits, not the
            // sequence before them.
            List<SequenceAnnotation> annotationsToAdd = thisResult.getAnnotationsToAdd();
            if(forGaplessSequences) {
                annotationsToAdd = SequenceExtractionUtilities.adjustAnnotationsForGaps(currentSequence, annotationsToAdd);
            }
            for(SequenceAnnotation a : annotationsToAdd) {
                viewer.annotations.addAnnotation(sequenceIndex, a, true);
                viewer.editor.refreshRow(sequenceIndex);
            }
            for(DocumentFieldAndValue f : thisResult.getDocumentFieldsToSet()) {
                viewer.documents.setField(sequenceIndex, f);
            }
            for(DocumentNote n : thisResult.getDocumentNotesToSet()) {
                viewer.documents.setNote(sequenceIndex, n);
            }

        }
        // A single commit covers every row, after all removals, edits, additions, fields and notes
        // are done.
        viewer.annotations.commit();
        return null;
    }
}
