/*
 * Models the three kinds of edit: deletion, insertion and replacement. Each subclass turns its
 * interval and bases into a SequenceAnnotation with its own type name and an "Original Bases"
 * qualifier. create chooses the subclass from a numeric type code. The shift value is stored
 * unchanged here and summed by AlignmentTrims for leading events.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.alignmentimporter;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

/**
 * An edit event is a deletion, an insertion or a replacement of bases in the sequence.
 */
abstract class EditEvent {
    final SequenceAnnotationInterval interval;
    final MergedRead bases;

    /**
     * @param interval the affected range (all indices are base 1)
     * @param bases bases added, removed or replacing those in interval
     */
    EditEvent(SequenceAnnotationInterval interval, MergedRead bases, int shift) {
        this.interval = interval;
        this.bases = bases;
        this.shift = shift;
    }

    protected abstract SequenceAnnotation createAnnotation();

    /**
     * It is set from the third token of the event's data-types line when parsed by
     * AlignmentParser.
     */
    final int shift;

    static class DeletionEvent extends EditEvent {

        DeletionEvent(SequenceAnnotationInterval interval, MergedRead bases, int shift) {
            super(interval, bases, shift);
        }

        @Override
        protected SequenceAnnotation createAnnotation() {
            SequenceAnnotation deletionEvent = new SequenceAnnotation(
                    bases.sequence.toString(),
                    "Editing History Deletion",
                    new SequenceAnnotationInterval[] {
                            // zero length interval at the deletion point
                            new SequenceAnnotationInterval(interval.getMinimumIndex(), interval.getMinimumIndex() - 1, SequenceAnnotationInterval.Direction.none)
                    }
            );
            // The deleted bases are kept so that offsetDeletionAnnotations can shift later
            // annotations by their length.
            deletionEvent.addQualifier("Original Bases", bases.sequence.toString());
            return deletionEvent;
        }
    }

    static class InsertionEvent extends EditEvent {
        InsertionEvent(SequenceAnnotationInterval interval, MergedRead bases, int shift) {
            super(interval, bases, shift);
        }

        @Override
        protected SequenceAnnotation createAnnotation() {
            SequenceAnnotation insertion = new SequenceAnnotation(
                    bases.sequence.toString(),
                    "Editing History Insertion",
                    new SequenceAnnotationInterval[]{new SequenceAnnotationInterval(
                            interval.getMinimumIndex(),
                            interval.getMaximumIndex(),
                            SequenceAnnotationInterval.Direction.none
                    )}
            );
            // Insertions record an empty "Original Bases", so they add nothing when merged
            // annotations join their qualifiers.
            insertion.addQualifier("Original Bases", "");
            return insertion;
        }
    }

    static class ReplacementEvent extends EditEvent {

        ReplacementEvent(SequenceAnnotationInterval interval, MergedRead bases, int shift) {
            super(interval, bases, shift);
        }

        @Override
        protected SequenceAnnotation createAnnotation() {
            SequenceAnnotation replacement = new SequenceAnnotation(
                    bases.sequence.toString(),
                    "Editing History Replacement",
                    new SequenceAnnotationInterval[]{new SequenceAnnotationInterval(
                            interval.getMinimumIndex(),
                            interval.getMaximumIndex(),
                            SequenceAnnotationInterval.Direction.none
                    )}
            );
            // The qualifier holds this event's own bases, the same as its name.
            replacement.addQualifier("Original Bases", bases.sequence.toString());
            return replacement;
        }
    }

    /**
     * @param type 0 - deletion, 1 - insertion, 2 - replacement
     */
    static EditEvent create(int type, SequenceAnnotationInterval interval, MergedRead bases, int shift) {
        // Any other code throws an unchecked RuntimeException instead of DocumentImportException,
        // so it escapes the parser's declared exceptions.
        switch (type) {
            case 0:
                return new DeletionEvent(interval, bases, shift);
            case 1:
                return new InsertionEvent(interval, bases, shift);
            case 2:
                return new ReplacementEvent(interval, bases, shift);
        }
        throw new RuntimeException("Unknown type: " + type);
    }
}
