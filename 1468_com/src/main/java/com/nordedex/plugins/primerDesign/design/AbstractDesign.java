/*
 * Holds the state shared by one primer-design pass over a selection and runs an off-target check
 * before the design itself. The constructor reads the owner's options and gives one
 * Primer3OutputConsumer to one Primer3Runner, so every run through designRunner reports into
 * runConfig. prepareRegions overwrites targetRegions, primerRegions and excludedRegions on each
 * call, so those fields hold only the intervals of the sequence prepared most recently.
 * checkOffTargets collects matches for each sequence and, if any are found, asks whether to go on,
 * throwing Canceled when the user declines.
 */
package com.nordedex.plugins.primerDesign.design;

import com.nordedex.geneious.common.privateapi.RuntimeState;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.primerDesign.DesignOptions;
import com.nordedex.plugins.primerDesign.GenericRegionOptions;
import com.nordedex.plugins.primerDesign.design.designrun.Primer3InputProvider;
import com.nordedex.plugins.primerDesign.offsiteChecker.OffsiteChecker;
import com.nordedex.utilities.MatchReportFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

abstract class AbstractDesign {
    final PrimerDesigner owner;

    /**
     * Set only by prepareRegions and null until its first call.
     */
    List<Interval> targetRegions;
    List<Interval> primerRegions;
    List<Interval> excludedRegions;
    GenericRegionOptions regionOptions;


    /**
     * The same consumer instance is handed to designRunner, so subclasses read what the runner
     * produced through runConfig, for example its writer.
     */
    final Primer3Runner.Primer3OutputConsumer runConfig;
    private final SequenceAnnotationGenerator.SelectionRange selectionRange;

    final DesignOptions options;
    protected final Primer3Runner designRunner;

    AbstractDesign(PrimerDesigner owner, SequenceAnnotationGenerator.SelectionRange selectionRange) {
        this.owner = owner;
        this.selectionRange = selectionRange;
        this.options = owner.getOptions();
        this.runConfig = new Primer3Runner.Primer3OutputConsumer();
        this.designRunner = new Primer3Runner(owner.getOptions().buildSpeedNote(), runConfig);
    }

    /**
     * Reads the region options again on every call and derives the three interval lists from the
     * sequence, the selection range and the options. Callers must read the fields before preparing
     * another sequence.
     */
    void prepareRegions(SequenceDocument sequence) {
        regionOptions = options.getGenericRegionOptions();

        final RegionIntervals intervals = new RegionIntervals(sequence, regionOptions, selectionRange, options);
        // The lists are taken as RegionIntervals exposes them: leftFlanks becomes targetRegions
        // and rightFlanks becomes primerRegions. Subclasses pair these two lists by index.
        targetRegions = intervals.leftFlanks;
        primerRegions = intervals.rightFlanks;
        excludedRegions = intervals.regions;
    }

    abstract List<SequenceAnnotationGenerator.AnnotationGeneratorResult> generateResults(ProgressListener progressListener,
                                                                                         List<String> warnings) throws DocumentOperationException;

    abstract DesignType designType();


    /**
     * For each sequence, runs the offsite checker once per design run against that run's unmapped
     * sequence. It merges every run's matches by key and records a formatted report for each
     * sequence with at least one match. One progress subtask is begun per design run, so the
     * caller's listener must budget for that count. multiplePrimers becomes true when any single
     * run reports more than one match in total: runs with 1 and 1 matches leave it false, while a
     * run with 2 sets it.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    void checkOffTargets(Map<SequenceDocument, List<Primer3InputProvider>> sequencesToDesignRuns, CompositeProgressListener compositeProgress) throws DocumentOperationException {
        final OffsiteChecker checker = this.options.getOffsiteOptions().getChecker();

        boolean multiplePrimers = false;
        Map<String, String> sequenceNameToProblems = new HashMap<>();

        for(Map.Entry<SequenceDocument, List<Primer3InputProvider>> entry : sequencesToDesignRuns.entrySet()) {
            boolean problemsFound = false;

            // A raw map because the element type of the match lists is unknown. Lists under the
            // same key from different runs are concatenated here.
            Map allMatches = new HashMap<>();
            SequenceDocument sequenceDocument = entry.getKey();
            List<Primer3InputProvider> designRuns = entry.getValue();



            for(Primer3InputProvider provider : designRuns) {
                compositeProgress.beginSubtask();

                // The checker is re-targeted before every findMatches call, so each match map
                // belongs to the current run's view of the sequence.
                CharSequence originalSequence = provider.getSequenceMapping().unmapSequence(sequenceDocument.getCharSequence());
                checker.setTargetSequence(sequenceDocument, originalSequence);

                Map<String, ? extends List<?>> match = checker.findMatches(sequenceDocument);
                int count = 0;

                for(String key : match.keySet()) {
                    int size = match.get(key).size();
                    // A sequence counts as having problems once any key carries a non-empty list,
                    // even if its other runs find nothing.
                    problemsFound |= (size>0);
                    count+=size;

                    List<Object> val = (List<Object>) allMatches.computeIfAbsent(key, k -> new ArrayList<>());
                    val.addAll(match.get(key));
                }
                multiplePrimers |= count > 1;
            }
            // Sequences without matches get no entry, so an empty map at the end means no dialog
            // is shown.
            if(problemsFound) {
                String msg = MatchReportFormatter.format(allMatches);
                sequenceNameToProblems.put(sequenceDocument.getName(), msg);
            }
        }

        if(!sequenceNameToProblems.isEmpty()) {
            showIdenticalSequenceWarning(sequenceNameToProblems, multiplePrimers);
        }
    }

    /**
     * Builds an HTML message that lists each sequence name followed by its report, then shows a
     * Continue/Cancel dialog with a don't-show-again key. singlePlural makes "sequence" plural
     * when more than one sequence has problems. multiPrimerRegion chooses between "Identical
     * sequences ... were" and "An identical sequence ... was".
     */
    private void showIdenticalSequenceWarning(Map<String, String> sequenceNameToProblems, boolean multiPrimerRegion) throws DocumentOperationException.Canceled{


        StringBuilder warnings = new StringBuilder();
        for(Map.Entry<String, String> entry : sequenceNameToProblems.entrySet()) {
            warnings.append("<br>Target Sequence: ").append(entry.getKey()).append("<br>");
            warnings.append(entry.getValue());
            warnings.append("<br>");
        }

        boolean singlePlural = sequenceNameToProblems.keySet().size() > 1;
        StringBuilder message = new StringBuilder();
        message.append("<html><b>");
        message.append(String.format("%s to your target sequence%s %s detected in your off-target database.",
                multiPrimerRegion ? "Identical sequences" : "An identical sequence",
                singlePlural ? "s" : "", multiPrimerRegion ? " were" : " was"));

        message.append("</b><br><br>");
        message.append(String.format("The off-target database you are testing against contains %s to your target sequence%s. " +
                "To design new primers with Specificity Testing against the selected off-target database you need to click " +
                "<i>Continue</i> to ignore your target sequence%s. Note that we still check your target sequence%s " +
                "for local specificity testing.", multiPrimerRegion ? "100% identical sequences" : "a 100% identical sequence",
                singlePlural ? "s" : "", singlePlural ? "s" : "", singlePlural ? "s" : ""));
        message.append("<br><br>");
        message.append(warnings);

        // Defaults to continuing: headless, non-interactive and test runs never show the dialog
        // and never cancel.
        boolean yes = true;
        if (!Geneious.isHeadless() && !RuntimeState.isNonInteractive() && !TestGeneious.isRunningTest()) {
            yes = Dialogs.showContinueCancelDialogWithDontShowAgain(message.toString(), "Target Sequence" + (multiPrimerRegion ?  "s" : "") + " Detected", null,
                    Dialogs.DialogIcon.INFORMATION, "PrimerSpecificity.IdenticalTargetSequenceDetection");
        }
        // Throwing Canceled stops the whole design operation when the user picks Cancel.
        if (!yes) {
            throw new DocumentOperationException.Canceled();
        }
    }
}
