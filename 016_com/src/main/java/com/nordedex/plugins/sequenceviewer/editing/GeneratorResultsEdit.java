/*
 * Applies annotation generator results to the viewer's sequences. There is one result per
 * sequence, and an alignment may supply one extra last result for the consensus row at index -1.
 * For each sequence, in order, the listed annotations are removed, residue replacements are made,
 * new annotations are added, and document fields and notes are set. When gapless is true, result
 * positions are ungapped. They are mapped onto gapped columns, and shortened replacements are
 * padded with gaps. Columns left holding only gaps are then removed. All annotation changes are
 * committed once at the end.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.DocumentFieldAndValue;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.SequenceGapInformation;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationRecord2;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GeneratorResultsEdit extends EditingAction {

    /**
     * One result per sequence, in sequence order, optionally followed by the result for index -1.
     */
    public final List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results;
    /**
     * When true, residue and annotation positions in the results ignore gaps in the stored
     * sequences.
     */
    public final boolean gapless;

    public GeneratorResultsEdit(List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results, boolean gapless) {
        this.results = results;
        this.gapless = gapless;
    }


    @Override
    public String toString() {
        return results.toString()+" resultsAreForGaplessSequences="+gapless;
    }

    @Override
    public EditingAction apply(SequenceViewerManager controller, boolean foreground, boolean reversing) {
        boolean removeEmptyColumns = false;
        int startIndex = 0;
        int endIndex = controller.getSequenceCount()-1;
        // The only accepted mismatch is an alignment with exactly one extra result; that extra
        // result makes the loop start at -1.
        if(results.size() != controller.getSequenceCount()) {
            if(!controller.isAlignment()) {
                throw new IllegalArgumentException("annotation generator results size="+results.size()+
                        " but number of sequences="+controller.getSequenceCount());
            } else if(results.size() != controller.getSequenceCount() + 1) {
                throw new IllegalArgumentException("annotation generator results size="+results.size()+
                        " but number of sequences="+controller.getSequenceCount());
            }
            startIndex = -1;
        }
        for(int i = startIndex; i <= endIndex; i++) {
            CharSequence residues = controller.sequenceStore.getSequence(i);
            SequenceAnnotationGenerator.AnnotationGeneratorResult result;
            // Row -1 takes the last entry in the list rather than entry -1.
            if(i == -1) {
                result = results.get(results.size()-1);
            } else {
                result = results.get(i);
            }

            // Remove annotations first, if required
            List<SequenceAnnotation> annotationsToRemove = result.getAnnotationsToRemove();
            if (gapless) {
                annotationsToRemove = SequenceExtractionUtilities.adjustAnnotationsForGaps(residues,
                        annotationsToRemove);
            }
            if (!annotationsToRemove.isEmpty()) {

                // A HashSet makes the equality lookups fast, and the set of types acts as a cheap
                // filter before them.
                Set<SequenceAnnotation> toRemove = new HashSet<SequenceAnnotation>(annotationsToRemove);

                Set<String> types = new HashSet<String>();
                for (SequenceAnnotation annotation : toRemove) {
                    types.add(annotation.getType());
                }


                List<AnnotationRecord2> currentAnnotations =
                        controller.annotationManager.getAnnotations(i, false);

                for (AnnotationRecord2 annotation : currentAnnotations) {

                    // Remove annotations whose type matches (quick check) and that are equal (slow check)
                    if (types.contains(annotation.getType()) && toRemove.contains(annotation.getAnnotation())) {
                        controller.annotationManager.removeAnnotation(annotation);
                        controller.editingModel.markPropertyEdited(i);
                    }
                }

            }

            // Replace residues if necessary
            for(SequenceAnnotationGenerator.AnnotationGeneratorResult.ResidueAdjustment adjustment : result.getResidueAdjustments()) {
                int replaceStart = adjustment.getFirstResidueToReplaceInclusive();
                int replaceEnd = adjustment.getLastResidueToReplaceExclusive();
                if(gapless) {
                    SequenceGapInformation seqGapInfo = new SequenceGapInformation(residues);
                    // An empty range is an insertion point. An insertion at the ungapped end is
                    // placed right after the gapped index of the last residue, because the
                    // ungapped length itself has no gapped index. For "AC-G--" (ungapped length
                    // 3), inserting at 3 gives the index of 'G' (3) plus 1, which is 4.
                    if(replaceStart == replaceEnd) {
                        if(replaceStart > 0  && replaceStart == seqGapInfo.getUngappedSequenceLength()) {
                            int lastResidueIndex = seqGapInfo.getGappedIndex(replaceStart-1);
                            replaceStart = lastResidueIndex + 1;
                        } else {
                            replaceStart = seqGapInfo.getGappedIndex(replaceStart);
                        }
                        replaceEnd = replaceStart;
                    } else {
                        // For "AC-G--", ungapped range 1..3 maps to gapped 1..4, covering "C-G".
                        replaceStart = seqGapInfo.getGappedIndex(replaceStart);
                        replaceEnd = seqGapInfo.getGappedIndex(replaceEnd - 1) + 1;
                    }

                }

                // Checked after mapping, so the limit applies to gapped coordinates.
                if(replaceEnd > controller.sequenceStore.getSequenceLength(i)) {
                    throw new IllegalStateException("ResidueAdjustment "+adjustment+" getLastResidueToReplaceExclusive must be <= sequenceLength("+
                        controller.sequenceStore.getSequenceLength(i)+")");
                }
                // The span replaceStart..replaceEnd-1 goes through shiftGapsIntoRange before the
                // new residues are written from replaceStart.
                if(replaceStart < replaceEnd) {
                    controller.editingModel.shiftGapsIntoRange(i, i, replaceStart, replaceEnd-1, controller.gapOffset, false);
                }
                String newResidues = adjustment.getNewResidues();
                if(gapless) {
                    // Pads with gaps when the new text is shorter than the gapped span. For
                    // example, a 4-column span replaced by 2 residues gets "--" appended, and
                    // removeEmptyColumns is set so that fully gapped columns are removed later.
                    int extraGaps =  (replaceEnd-replaceStart)-newResidues.length();
                    if(extraGaps > 0) {
                        newResidues += CharSequenceUtilities.repeatedCharSequence("-", extraGaps).toString();
                        removeEmptyColumns = true;
                    }
                }
                if(newResidues.length() > 0) {
                    controller.editingModel.replaceSequenceRange(i, i, replaceStart, newResidues);
                }
                // Refreshed so the next adjustment and the annotation gap mapping below use the
                // edited sequence.
                residues = controller.sequenceStore.getSequence(i);
            }

            List<SequenceAnnotation> annotationsToAdd = result.getAnnotationsToAdd();
            if (gapless) {
                annotationsToAdd = SequenceExtractionUtilities.adjustAnnotationsForGaps(residues, annotationsToAdd);
            }
            if (!annotationsToAdd.isEmpty()) {
                controller.annotationManager.addAnnotations(i, annotationsToAdd, !reversing);
                controller.editingModel.markPropertyEdited(i);
            }
            for(DocumentFieldAndValue field : result.getDocumentFieldsToSet()) {
                controller.sequenceNames.setField(i, field);
                controller.editingModel.markResidueEdited(i);
            }
            for(DocumentNote note : result.getDocumentNotesToSet()) {
                controller.sequenceNames.setNote(i, note);
                controller.editingModel.markResidueEdited(i);
            }
        }
        // Runs after every sequence is done, since a column is only empty when all rows are gaps
        // there.
        if(removeEmptyColumns) {
            removeGapOnlyColumns(controller);
        }
        controller.annotationManager.commitChanges();
        return null;
    }

    /**
     * this scans through the sequences and removes any columns that are entirely gaps
     *
     * @param controller controller for the viewer
     */
    private void removeGapOnlyColumns(SequenceViewerManager controller) {
        // Stepping col back after a removal re-checks the column that moved into this index; the
        // limit is re-read from gapOffset on each pass.
        for(int col = 0; col < controller.gapOffset; col++) {
            boolean empty = true;
            // Only sequences that may cover the column are tested; if none do, the column counts
            // as empty.
            int[] sequenceIndexes = controller.sequenceStore.coverage.getPotentialSequencesCoveringArray(col);
            for(int seqIndex : sequenceIndexes) {
                if(!controller.sequenceStore.isGapAt(seqIndex, col)) {
                    empty = false;
                    break;
                }
            }
            if(empty) {
                controller.editingModel.shiftGapsIntoRange(0, controller.getSequenceCount()-1, col, col,
                        controller.gapOffset, false);
                col--;
            }
        }
    }
}
