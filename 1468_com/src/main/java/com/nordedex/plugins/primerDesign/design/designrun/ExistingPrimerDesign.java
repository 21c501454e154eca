/*
 * Wraps a sequence design run so that Primer3 designs around one existing primer or one existing
 * primer pair. The create factory picks the single or pair subclass from the designingForOption
 * name. Each subclass constructor runs the testing generator on the run's target sequence and
 * requires exactly one distinct match, then stores the primer sequences and the insertions built
 * from the matched oligos. toPrimer3Settings starts from the wrapped run's settings, adds the
 * subclass's fixed-primer keys, and sets the template to the run's sequence text mapped through
 * getCoordinates. getCoordinates composes the run's mapper with an InsertionMapper over those
 * insertions and caches the result on first use.
 */
package com.nordedex.plugins.primerDesign.design.designrun;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.primerDesign.DesignWithExistingOptions;
import com.nordedex.plugins.primerDesign.DocumentOligoSource;
import com.nordedex.plugins.primerDesign.ExistingOligoOptionValue;
import com.nordedex.plugins.primerDesign.LocatedOligo;
import com.nordedex.plugins.primerDesign.OligoHit;
import com.nordedex.plugins.primerDesign.OligoType;
import com.nordedex.plugins.primerDesign.design.PasteInsCharSequence;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Settings;
import com.nordedex.plugins.primerDesign.primer3io.SequenceKeys;
import com.nordedex.plugins.primerDesign.testing.TestingAnnotationGenerator;
import com.nordedex.plugins.primerDesign.testing.MismatchCriteriaImpl;
import com.nordedex.plugins.primerDesign.testinginput.TestingOptions;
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

import unnamed.InsertionMapper;
import unnamed.RegionMapper;
import unnamed.RegionMappers;

public abstract class ExistingPrimerDesign implements PrimerSettingsSource {
    /**
     * Wrapped run that supplies the base settings, the sequence text, the target and the
     * coordinates on which the insertions are layered.
     */
    protected SequenceDesignRun sequenceDesign;

    @Nullable
    private RegionMapper cachedCoordinates = null;

    /**
     * Constant true, so create decides only by the designingForOption name.
     */
    private static final boolean ENABLED = true;

    protected ExistingPrimerDesign(SequenceDesignRun sequenceDesign) {
        this.sequenceDesign = sequenceDesign;
    }

    public static ExistingPrimerDesign create(final SequenceDesignRun sequenceDesign, DesignWithExistingOptions options) throws DocumentOperationException, ExistingPrimersInvalidException {
        // The cast requires the option's value to be an Options.OptionValue; its name is compared
        // against the single-primer constant.
        final Options.OptionValue designingForOption = (Options.OptionValue)options.getValue("designingForOption");
        if (!ENABLED || DesignWithExistingOptions.SINGLE_PRIMER.equals(designingForOption.getName())) {
            // Single mode uses getPrimer, and any other option name uses the left and right
            // primers.
            return new SinglePrimerDesign(sequenceDesign, options.getPrimer());
        } else {
            return new PrimerPairDesign(sequenceDesign, options.getLeftPrimer(), options.getRightPrimer());
        }
    }

    protected abstract Primer3Settings buildBasePrimer3Settings();

    @Override
    public Primer3Settings toPrimer3Settings(int targetLength) {
        // The base settings come first and the template is put last; the base template comes from
        // the run's own coordinates, while this one is mapped through the insertion-aware
        // coordinates.
        Primer3Settings primer3Settings = sequenceDesign.toPrimer3Settings(targetLength);
        primer3Settings.addAll(buildBasePrimer3Settings());
        primer3Settings.put(SequenceKeys.SEQUENCE_TEMPLATE,
                CharSequenceUtilities.toString(this.getCoordinates().mapSequence(sequenceDesign.getSequenceText())));
        return primer3Settings;
    }

    /**
     * Hits for an existing primer, with isForward true when it matched in the forward slot and
     * false when only the reverse slot was used.
     */
    static class MatchedOligos {
        public final List<OligoHit> oligos;
        public final boolean isForward;

        MatchedOligos(List<OligoHit> oligos, boolean isForward) {
            this.oligos = oligos;
            this.isForward = isForward;
        }
    }

    /**
     * Throws ExistingPrimersInvalidException if there are any conflicts between the hits.
     */
    protected static PasteInsCharSequence.Insertions buildInsertions(final List<? extends LocatedOligo> matchedOligos) throws ExistingPrimersInvalidException {
        PasteInsCharSequence.Insertions insertions = new PasteInsCharSequence.Insertions();
        for(LocatedOligo matchedOligo : matchedOligos) {
            Set<SequenceAnnotationInterval> added = new HashSet<SequenceAnnotationInterval>();
            SequenceAnnotationInterval primerInterval = matchedOligo.getInterval();
            if(added.contains(primerInterval)) {
                 continue;
            }
            added.add(primerInterval);
            CharSequence sequence = matchedOligo.getSequence();
            // A left-directed match is reverse-complemented so that the inserted text reads along
            // the template's forward strand.
            if(primerInterval.getDirection().isDirectedLeft()) {
                sequence = SequenceUtilities.reverseComplement(sequence);
            }
            // Annotation indices are 1-based; for example, a match whose minimum index is 25 is
            // inserted at 0-based position 24.
            int startIndex = primerInterval.getMinimumIndex() - 1; //0-based start index
            PasteInsCharSequence.Insertion insertion = new PasteInsCharSequence.Insertion(startIndex, sequence);
            try {
                // Insertions.add rejects an insertion whose residues disagree with an earlier one,
                // and that is turned into the user-facing error below.
                insertions.add(insertion);
            } catch (PasteInsCharSequence.PasteInsConflictException e) {
                throw new ExistingPrimersInvalidException("Two of the matches for the primers you're designing with have residues which conflict with each other.</b><br/><br/>" +
                        "This can happen when the target sequence has an ambiguity and each match resolves it to a different residue or ambiguity.");
            }
        }
        return insertions;
    }

    @Override
    public final RegionMapper getCoordinates() {
        // Composition order is the run's mapper followed by the InsertionMapper; the method is
        // final so that every caller shares this one cached result.
        if(cachedCoordinates == null) {
            RegionMapper existingCoordinates = sequenceDesign.getCoordinates();
            PasteInsCharSequence.Insertions insertions = this.getInsertions();
            cachedCoordinates = RegionMappers.compose(existingCoordinates, new InsertionMapper(insertions));
        }
        return cachedCoordinates;
    }

    protected abstract PasteInsCharSequence.Insertions getInsertions();

    /**
     * Design around a single existing primer, holding its sequence, its orientation and the
     * insertion for its one hit.
     */
    static class SinglePrimerDesign extends ExistingPrimerDesign {
        private String primerSequence;
        private boolean isForward;
        private PasteInsCharSequence.Insertions insertions;

        public SinglePrimerDesign(final SequenceDesignRun sequenceDesign, final AnnotatedPluginDocument primer)
                throws DocumentOperationException, ExistingPrimersInvalidException {
            super(sequenceDesign);

            // The target, in the run's coordinates, limits where the primer may match.
            Interval targetInterval = sequenceDesign.getMappedTarget();
            MatchedOligos matches = findMatch(sequenceDesign.getTargetSequence(),
                    sequenceDesign.getCoordinates(),
                    primer,
                    targetInterval
            );

            // findMatch always returns a singleton list, so the first hit is the only one.
            primerSequence = matches.oligos.get(0).oligo.getSequence();
            isForward = matches.isForward;
            // Lists.transform gives a view that maps each hit to its oligo, which buildInsertions
            // reads once.
            insertions = buildInsertions(Lists.transform(matches.oligos, new Function<OligoHit, LocatedOligo>() {
                @Override
                public LocatedOligo apply(OligoHit input) {
                    return input.oligo;
                }
            }));
        }

        @Override
        public Primer3Settings buildBasePrimer3Settings() {
            Primer3Settings primer3Settings = new Primer3Settings();
            // A forward match fixes the left primer; otherwise the same sequence is given under
            // the reverse-complement primer key.
            if(isForward) {
                primer3Settings.put(SequenceKeys.SEQUENCE_PRIMER, primerSequence);
            } else {
                primer3Settings.put(SequenceKeys.SEQUENCE_PRIMER_REVCOMP,primerSequence);
            }
            return primer3Settings;
        }

        /**
         * Runs the testing generator with this one primer and no included region, remaps and
         * deduplicates the hits, and insists on exactly one location. No match arrives as
         * AllTuplesInvalidException and becomes ExistingPrimersInvalidException.
         */
        private static MatchedOligos findMatch(CharSequence targetSequence, RegionMapper coordinates,
                                               final AnnotatedPluginDocument primer,
                                               Interval targetInterval)
                                               throws ExistingPrimersInvalidException, DocumentOperationException {
            MismatchCriteriaImpl mismatchCriteria = new MismatchCriteriaImpl(0,0);
            TestingOptions testingOptions =
                    new TestingOptions(Collections.singletonList(ExistingOligoOptionValue.create("existing", new DocumentOligoSource(primer))),
                                               true,
                                               true,
                                               false,
                                               false
                                       );

            List<List<OligoHit>> allMatches;
            try {
                allMatches = TestingAnnotationGenerator.generate(
                        targetSequence,
                        false,
                        null,
                        targetInterval,
                        null,
                        mismatchCriteria,
                        true,
                        testingOptions,
                        ProgressListener.EMPTY);
            } catch (TestingAnnotationGenerator.AllTuplesInvalidException e) {
                throw new ExistingPrimersInvalidException("Existing primer "+primer.getName()+" did not match target sequence");
            }
            // Remapping removes tuples that turn out identical, so repeated hits at one place
            // count as one location.
            List<List<OligoHit>> matches = transformMatches(coordinates, allMatches);

            if(matches.isEmpty()) {
                throw new IllegalStateException("Should not be here! this error should have been dealt with by the catch " +
                        "TestingAnnotationGenerator.AllTuplesInvalidException above");
            }

            if(matches.size() > 1) {
                throw new ExistingPrimersInvalidException("Existing primer matches target in more than one location");
            }

            List<OligoHit> tuple = matches.get(0);
            // Tuple slots are indexed by OligoType ordinal. When the forward slot is null, the
            // reverse slot's hit is used and isForward is false.
            OligoHit forward = tuple.get(OligoType.Forward.getOrdinal());
            if(forward != null) {
                return new MatchedOligos(Collections.singletonList(forward), true);
            } else {
                return new MatchedOligos(Collections.singletonList(tuple.get(OligoType.Reverse.getOrdinal())), false);
            }
        }

        @Override
        protected PasteInsCharSequence.Insertions getInsertions() {
            return this.insertions;
        }
    }

    /**
     * Design around an existing left and right primer that must match together at a single
     * location; both sequences become fixed primers and both hits become insertions.
     */
    static class PrimerPairDesign  extends ExistingPrimerDesign{
        private String forwardSequence;
        private String reverseSequence;
        private PasteInsCharSequence.Insertions insertions;

        public PrimerPairDesign(final SequenceDesignRun sequenceDesign, final AnnotatedPluginDocument leftPrimer, final AnnotatedPluginDocument rightPrimer) throws DocumentOperationException, ExistingPrimersInvalidException {
            super(sequenceDesign);

            Interval targetInterval = sequenceDesign.getMappedTarget();
            // Unlike the single-primer case, the included region also limits the search here.
            Interval includedRegion = sequenceDesign.getIncludedRegion();
            CharSequence targetSequence = sequenceDesign.getTargetSequence();

            List<List<OligoHit>> primerPairs;
            try {
                primerPairs = findMatches(targetSequence,
                        sequenceDesign.getCoordinates(),
                        leftPrimer,
                        rightPrimer,
                        targetInterval,
                        includedRegion
                );
            } catch (TestingAnnotationGenerator.TupleNotValidException e) {
                // A TupleNotValidException from the search is reported with its own message
                // appended.
                throw new ExistingPrimersInvalidException("Existing primer pairs could not be found on the target: " + e.getMessage());
            }

            // primerPairs holds the single pair built by findMatches, and the oligo sequences of
            // its forward and reverse slots become the fixed primers.
            forwardSequence = primerPairs.get(0).get(OligoType.Forward.getOrdinal()).oligo.getSequence();
            reverseSequence = primerPairs.get(0).get(OligoType.Reverse.getOrdinal()).oligo.getSequence();
            // Both oligos go into one set of insertions, so conflicting residues between the two
            // raise ExistingPrimersInvalidException.
            insertions = buildInsertions(flattenOligos(primerPairs));
        }

        private static List<List<OligoHit>> findMatches(CharSequence targetSequence,
                                                 RegionMapper coordinates,
                                                 final AnnotatedPluginDocument leftPrimer,
                                                 final AnnotatedPluginDocument rightPrimer,
                                                 @Nullable Interval targetInterval,
                                                 @Nullable Interval includedRegion)
                                                 throws TestingAnnotationGenerator.TupleNotValidException, DocumentOperationException, ExistingPrimersInvalidException {
            MismatchCriteriaImpl mismatchCriteria = new MismatchCriteriaImpl(0,0);
            TestingOptions
                    testingOptions =
                    new TestingOptions(
                                               ExistingOligoOptionValue.create("leftExisting", new DocumentOligoSource(leftPrimer)),
                                               ExistingOligoOptionValue.create("rightExisting", new DocumentOligoSource(rightPrimer)),
                                               null
                                       );

            List<List<OligoHit>> allMatches;
            try {
                allMatches = TestingAnnotationGenerator.generate(
                        targetSequence,
                        false,
                        null,
                        targetInterval,
                        includedRegion,
                        mismatchCriteria,
                        true,
                        testingOptions,
                        ProgressListener.EMPTY);
            } catch (TestingAnnotationGenerator.AllTuplesInvalidException e) {
                // Instead of the aggregate exception, the most relevant per-tuple reason from the
                // generator is thrown.
                throw e.getHighestPriorityReason();
            }
            List<List<OligoHit>> matches = transformMatches(coordinates, allMatches);

            if(matches.isEmpty()) {
                throw new IllegalArgumentException("didn't expect this to be empty; expected it to have been caught in the block above");
            }

            if(matches.size() > 1) {
                throw new ExistingPrimersInvalidException("Existing primer pair matches target in more than one location");
            }

            List<OligoHit> tuple = matches.get(0);
            // Returns a single pair list holding the forward hit and then the reverse hit; any
            // other slots in the tuple are dropped.
            return Collections.singletonList(Arrays.asList(
                    tuple.get(OligoType.Forward.getOrdinal()),
                    tuple.get(OligoType.Reverse.getOrdinal())
            ));
        }

        /**
         * Collects every hit's oligo in order; each hit must be non-null because its oligo field
         * is read directly.
         */
        private static List<LocatedOligo> flattenOligos(List<List<OligoHit>> primerPairs) {
            List<LocatedOligo> oligos = new ArrayList<LocatedOligo>();
            for(List<OligoHit> pair : primerPairs) {
                for(OligoHit complex : pair) {
                    oligos.add(complex.oligo);
                }
            }
            return oligos;
        }

        @Override
        public Primer3Settings buildBasePrimer3Settings() {
            Primer3Settings primer3Settings = new Primer3Settings();
            // Both keys are set, so Primer3 receives a fixed left primer and a fixed right primer.
            primer3Settings.put(SequenceKeys.SEQUENCE_PRIMER,forwardSequence);
            primer3Settings.put(SequenceKeys.SEQUENCE_PRIMER_REVCOMP, reverseSequence);
            return primer3Settings;
        }

        @Override
        protected PasteInsCharSequence.Insertions getInsertions() {
            return this.insertions;
        }
    }

    /**
     * Replaces each hit's oligo with oligo.mapTo(regionMapper), keeps its details and leaves empty
     * slots null. A LinkedHashSet drops tuples that compare equal after remapping while keeping
     * first-seen order.
     */
    private static List<List<OligoHit>> transformMatches(RegionMapper regionMapper, List<List<OligoHit>> allMatches) {
        // dedupe results
        Set<List<OligoHit>> dedupedMatches = new LinkedHashSet<List<OligoHit>>();
        for (List<OligoHit> tuple : allMatches) {
            List<OligoHit> tupleOnWholeCoordinateSystem = new ArrayList<OligoHit>();
            for (OligoHit toBeProcessed : tuple) {
                // empty slots stay null
                tupleOnWholeCoordinateSystem.add(toBeProcessed == null ? null : new OligoHit(toBeProcessed.oligo.mapTo(regionMapper), toBeProcessed.details) );
            }
            dedupedMatches.add(tupleOnWholeCoordinateSystem);
        }
        return new ArrayList<List<OligoHit>>(dedupedMatches);
    }

}
