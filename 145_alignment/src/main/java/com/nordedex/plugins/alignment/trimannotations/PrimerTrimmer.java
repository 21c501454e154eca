/*
 * Finds primer annotations on one sequence and turns them into start and end trim offsets.
 * trimPrimerAnnotations runs the primer search on a one-element list holding the document, so only
 * the first annotation list it gets back is used. computeTrim then folds the first interval of
 * each annotation into a start cut and an end cut. The result pairs those offsets with the primer
 * annotations that produced them.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.alignment.primerscreening.PrimerAnnotationGenerator;
import com.nordedex.plugins.alignment.primerscreening.PrimerAnnotationOptions;

import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

class PrimerTrimmer {

    static TrimResult trimPrimerAnnotations(
            TrimOffsets existingTrim,
            PrimerAnnotationOptions options,
            boolean trimLeft,
            boolean trimRight,
            SequenceDocument document,
            ProgressListener listener) throws DocumentOperationException {

        final int length = document.getSequenceLength();

        List primerAnnotations = PrimerAnnotationGenerator.findPrimerAnnotations(
                listener,
                options,
                Collections.singletonList(document),
                existingTrim).get(0);

        TrimOffsets offsets = computeTrim(primerAnnotations, length, trimLeft, trimRight);
        
        return new TrimResult(
                offsets,
                primerAnnotations
        );
    }

    private static TrimOffsets computeTrim(List<SequenceAnnotation> primerAnnotations, int length, boolean trimLeft, boolean trimRight) {
        // newStart counts bases cut from the start and newEnd is the last position kept; they
        // start at 0 and length, so with no annotations the offsets are (0, 0).
        int newStart = 0, newEnd = length;
        for (SequenceAnnotation annotation : primerAnnotations) {
            SequenceAnnotationInterval interval = annotation.getIntervals().get(0);
            // This value is used only when both ends are trimmable, where the annotation's
            // direction decides which end it cuts.
            int cutLength = interval.getTo();
            // If neither end is trimmable, this branch is taken too, so the start is trimmed.
            if (!trimRight) {
                newStart = Math.max(newStart, interval.getMaximumIndex());
            } else if (!trimLeft) {
                // The base just before the primer becomes the last one kept. For example, length
                // 100 with a primer at 91..100 gives newEnd 90.
                newEnd = Math.min(newEnd, interval.getMinimumIndex() - 1);
            } else {
                if (interval.getDirection() == SequenceAnnotationInterval.Direction.leftToRight) {
                    newStart = Math.max(cutLength, newStart);
                } else {
                    newEnd = Math.min(cutLength - 1, newEnd);
                }
            }
        }


        // The end offset is a count of bases: for length 100 and newEnd 90, it is 10.
        return new TrimOffsets(newStart, length - newEnd);
    }
}
