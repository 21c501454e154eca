/*
 * Computes primer characteristic annotations by running Primer3 on candidate sequences and mapping
 * the results back onto those candidates. generateAnnotations calls buildAnnotations, which picks
 * its path by mode. In "_PAIR" mode it takes the first two selected sequences as left and right
 * primers in one run; in every other mode it annotates each selected sequence on its own,
 * reverse-complementing in "_RIGHT" mode. Selection ranges turn a running selection number into a
 * sequence index and a residue interval; with no ranges, the number is used directly as the index
 * and the whole sequence is taken. Results hold one list per candidate, and a dialog can report
 * how many selected primers got no annotation.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Runs Primer3 on already selected sequences to determine their primer characteristics
 * and creates the matching annotations.
 */
class Primer3AnnotationRunner {

    /**
     * Salt-concentration settings passed to every Primer3 run.
     */
    private SaltConcentrationOptions options;
    private final ProgressListener progressListener;
    private final List<PrimerSequence> candidates;
    private final List<SequenceAnnotationGenerator.SelectionRange> selectionRanges;
    /**
     * One of "_PAIR", "_LEFT" or "_RIGHT" for the branches below; any other value takes the
     * single-sequence path with slot 2.
     */
    private final String mode;

    Primer3AnnotationRunner(SaltConcentrationOptions options, ProgressListener progressListener, List<PrimerSequence> candidates, List<SequenceAnnotationGenerator.SelectionRange> selectionRanges, String mode) {
        this.options = options;
        this.progressListener = progressListener;
        this.candidates = candidates;
        // A null range list becomes empty, which locateSequence treats as "use whole sequences by
        // index".
        this.selectionRanges = selectionRanges == null ? Collections.<SequenceAnnotationGenerator.SelectionRange>emptyList() : selectionRanges;
        this.mode = mode;
    }

    /**
     * When warn is true, may show a modal dialog after the annotations are built.
     */
    List<List<SequenceAnnotation>> generateAnnotations(boolean warn) throws DocumentOperationException {
        List<List<SequenceAnnotation>> results = buildAnnotations();
        if(warn) {
            warnIfIncomplete(results, selectionRanges);
        }
        return results;
    }

    private List<List<SequenceAnnotation>> buildAnnotations() throws DocumentOperationException {
        // One list per candidate, so results stay indexed by candidate even for candidates that
        // were not selected and stay empty.
        List<List<SequenceAnnotation>> results = new ArrayList<List<SequenceAnnotation>>(candidates.size());
        for(PrimerSequence ignore : candidates) {
            results.add(new ArrayList<SequenceAnnotation>());
        }

        if(mode.equals("_PAIR")) {
            // Pair mode always uses selection positions 0 and 1; with no ranges these are
            // candidates 0 and 1.
            final SequenceLocation leftLocation = locateSequence(selectionRanges, 0);
            final SequenceLocation rightLocation = locateSequence(selectionRanges, 1);

            String left = getSequenceText(leftLocation);
            // The right primer is passed to Primer3 as the reverse complement of its selected
            // text.
            String right = SequenceUtilities.reverseComplement(getSequenceText(rightLocation)).toString();
            SequenceAnnotationInterval leftInterval = getInterval(candidates, leftLocation);
            SequenceAnnotationInterval rightInterval = getInterval(candidates, rightLocation);
            if(rightLocation.getInterval() != null) {
                rightInterval = rightInterval.getReverse();
            }

            List<SequenceAnnotation> annotations = annotatePair(left, leftInterval, right, rightInterval, options);
            // Annotation 0 belongs to the left primer and 1 to the right; if both locations share
            // a sequence, both land in that one list.
            results.get(leftLocation.getSequenceIndex()).add(annotations.get(0));
            results.get(rightLocation.getSequenceIndex()).add(annotations.get(1));
        }
        else {
            // Runs once for each selection position, up to the count returned by
            // IterationUtils.countSequences.
            for(int i=0;i<IterationUtils.countSequences(candidates.size(), selectionRanges);i++) {
                final SequenceLocation leftLocation = locateSequence(selectionRanges, i);
                String left = getSequenceText(leftLocation);

                SequenceAnnotationInterval interval = getInterval(candidates, leftLocation);

                if(mode.equals("_RIGHT")) {
                    left = SequenceUtilities.reverseComplement(left).toString();
                    interval = interval.getReverse();
                }
                results.get(leftLocation.getSequenceIndex()).add(annotateSingle(left, options, interval, mode));
            }
        }

        // Progress jumps to complete only after all Primer3 runs; no progress is reported along
        // the way.
        progressListener.setProgress(1.0);
        return results;
    }

    /**
     * Walks the ranges in order, counting each selected sequence, until the count reaches
     * sequenceNumber. Example: with ranges {sequences 2..3, residues 10..29} and {sequence 5,
     * residues 0..19}, number 2 visits 2, 3, then 5 and returns sequence 5 with residues 0..19. A
     * number past the end throws IndexOutOfBoundsException rather than the declared exception.
     */
    static SequenceLocation locateSequence(List<SequenceAnnotationGenerator.SelectionRange> ranges, int sequenceNumber) throws DocumentOperationException {
        if(ranges.isEmpty()) {
            return new SequenceLocation(sequenceNumber);
        }

        int currentSequenceNumber = 0;

        for (SequenceAnnotationGenerator.SelectionRange range : ranges){
            for(int i = range.getFirstSelectedSequence(); i <= range.getLastSelectedSequence();i++) {
                if(currentSequenceNumber == sequenceNumber) {
                    return new SequenceLocation(i, range.getFirstSelectedResidue(), range.getLastSelectedResidue());
                }
                currentSequenceNumber++;
            }
        }
        throw new IndexOutOfBoundsException("index " + sequenceNumber + " exceeded the total number of sequences in the given ranges");
    }

    /**
     * Cuts the selected residues using a 0-based start and exclusive end; an inclusive range
     * 10..29 gives substring(10, 30), which is 20 bases.
     */
    String getSequenceText(SequenceLocation location) {
        String seq = candidates.get(location.getSequenceIndex()).getSequenceString();
        if(location.getInterval() != null) {
            return seq.substring(location.getInterval().getFrom(), location.getInterval().getToExclusive());
        }
        else {
            return seq;
        }
    }

    /**
     * Converts to 1-based inclusive annotation coordinates: interval 10..29 (exclusive end 30)
     * becomes 11..30, and a whole sequence of length 20 becomes 1..20.
     */
    private static SequenceAnnotationInterval getInterval(List<PrimerSequence> candidates, SequenceLocation location) {
        Interval interval = location.getInterval();

        if(interval == null) {
            int length = candidates.get(location.getSequenceIndex()).getSequenceLength();
            return new SequenceAnnotationInterval(1, length);
        }
        else {
            return new SequenceAnnotationInterval(interval.getFrom() + 1, interval.getToExclusive());
        }
    }

    /**
     * Puts the sequence into slot 0 for left, 1 for right or 2 otherwise. It runs Primer3 up to
     * the user-set run limit (default 50) and returns only the annotation created for that slot.
     * Primer3 warnings, errors and empty results are rethrown as DocumentOperationException with
     * the cause attached.
     */
    private SequenceAnnotation annotateSingle(String sequence, SaltConcentrationOptions options, SequenceAnnotationInterval interval, String mode) throws DocumentOperationException {
        try {
            int index;
            if(mode.equals("_LEFT")) {
                index = 0;
            }
            else if(mode.equals("_RIGHT")) {
                index = 1;
            }
            else {
                index = 2;
            }

            // Arrays.asList gives a fixed-size list whose entries can still be set, which is all
            // the slot filling needs.
            final List<Object> left = Arrays.asList(null, null, null);
            left.set(index, sequence);

            CharacteristicsResult characteristics = PrimerAnnotationGenerator.runPrimer3WithLimit(left, options, UserEditablePreferences.getIntSettingIfNotPresent("PrimerAnnotationGenerator.maxRunsOfPrimer3", 50));

            List<Object> intervals = Arrays.asList(null, null, null);
            intervals.set(index, interval);

            // The interval list uses the same slot index, so the annotation created for that slot
            // is placed at the selected coordinates.
            return PrimerAnnotationGenerator.createAnnotations(new PrimerCandidate(null, intervals, null, null, characteristics)).get(index);
        } catch (Primer3WarningOrErrorException e) {
            throw new DocumentOperationException("Primer3 threw a warning or exception: " + e.getMessage(), e);
        } catch (Primer3NoResultsException e) {
            throw  new DocumentOperationException("Primer3 was unable to determine characteristics: " + e.getMessage(), e);
        }
    }    

    /**
     * Sends both primers to a single Primer3 run with the third slot empty and returns the first
     * two annotations as a view of the created list.
     */
    private List<SequenceAnnotation> annotatePair(String left, SequenceAnnotationInterval leftInterval, String right, SequenceAnnotationInterval rightInterval, SaltConcentrationOptions options) throws DocumentOperationException {
        try {
            final int limit = UserEditablePreferences.getIntSettingIfNotPresent("PrimerAnnotationGenerator.maxRunsOfPrimer3", 50);

            CharacteristicsResult characteristics = PrimerAnnotationGenerator.runPrimer3WithLimit(Arrays.asList(left, right, null), options, limit);

            List<Object> intervals = new ArrayList<Object>();
            intervals.add(leftInterval);
            intervals.add(rightInterval);
            intervals.add(null);

            List<SequenceAnnotation> annotations = PrimerAnnotationGenerator.createAnnotations(new PrimerCandidate(null, intervals, null, null, characteristics));

            return annotations.subList(0, 2);
        } catch (Primer3WarningOrErrorException e) {
            throw new DocumentOperationException("Primer3 threw a warning or exception: " + e.getMessage(), e);
        } catch (Primer3NoResultsException e) {
            throw  new DocumentOperationException("Primer3 was unable to determine characteristics: " + e.getMessage(), e);
        }
    }

    /**
     * Counts selected sequences across the non-null ranges, taking the absolute difference so
     * reversed ranges count the same. With no ranges it falls back to the number of candidates.
     * Example: ranges 0..2 and 4..4 give 4 selected; with 3 annotations the dialog reports 1
     * missing. No dialog appears when no annotations were made or the counts match.
     */
    private static void warnIfIncomplete(List<List<SequenceAnnotation>> results, List<SequenceAnnotationGenerator.SelectionRange> selectionRanges) {
        int numberOfAnnotations = countAnnotations(results);

        int nSelected = 0;

        for(SequenceAnnotationGenerator.SelectionRange range : selectionRanges) {
            if(range != null) {
                nSelected += Math.abs(range.getLastSelectedSequence() - range.getFirstSelectedSequence()) + 1;                
            }
        }

        if(nSelected == 0) {
            nSelected = results.size();
        }

        if(numberOfAnnotations != 0 && numberOfAnnotations != nSelected) {
            Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Results", null, Dialogs.DialogIcon.INFORMATION);
            Dialogs.showDialog(dialogOptions, "Characteristics could not be determined for " + (nSelected-numberOfAnnotations) + " of the selected primers. The rest will be annotated.");
        }
    }

    /**
     * A candidate index paired with an optional residue interval; a null interval means the whole
     * sequence.
     */
    static class SequenceLocation {
        private int sequenceIndex;
        private Interval interval;

        private SequenceLocation(int sequenceIndex, Interval interval) {
            this.sequenceIndex = sequenceIndex;
            this.interval = interval;
        }

        public SequenceLocation(int sequenceNumber) {
            this(sequenceNumber, null);
        }

        public SequenceLocation(int sequenceIndex, int from, int to) {
            this(sequenceIndex, Interval.forInclusiveRange(from, to));
            this.sequenceIndex = sequenceIndex;
        }

        public int getSequenceIndex() {
            return sequenceIndex;
        }

        public Interval getInterval() {
            return interval;
        }
    }

    /**
     * Sums the list sizes; warnIfIncomplete compares this total with the number of selected
     * sequences.
     */
    static private int countAnnotations(List<List<SequenceAnnotation>> results) {
        int total = 0;
        for (List<SequenceAnnotation> list : results) {
            total += list.size();
        }
        return total;
    }

}
