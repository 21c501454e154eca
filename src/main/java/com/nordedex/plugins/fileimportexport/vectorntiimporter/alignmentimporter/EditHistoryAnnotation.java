/*
 * Represents one recorded edit to a sequence as a deletion, insertion or replacement, each holding
 * its interval, the bases involved and its order index. create picks the subclass from the numeric
 * type read from the file. createAnnotation turns each edit into a sequence annotation named after
 * its bases, with an "Original Bases" qualifier.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.alignmentimporter;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

abstract class EditHistoryAnnotation {
    final SequenceAnnotationInterval interval;
    final SequenceData bases;
    /**
     * The order value read from the edit record.
     */
    final int editIndex;


    EditHistoryAnnotation(SequenceAnnotationInterval range, SequenceData sequenceData, int editIndex) {
        this.interval = range;
        this.bases = sequenceData;
        this.editIndex = editIndex;

    }

    protected abstract SequenceAnnotation createAnnotation();

    static class DeletionEdit extends EditHistoryAnnotation {

        DeletionEdit(SequenceAnnotationInterval range, SequenceData sequenceData, int editIndex) {
            super(range, sequenceData, editIndex);
        }

        @Override
        protected SequenceAnnotation createAnnotation() {
            // The annotation is zero-length at the deletion's start: a deletion over 10 to 12
            // gives start 10 and end 9, so no residues are covered and the removed bases survive
            // only in the name and qualifier.
            SequenceAnnotation annotation = new SequenceAnnotation(bases.sequence.toString(), "Editing History Deletion", new SequenceAnnotationInterval[] {
                new SequenceAnnotationInterval(interval.getMinimumIndex(), interval.getMinimumIndex() - 1 /*zero-length*/, SequenceAnnotationInterval.Direction.none)
            });

            annotation.addQualifier("Original Bases", bases.sequence.toString());

            return annotation;
        }

    }

    static class InsertionEdit extends EditHistoryAnnotation {

        InsertionEdit(SequenceAnnotationInterval range, SequenceData sequenceData, int editIndex) {
            super(range, sequenceData, editIndex);
        }

        @Override
        protected SequenceAnnotation createAnnotation() {
            // Spans the inserted residues; "Original Bases" is empty because nothing stood there
            // before.
            SequenceAnnotation annotation = new SequenceAnnotation(bases.sequence.toString(), "Editing History Insertion", new SequenceAnnotationInterval[] {
                    new SequenceAnnotationInterval(interval.getMinimumIndex(), interval.getMaximumIndex(), SequenceAnnotationInterval.Direction.none)
            });

            annotation.addQualifier("Original Bases", "");
            return annotation;

        }

    }

    static class ReplacementEdit extends EditHistoryAnnotation {

        ReplacementEdit(SequenceAnnotationInterval range, SequenceData sequenceData, int editIndex) {
            super(range, sequenceData, editIndex);
        }

        @Override
        protected SequenceAnnotation createAnnotation() {
            // Spans the full edited interval and records the stored bases as "Original Bases".
            SequenceAnnotation annotation = new SequenceAnnotation(bases.sequence.toString(), "Editing History Replacement", new SequenceAnnotationInterval[] {
                    new SequenceAnnotationInterval(interval.getMinimumIndex(), interval.getMaximumIndex(), SequenceAnnotationInterval.Direction.none)
            });

            annotation.addQualifier("Original Bases", bases.sequence.toString());

            return annotation;
        }

    }

    /**
     * Type 0 is a deletion, 1 an insertion and 2 a replacement; any other value throws
     * RuntimeException rather than DocumentImportException.
     */
    static EditHistoryAnnotation create(int type, SequenceAnnotationInterval annotationInterval, SequenceData sequenceData, int order) {
        switch(type) {
            case 0:
                return new DeletionEdit(annotationInterval, sequenceData, order);
            case 1:
                return new InsertionEdit(annotationInterval, sequenceData, order);
            case 2:
                return new ReplacementEdit(annotationInterval, sequenceData, order);
            default:
                throw new RuntimeException("Unknown type: " + type);
        }
    }
}
