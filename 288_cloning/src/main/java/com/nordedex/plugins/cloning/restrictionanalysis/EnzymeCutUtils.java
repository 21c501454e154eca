/*
 * Static helpers for restriction analysis. filterEnzymes tests each enzyme's cut range at every
 * match against a target region and keeps or drops the enzyme. buildAnnotations passes the kept
 * enzymes to groupAnnotations, which turns enzymes sharing a recognition site into one
 * "restriction site" annotation, and then copies that annotation once per match. The ", "-joined
 * name and the "Recognition pattern" qualifier written here are the keys that findEnzymeSites and
 * getCutPositions in EnzymeAnnotations read back. The other helpers weight progress by sequence
 * length, report stepwise progress with cancellation, cast sequences to nucleotide documents and
 * measure end overhangs.
 */
package com.nordedex.plugins.cloning.restrictionanalysis;

import com.nordedex.geneious.common.restrictionAnalysis.Enzyme;
import com.nordedex.geneious.common.restrictionAnalysis.RecognitionSite;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.cloning.restrictionanalysis.options.RestrictionAnalysisOptions;
import com.nordedex.utilities.interval.IntervalUtilities;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class EnzymeCutUtils {
    /**
     * Find the subset of enzymes whose cuts at the given matches meet the constraints posed by <code>target</code>.
     *
     * @param matches The matches at which the enzymes cut.
     * @param enzymes The enzymes to filter.
     * @param target The cut constraints.
     * @param tolerance Passed on to the interval comparisons; may be <code>null</code>.
     * @return A list of enzymes that meet the given criteria.
     */
    public static List<Enzyme> filterEnzymes(List<RestrictionMatch> matches, List<Enzyme> enzymes,
                                             RestrictionAnalysisOptions.CutTarget target, @Nullable Integer tolerance) {
        // With no constraint the caller's own list is returned rather than a copy, so changes to
        // the result reach the input.
        if (target.isNone()) {
            return enzymes;
        }

        List<Enzyme> refined = new ArrayList<Enzyme>();

        // The two flags choose one of three tests below. With isInOut2, an enzyme is kept only
        // when some match's widened cut range lies inside the region. Otherwise, with isExclude2,
        // an enzyme is dropped when any match's narrowed cut range overlaps the region. With
        // neither flag, an enzyme is dropped when any match's widened range is not contained in
        // the region.
        final boolean start = target.isExclude2();
        final boolean end = target.isInOut2();

        for (Enzyme enzyme : enzymes) {
            // matched means "reject". In isInOut2 mode an enzyme starts rejected and needs a match
            // to keep it, so an enzyme with no matches is dropped in that mode and kept in the
            // other two.
            boolean matched = end;
            for (RestrictionMatch match : matches) {
                RestrictionSite site = new RestrictionSite(enzyme.getName(), match, enzyme.getRecognitionSite());
                Interval fragment = site.cutRange().toInterval();
                Interval expanded = expandEnd(fragment);
                Interval trimmed = trimStart(fragment);

                Interval regionOfInterest = target.getRange() == null ? null : target.getRange().toInterval();

                // A null range makes both tests pass. isInOut2 then keeps any enzyme with at least
                // one match, isExclude2 drops any enzyme with a match, and the third mode keeps
                // every enzyme.
                boolean acceptStart = regionOfInterest == null
                        ? true
                        : IntervalUtilities.overlaps(regionOfInterest, trimmed, tolerance);

                boolean acceptEnd = regionOfInterest == null
                        ? true
                        : IntervalUtilities.contains(regionOfInterest, expanded, tolerance);

                if (end) {
                    if (acceptEnd) {
                        matched = false;
                    } else {
                        continue;
                    }
                } else if ((start && acceptStart) || (!start && !acceptEnd)) {
                    matched = true;
                } else {
                    continue;
                }

                break;
            }

            if (!matched) {
                refined.add(enzyme);
            }
        }

        return refined;
    }

    /**
     * Passes the same minimum and the exclusive maximum plus one to the Interval constructor, so
     * min 5 and maxExclusive 8 become arguments 5 and 9, and the containment test covers one more
     * position on the right.
     */
    static Interval expandEnd(Interval interval) {
        return new Interval(interval.getMin(), interval.getMaxExclusive() + 1);
    }

    /**
     * Raises the minimum by one, so 5 and 8 become 6 and 8, and the overlap test ignores the first
     * position of the cut range.
     */
    static Interval trimStart(Interval interval) {
        return new Interval(interval.getMin() + 1, interval.getMaxExclusive());
    }

    static CompositeProgressListener createProgressListener(ProgressListener parent,
                                                                   List<? extends SequenceDocument> sequences) {
        // Each sequence's weight is its length plus one, so a zero-length sequence still gets a
        // share; lengths 0 and 99 give weights 1 and 100.
        double[] weights = new double[sequences.size()];
        int index = 0;

        for (SequenceDocument sequence : sequences) {
            weights[index++] = 1 + sequence.getSequenceLength();
        }

        return new CompositeProgressListener(parent, weights);
    }

    public static List<NucleotideSequenceDocument> getNucleotideSequences(AnnotatedPluginDocument ... documents)
            throws DocumentOperationException {
        // Lists.transform returns a lazy view, so the cast runs on every element access, and an
        // element that is not a NucleotideSequenceDocument fails only when it is read.
        return Lists.transform(SequenceUtilities.getSequences(documents, SequenceDocument.Alphabet.NUCLEOTIDE,
                ProgressListener.EMPTY), new Function<SequenceDocument,
                NucleotideSequenceDocument>() {
            @Override
            public NucleotideSequenceDocument apply(@Nullable SequenceDocument input) {
                return NucleotideSequenceDocument.class.cast(input);
            }
        });
    }

    static class ProgressTracker {
        private final ProgressListener listener;
        private final int total;
        private int done = 0;

        public ProgressTracker(ProgressListener listener, int total) {
            this.listener = listener;
            this.total = total;
        }

        public void step() throws DocumentOperationException.Canceled {
            ++done;
            // The double cast avoids integer division, so step 1 of 4 reports 0.25. A true return
            // from setProgress means the user cancelled, and the exception aborts the caller.
            if (listener.setProgress((double) done / total)) {
                throw new DocumentOperationException.Canceled();
            }
        }
    }

    static List<SequenceAnnotation> buildAnnotations(List<Enzyme> enzymes, List<RestrictionMatch> matches,
                                                            RestrictionAnalysisOptions.CutTarget target,
                                                            @Nullable Integer tolerance) {
        List<SequenceAnnotation> named = groupAnnotations(filterEnzymes(matches, enzymes, target, tolerance));
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();

        // Every group annotation is paired with every match, so two groups and three matches give
        // six annotations, each carrying one interval from toAnnotationInterval.
        for (SequenceAnnotation name : named) {
            for (RestrictionMatch match : matches) {
                SequenceAnnotation annotation = new SequenceAnnotation(name);
                annotation.addInterval(match.toAnnotationInterval());
                annotations.add(annotation);
            }
        }

        return annotations;
    }

    static List<SequenceAnnotation> groupAnnotations(List<Enzyme> enzymes) {
        // Because a HashMap buckets the enzymes by recognition site, the order of the resulting
        // annotations is unspecified, while names inside a group keep the input order.
        Map<RecognitionSite, List<Enzyme>> siteToEnzyme =
                new HashMap<RecognitionSite, List<Enzyme>>();
        List<SequenceAnnotation> grouped = new LinkedList<SequenceAnnotation>();

        for (Enzyme enzyme : enzymes) {
            RecognitionSite site = enzyme.getRecognitionSite();
            List<Enzyme> set = siteToEnzyme.get(site);

            if (set == null) {
                set = new LinkedList<Enzyme>();
                siteToEnzyme.put(site, set);
            }

            set.add(enzyme);
        }

        for (Map.Entry<RecognitionSite, List<Enzyme>> entry : siteToEnzyme.entrySet()) {
            StringBuilder name = new StringBuilder();
            RecognitionSite site = entry.getKey();

            // Joining with ", " matches the separator that findEnzymeSites splits on, so enzymes A
            // and B sharing one site give the name "A, B".
            for (Enzyme enzyme : entry.getValue()) {
                if (name.length() > 0) {
                    name.append(", ");
                }

                name.append(enzyme.getName());
            }

            SequenceAnnotation annotation = new SequenceAnnotation(name.toString(),
                    "restriction site");

            annotation.addQualifier("Recognition pattern",
                    site.getPattern());

            grouped.add(annotation);
        }

        return grouped;
    }

    /**
     * Returns the longest overhang touching each end as {left, right}, with zero where none
     * exists. Intervals are 1-based, so on a 100-base sequence an overhang 1..4 gives a left value
     * of 4, and one spanning 1..100 counts for both ends.
     */
    public static int[] getOverhangLengths(NucleotideSequenceDocument sequence) {
        int sequenceLength = sequence.getSequenceLength();
        int leftOverhang = 0;
        int rightOverhang = 0;

        for (SequenceAnnotation annotation : SequenceUtilities.getAnnotationsOfType(sequence,
                "overhang",
                false)) {
            for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                if (interval.getMinimumIndex() == 1) {
                    leftOverhang = Math.max(interval.getLength(), leftOverhang);
                }

                if (interval.getMaximumIndex() == sequenceLength) {
                    rightOverhang = Math.max(interval.getLength(), rightOverhang);
                }
            }
        }

        return new int[] { leftOverhang, rightOverhang };
    }
}
