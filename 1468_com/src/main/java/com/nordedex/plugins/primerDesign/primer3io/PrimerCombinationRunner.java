/*
 * Analyzes up to three oligos (forward, reverse and probe) that may contain ambiguous bases, by
 * running primer3 in check_primers mode on combinations of their variants and merging the results.
 * The static analyze counts how many concrete sequences each oligo expands to. If the product
 * exceeds the run limit, it uses two collapsed variants per oligo; otherwise it uses every
 * expansion. Each combination is run through runCombination and Primer3Runner, and outputs that
 * returned results are merged into a ModifiedOutput whose sequences, counts and some tags are then
 * overridden. The instance analyze reads the run limit from preferences and afterwards validates
 * the explain lines with checkExplanation.
 */
package com.nordedex.plugins.primerDesign.primer3io;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.primerDesign.PrimerDesignUtils;
import com.nordedex.plugins.primerDesign.PrimerSequenceUtils;
import com.nordedex.plugins.primerDesign.OligoType;
import com.nordedex.plugins.primerDesign.TmOptions;
import com.nordedex.utilities.combinations.Combinations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Class to expand ambiguous bases in primers, and then run primer3 to check them.
 * Returns a {@link com.nordedex.plugins.primerDesign.primer3io.ModifiedOutput}.
 *
 *
 */
public class PrimerCombinationRunner {
    /**
     * Preference key for the run limit; analyze uses 50 when it is not set, and a value of 0 means
     * no limit.
     */
    private static final String MAX_RUNS_KEY = "PrimerAnnotationGenerator.maxRunsOfPrimer3";

    /**
     * Thermodynamic tags that, when the variants were collapsed, are taken from the first output
     * that returned results and stored as overrides.
     */
    private static final List<OutputTag<?, ? extends TagType>> COPIED_TAGS = Arrays.asList(OutputTag.HAIRPIN_TH,
            OutputTag.SELF_ANY_TH, OutputTag.SELF_END_TH, OutputTag.PAIR_COMPL_ANY_TH, OutputTag.PAIR_COMPL_END_TH);

    /**
     * Limits set to very high maxima or zero minima, with oligo sizes bounded from 2 to 36, for
     * check_primers runs. runCombination adds them after the oligo sequences and before the Tm
     * settings from TmOptions.
     */
    private static final Primer3Settings DEFAULT_SETTINGS = new Primer3Settings().
            setValue(Primer3Tags.MAX_END_GC, 5).
            setValue(Primer3Tags.MAX_TM, 999.9).
            setValue(Primer3Tags.MAX_GC, 100.0).
            setValue(Primer3Tags.PAIR_MAX_DIFF_TM, 999.9).
            setValue(Primer3Tags.MAX_SELF_ANY, 9999.99).
            setValue(Primer3Tags.GC_CLAMP, 0).
            setValue(Primer3Tags.MAX_POLY_X, 999).
            setValue(Primer3Tags.MAX_SELF_END, 9999.99).
            setValue(Primer3Tags.INTERNAL_MAX_GC, 100.0).
            setValue(Primer3Tags.MAX_END_STABILITY, 9999.99).
            setValue(Primer3Tags.INTERNAL_MAX_TM, 999.9).
            setValue(Primer3Tags.MAX_TEMPLATE_MISPRIMING, 9999.99).
            setValue(Primer3Tags.INTERNAL_MAX_SELF_ANY, 9999.99).
            setValue(Primer3Tags.MAX_LIBRARY_MISPRIMING, 9999.99).
            setValue(Primer3Tags.PRODUCT_MAX_TM, 999.99).
            setValue(Primer3Tags.INTERNAL_MAX_NS_ACCEPTED, 0).
            setValue(Primer3Tags.MAX_SIZE, 36).
            setValue(Primer3Tags.INTERNAL_MAX_POLY_X, 999).
            setValue(Primer3Tags.PAIR_MAX_TEMPLATE_MISPRIMING, 9999.99).
            setValue(Primer3Tags.INTERNAL_MAX_SELF_END, 9999.99).
            setValue(Primer3Tags.PAIR_MAX_LIBRARY_MISPRIMING, 9999.99).
            setValue(Primer3Tags.INTERNAL_MAX_LIBRARY_MISHYB, 9999.99).
            setValue(Primer3Tags.MAX_SELF_ANY_TH, 900.0).
            setValue(Primer3Tags.INTERNAL_MAX_TEMPLATE_MISHYB, 9999.99).
            setValue(Primer3Tags.PRODUCT_MAX_SIZE, 9999).
            setValue(Primer3Tags.INTERNAL_MAX_HAIRPIN_TH, 9999.99).
            setValue(Primer3Tags.INTERNAL_MAX_SIZE, 36).
            setValue(Primer3Tags.INTERNAL_MAX_SELF_ANY_TH, 900.0).
            setValue(Primer3Tags.MAX_SELF_END_TH, 9999.99).
            setValue(Primer3Tags.MAX_HAIRPIN_TH, 9999.99).
            setValue(Primer3Tags.PAIR_MAX_COMPL_ANY, 9999.99).
            setValue(Primer3Tags.PAIR_MAX_COMPL_END, 9999.99).
            setValue(Primer3Tags.PAIR_MAX_COMPL_ANY_TH, 9999.99).
            setValue(Primer3Tags.PAIR_MAX_COMPL_END_TH, 9999.99).
            setValue(Primer3Tags.INTERNAL_MAX_SELF_END_TH, 9999.99).
            setValue(Primer3Tags.MAX_TEMPLATE_MISPRIMING_TH, 9999.99).
            setValue(Primer3Tags.WT_TM_GT, 0.0).
            setValue(Primer3Tags.MIN_QUALITY, 0).
            setValue(Primer3Tags.MIN_END_QUALITY, 0).
            setValue(Primer3Tags.WT_TM_LT, 0.0).
            setValue(Primer3Tags.INTERNAL_WT_TM_GT, 0.0).
            setValue(Primer3Tags.INTERNAL_MIN_QUALITY, 0).
            setValue(Primer3Tags.QUALITY_RANGE_MIN, 0).
            setValue(Primer3Tags.INTERNAL_MIN_SIZE, 2).
            setValue(Primer3Tags.INTERNAL_WT_TM_LT, 0.0).
            setValue(Primer3Tags.MIN_SIZE, 2).
            setValue(Primer3Tags.MIN_GC, 0.0);

    /**
     * Captures the digits after " ok " in an explain line; for example, "considered 1, ok 1" gives
     * 1.
     */
    private static final Pattern OK_PATTERN = Pattern.compile(" ok ([0-9]*)");
    
    /**
     * Unlike the static overload, this version also runs checkExplanation on the merged result, so
     * an oligo that primer3 rated with zero ok raises a DocumentOperationException.
     */
    public ModifiedOutput analyze(List<? extends CharSequence> oligoSequences, TmOptions tmOptions, ProgressListener listener)
            throws DocumentOperationException {

        int maxRuns = UserEditablePreferences.getIntSettingIfNotPresent(MAX_RUNS_KEY, 50);

        ModifiedOutput result = analyze(oligoSequences, tmOptions, maxRuns, listener);

        checkExplanation(result);

        return result;
    }


    public static ModifiedOutput analyze(List<? extends CharSequence> oligoSequences, TmOptions tmOptions, int maxRuns, ProgressListener listener)
            throws DocumentOperationException {

        listener.setMessage("Determining characteristics");
        
        // oligoSequences is indexed by these ordinals, so it must hold at least as many entries as
        // the largest one, with null for an absent oligo. The value lists are also built in left,
        // right, probe order, and the callback reads them back through the same ordinals.
        final int leftPosition = OligoType.Forward.getOrdinal();
        final int rightPosition = OligoType.Reverse.getOrdinal();
        final int probePosition = OligoType.Probe.getOrdinal();

        int leftPossibilities = 0;
        int rightPossibilities = 0;
        int probePossibilities = 0;

        CharSequence forward = oligoSequences.get(leftPosition);
        CharSequence reverse = oligoSequences.get(rightPosition);
        CharSequence probe = oligoSequences.get(probePosition);

        // Gaps are removed before counting, and the gap-free form is what is stored as SEQUENCE at
        // the end.
        if (forward != null) {
            forward = SequenceUtilities.removeGaps(forward);
            leftPossibilities = PrimerSequenceUtils.countPossibleSequences(forward.toString());
        }

        if (reverse != null) {
            reverse = SequenceUtilities.removeGaps(reverse);
            rightPossibilities = PrimerSequenceUtils.countPossibleSequences(reverse.toString());
        }

        if (probe != null) {
            probe = SequenceUtilities.removeGaps(probe);
            probePossibilities = PrimerSequenceUtils.countPossibleSequences(probe.toString());
        }

        // An absent oligo counts as 1, so it does not zero the product; long arithmetic keeps
        // large counts from overflowing. For example, 4 forward variants, 2 reverse variants and
        // no probe give 4*2*1 = 8, within the default limit of 50.
        long totalPossibilities = (long)Math.max(1, leftPossibilities) * (long)Math.max(1, rightPossibilities)
                * (long)Math.max(1, probePossibilities);

        boolean tooMany;
        // A limit of 0 disables the check, so every expansion is run however many there are.
        if (maxRuns == 0 || (totalPossibilities <= maxRuns)) {
            tooMany = false;
        } else {
            tooMany = true;
        }

        // now collapse and expand oligoSequences
        List<String> leftPossibilitiesList = new ArrayList<String>();
        List<String> rightPossibilitiesList = new ArrayList<String>();
        List<String> probePossibilitiesList = new ArrayList<String>();

        // Over the limit, each present oligo gets exactly two entries, from canonicalizeByBase
        // with true and with false, each then collapsed, so at most 2*2*2 = 8 runs take place.
        if (tooMany) {
            if (forward != null) {
                leftPossibilitiesList.add(PrimerSequenceUtils.collapseAmbiguities(PrimerSequenceUtils.canonicalizeByBase(forward.toString(), true)));
                leftPossibilitiesList.add(PrimerSequenceUtils.collapseAmbiguities(PrimerSequenceUtils.canonicalizeByBase(forward.toString(), false)));
            }
            if (reverse != null) {
                rightPossibilitiesList.add(PrimerSequenceUtils.collapseAmbiguities(PrimerSequenceUtils.canonicalizeByBase(reverse.toString(), true)));
                rightPossibilitiesList.add(PrimerSequenceUtils.collapseAmbiguities(PrimerSequenceUtils.canonicalizeByBase(reverse.toString(), false)));
            }
            if (probe != null) {
                probePossibilitiesList.add(PrimerSequenceUtils.collapseAmbiguities(PrimerSequenceUtils.canonicalizeByBase(probe.toString(), true)));
                probePossibilitiesList.add(PrimerSequenceUtils.collapseAmbiguities(PrimerSequenceUtils.canonicalizeByBase(probe.toString(), false)));
            }
        } else {
            if (forward != null) {
                leftPossibilitiesList = PrimerSequenceUtils.expandAmbiguities(forward.toString());
            }
            if (reverse != null) {
                rightPossibilitiesList = PrimerSequenceUtils.expandAmbiguities(reverse.toString());
            }
            if (probe != null) {
                probePossibilitiesList = PrimerSequenceUtils.expandAmbiguities(probe.toString());
            }
        }

        // An empty list, meaning an absent oligo, gets one null entry, so each list contributes at
        // least one element and the product of sizes used below is never zero; runCombination
        // skips null oligos.
        for(List<String> list : Arrays.asList(leftPossibilitiesList, rightPossibilitiesList, probePossibilitiesList)) {
            if(list.size() == 0) {
                list.add(null);
            }
        }

        // One subtask per combination, matching the beginSubtask call in the callback.
        CompositeProgressListener progressListener = new CompositeProgressListener
                (listener, leftPossibilitiesList.size()*rightPossibilitiesList.size()*probePossibilitiesList.size());

        final List<Primer3Output> primer3OutputArray = new ArrayList<Primer3Output>();
        // Holds the output of combination 0 as a fallback; an AtomicReference is used because the
        // anonymous callback cannot assign a local variable.
        final AtomicReference<Primer3Output> firstResult = new AtomicReference<Primer3Output>(null);
        try {
            Combinations.forEachCombination(Arrays.asList(leftPossibilitiesList, rightPossibilitiesList, probePossibilitiesList),
                    new Combinations.Callback(){
                @Override
                public void onNewCombination(List<List<String>> valueLists, int index) throws Combinations.CodeException {
                    // Cancellation and run failures must leave the callback as
                    // Combinations.CodeException; the catch below unwraps a
                    // DocumentOperationException cause and rethrows it directly.
                    if(progressListener.isCanceled()) {
                        throw new Combinations.CodeException(new DocumentOperationException.Canceled());
                    }
                    progressListener.beginSubtask();

                    // Each value list passed to the callback holds the single chosen entry for
                    // that oligo, which may be null.
                    String forwardPrimer = valueLists.get(leftPosition).get(0);
                    String reversePrimer = valueLists.get(rightPosition).get(0);
                    String probePrimer = valueLists.get(probePosition).get(0);
                    List<String> primerSequences = Arrays.asList(forwardPrimer, reversePrimer, probePrimer);

                    ImmutableOutput output;
                    try {
                        output = runCombination(forwardPrimer, reversePrimer, probePrimer, tmOptions);
                    } catch (DocumentOperationException e) {
                        throw new Combinations.CodeException(PrimerSequenceUtils.describePrimers(primerSequences), e);
                    }

                    if(index == 0) {
                        firstResult.set(output);
                    }

                    // Only outputs that returned at least one result are merged; others are kept
                    // only through firstResult.
                    if(output.getNumberReturned() > 0) {
                        primer3OutputArray.add(output);
                    }
                }
            });
        } catch (Combinations.CodeException e) {
            if(e.getCause() instanceof DocumentOperationException) {
                throw (DocumentOperationException)e.getCause();
            }
            throw new RuntimeException(e);
        }

        ModifiedOutput modifiedOutput;
        // When no combination returned a result, the first combination's raw output is used with
        // an empty set of overrides.
        if(primer3OutputArray.isEmpty()) {
            // None of the combinations returned a result, so use the output of the first one.
            modifiedOutput = new ModifiedOutput(firstResult.get(), new OutputTagValues());
        }
        else {
            // The first valid output provides the base values, and mergeOutputRanges combines all
            // valid outputs into the override values.
            Primer3Output firstValidOutput = primer3OutputArray.get(0);
            modifiedOutput = new ModifiedOutput(firstValidOutput,
                    PrimerDesignUtils.mergeOutputRanges(primer3OutputArray));
            
            // NUM_RETURNED is forced to 1 for every marker unless that marker's value is an
            // Integer 0, so an oligo primer3 returned nothing for stays at zero while a missing
            // value becomes 1.
            for(TypeMarker marker : TypeMarker.values()) {
                Object numberReturned = modifiedOutput.getPossiblyUnsafeValue(OutputTag.NUM_RETURNED, marker);
                if(numberReturned instanceof Integer && (Integer)numberReturned == 0) {
                    continue;
                }
                modifiedOutput.setValue(OutputTag.NUM_RETURNED, 1, marker);
            }

            // When variants were collapsed, the tags in COPIED_TAGS come from the first valid
            // output rather than from the merged ranges.
            if(tooMany) {
                for(OutputTag<?, ? extends TagType> otherTag : COPIED_TAGS) {
                    modifiedOutput.getOverriddenValues().setValue(otherTag, firstValidOutput.getPossiblyUnsafeValue(otherTag));
                }
            }
        }

        // SEQUENCE at position 0 holds the gap-free input, with its ambiguity codes, rather than
        // any expanded variant that was run.
        if(forward != null) {
            modifiedOutput.setValue(OutputTag.SEQUENCE, CharSequenceUtilities.toString(forward), 0, TypeMarker.LEFT);
        }
        if(reverse != null) {
            modifiedOutput.setValue(OutputTag.SEQUENCE, CharSequenceUtilities.toString(reverse), 0, TypeMarker.RIGHT);
        }
        if(probe != null) {
            modifiedOutput.setValue(OutputTag.SEQUENCE, CharSequenceUtilities.toString(probe), 0, TypeMarker.PROBE);
        }

        // Both tags are cleared on the result after merging.
        modifiedOutput.clearValues(OutputTag.PRIMER);
        modifiedOutput.clearValues(OutputTag.PAIR_PRODUCT_SIZE);
        
        return modifiedOutput;
    }
    
    /**
     * The forward oligo goes in as PRIMER, the reverse as PRIMER_REVCOMP and the probe as
     * INTERNAL_OLIGO, each with non-DNA bases masked, and a null oligo is left out. The
     * two-argument run is used, so primer3 errors are reported rather than rethrown to a matcher.
     * Cancellation is checked in the analyze callback between runs, not through the empty listener
     * passed here.
     */
    private static ImmutableOutput runCombination(String left, String right, String probe, TmOptions tmOptions) throws DocumentOperationException {
        Primer3Settings settings = new Primer3Settings();
        settings.setValue(Primer3Tags.TASK, "check_primers");

        if(left != null) {
            settings.setValue(Primer3Tags2.PRIMER, PrimerDesignUtils.maskNonDnaBases(left));
        }
        if(right != null) {
            settings.setValue(Primer3Tags2.PRIMER_REVCOMP, PrimerDesignUtils.maskNonDnaBases(right));
        }
        if(probe != null) {
           settings.setValue(Primer3Tags2.INTERNAL_OLIGO, PrimerDesignUtils.maskNonDnaBases(probe));
        }

        settings.putAll(DEFAULT_SETTINGS);

        Primer3Settings tmSettings = com.nordedex.plugins.primerDesign.Primer3Settings.toPrimer3Settings(tmOptions);
        settings.putAll(tmSettings);

        return Primer3Runner.run(settings, ProgressListener.EMPTY);
    }
    
    /**
     * Each explain line present must contain " ok N"; a missing match raises RuntimeException, and
     * N of 0, as in "considered 1, ok 0", raises a DocumentOperationException naming the marker
     * and the full message. Markers with no explain line are skipped.
     */
    private static void checkExplanation(Primer3Output output) throws DocumentOperationException {
        for(TypeMarker type : OutputTag.EXPLAIN.getValidTypeMarkers()) {
            String message = output.getValue(OutputTag.EXPLAIN, type);
            if (message == null) {
                continue;
            }
            // the message must contain " ok <number>"
            Matcher okMatcher = OK_PATTERN.matcher(message);
            if (!okMatcher.find()) {
                throw new RuntimeException("Unexpected value for PRIMER_EXPLAIN: no 'ok'. Was: " + message);
            }
            int numberOk = Integer.parseInt(okMatcher.group(1));
            if (numberOk == 0) {
                String dialogMessage = "<html><b>Could not analyze the given primer.</b> If you believe that this primer is valid, " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON + ".<br/><br/>";
                dialogMessage += "Position was " + type + ", message was " + message + "</html>";
                throw new DocumentOperationException(dialogMessage);
            }
        }
    }
}
