/*
 * Builds Primer3 input for designing around primers the user already has, either one existing
 * primer that needs a partner or an existing pair. create picks the subclass from the options, and
 * each subclass constructor searches the mapped target for its primers, keeps their matched
 * sequences and turns the matched regions into paste-ins. getSequenceMapping composes the wrapped
 * design run's mapping with those paste-ins and caches the result. buildSettings starts from the
 * wrapped run's settings, adds the subclass's primer entries and writes a template rebuilt through
 * the composed mapping. The constructor must finish before getSequenceMapping is called, because
 * the paste-ins it reads are assigned there.
 */
package com.nordedex.plugins.primerDesign.design.designrun;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.primerDesign.AnnotatedSequenceSource;
import com.nordedex.plugins.primerDesign.DesignWithExistingOptions;
import com.nordedex.plugins.primerDesign.ExistingOligoOptionValue;
import com.nordedex.plugins.primerDesign.MatchAndOligo;
import com.nordedex.plugins.primerDesign.OligoType;
import com.nordedex.plugins.primerDesign.SequenceRegion;
import com.nordedex.plugins.primerDesign.design.PasteInsCharSequence;
import com.nordedex.plugins.primerDesign.design.transform.CompositeTransform;
import com.nordedex.plugins.primerDesign.design.transform.PasteInsTransform;
import com.nordedex.plugins.primerDesign.design.transform.Transform;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Settings;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Tags2;
import com.nordedex.plugins.primerDesign.testing.EndDistanceConstraint;
import com.nordedex.plugins.primerDesign.testing.TestingAnnotationGenerator;
import com.nordedex.plugins.primerDesign.testinginput.OligoTuple;
import com.nordedex.plugins.primerDesign.testinginput.PrimerCombinations;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

public abstract class ExistingPrimersDesignRun implements Primer3InputProvider {
    private static final boolean ENABLED = true;

    /**
     * The wrapped run supplies the base settings, the raw and mapped sequences, the intervals and
     * the inner mapping that the paste-ins are composed onto.
     */
    public PrimerDesignRun designRun;
    /**
     * Cached so that the same instance is returned on every call.
     */
    @Nullable
    private Transform cachedMapping = null;

    protected ExistingPrimersDesignRun(PrimerDesignRun designRun) {
        this.designRun = designRun;
    }

    /**
     * Chooses the subclass by the name of the "designingForOption" value: the partner-for-existing
     * key gives a single-primer run, and any other value gives a pair run. Both constructors
     * search the target at once, so a primer that fails to match, or matches in more than one
     * place, surfaces here as ExistingPrimersInvalidException.
     */
    public static ExistingPrimersDesignRun create(PrimerDesignRun designRun, DesignWithExistingOptions options) throws DocumentOperationException, ExistingPrimersInvalidException {
        Options.OptionValue designingForOption = (Options.OptionValue) options.getValue("designingForOption");
        if (DesignWithExistingOptions.PARTNER_FOR_EXISTING_KEY.equals(designingForOption.getName())) {
            return new SingleExistingPrimerRun(designRun, options.getExistingPrimer());
        } else {
            return new ExistingPrimerPairRun(designRun, options.getExistingPairLeft(), options.getExistingPairRight());
        }
    }

    protected abstract Primer3Settings getBaseSettings();

    @Override
    public Primer3Settings buildSettings(int taskCount) {
        // The order is wrapped-run settings first, then the primer entries, then the template. The
        // template comes from the composed mapping, which also applies the paste-ins, and it is
        // written after the wrapped run's own template entry.
        Primer3Settings orSettings = designRun.buildSettings(taskCount);

        orSettings.putAll(getBaseSettings());

        CharSequence rawSequence = designRun.getRawSequence();
        String transformSeq = CharSequenceUtilities.toString(getSequenceMapping().mapSequence(rawSequence));
        orSettings.put(Primer3Tags2.TEMPLATE, transformSeq);
        return orSettings;
    }


    /**
     * Holds the matches found for one existing primer, and forward records whether it filled the
     * forward slot; findMatch always builds it from a single match.
     */
    static class MatchResult {
        public final List<MatchAndOligo> matches;
        public final boolean forward;

        MatchResult(List<MatchAndOligo> matches, boolean forward) {
            this.matches = matches;
            this.forward = forward;
        }
    }

    /**
     * Turns each matched region into a paste-in of that region's residues at its position on the
     * mapped template. A region on the reverse strand is reverse-complemented first.
     */
    protected static PasteInsCharSequence.PasteInsBuilder buildPasteIns(List<? extends SequenceRegion> matches) throws ExistingPrimersInvalidException {
        PasteInsCharSequence.PasteInsBuilder pasteInsBuilder = new PasteInsCharSequence.PasteInsBuilder();
        for (SequenceRegion match : matches) {
            Set<SequenceAnnotationInterval> seen = new HashSet<SequenceAnnotationInterval>();
            SequenceAnnotationInterval interval = match.getInterval();
            if (!seen.contains(interval)) {
                seen.add(interval);

                CharSequence seq = match.getSequenceString();


                // matches on the reverse strand are pasted in as their reverse complement
                if (interval.getDirection().isDirectedLeft()) {
                    seq = SequenceUtilities.reverseComplement(seq);
                }

                // The paste-in position is the interval's minimum index minus one. For example, a
                // match whose minimum index is 11 is pasted in at 10.
                int pos = interval.getMinimumIndex() - 1;


                PasteInsCharSequence.PasteIn pasteIn = new PasteInsCharSequence.PasteIn(pos, seq);
                // The builder rejects paste-ins that disagree about a residue. This is reported to
                // the user as invalid existing primers, with HTML markup in the message.
                try {
                    pasteInsBuilder.addPasteIn(pasteIn);
                } catch (PasteInsCharSequence.PasteInsConflictException
                        e) {
                    throw new ExistingPrimersInvalidException(
                            "Two of the matches for the primers you're designing with" +
                                    " have residues which conflict with each other.</b><br/><br/>This can happen when" +
                                    " the target sequence has an ambiguity and each match resolves it to a different residue" +
                                    " or ambiguity.");
                }
            }
        }


        return pasteInsBuilder;
    }

    @Override
    public final Transform getSequenceMapping() {
        // The mapping is built once and the same instance is reused. getPasteIns must already
        // return the subclass's builder, and that builder is only assigned at the end of the
        // subclass constructor.
        if (cachedMapping == null) {
            Transform sub = designRun.getSequenceMapping();
            PasteInsCharSequence.PasteInsBuilder pasteIns = getPasteIns();

            // The paste-in positions come from matches that applyMapping has already put into
            // mapped coordinates, so the paste-ins are composed onto the wrapped run's mapping
            // rather than used alone.
            cachedMapping = CompositeTransform.compose(sub, new PasteInsTransform(pasteIns));
        }
        return cachedMapping;
    }


    /**
     * Supplies the builder for getSequenceMapping; each subclass returns the one made in its
     * constructor.
     */
    protected abstract PasteInsCharSequence.PasteInsBuilder getPasteIns();

    /**
     * Sends one existing primer to Primer3 under PRIMER or PRIMER_REVCOMP, depending on which slot
     * its single match filled.
     */
    static class SingleExistingPrimerRun extends ExistingPrimersDesignRun {
        private String primerSequence;
        private boolean forward;
        private PasteInsCharSequence.PasteInsBuilder pasteIns;

        public SingleExistingPrimerRun(PrimerDesignRun designRun, AnnotatedPluginDocument primer) throws DocumentOperationException, ExistingPrimersInvalidException {
            super(designRun);

            Interval mappedInterval = designRun.getMappedInterval();
            // The search runs on the wrapped run's mapped sequence and is limited to its mapped
            // inner interval.
            MatchResult match = findMatch(designRun.getMappedSequence(), designRun.getSequenceMapping(), primer, mappedInterval);
            primerSequence = match.matches.get(0).region.getSequenceString();

            forward = match.forward;
            // Lists.transform gives a view that pulls the region out of each match; buildPasteIns
            // reads it once.
            pasteIns = buildPasteIns(Lists.transform(match.matches, new Function<MatchAndOligo, SequenceRegion>() {
                public SequenceRegion getRegion(MatchAndOligo input) {
                    return input.region;
                }

                @Override
                public SequenceRegion apply(MatchAndOligo input) {
                    return getRegion(input);
                }
            }));
        }

        @Override
        public Primer3Settings getBaseSettings() {
            Primer3Settings orSettings = new Primer3Settings();

            // A forward-slot match goes in as PRIMER, and a reverse-slot match goes in as
            // PRIMER_REVCOMP.
            if (forward) {
                orSettings.put(Primer3Tags2.PRIMER, primerSequence);
            } else {
                orSettings.put(Primer3Tags2.PRIMER_REVCOMP, primerSequence);
            }
            return orSettings;
        }

        private static MatchResult findMatch(CharSequence s, Transform mapping, AnnotatedPluginDocument primerOligo, Interval interval) throws ExistingPrimersInvalidException, DocumentOperationException {

            // Zero end distance on both sides is passed to the search.
            final EndDistanceConstraint endDistanceConstraint = new EndDistanceConstraint(0, 0);
            List candidates = Collections.singletonList(ExistingOligoOptionValue.create("existing", new AnnotatedSequenceSource(primerOligo)));
            PrimerCombinations options = new PrimerCombinations(candidates, true, true, false, false);

            List<List<MatchAndOligo>> matches;
            try {
                // A search in which every tuple is invalid means the primer does not match the
                // target, and this is reported as invalid with the primer's name.
                matches = TestingAnnotationGenerator.findTuples(s, false, null, interval, null, null, endDistanceConstraint, true, options, ProgressListener.EMPTY);
            } catch (TestingAnnotationGenerator.AllTuplesInvalidException e) {
                throw new ExistingPrimersInvalidException("Existing primer " + primerOligo.getName() + " did not match target sequence");
            }
            // An empty result that did not throw is only logged here. It then reaches the empty
            // mappedMatches branch below, which always throws.
            if (matches.isEmpty()) {
                Logs.warning("No valid matches found without throwing exception.");
            }

            List<List<MatchAndOligo>> mappedMatches = applyMapping(mapping, matches);
            // When there are no mapped matches, the exception chosen explains why. If the
            // combinations produced tuples, the message names the first tuple's forward, reverse
            // and probe. If none were produced and the candidate is a probe, a
            // DocumentOperationException says so. Otherwise an IllegalStateException names the
            // primer.
            if (mappedMatches.isEmpty()) {
                if (options.getTuples().iterator().hasNext()) {
                    OligoTuple firstOptions = (OligoTuple) options.getTuples().iterator().next();
                    throw new IllegalStateException(String.format(
                            "Couldn't find a valid match for forward primer: %s , reverse primer: %s , probe: %s",
                            firstOptions.getForward().getName(),
                            firstOptions.getReverse().getName(),
                            firstOptions.getProbe().getName()));
                }
                if (((ExistingOligoOptionValue) candidates.get(0)).isProbe()) {
                    throw new DocumentOperationException("No input tuples created because the candidate (" + ((ExistingOligoOptionValue) candidates.get(0)).getName() + ") was a probe instead of a primer.");
                } else {
                    throw new IllegalStateException("Could not generate input tuples from " + primerOligo.getName());
                }
            }
            // More than one distinct mapped tuple is rejected. applyMapping has already merged
            // tuples that compare equal after mapping, so each of those counts once.
            if (mappedMatches.size() > 1) {
                throw new ExistingPrimersInvalidException("Existing primer matches target in more than one location");
            }

            List<MatchAndOligo> first = mappedMatches.get(0);

            // Each tuple is indexed by OligoType ordinal. A filled forward slot gives forward
            // true; otherwise the reverse slot is taken and forward is false.
            MatchAndOligo primerMatch = first.get(OligoType.Forward.getOrdinal());
            if (primerMatch != null) {
                return new MatchResult(Collections.singletonList(primerMatch), true);
            } else {
                MatchAndOligo reverseMatch = first.get(OligoType.Reverse.getOrdinal());
                return new MatchResult(Collections.singletonList(reverseMatch), false);
            }
        }

        @Override
        protected PasteInsCharSequence.PasteInsBuilder getPasteIns() {
            return pasteIns;
        }
    }

    /**
     * Finds an existing forward and reverse primer together on the target and sends both sequences
     * to Primer3.
     */
    static class ExistingPrimerPairRun extends ExistingPrimersDesignRun {
        private String forwardSequence;
        private String reverseSequence;
        private PasteInsCharSequence.PasteInsBuilder pasteIns;

        /**
         * @param designRun the design run
         * @param forward   the existing forward primer
         * @param reverse   the existing reverse primer
         * @throws DocumentOperationException      general error
         * @throws ExistingPrimersInvalidException the given primers could not be found on the sequence
         */
        public ExistingPrimerPairRun(PrimerDesignRun designRun, AnnotatedPluginDocument forward, AnnotatedPluginDocument reverse) throws DocumentOperationException, ExistingPrimersInvalidException {
            super(designRun);

            Interval mappedInterval = designRun.getMappedInterval();
            Interval outerInterval = designRun.getOuterInterval();
            CharSequence mappedSequence = designRun.getMappedSequence();
            Transform mapping = designRun.getSequenceMapping();

            List<List<MatchAndOligo>> matches;
            try {
                // The pair is searched on the mapped sequence, bounded by the mapped inner
                // interval and the outer interval.
                matches = findPair(mappedSequence, mapping, forward, reverse, mappedInterval, outerInterval);
            } catch (TestingAnnotationGenerator.TupleNotValidException e) {
                throw new ExistingPrimersInvalidException("Existing primer pairs could not be found on the target: " + e.getMessage());
            }
            // findPair returns exactly one tuple, so index 0 is the only match, and its slots give
            // the two sequences used by getBaseSettings.
            forwardSequence = matches.get(0).get(OligoType.Forward.getOrdinal()).region.getSequenceString();
            reverseSequence = matches.get(0).get(OligoType.Reverse.getOrdinal()).region.getSequenceString();

            // toOligos flattens the tuple into its regions, forward then reverse, for
            // buildPasteIns.
            pasteIns = buildPasteIns(toOligos(matches));
        }

        @Override
        public Primer3Settings getBaseSettings() {
            Primer3Settings orSettings = new Primer3Settings();
            // Both primers are always sent, forward under PRIMER and reverse under PRIMER_REVCOMP.
            orSettings.put(Primer3Tags2.PRIMER, forwardSequence);
            orSettings.put(Primer3Tags2.PRIMER_REVCOMP, reverseSequence);
            return orSettings;
        }

        private static List<List<MatchAndOligo>> findPair(
                CharSequence s,
                Transform mapping,
                AnnotatedPluginDocument primerOligo,
                AnnotatedPluginDocument reversePrimerOligo,
                @Nullable Interval smallestInterval,
                @Nullable Interval largestInterval) throws TestingAnnotationGenerator.TupleNotValidException, DocumentOperationException, ExistingPrimersInvalidException {

            // Zero end distance on both sides, as in the single-primer search.
            final EndDistanceConstraint endDistanceConstraint = new EndDistanceConstraint(0, 0);

            PrimerCombinations options = new PrimerCombinations(
                    ExistingOligoOptionValue.create("leftExisting", new AnnotatedSequenceSource(primerOligo)),
                    ExistingOligoOptionValue.create("rightExisting", new AnnotatedSequenceSource(reversePrimerOligo)),
                    null
            );

            List<List<MatchAndOligo>> matches;
            try {
                matches = TestingAnnotationGenerator.findTuples(s, false, null, smallestInterval, null, largestInterval, endDistanceConstraint, true, options, ProgressListener.EMPTY);
            } catch (TestingAnnotationGenerator.AllTuplesInvalidException e) {
                // When every tuple is invalid, the highest-priority reason among them is thrown as
                // it is, and the constructor converts it into an invalid-primers message.
                throw e.getHighestPriorityReason();
            }

            List<List<MatchAndOligo>> mappedMatches = applyMapping(mapping, matches);
            if (mappedMatches.isEmpty()) {
                throw new IllegalArgumentException("didn't expect this to be empty" +
                        "; expected it to have been caught in the block above");
            }
            // Several distinct mapped pairs mean the pair matches in more than one place, which is
            // rejected.
            if (mappedMatches.size() > 1) {
                throw new ExistingPrimersInvalidException("Existing primer pair matches target in more than one location");
            }

            List<MatchAndOligo> first = mappedMatches.get(0);

            // Rebuilds the one tuple with only its forward and reverse matches, in that order.
            return Collections.singletonList(Arrays.asList(first.get(OligoType.Forward.getOrdinal()), first.get(OligoType.Reverse.getOrdinal())));
        }


        private static List<SequenceRegion> toOligos(List<List<MatchAndOligo>> matches) {
            List<SequenceRegion> oligos = new ArrayList<SequenceRegion>();
            for (List<MatchAndOligo> match : matches) {
                for (MatchAndOligo matchAndOligo : match) {
                    oligos.add(matchAndOligo.region);
                }
            }
            return oligos;
        }

        @Override
        protected PasteInsCharSequence.PasteInsBuilder getPasteIns() {
            return pasteIns;
        }
    }

    /**
     * Converts each match's region into the coordinates of mapping, keeping null slots as null so
     * positions stay aligned with OligoType ordinals. The LinkedHashSet drops any tuple equal to
     * one already seen and keeps first-seen order.
     */
    private static List<List<MatchAndOligo>> applyMapping(Transform mapping, List<List<MatchAndOligo>> matches) {
        Set<List<MatchAndOligo>> mappings = new LinkedHashSet<List<MatchAndOligo>>();
        for (List<MatchAndOligo> tuple : matches) {
            List<MatchAndOligo> mapped = new ArrayList<MatchAndOligo>();
            for (MatchAndOligo match : tuple) {
                mapped.add(match == null ? null : new MatchAndOligo(match.region.transformInterval(mapping), match.forward));
            }
            mappings.add(mapped);
        }
        return new ArrayList<List<MatchAndOligo>>(mappings);
    }
}
