/*
 * Runs Primer3 through PrimerAnnotationGenerator in one of two modes, chosen by targetIndex. In
 * pair mode (null) both whole sequences go into slots 0 and 1 of a single run, and one annotation
 * comes back for each. In target mode each sequence and each selection range is run separately,
 * with the characters placed in the targetIndex slot of a three-slot input. Missing selection
 * ranges become a single null entry, which means the whole sequence. annotateSequences can then
 * compare the counts and show an information dialog.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Generates SequenceAnnotations for a pair of primers. The annotations will contain information about how the primers
 * interact or may interact with each other.
 *
 */
class PrimerPairAnnotator {
    private final ProgressListener progressListener;
    private final List<SequenceSource> sequences;
    private final List<SequenceAnnotationGenerator.SelectionRange> selectionRanges;
    /**
     * Used as an index into three-slot lists, so a non-null value must be 0, 1 or 2.
     */
    private final Integer targetIndex;
    private SaltConcentrationOptions options;

    /**
     * @param options the salt concentration settings to use
     * @param progressListener to be notified of progress
     * @param sequences the primers to test
     * @param selectionRanges selected sequence regions for the primers; null or empty means no selection
     * @param targetIndex index of the primer slot to annotate, or null to test the 2 sequences as a pair
     */
    PrimerPairAnnotator(SaltConcentrationOptions options, ProgressListener progressListener,
                        List<SequenceSource> sequences, List<SequenceAnnotationGenerator.SelectionRange> selectionRanges, Integer targetIndex) {
        this.options = options;
        this.progressListener = progressListener;
        this.sequences = sequences;
        // Normalized to one null entry so the loops run once over each full sequence. Pair mode
        // requires exactly this form.
        this.selectionRanges = selectionRanges != null && !selectionRanges.isEmpty() ? selectionRanges :
                Collections.singletonList(null);
        this.targetIndex = targetIndex;
    }

    /**
     * Creates the sequence annotations based on the values passed into this constructor.
     *
     * @return A list for each source (and selection) containing a list of the annotations. In the case where there
     * is no target index, this method will attempt to analyze the 2 sequences as a pair. The return value will be a
     * 2D list with 2 top level elements, one for each sequence, each with a list containing a single element, both in
     * the same order they were passed.
     * @throws DocumentOperationException if anything goes wrong
     * @param warnAboutUndetermined if true, alert the user if there were sequences that we could not calculate characteristics for
     */
    List<List<SequenceAnnotation>> annotateSequences(boolean warnAboutUndetermined) throws DocumentOperationException {
        List<List<SequenceAnnotation>> annotations = annotateSequencesInternal();
        if(warnAboutUndetermined) {
            warnUndetermined(annotations, selectionRanges);
        }
        return annotations;
    }

    private List<List<SequenceAnnotation>> annotateSequencesInternal() throws DocumentOperationException {
        // A null targetIndex selects pair mode.
        if(Boolean.valueOf(targetIndex == null)) {
            if(sequences.size() != 2) {
                throw new IllegalStateException("Attempting to test 2 sequences as a pair, but we were given " + sequences.size() + " instead of 2.");
            }
            // Pair mode rejects any real selection.
            if(selectionRanges.size() != 1 || !selectionRanges.contains(null)) {
                throw new IllegalStateException("Instead of a single, null selection range (indicating no selection was made), we got " + selectionRanges);
            }
            String seq0 = getSelectedSequence(0, null);
            String seq1 = getSelectedSequence(1, null);
            List<SequenceAnnotation> annotations = annotatePair(seq0, options, seq1);
            progressListener.setProgress(1.0);
            // Wraps each annotation in its own single-element list, so the result has the shape
            // [[a0], [a1]].
            return Arrays.asList(Collections.singletonList(annotations.get(0)), Collections.singletonList(annotations.get(1)));
        } else {
            List<List<SequenceAnnotation>> annotatedSequences = new ArrayList<List<SequenceAnnotation>>();
            for (int sequenceIndex = 0; sequenceIndex < sequences.size(); sequenceIndex++) {
                // A true return from setProgress is treated as cancellation. It is checked before
                // each sequence.
                if (progressListener.setProgress(sequenceIndex, sequences.size())) {
                    throw new DocumentOperationException.Canceled();
                }
                List<SequenceAnnotation> sequenceAnnotations = new ArrayList<SequenceAnnotation>();
                for (SequenceAnnotationGenerator.SelectionRange selectionRange : selectionRanges) {
                    String selectedChars = getSelectedSequence(sequenceIndex, selectionRange);
                    // Null means the selection does not cover this sequence while there are
                    // several. It is skipped, so an inner list can be shorter than
                    // selectionRanges, or empty.
                    if (selectedChars != null) {
                        int selectionStart = getSelectionStart(sequenceIndex, selectionRange);
                        // The interval is 1-based and inclusive. For example, a 0-based start of 4
                        // with 10 characters gives 5..14.
                        SequenceAnnotationInterval annotateAt = new SequenceAnnotationInterval(selectionStart + 1, selectionStart + selectedChars.length());
                        SequenceAnnotation annotation = annotateAt(selectedChars, options, annotateAt, targetIndex);
                        sequenceAnnotations.add(annotation);
                    }
                }
                annotatedSequences.add(sequenceAnnotations);
            }
            progressListener.setProgress(1.0);
            return annotatedSequences;
        }
    }

    /**
     * Returns the full string for a null range. Otherwise the 1-based inclusive interval becomes a
     * substring: 3..7 gives substring(2, 7), which is five characters. With no interval, a lone
     * sequence falls back to its whole string, and with several sequences it returns null.
     */
    private String getSelectedSequence(int index, SequenceAnnotationGenerator.SelectionRange range) throws DocumentOperationException {
        String fullString = sequences.get(index).getSequenceString();
        if(range == null) {
            return fullString;
        }
        SequenceAnnotationInterval selectionInterval = SelectionIntervals.getSelectionInterval(fullString.length(), index, range);
        if(selectionInterval == null) {
            return sequences.size() == 1 ? fullString : null;
        }
        return fullString.substring(selectionInterval.getMinimumIndex() - 1, selectionInterval.getMaximumIndex());
    }

    /**
     * Returns the 0-based start, or 0 when there is no interval, which matches the whole-string
     * fallback in getSelectedSequence.
     */
    private int getSelectionStart(int index, SequenceAnnotationGenerator.SelectionRange range) throws DocumentOperationException {
        SequenceAnnotationInterval firstInterval = SelectionIntervals.getSelectionInterval(sequences.get(index).getLength(), index, range);
        return firstInterval != null ? (firstInterval.getMinimumIndex() - 1) : 0;
    }

    /**
     * Fills only the primerIndex slot of the three-slot source and interval lists, leaving the
     * others null, and takes the result from the same slot.
     */
    private SequenceAnnotation annotateAt(String sequenceString, SaltConcentrationOptions options, SequenceAnnotationInterval interval, int primerIndex) throws DocumentOperationException {
        try {
            List<String> fakeSources = Arrays.asList(null, null, null);
            fakeSources.set(primerIndex, sequenceString);
            // The Primer3 run limit comes from a user preference, with 50 as the default.
            int primer3Runs = UserEditablePreferences.getIntSettingIfNotPresent("PrimerAnnotationGenerator.maxRunsOfPrimer3", 50);
            ParameterSet parameterSet = PrimerAnnotationGenerator.createParameterSet(fakeSources, options, primer3Runs);
            List<SequenceAnnotationInterval> annotationIntervals = Arrays.asList(null, null, null);
            annotationIntervals.set(primerIndex, interval);
            PrimerDesignInput input = new PrimerDesignInput(null, annotationIntervals, null, parameterSet);
            List<SequenceAnnotation> results = PrimerAnnotationGenerator.generateAnnotations(input);
            return results.get(primerIndex);
        } catch (Primer3WarningOrErrorException e) {
            throw new DocumentOperationException("Primer3 threw a warning or exception: " + e.getMessage(), e);
        } catch (Primer3NoResultsException e) {
            throw new DocumentOperationException("Primer3 was unable to determine characteristics: " + e.getMessage(), e);
        }
    }

    /**
     * Puts seq0 and seq1 into slots 0 and 1 with full-length 1..length intervals and an empty
     * third slot, then keeps only the first two results.
     */
    private List<SequenceAnnotation> annotatePair(String seq0, SaltConcentrationOptions options, String seq1) throws DocumentOperationException {
        try {
            int primer3Runs = UserEditablePreferences.getIntSettingIfNotPresent("PrimerAnnotationGenerator.maxRunsOfPrimer3", 50);
            ParameterSet parameterSet = PrimerAnnotationGenerator.createParameterSet(Arrays.asList(seq0, seq1, null), options, primer3Runs);
            List<SequenceAnnotationInterval> fakedIntervals = new ArrayList<SequenceAnnotationInterval>();
            fakedIntervals.add(new SequenceAnnotationInterval(1, seq0.length()));
            fakedIntervals.add(new SequenceAnnotationInterval(1, seq1.length()));
            fakedIntervals.add(null);
            PrimerDesignInput input = new PrimerDesignInput(
                    null, fakedIntervals, null, parameterSet);
            List<SequenceAnnotation> resultsFor3 = PrimerAnnotationGenerator.generateAnnotations(input);
            return resultsFor3.subList(0, 2);
        } catch (Primer3WarningOrErrorException e) {
            throw new DocumentOperationException("Primer3 threw a warning or exception: " + e.getMessage(), e);
        } catch (Primer3NoResultsException e) {
            throw new DocumentOperationException("Primer3 was unable to determine characteristics: " + e.getMessage(), e);
        }
    }

    /**
     * Each range counts the sequences it spans, inclusive and in either direction, so 2 to 4
     * counts 3. With no selection, the number of annotated sequences is used instead. For example,
     * 5 selected and 3 generated shows "2 of the selected primers". No dialog appears when none
     * were generated.
     */
    private static void warnUndetermined(List<List<SequenceAnnotation>> annotations, List<SequenceAnnotationGenerator.SelectionRange> selectionRanges) {
        int totalGenerated = countAnnotations(annotations);
        int totalSelected = 0;
        for(SequenceAnnotationGenerator.SelectionRange selectedRange : selectionRanges) {
            if(selectedRange != null) {
                totalSelected += Math.abs(selectedRange.getLastSelectedSequence() - selectedRange.getFirstSelectedSequence()) + 1;
            }
        }
        if(totalSelected == 0) {
            totalSelected = annotations.size();
        }
        if(totalGenerated != 0 && totalGenerated != totalSelected) {
            String toShow = "Characteristics could not be determined for " + (totalSelected - totalGenerated) + " of the selected primers. The rest " + "will be annotated.";
            Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Results", null, Dialogs.DialogIcon.INFORMATION), toShow);
        }
    }

    /**
     * Sums the inner list sizes, so skipped selections lower the total.
     */
    private static int countAnnotations(List<List<SequenceAnnotation>> annotations) {
        int totalSize = 0;
        for(List<SequenceAnnotation> singleSelectionList : annotations) {
            totalSize += singleSelectionList.size();
        }
        return totalSize;
    }
}
