/*
 * Builds Primer3 settings for a design run in which one primer or a primer pair already exists.
 * The create factory picks the single-primer or the pair subclass, and that subclass's constructor
 * at once searches the context's mapped target sequence for the existing oligos with mismatch
 * settings of (0, 0). It rejects zero or several match locations, then keeps the matched bases and
 * a paste/ins list that places those bases at their offsets. getTemplate lazily combines the
 * context's template with a template built from that list, and getSettings adds the primer tags to
 * the context's settings and sets TEMPLATE from the combined template.
 */
package com.nordedex.plugins.primerDesign.design.designrun;

import com.nordedex.geneious.common.debug.DebugLog;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.primerDesign.DesignWithExistingOptions;
import com.nordedex.plugins.primerDesign.ExistingOligoOptionValue;
import com.nordedex.plugins.primerDesign.MatchedOligo;
import com.nordedex.plugins.primerDesign.OligoDocument;
import com.nordedex.plugins.primerDesign.OligoMatch;
import com.nordedex.plugins.primerDesign.OligoType;
import com.nordedex.plugins.primerDesign.design.PasteInsCharSequence;
import com.nordedex.plugins.primerDesign.design.template.PasteInsTemplate;
import com.nordedex.plugins.primerDesign.design.template.SequenceTemplate;
import com.nordedex.plugins.primerDesign.design.template.Templates;
import com.nordedex.plugins.primerDesign.primer3io.PrimerSettings;
import com.nordedex.plugins.primerDesign.primer3io.SequenceTag;
import com.nordedex.plugins.primerDesign.testing.TestingAnnotationGenerator;
import com.nordedex.plugins.primerDesign.testing.MismatchSettings;
import com.nordedex.plugins.primerDesign.testinginput.TestingInput;
import com.nordedex.plugins.primerDesign.testinginput.TestingTuple;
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

/**
 * Context created from a known primer/primer pair and a sequence document.
 */
public abstract class ExistingPrimerDesignRun implements PrimerSettingsSource {
    /**
     * The shared context: supplies the base Primer3 settings, the underlying template, the raw
     * sequence and the intervals used when searching for matches.
     */
    protected DesignRunContext designRun;

    /**
     * Stays null until the first getTemplate call; after that the combined template is reused for
     * every later call, so the paste/ins list must be final by then.
     */
    @Nullable
    private SequenceTemplate cachedTemplate = null;

    protected ExistingPrimerDesignRun(DesignRunContext designRun) {
        this.designRun = designRun;
    }

    /**
     * The option's name is compared with SINGLE_PRIMER, and any other value leads to the pair
     * subclass; both constructors run the match search, so a missing or ambiguous match surfaces
     * as an exception from this factory.
     */
    public static ExistingPrimerDesignRun create(DesignRunContext designRun, DesignWithExistingOptions options) throws DocumentOperationException, ExistingPrimersInvalidException {
        Options.OptionValue designingFor = (Options.OptionValue) options.getValue("designingForOption");
        if (DesignWithExistingOptions.SINGLE_PRIMER.equals(designingFor.getName())) {
            return new SingleExistingPrimer(designRun, options.getExistingPrimer());
        } else {
            return new ExistingPrimerPair(designRun, options.getForwardPrimer(), options.getReversePrimer());
        }
    }

    /**
     * Supplies the tags naming the existing primer bases, which are merged after the context's
     * base settings.
     */
    protected abstract PrimerSettings createExtraSettings();

    @Override
    public PrimerSettings getSettings(int seqLength) {
        PrimerSettings settings = designRun.getSettings(seqLength);
        settings.addAll(createExtraSettings());
        // TEMPLATE is set again after the base settings, using the sequence mapped through the
        // combined template from getTemplate instead of the context's template alone, so Primer3
        // sees the existing primers' bases in place.
        settings.set(SequenceTag.TEMPLATE, CharSequenceUtilities.toString(getTemplate().mapSequence(designRun.getSequenceChars())));
        return settings;
    }


    /**
     * Carries the matched oligos of a single-primer search and whether the match was in the
     * forward slot, which decides between the LEFT_PRIMER and RIGHT_PRIMER tags.
     */
    static class MatchResult {
        public final List<MatchedOligo> oligos;
        public final boolean isForward;

        MatchResult(List<MatchedOligo> oligos, boolean isForward) {
            this.oligos = oligos;
            this.isForward = isForward;
        }
    }

    /**
     * Given a match, constructs a paste/ins sequence indicating the contents of the inserted sites.
     *
     * @param matches - Match containing matchResults that have no extra flanking bases
     * @return The PasteInsCharSequence
     * @throws ExistingPrimersInvalidException if two matches insert conflicting residues
     */
    protected static PasteInsCharSequence.PasteInsList buildPasteInsSequence(List<? extends OligoMatch> matches) throws ExistingPrimersInvalidException {
        PasteInsCharSequence.PasteInsList pasteInsSeq = new PasteInsCharSequence.PasteInsList();
        for (OligoMatch matchResult : matches) {
            SequenceAnnotationInterval interval = matchResult.getInterval();
            CharSequence matchBases = matchResult.getBases();

            Set<SequenceAnnotationInterval> intervalsIncluded = new HashSet<SequenceAnnotationInterval>();
            if(intervalsIncluded.contains(interval)) {
                continue;
            }
            intervalsIncluded.add(interval);

            // Matches on a left-directed interval are reverse-complemented so that the inserted
            // bases read on the same strand as the template.
            if (interval.getDirection().isDirectedLeft()) {
                matchBases = SequenceUtilities.reverseComplement(matchBases);
            }
            // convert the 1-based annotation index to a 0-based offset
            int offset = interval.getMinimumIndex() - 1;
            // Example: an interval whose minimum index is 11 yields a paste/ins at offset 10 that
            // carries the match's bases.
            PasteInsCharSequence.PasteIns pasteIns = new PasteInsCharSequence.PasteIns(offset, matchBases);

            try {
                // Overlapping inserts whose residues disagree raise PasteInsConflictException,
                // which is turned into the checked ExistingPrimersInvalidException with a message
                // that explains the ambiguity case.
                pasteInsSeq.add(pasteIns);
            } catch (PasteInsCharSequence.PasteInsConflictException e) {
                throw new ExistingPrimersInvalidException("Two of the matches for the primers you're designing with have residues which conflict with each other.</b><br/><br/>This can happen when the target sequence has an ambiguity and each match resolves it to a different residue or ambiguity.");
            }
        }
        return pasteInsSeq;
    }

    @Override
    public final SequenceTemplate getTemplate() {
        // The paste/ins list comes from the subclass, which builds it in its constructor, so the
        // template can only be requested once construction has finished.
        if (cachedTemplate == null) {
            SequenceTemplate underlyingTemplate = designRun.getTemplate();
            PasteInsCharSequence.PasteInsList pasteInsSeq = createPasteIns();
            PasteInsTemplate exponentTemplate = new PasteInsTemplate(pasteInsSeq);
            // The context's template is the first argument and the paste/ins template the second.
            cachedTemplate = Templates.combine(underlyingTemplate, exponentTemplate);
        }
        return cachedTemplate;
    }

    /**
     * Create a new {@link PasteInsCharSequence.PasteInsList} describing the inserted bases.
     * @return a PasteInsCharSequence.PasteInsList describing the inserted bases
     */
    protected abstract PasteInsCharSequence.PasteInsList createPasteIns();

    /**
     * Design run for exactly one existing primer, which may match as the forward or the reverse
     * oligo.
     */
    static class SingleExistingPrimer extends ExistingPrimerDesignRun {
        private String primerBases;
        private boolean isForwardPrimer;
        private PasteInsCharSequence.PasteInsList pasteIns;

        public SingleExistingPrimer(DesignRunContext runSpec, AnnotatedPluginDocument existingPrimerDocument) throws DocumentOperationException, ExistingPrimersInvalidException {
            super(runSpec);
            Interval mappedInterval = runSpec.getMappedInterval();
            // The search runs over the target sequence already mapped through the context's
            // template and is limited to the mapped interval.
            MatchResult matchResult = findSingleMatch(runSpec.getTargetSequence(), runSpec.getTemplate(), existingPrimerDocument, mappedInterval);
            primerBases = matchResult.oligos.get(0).match.getBases();
            isForwardPrimer = matchResult.isForward;
            // Guava's Lists.transform gives a view that pulls the OligoMatch out of each
            // MatchedOligo.
            pasteIns = buildPasteInsSequence(Lists.transform(matchResult.oligos, new Function<MatchedOligo, OligoMatch>() {
                @Override
                public OligoMatch apply(MatchedOligo input) {
                    return input.match;
                }
            }));
        }

        @Override
        public PrimerSettings createExtraSettings() {
            PrimerSettings settings = new PrimerSettings();
            // A forward match fixes the left primer; otherwise the bases are given as the right
            // primer.
            if(isForwardPrimer) {
                settings.set(SequenceTag.LEFT_PRIMER, primerBases);
            }
            else {
                settings.set(SequenceTag.RIGHT_PRIMER, primerBases);
            }
            return settings;
        }

        private static MatchResult findSingleMatch(CharSequence targetSequence, SequenceTemplate template, AnnotatedPluginDocument primerDocument, Interval mappedInterval) throws ExistingPrimersInvalidException, DocumentOperationException {
            MismatchSettings mismatches = new MismatchSettings(0, 0);
            // The lone primer document is wrapped as an option value named "existing" so that it
            // can feed a TestingInput.
            List<ExistingOligoOptionValue> primers = Collections.singletonList(ExistingOligoOptionValue.create("existing", new OligoDocument(primerDocument)));
            TestingInput testInput = new TestingInput(
                    primers, true, true, false, false
            );
            List<List<MatchedOligo>> foundTuples;
            try {
                // If every tuple is invalid, the library exception becomes a message saying the
                // primer did not match the target.
                foundTuples = TestingAnnotationGenerator.findMatches(targetSequence, false, null, mappedInterval, null, mismatches, true, testInput, ProgressListener.EMPTY);
            } catch (TestingAnnotationGenerator.AllTuplesInvalidException e) {
                throw new ExistingPrimersInvalidException("Existing primer " + primerDocument.getName() + " did not match target sequence");
            }
            if(foundTuples.isEmpty()) {
                // An empty result is only logged here; the emptiness check after cloneMatches then
                // raises an exception.
                DebugLog.error("No valid matches found without throwing exception.");
            }
            // The count is checked after cloning, because cloning rewraps each match with the
            // template and collapses tuples that become equal.
            foundTuples = cloneMatches(template, foundTuples);
            if (foundTuples.isEmpty()) {
                // The exception depends on the input: if tuples were generated, an
                // IllegalStateException lists the descriptions of the first tuple; if none were
                // generated and the candidate is a probe, a DocumentOperationException is raised;
                // otherwise an IllegalStateException is raised.
                if(testInput.getTuples().iterator().hasNext()) {
                    TestingTuple testingInput = testInput.getTuples().iterator().next();
                    throw new IllegalStateException(String.format("Couldn't find a valid match for forward primer: %s , reverse primer: %s , probe: %s",
                            testingInput.getForward().getDescription(),
                            testingInput.getReverse().getDescription(),
                            testingInput.getProbe().getDescription()));
                } else if(primers.get(0).isProbe()) {
                    throw new DocumentOperationException("No input tuples created because the candidate (" + primers.get(0).getName() + ") was a probe instead of a primer.");
                } else {
                    throw new IllegalStateException("Could not generate input tuples from " + primerDocument.getName());
                }
            } else if (foundTuples.size() > 1) {
                // A primer that matches in several places is rejected, since the paste/ins and
                // primer tags need one location.
                throw new ExistingPrimersInvalidException("Existing primer matches target in more than one location");
            }
            List<MatchedOligo> tuple = foundTuples.get(0);
            // The forward slot is read by its ordinal; when it is null, the reverse slot's match
            // is used and the result is marked as not forward.
            MatchedOligo first = tuple.get(OligoType.Forward.getOrdinal());
            if (first != null) {
                List<MatchedOligo> match = Collections.singletonList(first);
                return new MatchResult(match, true);
            } else {
                List<MatchedOligo> match = Collections.singletonList(tuple.get(OligoType.Reverse.getOrdinal()));
                return new MatchResult(match, false);
            }
        }

        @Override
        protected PasteInsCharSequence.PasteInsList createPasteIns() {
            return pasteIns;
        }
    }

    /**
     * Design run for an existing forward and reverse primer that must match the target together as
     * one pair.
     */
    static class ExistingPrimerPair extends ExistingPrimerDesignRun {
        private String forwardBases;
        private String reverseBases;
        private PasteInsCharSequence.PasteInsList pasteIns;

        public ExistingPrimerPair(DesignRunContext designRun, AnnotatedPluginDocument forward, AnnotatedPluginDocument reverse) throws DocumentOperationException, ExistingPrimersInvalidException {
            super(designRun);
            Interval enclosingInterval = designRun.getMappedInterval();
            Interval targetInterval = designRun.getTargetInterval();
            CharSequence targetSequence = designRun.getTargetSequence();
            List<List<MatchedOligo>> tupleMatches;
            try {
                // A TupleNotValidException from the search is turned into
                // ExistingPrimersInvalidException, and its message is kept.
                tupleMatches = findPairMatch(targetSequence, designRun.getTemplate(), forward, reverse, enclosingInterval, targetInterval);
            } catch (TestingAnnotationGenerator.TupleNotValidException e) {
                throw new ExistingPrimersInvalidException("Existing primer pairs could not be found on the target: " + e.getMessage());
            }


            // findPairMatch returns a one-element list whose tuple holds the forward and the
            // reverse match in slots given by their ordinals, so get(0) is always present here.
            forwardBases = tupleMatches.get(0).get(OligoType.Forward.getOrdinal()).match.getBases();
            reverseBases = tupleMatches.get(0).get(OligoType.Reverse.getOrdinal()).match.getBases();

            // Both primers' matches are flattened into one list, so the paste/ins holds the
            // forward and the reverse bases and any overlap between them is checked for conflicts.
            pasteIns = buildPasteInsSequence(toAnnotations(tupleMatches));
        }

        @Override
        public PrimerSettings createExtraSettings() {
            PrimerSettings settings = new PrimerSettings();
            settings.set(SequenceTag.LEFT_PRIMER, forwardBases);
            settings.set(SequenceTag.RIGHT_PRIMER, reverseBases);
            return settings;
        }

        private static List<List<MatchedOligo>> findPairMatch(CharSequence targetSequence, SequenceTemplate template, AnnotatedPluginDocument forward, AnnotatedPluginDocument reverse, @Nullable Interval enclosingInterval, @Nullable Interval targetInterval) throws TestingAnnotationGenerator.TupleNotValidException, DocumentOperationException, ExistingPrimersInvalidException {
            MismatchSettings mismatches = new MismatchSettings(0, 0);
            // Forward and reverse documents are wrapped as separate option values, and no third
            // oligo is given.
            TestingInput testInput = new TestingInput(
                    ExistingOligoOptionValue.create("leftExisting", new OligoDocument(forward)),
                    ExistingOligoOptionValue.create("rightExisting", new OligoDocument(reverse)),
                    null);


            List<List<MatchedOligo>> foundTuples;
            try {
                // Unlike the single-primer search, this one also passes the target interval along
                // with the enclosing interval.
                foundTuples = TestingAnnotationGenerator.findMatches(targetSequence, false, null, enclosingInterval, targetInterval, mismatches, true, testInput, ProgressListener.EMPTY);
            } catch (TestingAnnotationGenerator.AllTuplesInvalidException e) {
                // The reason rethrown here reaches the constructor, where a TupleNotValidException
                // is turned into ExistingPrimersInvalidException.
                throw e.getHighestPriorityReason();
            }
            foundTuples = cloneMatches(template, foundTuples);
            if(foundTuples.isEmpty()) {
                throw new IllegalArgumentException("didn't expect this to be empty; expected it to have been caught in the block above");
            } else if(foundTuples.size() > 1) {
                // A pair that matches in more than one location is rejected, because a single
                // tuple is needed to fix both primers.
                throw new ExistingPrimersInvalidException("Existing primer pair matches target in more than one location");
            }
            List<MatchedOligo> tuple = foundTuples.get(0);
            // The tuple is reduced to its forward and reverse matches in that order, so index 0 is
            // the forward match and index 1 the reverse match, which the constructor reads by
            // ordinal.
            List<MatchedOligo> match = Arrays.asList(tuple.get(OligoType.Forward.getOrdinal()), tuple.get(OligoType.Reverse.getOrdinal()));
            return Collections.singletonList(match);
        }

        /**
         * Collects the OligoMatch of every oligo in every tuple, keeping tuple order and order
         * within each tuple.
         */
        private static List<OligoMatch> toAnnotations(List<List<MatchedOligo>> matchList) {
            List<OligoMatch> matchResults = new ArrayList<OligoMatch>();
            for (List<MatchedOligo> tupleMatches : matchList) {
                for(MatchedOligo match : tupleMatches) {
                    matchResults.add(match.match);
                }
            }
            return matchResults;
        }

        @Override
        protected PasteInsCharSequence.PasteInsList createPasteIns() {
            return pasteIns;
        }
    }

    /** Ensures that all of the matched match results are wrapped in terms of the specified
     * exponent template.
     */
    private static List<List<MatchedOligo>> cloneMatches(SequenceTemplate exponentTemplate,
            List<List<MatchedOligo>> matches) {
        // use a Set as the target container, in case some clones end up equal and thus redundant
        Set<List<MatchedOligo>> newMatches = new LinkedHashSet<List<MatchedOligo>>();
        for (List<MatchedOligo> tupleMatches : matches) {
            // keep the same order and indices within each tuple
            List<MatchedOligo> newTupleMatches = new ArrayList<MatchedOligo>();
            for (MatchedOligo match : tupleMatches) {
                // Null slots stay null so that ordinal-based lookups such as
                // OligoType.Forward.getOrdinal() still point at the right oligo.
                newTupleMatches.add(match == null ? null :
                            new MatchedOligo(match.match.withTemplate(exponentTemplate), match.source));
            }
            newMatches.add(newTupleMatches);
        }
        // The LinkedHashSet keeps the first-seen order, so if three tuples come in and two are
        // equal after rewrapping, two tuples come out in their original order.
        return new ArrayList<List<MatchedOligo>>(newMatches);
    }
}
