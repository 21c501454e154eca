/*
 * Finds every place in a sequence where a primer template binds, allowing mismatches that a
 * PrimerConstraint accepts. searchAll builds a searcher through create, which clips the range,
 * wraps the sequence for descending searches and reverse-complements it unless offsets are kept.
 * search then runs findMatches followed by sortAndCollect. findMatches walks the sequence once,
 * keeping partial PrimerCandidate paths that each grow by one template base per non-gap position
 * and finish when their base count reaches the template length. Results are mapped back to forward
 * coordinates where needed and gathered in a TreeSet ordered by
 * PrimerSequenceUtils.IntervalOrderComparator.
 */
package com.nordedex.plugins.primerDesign.testing;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.primerDesign.PrimerSequenceUtils;
import com.nordedex.plugins.primerDesign.SequenceRegion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nullable;

import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.State;
import jebl.util.ProgressListener;

/**
 * This searches a sequence for all the occurrences of the given primer sequence.
 */
public class PrimerSearcher {

    private final CharSequence sequence;
    private final CharSequence template;
    @Nullable
    private final Interval range;
    private final PrimerConstraint constraint;
    private final boolean skipGaps;
    private final boolean keepOffsets;
    private final boolean descending;
    private final int templateLength;

    /**
     * Progress is forced to 1.0 afterwards, because findMatches reports at most offset length−1 of
     * length.
     */
    static Set<SequenceRegion> searchAll(CharSequence template, CharSequence seq, boolean reverse, Interval range, PrimerConstraint constraint, boolean skipGaps, boolean ignoreReverseStrand, ProgressListener progressListener) throws DocumentOperationException.Canceled {
        PrimerSearcher searcher = create(template, seq, reverse, range, constraint, skipGaps, ignoreReverseStrand);
        Set<SequenceRegion> primerCandidates = searcher.search(progressListener);
        progressListener.setProgress(1.0);
        return primerCandidates;
    }

    /**
     * The descending comparator is given the unwrapped sequence length. Regions that compare equal
     * under the chosen comparator keep only one entry in the set.
     */
    private static Set<SequenceRegion> createResultSet(int seqLength, boolean descending) {
        return new TreeSet<SequenceRegion>(descending ? new PrimerSequenceUtils.IntervalOrderComparator(seqLength) : new PrimerSequenceUtils.IntervalOrderComparator());
    }

    static PrimerSearcher create(CharSequence template, CharSequence seq, boolean descending, Interval range, PrimerConstraint constraint, boolean skipGaps, boolean keepOffsets) throws DocumentOperationException.Canceled {
        // Only ascending ranges are clipped. A descending range may run past the end, and the
        // sequence is extended to cover it instead.
        if (range != null && !descending) {
            range = range.clipToRange(0, seq.length());
        }
        int seqLength = seq.length();
        // Appends the first start characters so matches can wrap across the origin. For example,
        // with length 100 and a range max of 130, start is 30 and the searched text is 130 long. A
        // null range doubles the sequence.
        if (descending) {
            final int start = range != null ? (range.getMaxExclusive() % seq.length()) : seq.length();
            seq = CharSequenceUtilities.concatenate(Arrays.asList(seq, seq.subSequence(0, start)));
        }
        // Without kept offsets the search runs on the reverse complement, so the range is
        // mirrored. For example, length 130 with range 20–50 becomes 80–110.
        if (!keepOffsets) {
            seq = SequenceUtilities.reverseComplement(seq);
            if (range != null) {
                range = new Interval(seq.length() - range.getMaxExclusive(), seq.length() - range.getMin());
            }
        }
        return new PrimerSearcher(seq, template, range, constraint, skipGaps, keepOffsets, descending, seqLength);
    }

    /**
     * The flag arriving as ignoreReverseStrand is stored as keepOffsets. Both strings are
     * upper-cased, so the 'N' checks in findAmbiguousRuns also catch lowercase input.
     */
    PrimerSearcher(CharSequence seq, CharSequence template, Interval range, PrimerConstraint constraint, boolean skipGaps, boolean ignoreReverseStrand, boolean descending, int seqLength) {
        this.keepOffsets = ignoreReverseStrand;
        this.descending = descending;
        this.templateLength = seqLength;
        this.sequence = CharSequenceUtilities.asUpperCase(seq);
        this.template = CharSequenceUtilities.asUpperCase(template);
        this.range = range;
        this.constraint = constraint;
        this.skipGaps = skipGaps;
    }

    Interval getRange() {
        return range;
    }

    int getQueryLength() {
        return sequence.length();
    }

    Set<SequenceRegion> search(ProgressListener progress) throws DocumentOperationException.Canceled {
        return sortAndCollect(findMatches(progress));
    }

    private Set<SequenceRegion> sortAndCollect(List<SequenceRegion> primercandidates) {
        List<SequenceRegion> sorted = new ArrayList<SequenceRegion>();
        for (SequenceRegion pc : primercandidates) {
            // Regions found on the reverse complement are mirrored at the searched length to map
            // them back to forward coordinates.
            sorted.add(keepOffsets ? pc : pc.mirrorAt(getQueryLength()));
        }
        // The TreeSet applies its own comparator. This sort only decides which of two regions that
        // compare equal there is inserted first and kept.
        Collections.sort(sorted, new Comparator<SequenceRegion>() {
            public int compareIntervals(SequenceRegion primercandidate1, SequenceRegion primercandidate2) {
                return primercandidate1.getInterval().getMinimumIndex() - primercandidate2.getInterval().getMaximumIndex();
            }

            @Override
            public int compare(SequenceRegion o1, SequenceRegion o2) {
                return compareIntervals(o1, o2);
            }
        });
        Set<SequenceRegion> result = createResultSet(templateLength, descending);
        for (SequenceRegion primerCandidate : sorted) {
            result.add(primerCandidate);
        }
        return result;
    }

    List<SequenceRegion> findMatches(ProgressListener progress) throws DocumentOperationException.Canceled {
        // This local holds the primer length and hides the field of the same name, which holds the
        // unwrapped sequence length.
        int templateLength = template.length();
        final List<State> canonicalPrimerStates = getCanonicalStates2(template, 0);

        final int start = range == null ? 0 : range.getFrom();
        final int end = range == null ? sequence.length() : Math.min(sequence.length(), range.getToExclusive());
        final int length = end - start;

        List<SequenceRegion> candidates = new ArrayList<SequenceRegion>();
        // extendState returns null when a mismatching first base fails the constraint, and its
        // results are added to this list without a check.
        List<PrimerCandidate> partialCandidates = new NullIgnoringList<PrimerCandidate>();

        List<SequenceAnnotationInterval> ambiguousRuns = findAmbiguousRuns(sequence);
        // Below ten million positions, progress is reported at every position. Above that it is
        // reported every length/1000 positions; chunk is then at least 10000, and the modulo is
        // never evaluated when gui is true, so it cannot divide by zero.
        int chunk = length / 1000;
        boolean gui = (length < 10000000);
        for (int i = start; i < end; i++) {
            int offset = i - start;
            if (gui || (offset % chunk) == 0) {
                if (progress.setProgress(offset, length)) {
                    throw new DocumentOperationException.Canceled();
                }
            }

            char aChar = sequence.charAt(i);
            // A '?' ends every open path, and the position starts no new one.
            boolean shouldReset = aChar == '?';
            if (shouldReset) {
                partialCandidates.clear();
                continue;
            }

            boolean gap = Nucleotides.getState(aChar).isGap();
            // With skipGaps set, a gap character ends all open paths. Otherwise the gap is
            // absorbed into each path below.
            if (gap && skipGaps) {
                partialCandidates.clear();
                continue;
            }

            List<State> charCanonicalStates = getCanonicalStates2(sequence, i);


            // A sequence gap is appended to each open path as '-'. It does not count as a base, so
            // the next position still extends against the same template index.
            if (gap) {
                for (PrimerCandidate candidate : partialCandidates) {
                    candidate.append('-', true);
                }
            } else {
                // Iterates over a copy because each candidate is removed and its extensions are
                // re-added to the same list. canapp, the base count so far, is the next template
                // index. Each canonical state of an ambiguous sequence base is tried, so one path
                // may split into several.
                for (PrimerCandidate candidate : new ArrayList<PrimerCandidate>(partialCandidates)) {
                    partialCandidates.remove(candidate);
                    int canapp = candidate.getBaseCount();
                    for (State state : charCanonicalStates) {
                        for (PrimerCandidate newCandidate : extendPath(candidate, state, template, canapp, constraint)) {
                            // A path whose base count reaches the primer length is complete. It is
                            // kept only if the constraint accepts it, checked against the
                            // template.
                            if (newCandidate.getBaseCount() == templateLength) {
                                if (constraint.matches(newCandidate, template)) {
                                    candidates.add(newCandidate.toCandidate());
                                }
                            } else {
                                partialCandidates.add(newCandidate);
                            }
                        }
                    }
                }
            }

            // Inside a run of more than ten 'N' or '?' characters, all paths are dropped,
            // including those just extended, and no new path starts.
            if (isInAmbiguousRun(i, ambiguousRuns)) {
                partialCandidates.clear();
                continue;
            }

            // Starts a fresh path at i for every pairing of a primer first-base state with a
            // sequence state.
            if (!gap) {
                for (State primerState : canonicalPrimerStates) {
                    for (State charState : charCanonicalStates) {
                        partialCandidates.add(extendState(i, charState, primerState, template, constraint));
                    }
                }
            }

            // A one-base primer is complete as soon as it starts, so its new paths are emitted
            // directly and cleared. Without this they would never reach the extension step.
            if (templateLength == 1) {
                for (PrimerCandidate candidate : partialCandidates) {
                    candidates.add(candidate.toCandidate());
                }
                partialCandidates.clear();
            }
        }

        return candidates;
    }

    // Finds runs of more than ten consecutive 'N' or '?' characters.
    static List<SequenceAnnotationInterval> findAmbiguousRuns(CharSequence seq) {
        final int consecutiveLimit = 10;
        List<SequenceAnnotationInterval> ambiguousRuns = new ArrayList<SequenceAnnotationInterval>();
        int consecutive = 0;
        for (int i = 0; i < seq.length(); i++) {
            char c = seq.charAt(i);
            if (c == 'N' || c == '?') {
                consecutive++;
            } else {
                // A run closes at the first other character and is stored as a 1-based inclusive
                // interval. For example, 11 'N' at indices 0–10 followed by a base at index 11
                // give (1, 11).
                if (consecutive > consecutiveLimit) {
                    ambiguousRuns.add(new SequenceAnnotationInterval(i-consecutive+1, i));
                }
                consecutive = 0;
            }
        }
        // Closes a run that reaches the end of the sequence, since no later character triggers the
        // branch above.
        if (consecutive > consecutiveLimit) {
            ambiguousRuns.add(new SequenceAnnotationInterval(seq.length()-consecutive+1, seq.length()));
        }
        return ambiguousRuns;
    }

    private static boolean isInAmbiguousRun(int i, List<SequenceAnnotationInterval> ambiguousRuns) {
        for (SequenceAnnotationInterval run : ambiguousRuns) {
            // Converts back to 0-based. For example, run (1, 11) covers i from 0 to 10.
            if ((i >= run.getMinimumIndex()-1) && (i < run.getMaximumIndex())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts a one-base path at i using the primer's first base. A match is always kept. A
     * mismatch is kept only if the constraint accepts the single-mismatch candidate; otherwise
     * null is returned.
     */
    private static PrimerCandidate extendState(int i, State state, State primerState, CharSequence seq, PrimerConstraint constraint) {
        char c = primerState.getCode().charAt(0);
        if (primerState == state) {
            return new PrimerCandidate(i, c, true);
        } else {
            PrimerCandidate candidate = new PrimerCandidate(i, c, false);
            return constraint.matches(candidate, seq) ? candidate : null;
        }
    }

    /**
     * Extends copies of candidate with the template base at position. As soon as a canonical
     * template state equals the sequence state, only that matching extension is returned, and any
     * mismatch branches built so far are dropped. Otherwise each template state yields a mismatch
     * branch if the constraint accepts the path as it stands, before the new mismatch is added.
     */
    private static List<PrimerCandidate> extendPath(PrimerCandidate candidate, State state, CharSequence seq, int position, PrimerConstraint constraint) {
        List<PrimerCandidate> candidates = new ArrayList<PrimerCandidate>();
        List<State> canonicalPrimerStates = getCanonicalStates2(seq, position);
        for (State primerState : canonicalPrimerStates) {
            char c = primerState.getCode().charAt(0);
            PrimerCandidate orig = new PrimerCandidate(candidate);
            if (primerState == state) {
                orig.append(c, true);
                return Collections.singletonList(orig);
            } else {
                if (constraint.matches(candidate, seq)) {
                    PrimerCandidate gap = new PrimerCandidate(candidate);
                    gap.append(c, false);
                    candidates.add(gap);
                }
            }
        }
        return candidates;
    }

    /**
     * Expands one character into its canonical nucleotide states. A plain base gives one state,
     * while an ambiguity code such as 'R' gives several.
     */
    private static List<State> getCanonicalStates2(CharSequence sequence, int i) {
        List<State> states = new LinkedList<State>();
        for (State state : Nucleotides.getState(sequence.charAt(i)).getCanonicalStates()) {
            states.add(state);
        }
        return states;
    }
}
