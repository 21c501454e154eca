/*
 * Groups the option sections for a primer test: input oligos, target region, mismatches and Tm
 * calculation. It answers PrimerSearchParameters queries by delegating each one to the matching
 * child. Before a run, it checks that the selected oligos load, and warns if any has a binding
 * sequence longer than 60 bases.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.privateapi.RuntimeState;
import com.nordedex.geneious.privateApi.ListFromCombinationOfLists;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.primerDesign.testing.PrimerConstraint;
import com.nordedex.plugins.primerDesign.testinginput.PrimerCombinations;

import java.util.Collections;
import java.util.List;

/**
 * A set of options suitable for primer testing
 */
public class TestingOptions extends OptionsWithCitation implements PrimerSearchParameters
{
    /**
     * A field initializer runs before the constructor body, so this child exists when the
     * constructor adds it first.
     */
    private final TestingInputOptions testingInputOptions = new TestingInputOptions();
    private final GenericRegionOptions genericRegionOptions;
    private final MismatchOptions mismatchOptions;
    private final TmOptions tmOptions;

    public TestingOptions(int testingSequenceLength, boolean allSequencesCircular) throws DocumentOperationException {
        addChildOptions("testingInputOptions", "", "", testingInputOptions);

        genericRegionOptions = new GenericRegionOptions(testingSequenceLength, allSequencesCircular);
        addChildOptions("genericRegionOptions", "", "", genericRegionOptions);
        
        mismatchOptions = new MismatchOptions();
        addChildOptions("mismatchOptions", "", "", mismatchOptions);

        tmOptions = new TmOptions(getClass());

        // Tm settings appear as a collapsible section titled "Tm Calculation".
        addCollapsibleChildOptions("saltConcentrationOptions",  "Tm Calculation","", tmOptions, false, true);
    }


    public TestingInputOptions getTestingInputOptions() {
        return testingInputOptions;
    }

    public GenericRegionOptions getGenericRegionOptions() {
        return genericRegionOptions;
    }

    public MismatchOptions getMismatchOptions() {
        return mismatchOptions;
    }


    @Override
    public PrimerCombinations getTestingInput() throws DocumentOperationException {
        return testingInputOptions.getTestingInput(); 
    }

    @Override
    public List<Interval> getRegionIntervals(int sequenceIndex) {
        return Collections.singletonList(genericRegionOptions.getIncludedInterval());
    }

    @Override
    public PrimerConstraint getTestResults() {
        return mismatchOptions.createMismatchSettings();
    }

    @Override
    public boolean shouldRunTests() {
        return mismatchOptions.isAnnotateMismatches();
    }

    @Override
    public Interval getRegion() {
        return genericRegionOptions.getTargetInterval();
    }

    @Override
    public List<Interval> getExcludedIntervals(int sequenceNumber) {
        // Returns null rather than an empty list, so callers must handle null.
        return null;
    }

    @Override
    public Interval getExcludedRegion() {
        return genericRegionOptions.getProductSizeInterval();
    }

    @Override
    public TmOptions getTmOptions() {
        return tmOptions;
    }

    @Override
    public AlignmentOptions getAlignmentOptions() {
        return null;
    }

    @Override
    public boolean usesAlignment() {
        return false;
    }

    @Override
    public boolean areValuesGoodEnoughToContinue() {
        // With validation disabled, every check below is skipped, including the parent's.
        if(RuntimeState.isValidationDisabled()) {
            return true;
        }
        if(!super.areValuesGoodEnoughToContinue()) {
            return false;
        }

        PrimerCombinations combinations;
        try {
            combinations = testingInputOptions.getTestingInput();
        } catch (DocumentOperationException e) {
            // A primer that fails to load shows a warning dialog and blocks continuing.
            ErrorUtilities.showErrorDialog("Failed to load one of the selected primer documents.", e, "Unloadable Primer Document", "", Dialogs.DialogIcon.WARNING, false);
            return false;
        }
        // A combined view of the forward, reverse and probe lists, checked in that order.
        List<ExistingOligoOptionValue> allOligos = (List<ExistingOligoOptionValue>) new ListFromCombinationOfLists(new List[]{
                combinations.getForwardOligos(), combinations.getReverseOligos(), combinations.getProbeOligos()});
        for (ExistingOligoOptionValue oligo : allOligos) {
            // Only the first oligo over 60 bases prompts the user, and the method returns at once,
            // so later oligos are not checked. A null dialog result is treated the same as
            // choosing Continue.
            if(oligo.getBindingSequence2().length() > 60) {
                String continueOption = "Continue";
                String[] options = new String[]{continueOption, "Cancel"};
                Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(options, "Oligo Too Long to Recalculate");
                Object selected = Dialogs.showDialogWithDontShowAgain(dialogOptions, "<html><b>One of your saved primers or probes is too long to recalculate characteristics.</b>" +
                                "<br/><br/>If you proceed, only its existing characteristics (if any) will be annotated" + (testingInputOptions.requiresPairedPrimers() ? ", and no characteristics will be determined for any primer that is paired with it" : "") + ".</html>",
                        "primerTooLongKey", "Don't show again");
                return selected == null || selected.equals(continueOption);
            }
        }
        return true;
    }
}
