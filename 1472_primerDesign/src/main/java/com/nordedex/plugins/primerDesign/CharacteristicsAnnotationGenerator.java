/*
 * Annotates short selected DNA regions with primer characteristics by running primer3's
 * check_primers task on them. getOptions validates the documents and selection, gathers candidate
 * regions for each sequence, and passes a flag to the options that is true only when every
 * candidate has exactly two intervals. generate walks the sequences in order and calls
 * calculateAnnotations for those with candidates, which tests the two intervals as a pair or each
 * interval alone. analyzePrimers expands each oligo into its ambiguity variants, runs primer3 once
 * per combination, merges the outputs, and keeps the first run as the explain source.
 * checkPrimerExplain then rejects any oligo that primer3 reports with an ok count of zero.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.primerDesign.primer3io.EditableOutput;
import com.nordedex.plugins.primerDesign.primer3io.GlobalInputTag;
import com.nordedex.plugins.primerDesign.primer3io.ModifiedOutput;
import com.nordedex.plugins.primerDesign.primer3io.OutputMarker;
import com.nordedex.plugins.primerDesign.primer3io.OutputTag;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Output;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Result;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Runner;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Settings;
import com.nordedex.plugins.primerDesign.primer3io.SequenceInputTag;
import com.nordedex.plugins.primerDesign.primer3io.TypeMarker;
import com.nordedex.utilities.Constants;
import com.nordedex.utilities.combinations.Combinations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class CharacteristicsAnnotationGenerator extends SequenceAnnotationGenerator {

    /**
     * Default settings added to every check_primers run
     */
    @SuppressWarnings("unchecked")
    private static final Primer3Settings defaultPrimerSettings = new Primer3Settings()
            .set(GlobalInputTag.PRIMER_NUM_RETURN, 5)
            .set(GlobalInputTag.PRIMER_MAX_TM, 999.9d)
            .set(GlobalInputTag.PRIMER_MAX_GC, 100.0d)
            .set(GlobalInputTag.PRIMER_MAX_DIFF_TM, 999.9d)
            .set(GlobalInputTag.PRIMER_SELF_ANY, 9999.99d)
            .set(GlobalInputTag.PRIMER_MIN_SIZE, 0)
            .set(GlobalInputTag.PRIMER_MAX_POLY_X, 999)
            .set(GlobalInputTag.PRIMER_SELF_END, 9999.99d)
            .set(GlobalInputTag.PRIMER_INTERNAL_OLIGO_MAX_GC, 100.0d)
            .set(GlobalInputTag.PRIMER_PAIR_MAX_COMPL_ANY, 9999.99d)
            .set(GlobalInputTag.PRIMER_INTERNAL_OLIGO_MAX_TM, 999.9d)
            .set(GlobalInputTag.PRIMER_PAIR_MAX_COMPL_END, 9999.99d)
            .set(GlobalInputTag.PRIMER_INTERNAL_OLIGO_SELF_ANY, 9999.99d)
            .set(GlobalInputTag.PRIMER_MAX_MISPRIMING, 9999.99d)
            .set(GlobalInputTag.PRIMER_MAX_END_STABILITY, 999.99d)
            .set(GlobalInputTag.PRIMER_INTERNAL_OLIGO_MIN_SIZE, 0)
            .set(GlobalInputTag.PRIMER_MAX_SIZE, 36)
            .set(GlobalInputTag.PRIMER_INTERNAL_OLIGO_MAX_POLY_X, 999)
            .set(GlobalInputTag.PRIMER_PAIR_MAX_MISPRIMING, 9999.99d)
            .set(GlobalInputTag.PRIMER_INTERNAL_OLIGO_SELF_END, 9999.99d)
            .set(GlobalInputTag.PRIMER_MAX_TEMPLATE_MISPRIMING, 9999.99d)
            .set(GlobalInputTag.PRIMER_INTERNAL_OLIGO_MAX_MISHYB, 9999.99d)
            .set(GlobalInputTag.PRIMER_PRODUCT_MAX_TM, 900.0d)
            .set(GlobalInputTag.PRIMER_INTERNAL_OLIGO_MAX_TEMPLATE_MISHYB, 9999.99d)
            .set(GlobalInputTag.PRIMER_MAX_NS_ACCEPTED, 9999)
            .set(GlobalInputTag.PRIMER_INTERNAL_OLIGO_MAX_END_STABILITY, 9999.99d)
            .set(GlobalInputTag.PRIMER_INTERNAL_OLIGO_MAX_SIZE, 36)
            .set(GlobalInputTag.PRIMER_INTERNAL_OLIGO_MAX_TEMPLATE_TM, 900.0d)
            .set(GlobalInputTag.PRIMER_MAX_SELF_ANY_TH, 9999.99d)
            .set(GlobalInputTag.PRIMER_MAX_SELF_END_TH, 9999.99d)
            .set(GlobalInputTag.PRIMER_PAIR_MAX_COMPL_ANY_TH, 9999.99d)
            .set(GlobalInputTag.PRIMER_PAIR_MAX_COMPL_END_TH, 9999.99d)
            .set(GlobalInputTag.PRIMER_MAX_HAIRPIN_TH, 9999.99d)
            .set(GlobalInputTag.PRIMER_INTERNAL_MAX_SELF_ANY_TH, 9999.99d)
            .set(GlobalInputTag.PRIMER_INTERNAL_MAX_SELF_END_TH, 9999.99d)
            .set(GlobalInputTag.PRIMER_INTERNAL_MAX_HAIRPIN_TH, 9999.99d)
            .set(GlobalInputTag.PRIMER_MIN_TM, 0.0d)
            .set(GlobalInputTag.PRIMER_GC_CLAMP, 0)
            .set(GlobalInputTag.PRIMER_MIN_END_QUALITY, 0)
            .set(GlobalInputTag.PRIMER_MIN_GC, 0.0d)
            .set(GlobalInputTag.PRIMER_INTERNAL_OLIGO_MIN_TM, 0.0d)
            .set(GlobalInputTag.PRIMER_MIN_QUALITY, 0)
            .set(GlobalInputTag.PRIMER_INTERNAL_OLIGO_MIN_QUALITY, 0)
            .set(GlobalInputTag.PRIMER_PICK_ANYWAY, 1)
            .set(GlobalInputTag.PRIMER_INTERNAL_OLIGO_MIN_GC, 0d)
            .set(GlobalInputTag.PRIMER_LIBERAL_BASE, 1)
            .set(GlobalInputTag.PRIMER_OUTSIDE_PENALTY, 0.0d);

    /**
     * Five tags whose values are copied straight from the first primer3 run into the merged output
     * when only a reduced set of variants was tested, in place of the merged values.
     */
    private static final List<OutputTag<?, ? extends OutputMarker>> annotationOutputTags = Arrays.asList(
            OutputTag.SELF_ANY,
            OutputTag.SELF_END,
            OutputTag.END_STABILITY,
            OutputTag.PAIR_COMPL_ANY,
            OutputTag.PAIR_COMPL_END);

    /**
     * Parent menu options; null for a hidden instance, and then unused by getActionOptions.
     */
    private final GeneiousActionOptions actionOptions;
    /**
     * Worked out once in the constructor, so it always agrees with whether actionOptions was null.
     */
    private final boolean hidden;

    /**
     * Create a hidden CharacteristicsAnnotationGenerator.
     */
    public CharacteristicsAnnotationGenerator() {
        // Passing null is what makes this instance hidden.
        this(null);
    }

    /**
     * Create a version of this generator that is shown in a menu.
     *
     * @param actionOptions The action options to provide when showing this action in a menu.  If null, the generator is hidden.
     */
    public CharacteristicsAnnotationGenerator(GeneiousActionOptions actionOptions) {
        this.actionOptions = actionOptions;
        this.hidden = actionOptions == null;
    }

    @Override
    public String getUniqueId() {
        // The suffix gives a hidden instance and a menu instance of this class different ids.
        String uniqueId = super.getUniqueId();
        if(hidden) {
            return uniqueId + "-hidden";
        }
        return uniqueId;
    }

    public GeneiousActionOptions getActionOptions() {
        // A hidden instance returns options with an empty name. Otherwise the action is a submenu
        // entry under actionOptions that also appears in the popup menu at position 0.46 and is
        // marked pro only.
        return hidden ? new GeneiousActionOptions("") : GeneiousActionOptions.createSubmenuActionOptions(actionOptions, new GeneiousActionOptions("Characteristics for Selection...", "Determine the primer characteristics of your current selection",
                IconUtilities.getIcons("primerStats16.png"))
                .setInPopupMenu(true, 0.46)
                .setProOnly(true));
    }
    
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more nucleotide sequences, with no upper bound in practice.
        return new DocumentSelectionSignature[]{DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE)};
    }

    public String getHelp() {
        return "Select one or more short region of DNA sequence in the Sequence View (less than 36 bp) to annotate with primer characteristics (melting point etc.)";
    }

    public Options getOptions(AnnotatedPluginDocument[] documents, SelectionRange selection) throws DocumentOperationException {
        // A non-null message from validateDocuments means the documents can't be used, and it
        // becomes the exception text shown to the user.
        String error = TestingUtils.validateDocuments(documents);
        if(error != null) {
            throw new DocumentOperationException(error);
        }
        // Only a menu instance demands a selection; a hidden instance goes on with a null
        // selection and leaves getCandidateRegions to decide which regions to use.
        if(selection == null && !hidden) {
            throw new DocumentOperationException("<html><b>No region selected.</b><br><br>Select one or more regions in the Sequence View or use \"Convert to Oligo\" to convert the entire sequence to an oligo.</html>");
        }

        List<TestingUtils.CandidateRegion> candidates = getCandidateRegions(documents, selection);

        // Starts true and is cleared by any candidate whose interval count isn't exactly two. For
        // example, candidates with 2 and 3 intervals give false, so pair testing is not offered.
        boolean doPairs = true;
        for(TestingUtils.CandidateRegion candidate : candidates) {
            if(candidate.intervals.size() != 2) {
                doPairs = false;
            }
            for(Interval interval : candidate.intervals) {
                // Every interval of every candidate is checked with its own length, along with the
                // target's name and full length.
                TestingUtils.checkRegion(interval.getLength(), candidate.target.getName(), candidate.target.getLength());
            }
        }

        return new CharacteristicsOptions(doPairs);
    }
    
    /**
     * The index stored in each candidate is the sequence's position in the list from getSequences.
     * Sequences with no selected intervals are dropped, so the result is in ascending index order
     * but may skip indices, which generate relies on.
     */
    private static List<TestingUtils.CandidateRegion> getCandidateRegions(AnnotatedPluginDocument[] documents, SelectionRange selection) throws DocumentOperationException {
        List<TargetSequence> sequences = TestingUtils.getSequences(documents);
        List<TestingUtils.CandidateRegion> regions = new ArrayList<TestingUtils.CandidateRegion>();
        for(int i = 0; i < sequences.size(); i++) {
            TargetSequence sequence = sequences.get(i);
            TestingUtils.CandidateRegion candidate = TestingUtils.CandidateRegion.create(sequence, i, selection);
            if(!candidate.intervals.isEmpty()) {
                regions.add(candidate);
            }
        }
        return regions;
    }

    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] documents, SelectionRange selection, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // One result is needed per sequence, in sequence order, so the count comes from every
        // sequence in the documents and not just those with candidates.
        int numSequences = new SequenceSelectionWithDocuments(Arrays.asList(documents)).getSequences().size();
        List<TestingUtils.CandidateRegion> candidateRegions = getCandidateRegions(documents, selection);

        List<AnnotationGeneratorResult> results = new ArrayList<AnnotationGeneratorResult>();

        Iterator<TestingUtils.CandidateRegion> iterator = candidateRegions.iterator();
        // The first candidate is read ahead of the loop, and the loop walks the sequence indices
        // and the sorted candidates together, like a merge.
        TestingUtils.CandidateRegion nextCandidate = iterator.next();

        // Gives one progress subtask to each sequence, including those that get an empty result.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, numSequences);
        for(int seqIndex = 0; seqIndex < numSequences; seqIndex++) {
            compositeProgress.beginSubtask();
            if(compositeProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            AnnotationGeneratorResult result;
            // Candidates come in ascending index order, so one look-ahead pointer is enough.
            // Example: with four sequences and candidates at indices 1 and 3, the results are
            // empty, annotated, empty, annotated.
            if(nextCandidate != null && nextCandidate.index == seqIndex) {
                result = new AnnotationGeneratorResult(calculateAnnotations(
                        nextCandidate, (CharacteristicsOptions) options, compositeProgress));
                nextCandidate = iterator.hasNext() ? iterator.next() : null;
            } else {
                result = new AnnotationGeneratorResult();
            }
            results.add(result);
        }

        return results;
    }

    private static List<SequenceAnnotation> calculateAnnotations(TestingUtils.CandidateRegion region, CharacteristicsOptions options, ProgressListener progress) throws DocumentOperationException {
        TargetSequence target = region.target;

        List<String> sequencesToFind = new ArrayList<String>();
        for(Interval interval : region.intervals) {
            // For a circular sequence the text is doubled, so an interval that wraps the origin
            // can be cut out in one piece. Example: length 100, from 95, toExclusive 105 gives
            // bases 95 to 99 followed by bases 0 to 4.
            if(target.getSequence().isCircular()) {
                sequencesToFind.add((target.getSequenceString() + target.getSequenceString()).substring(interval.getFrom(), interval.getToExclusive()));
            } else {
                // A linear sequence is cut directly, with no wrapping.
                sequencesToFind.add(target.getCharSequence().subSequence(interval.getFrom(), interval.getToExclusive()).toString());
            }
        }

        List<SequenceAnnotation> annotationsToReturn = new ArrayList<SequenceAnnotation>();
        // In pair mode the first interval is the forward primer and the second the reverse primer,
        // and both go to primer3 in one run so pair values can be worked out.
        if(options.isTestAsPair()) {
            if(sequencesToFind.size() != 2) {
                throw new IllegalStateException("Expected there to be exactly 2 sequences since we're testing as a pair, but there was " + sequencesToFind.size());
            }
            // The second region is read from the top strand, so it is reverse complemented to give
            // the reverse primer as written. The null leaves the probe slot empty, and the list
            // follows the OligoType ordinals that analyzePrimers reads.
            ModifiedOutput result = analyzePrimers(Arrays.asList(sequencesToFind.get(0), SequenceUtilities.reverseComplement(sequencesToFind.get(1)).toString(), null), options.getSaltOptions(), progress);
            // Fails the whole operation if primer3 accepted neither primer.
            checkPrimerExplain(result);
            // The first primer result holds one annotation per oligo slot, indexed by OligoType
            // ordinal.
            List<SequenceAnnotation> primerInfo = (List<SequenceAnnotation>) TestingUtils.getPrimerResults(result).get(0);
            SequenceAnnotationInterval forward = new SequenceAnnotationInterval(region.intervals.get(0));
            // The reverse annotation takes the reversed interval, so it lies on the opposite
            // strand from the forward one.
            SequenceAnnotationInterval reverse = new SequenceAnnotationInterval(region.intervals.get(1).reverse());
            primerInfo.get(OligoType.Forward.getOrdinal()).setIntervals(Collections.singletonList(forward));
            primerInfo.get(OligoType.Reverse.getOrdinal()).setIntervals(Collections.singletonList(reverse));
            // The same pair description goes on both annotations, which links them; appending ""
            // turns the qualifier into a String.
            String primerPairDescription = SequenceMatcher.buildQualifier(target.getSequence(), forward, reverse) + "";
            primerInfo.get(OligoType.Forward.getOrdinal()).setQualifier(Constants.PRIMER_PAIR_QUALIFIER, primerPairDescription);
            primerInfo.get(OligoType.Reverse.getOrdinal()).setQualifier(Constants.PRIMER_PAIR_QUALIFIER, primerPairDescription);
            annotationsToReturn.addAll(new NullIgnoringList<SequenceAnnotation>(primerInfo));
        } else {
            // Outside pair mode, each interval is tested on its own as the oligo type chosen in
            // the options.
            OligoType testedOligoType = options.getOligoType();

            int primerIndex = 0;
            // One progress subtask per interval, and cancellation is checked before each primer3
            // analysis.
            CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progress, sequencesToFind.size());
            for (String primer : sequencesToFind) {
                compositeProgressListener.beginSubtask();
                if(compositeProgressListener.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }            
                // A fresh three-slot list for each interval, in which only the tested slot is
                // filled.
                List<String> primers = Arrays.asList(null, null, null);
                if(testedOligoType == OligoType.Reverse) {
                    // As in pair mode, a region tested as a reverse primer is reverse complemented
                    // before analysis.
                    primer = SequenceUtilities.reverseComplement(primer).toString();
                }
                primers.set(testedOligoType.getOrdinal(), primer);
                ModifiedOutput result = analyzePrimers(primers, options.getSaltOptions(), compositeProgressListener);
                checkPrimerExplain(result);
                List<SequenceAnnotation> primerInfo = (List<SequenceAnnotation>) TestingUtils.getPrimerResults(result).get(0);
                // primerIndex keeps each annotation matched to the interval its text came from,
                // since sequencesToFind was built from region.intervals in the same order.
                SequenceAnnotationInterval annotationInterval = new SequenceAnnotationInterval(region.intervals.get(primerIndex));
                if(testedOligoType == OligoType.Reverse) {
                    // Reverse annotations use the reversed interval, matching the
                    // reverse-complemented text that was analyzed.
                    annotationInterval = annotationInterval.getReverse();
                }
                primerInfo.get(testedOligoType.getOrdinal()).setIntervals(Collections.singletonList(annotationInterval));

                annotationsToReturn.addAll(new NullIgnoringList<SequenceAnnotation>(primerInfo));
                ++primerIndex;
            }
        }
        return annotationsToReturn;
    }

    /**
     *
     * @param primers A list of exactly 3 sequences, indexed by OligoType ordinal, for the primers or probe that you wish to test; unused entries are null
     * @param saltOptions Specifies information about salt and other reaction conditions
     * @param progress A listener to be notified of progress changes
     * @return A ModifiedOutput object containing annotations for display in Geneious
     * @throws DocumentOperationException If it is impossible to determine characteristics for any of the primers, or an
     * unexpected error occurs
     */
    public static ModifiedOutput analyzePrimers(List<? extends CharSequence> primers, SaltConcentrationOptionsTwo saltOptions, ProgressListener progress) throws DocumentOperationException {
        progress.setMessage("Determining characteristics");
        // A user-editable cap on primer3 runs, 50 by default; a value of 0 turns the cap off.
        final int maxPrimer3Runs = UserEditablePreferences.getIntSettingIfNotPresent("PrimerAnnotationGenerator.maxRunsOfPrimer3", 50);

        final int forwardIndex = OligoType.Forward.getOrdinal();
        final int reverseIndex = OligoType.Reverse.getOrdinal();
        final int probeIndex = OligoType.Probe.getOrdinal();

        // Absent oligos keep a variant count of 0.
        int numForwardVariations = 0;
        int numReverseVariations = 0;
        int numProbeVariations = 0;
        CharSequence forward = primers.get(forwardIndex);
        CharSequence reverse = primers.get(reverseIndex);
        CharSequence probe = primers.get(probeIndex);
        if(forward != null) {
            numForwardVariations = SequenceMatcher.countVariants(forward.toString());
        }
        if(reverse != null) {
            numReverseVariations = SequenceMatcher.countVariants(reverse.toString());
        }
        if(probe != null) {
            numProbeVariations = SequenceMatcher.countVariants(probe.toString());
        }

        // Math.max(1, ...) stops an absent oligo from zeroing the product, and the long multiply
        // avoids int overflow. Example: 4 forward variants, 16 reverse and no probe give 64, which
        // is over the default cap of 50, so fuzzyMatch is set.
        long totalVariations = (long) Math.max(1, numForwardVariations) * Math.max(1, numReverseVariations) * Math.max(1, numProbeVariations);

        // too many combinations to run primer3 on each: only two variants of each oligo are tested
        boolean fuzzyMatch = maxPrimer3Runs != 0 && totalVariations > maxPrimer3Runs;


        List<String> forwards = new ArrayList<String>();
        List<String> reverses = new ArrayList<String>();
        List<String> probes = new ArrayList<String>();
        // In fuzzy mode each present oligo gets two variants, from pickVariant with true and with
        // false, so there are at most 2 × 2 × 2 = 8 runs whatever the number of ambiguity codes.
        if(fuzzyMatch) {
            if(forward != null) {
                forwards.add(SequenceMatcher.variantToString(SequenceMatcher.pickVariant(forward.toString(), true)));
                forwards.add(SequenceMatcher.variantToString(SequenceMatcher.pickVariant(forward.toString(), false)));
            }
            if(reverse != null) {
                reverses.add(SequenceMatcher.variantToString(SequenceMatcher.pickVariant(reverse.toString(), true)));
                reverses.add(SequenceMatcher.variantToString(SequenceMatcher.pickVariant(reverse.toString(), false)));
            }
            if(probe != null) {
                probes.add(SequenceMatcher.variantToString(SequenceMatcher.pickVariant(probe.toString(), true)));
                probes.add(SequenceMatcher.variantToString(SequenceMatcher.pickVariant(probe.toString(), false)));
            }
        } else {
            // Under the cap, every variant of each present oligo is tested.
            if(forward != null) {
                forwards = SequenceMatcher.getVariants(forward.toString());
            }
            if(reverse != null) {
                reverses = SequenceMatcher.getVariants(reverse.toString());
            }
            if(probe != null) {
                probes = SequenceMatcher.getVariants(probe.toString());
            }
        }
        // An empty list gets one null entry so that every combination still includes that slot as
        // absent. Example: 2 forward variants and no reverse or probe give 2 × 1 × 1 = 2 runs. The
        // raw List type is what lets null be added to any of the three lists.
        for(List list : Arrays.asList(forwards, reverses, probes)) {
            if(list.size() == 0) {
                list.add(null);
            }
        }

        // One progress subtask for each primer3 run that will take place.
        final CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, forwards.size() * reverses.size() * probes.size());
        final List<Primer3Output> outputs = new ArrayList<Primer3Output>();
        try {
            // The callback reads the first element of each inner list as that slot's variant in
            // the current combination.
            Combinations.forEach(Arrays.asList(forwards, reverses, probes), new Combinations.Callback<String>() {
                public void handle(final List<List<String>> variantLists, int index) throws Combinations.CodeException {
                    // The callback may throw only CodeException, so cancellation is wrapped here
                    // and unwrapped in the catch below.
                    if (compositeProgress.isCanceled()) {
                        throw new Combinations.CodeException(new DocumentOperationException.Canceled());
                    }
                    compositeProgress.beginSubtask();
                    List<String> variants = Arrays.asList(variantLists.get(forwardIndex).get(0), variantLists.get(reverseIndex).get(0), variantLists.get(probeIndex).get(0));
                    try {
                        outputs.add(runCheckPrimers(variantLists.get(forwardIndex).get(0), variantLists.get(reverseIndex).get(0), variantLists.get(probeIndex).get(0), saltOptions));
                    } catch (DocumentOperationException ex) {
                        // A failed run is wrapped with a description of the exact variant
                        // combination that failed.
                        throw new Combinations.CodeException(SequenceMatcher.describePrimers(variants), ex);
                    }
                }
            });
        }catch(Combinations.CodeException ex) {
            // A DocumentOperationException cause, from cancellation or a failed run, is rethrown
            // unchanged; any other cause becomes an unchecked exception.
            if(ex.getCause() instanceof DocumentOperationException) {
                throw (DocumentOperationException) ex.getCause();
            } else {
                throw new RuntimeException(ex);
            }
        }
        // outputs is never empty at this point, because each of the three lists holds at least one
        // entry, so at least one run took place.
        Primer3Output explainSource = outputs.get(0);
        EditableOutput mergedOutput = TestingUtils.mergeResults(outputs);

        //copy what information we want from explainSource to merged output here
        if(fuzzyMatch) {
            // Only in fuzzy mode are these tags overwritten with the values from the first run.
            for(OutputTag availableValues : annotationOutputTags) {
                mergedOutput.setValues(availableValues, explainSource.getValues(availableValues));
            }
        }
        // The SEQUENCE values are set to the oligos as given, ambiguity codes included, in place
        // of any single variant that was run.
        if(forward != null) {
            mergedOutput.setValue(OutputTag.SEQUENCE, forward, 0, TypeMarker.LEFT);
        }
        if(reverse != null) {
            mergedOutput.setValue(OutputTag.SEQUENCE, reverse, 0, TypeMarker.RIGHT);
        }
        if(probe != null) {
            mergedOutput.setValue(OutputTag.SEQUENCE, probe, 0, TypeMarker.PROBE);
        }
        // Pairs the first run, used for the explain text, with the merged values; the penalty tags
        // are hidden from what is shown.
        ModifiedOutput modifiedOutput = new ModifiedOutput(explainSource, mergedOutput);
        modifiedOutput.hideTag(OutputTag.PENALTY);
        modifiedOutput.hideTag(OutputTag.PAIR_PENALTY);
        return modifiedOutput;
    }

    /**
     * Builds a fresh settings object for each run, so nothing carries over between combinations;
     * only the oligos that are present are set.
     */
    private static Primer3Result runCheckPrimers(String forward, String reverse, String probe, SaltConcentrationOptionsTwo saltOptions) throws DocumentOperationException {
        Primer3Settings primerSettings = new Primer3Settings();
        primerSettings.set(GlobalInputTag.PRIMER_TASK,
                "check_primers");

        if(forward != null) {
            primerSettings.set(SequenceInputTag.SEQUENCE_PRIMER, TestingUtils.toSequenceValue(forward));
        }
        if(reverse != null) {
            primerSettings.set(SequenceInputTag.SEQUENCE_PRIMER_REVCOMP, TestingUtils.toSequenceValue(reverse));
        }
        if(probe != null) {
            primerSettings.set(SequenceInputTag.SEQUENCE_INTERNAL_OLIGO, TestingUtils.toSequenceValue(probe));
        }
        // The fixed defaults are applied first and the reaction-condition settings from
        // saltOptions after them.
        primerSettings.setAll(defaultPrimerSettings);
        primerSettings.setAll(saltOptions.getPrimer3Settings());
        // Progress for a single run isn't reported here; the caller's composite listener counts
        // whole runs.
        return Primer3Runner.run(primerSettings, ProgressListener.EMPTY);
    }

    /**
     * Captures the digits that follow " ok " in a PRIMER_EXPLAIN value.
     */
    private static final Pattern okCountPattern = Pattern.compile(" ok ([0-9]*)");

    /**
     * Checks the explain value for each marker that has one. A value with no " ok " count is
     * treated as unexpected and fails unchecked, while a count of 0 raises a
     * DocumentOperationException naming the marker. For example, " ok 1" passes and " ok 0" fails.
     */
    private static void checkPrimerExplain(Primer3Output ret) throws DocumentOperationException {
        for(TypeMarker m : OutputTag.PRIMER_EXPLAIN.getMarkers()) {
            String explain = ret.getValue(OutputTag.PRIMER_EXPLAIN, m);
            if(explain != null) {
                Matcher matcher = okCountPattern.matcher(explain);
                if(!matcher.find()) {
                    throw new RuntimeException("Unexpected value for PRIMER_EXPLAIN: no 'ok'. Was: " + explain);
                }
                int okCount = Integer.parseInt(matcher.group(1));
                if(okCount == 0) {
                    throw new DocumentOperationException("<html><b>Could not analyze the given primer.</b> If you believe that this primer is valid, please contact support@plugin-vendor.example.<br/><br/>Position was " + m + ", message was " + explain + "</html>");
                }
            }
        }
    }
}
