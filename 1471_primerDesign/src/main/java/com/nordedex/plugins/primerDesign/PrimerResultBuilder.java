/*
 * Measures the characteristics of existing primer or probe sequences and turns them into sequence
 * annotations. determineCharacteristics walks the wrapped sequences, cuts each one down to every
 * selection range, builds one annotation per piece through PrimerAnnotation and groups the results
 * into one list per sequence. When pair testing is on, sequences are taken two at a time and each
 * is measured against the other. generateAnnotations then optionally warns about sequences left
 * unannotated and hands the lists to PrimerAnnotationGenerator.offsetAnnotations.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

class PrimerResultBuilder {
    private final Primer3Options options;
    private final ProgressListener progressListener;
    private final List<SequenceDocumentWrapper> primers;
    private final List<SequenceAnnotationGenerator.SelectionRange> selectionRanges;
    /**
     * Compared with "_LEFT" to name the annotations Primer; any other value names them Probe. It
     * is also passed to each PrimerAnnotation.
     */
    private final String primerSide;

    PrimerResultBuilder(Primer3Options options, ProgressListener progressListener,
                                    List<SequenceDocumentWrapper> primers, List<SequenceAnnotationGenerator.SelectionRange> selectionRanges,
                                    String primerSide) {
        this.options = options;
        this.progressListener = progressListener;
        this.primers = primers;
        // A list holding a single null stands for no selection, so the range loops run once and
        // null means the whole sequence.
        this.selectionRanges = selectionRanges == null || selectionRanges.isEmpty() ?
                Collections.<SequenceAnnotationGenerator.SelectionRange>singletonList(null) : selectionRanges;
        this.primerSide = primerSide;
    }

    List<List<SequenceAnnotation>> generateAnnotations(boolean warnUnannotated) throws DocumentOperationException {
        List<List<SequenceAnnotation>> unshiftedAnnotations = determineCharacteristics();
        if (warnUnannotated) {
            // The check runs on the unshifted lists because it only counts entries.
            warnUnannotated(unshiftedAnnotations, selectionRanges);
        }
        return PrimerAnnotationGenerator.offsetAnnotations(unshiftedAnnotations, primers);
    }

    private List<List<SequenceAnnotation>> determineCharacteristics() throws DocumentOperationException {
        //look up if we are doing pair testing
        Boolean arePairTesting = (Boolean)options.getValue("TEST_PAIR_ON_GENERATED_SEQUENCE");
           // The result holds one list per sequence, in order; with pair testing the lists come in
           // twos, the first sequence's list and then its partner's.
           List<List<SequenceAnnotation>> annotations = new ArrayList<List<SequenceAnnotation>>();
           for (int i=0; i < primers.size(); i++){
               updateProgress(i);
               List<SequenceAnnotation> primerAnnotations = new ArrayList<SequenceAnnotation>();
               List<SequenceAnnotation> primerPairAnnotations = new ArrayList<SequenceAnnotation>();

               for (SequenceAnnotationGenerator.SelectionRange selectionRange : selectionRanges) {
                   String primer = getSequenceSegment(i, selectionRange);
                   // A null segment means this range misses the sequence, so the sequence gets no
                   // annotation for that range.
                   if(primer == null) {
                       continue;
                   }
                   String pair = null;
                   if (arePairTesting) {
                       // The next sequence serves as the partner for this range; if the range
                       // misses it, the partner is null and the primer is measured alone.
                       pair = getSequenceSegment(i+1, selectionRange);
                   }
                   primerAnnotations.addAll(createAnnotations(primer, pair, i, selectionRange));
                   if (pair != null) {
                       // The partner is measured too, with the first sequence as its pair and its
                       // own range start.
                       primerPairAnnotations.addAll(createAnnotations(pair, primer, i+1, selectionRange));
                   }
               }
               annotations.add(primerAnnotations);
               if (arePairTesting) {
                   annotations.add(primerPairAnnotations);
                   // Skips the partner, which was already handled in this iteration.
                   i++;
               }
           }
        progressListener.setProgress(1.0);
        return annotations;
    }

    private String getSequenceSegment(int index, SequenceAnnotationGenerator.SelectionRange selectionRange) throws DocumentOperationException {
        String primer = primers.get(index).getSequenceString();
        if(selectionRange == null) {
            return primer;
        }
        // Intervals are 1-based and inclusive: a minimum of 3 and a maximum of 7 give substring(2,
        // 7), which is five bases.
        SequenceAnnotationInterval selection = SelectionIntervals.intervalForSelection(primer.length(), index, selectionRange);
        if (selection == null) {
            return primers.size() == 1 ? primer : null; // With only one sequence, the whole sequence is used
        }
        return primer.substring(selection.getMinimumIndex() - 1, selection.getMaximumIndex());
    }

    private int getRangeStart(int index, SequenceAnnotationGenerator.SelectionRange selectionRange) throws DocumentOperationException {
        int rangeStart = 0;
        SequenceAnnotationInterval selection = SelectionIntervals.intervalForSelection(primers.get(index).getSequenceLength(), index, selectionRange);
        if (selection != null) {
            // Converts the 1-based start to a 0-based offset; a range that misses the sequence
            // leaves the offset at 0.
            rangeStart = selection.getMinimumIndex() - 1;
        }
        return rangeStart;
    }

    private void updateProgress(final int i) {
        final int total = primers.size();
        progressListener.setMessage(describeProgress(i, total));
        setProgressValue(i, total);
    }

    private void setProgressValue(int i, int total) {
        if (i == 0) {
            // Before the first sequence is finished there is nothing to report; later, for
            // example, index 2 of 4 reports 0.5.
            progressListener.setIndeterminateProgress();
        } else {
            progressListener.setProgress(i/(double)total);
        }
    }

    private String describeProgress(int i, int total) {
        String message = "Determining characteristics";
        if (total > 1) {
            // For example, i=2 and total=4 give "for sequence 3 of 4"; a single sequence gets no
            // counter.
            message += " for sequence " + (i+1) + " of " + total;
        }
        return message;
    }

    private List<SequenceAnnotation> createAnnotations(String primer, String pair, int primerIndex, SequenceAnnotationGenerator.SelectionRange selectionRange) throws DocumentOperationException {
        int rangeStart = getRangeStart(primerIndex, selectionRange);
        PrimerAnnotation primerAnnotation = new PrimerAnnotation(primer, pair, primerSide, options);
        SequenceAnnotation annotation = primerAnnotation.createAnnotation();
        primerAnnotation.addQualifiers(annotation);
        annotation.setName(primerSide.equals("_LEFT") ? "Primer" : "Probe");
        // Each call yields exactly one annotation, built from the measured annotation and the
        // 0-based start of the selection, so each list's size counts that sequence's annotated
        // segments.
        return Collections.singletonList(new SequenceAnnotation(annotation, rangeStart));
    }

    private static void warnUnannotated(List<List<SequenceAnnotation>> unshiftedAnnotations, List<SequenceAnnotationGenerator.SelectionRange> selectionRanges) {
        int annotated = countAnnotations(unshiftedAnnotations);
        int expectedAnnotations = 0;
        for (SequenceAnnotationGenerator.SelectionRange selectionRange : selectionRanges) {
            if(selectionRange == null) {
                continue;
            }
            // Counts the sequences a range covers in either direction: a first of 0 and a last of
            // 2 give 3.
            expectedAnnotations += Math.abs(selectionRange.getLastSelectedSequence() - selectionRange.getFirstSelectedSequence()) + 1;
        }
        if (expectedAnnotations == 0) {
            // With no ranges, every list is expected to hold an annotation; with pair testing that
            // includes the partner lists.
            expectedAnnotations = unshiftedAnnotations.size();
        }
        // A dialog appears only for a partial result; it is silent when nothing or everything was
        // annotated.
        if (annotated == 0 || annotated == expectedAnnotations) {
            return;
        }
        String message = "Characteristics could not be determined for " + (expectedAnnotations - annotated)
                + " of the selected primers. The rest will be annotated.";
        Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Results", null, Dialogs.DialogIcon.INFORMATION), message);
    }

    private static int countAnnotations(List<List<SequenceAnnotation>> annotations) {
        int annotated = 0;
        for (List<SequenceAnnotation> primerAnnotation : annotations) {
            // Sums the list sizes, which are counts of annotated segments because
            // createAnnotations adds one entry per segment.
            annotated += primerAnnotation.size();
        }
        return annotated;
    }
}
