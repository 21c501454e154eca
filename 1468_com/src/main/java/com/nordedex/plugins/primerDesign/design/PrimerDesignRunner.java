/*
 * Runs one primer design: an optional genome-wide off-target pass, then Primer3 through the shared
 * Primer3Runner, then turning each returned pair into sequence annotations. For sequencing runs,
 * designPrimers builds a watchdog thread and hands it to the run; the thread and the design share
 * two flags: mayFinish, set once Primer3 returns, and didTimeOut, set by the watchdog before it
 * cancels the context. collectPrimers drops pairs Primer3Runner flagged for too many binding sites
 * and pairs the off-target checker rejects. For sequencing options, it then keeps only primers
 * near the current source interval and warns when fewer primers were found than requested.
 */
package com.nordedex.plugins.primerDesign.design;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.primerDesign.DesignForSequencingOptions;
import com.nordedex.plugins.primerDesign.DesignOptions;
import com.nordedex.plugins.primerDesign.OffsiteOptions;
import com.nordedex.plugins.primerDesign.PrimerAnnotationBuilder;
import com.nordedex.plugins.primerDesign.PrimerAnnotationFactory;
import com.nordedex.plugins.primerDesign.PrimerExtensions;
import com.nordedex.plugins.primerDesign.design.designrun.Primer3InputProvider;
import com.nordedex.plugins.primerDesign.design.designrun.SequencingDesignRun;
import com.nordedex.plugins.primerDesign.offsiteChecker.OffsiteChecker;
import com.nordedex.utilities.QualifierKeys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import jebl.util.CompositeProgressListener;

/**
* Runs Primer3 for a design task and collects the resulting primer annotations.
*/

public class PrimerDesignRunner {
    private static final Logger LOG = Logger.getLogger(PrimerDesignRunner.class.getName());

    private final PrimerDesigner designTask;
    private final Primer3Runner primer3Runner;
    private final DesignType designType;
    private final Primer3InputProvider designRun;
    /**
     * The design-with-existing options taken from the task; collectPrimers only filters by
     * proximity and checks for missing primers when this is a DesignForSequencingOptions.
     */
    private final Options options;

    /**
     * Package-private; designRun supplies both the Primer3 settings and the sequence mapping used
     * to bring Primer3 coordinates back onto the full sequence.
     */
    PrimerDesignRunner(PrimerDesigner designTask, Primer3Runner primer3Runner, DesignType designType, Primer3InputProvider designRun) {
        this.designTask = designTask;
        this.primer3Runner = primer3Runner;
        this.designType = designType;
        this.designRun = designRun;
        this.options = designTask.getOptions().getDesignWithExistingOptions();
    }

    /**
     * Progress is split into two or three subtasks, and they must be started in this order:
     * off-target search if enabled, then Primer3, then annotation building.
     * numberOfExistingPrimers picks which entry of proximityIntervalsOriginalSequence is used as
     * the source interval, so it must be a valid index into that list for sequencing designs.
     */
    List<SequenceAnnotation> designPrimers(CompositeProgressListener progress, DesignContext designContext,
                                           SequenceDocument fullSequence, List<Interval> proximityIntervalsOriginalSequence,
                                           int numberOfExistingPrimers) throws DocumentOperationException {
        // for sequencing designs a watchdog thread cancels the design if primer3 does not finish in time
        AtomicBoolean mayFinish = new AtomicBoolean(false);
        // Set only by the watchdog, and always before it cancels the context, so the cancel
        // handler in runPrimer3 can tell a timeout from a user cancel.
        AtomicBoolean didTimeOut = new AtomicBoolean(false);
        if (designRun instanceof SequencingDesignRun) {
            // A sequencing run expects the design-with-existing options to be
            // DesignForSequencingOptions, since the watchdog reads the primer count and
            // directionality from them.
            Thread watchdog = createTimeoutWatchdog((DesignForSequencingOptions) options, designContext,
                    fullSequence, mayFinish, didTimeOut);
            ((SequencingDesignRun) designRun).setThread(watchdog);
        }
        OffsiteOptions offsiteOptions = designTask.getOptions().getOffsiteOptions();
        CompositeProgressListener designProgress;
        // The fractions match the number of beginSubtask calls that follow: two without the
        // off-target check, three with it, the first of which is begun inside runOffsiteCheck.
        if (!offsiteOptions.isOffTargetEnabled()) {
            // 60% for Primer3, 40% for collecting the primers
            designProgress = new CompositeProgressListener(progress, 0.6, 0.4);
        } else {
            // 65% for finding regions, 5% for Primer3, 30% for collecting the primers
            designProgress = new CompositeProgressListener(progress, 0.65, 0.05, 0.3);
            // The genome-wide off-target search has to finish before Primer3 runs, so its results
            // are ready when collectPrimers asks the same checker about each primer.
            runOffsiteCheck(fullSequence, designProgress, offsiteOptions);
        }

        // run Primer3
        designProgress.beginSubtask();
        // Throws DocumentOperationException.Canceled if the watchdog or the user cancels the
        // context while Primer3 is running.
        Primer3Runner.Primer3Result result = runPrimer3(designProgress, didTimeOut, fullSequence);
        // Tells the watchdog loop to stop, so it logs a finish instead of cancelling a design that
        // has already returned.
        mayFinish.set(true);

        // build the primer annotations from the Primer3 output
        designProgress.beginSubtask();
        // The progress listener is now on its last subtask, which collectPrimers divides again,
        // one part per returned pair.
        return collectPrimers(proximityIntervalsOriginalSequence, numberOfExistingPrimers, designProgress,
                result, fullSequence);
    }

    /**
     * The search runs on the sequence after the run's own sequence mapping, the same coordinate
     * space Primer3 designs in, while the document itself is passed along for reporting.
     */
    private void runOffsiteCheck(SequenceDocument sequence, CompositeProgressListener progress, OffsiteOptions offsiteOptions) throws DocumentOperationException {
        progress.beginSubtask("Finding regions for primer design");
        CharSequence charSequence = designRun.getSequenceMapping().mapSequence(sequence.getCharSequence());
        offsiteOptions.getOffsiteChecker().checkAllSites(charSequence, sequence, progress);
    }

    /**
     * Creates a watchdog thread which cancels the design if Primer3 has not finished in time.
     */
    private Thread createTimeoutWatchdog(DesignForSequencingOptions options, DesignContext designContext,
                                         SequenceDocument fullSequence, AtomicBoolean mayFinish,
                                         AtomicBoolean didTimeOut) {
        // The thread is only built and handed to the sequencing run here; it is not started in
        // this method.
        return new Thread("Check primer3 has not crashed") {
            @Override
            public void run() {
                int tries = 0;
                int printerNumber = options.getPrimerCount();
                // A bidirectional design asks for forward and reverse primers, so the time budget
                // is doubled.
                if (options.getDirectionality() == DesignForSequencingOptions.BIDIRECTIONAL) printerNumber *= 2;

                // Each try sleeps 100 ms, so the limit is primer count times 2 seconds; for
                // example 5 primers, bidirectional, gives 10 × 20 = 200 tries, about 20,000 ms.
                // The loop also stops early on cancel or once mayFinish is set.
                while (tries < printerNumber * 20 && !designContext.isCanceled() && !mayFinish.get()) {
                    tries++;
                    ThreadUtilities.sleep(100);
                }

                // Only a timeout that is neither finished nor already cancelled by the user
                // triggers a cancel; a user cancel falls into the finished-in-time log branch.
                if (!mayFinish.get() && !designContext.isCanceled()) {
                    LOG.warning(String.format("Designing Primers for %s timed out after %sms for %s primers on a sequence of length %s",
                            designType, tries * 100, printerNumber, fullSequence.getSequenceLength()));
                    // The flag must be set before cancel() so that the Canceled exception handler
                    // already sees it as true.
                    didTimeOut.set(true);
                    designContext.cancel();
                } else {  // finished in time
                    LOG.fine(String.format("Designing Primers for %s finished in under %sms for a sequence of length %s",
                            designType.name(), tries * 100, fullSequence.getSequenceLength()));
                }
            }
        };
    }

    private Primer3Runner.Primer3Result runPrimer3(CompositeProgressListener progress, AtomicBoolean didTimeOut,
                                                   SequenceDocument fullSequence) throws DocumentOperationException {
        Primer3Runner.Primer3Result result;
        try {
            // runs primer3, limited by designTask.getMaxPrimers()
            result = primer3Runner.run(designTask.getMaxPrimers(), designRun, fullSequence.getCharSequence(), progress);
        } catch (DocumentOperationException.Canceled e) {
            // The dialog is shown only when the watchdog caused the cancel and a user can see it;
            // tests and headless runs only get the rethrown exception.
            if (didTimeOut.get() && !TestGeneious.isRunningTest() && !Geneious.isHeadless()) {
                Dialogs.showMessageDialog("<html><b>No primers were returned by Primer3.</b><br><br>" +
                        "This may indicate that suitable binding sites could not be found at the specified positions." +
                        "  Try re-running with a different spacing or selected region. If your problem persists, please Contact Us via the button in the Geneious Prime toolbar.</html>");
            }
            // Rethrown in every case, so a cancel, whether from a timeout or from the user, always
            // aborts the whole design.
            throw e;
        }
        return result;
    }

    /**
     * Walks the returned pairs in Primer3 order. It skips pairs flagged as multi-binding, pairs
     * whose interval list was already handled, and pairs the off-target checker rejects. Single
     * primers the checker rejects are dropped, but their partner is kept.
     */
    private List<SequenceAnnotation> collectPrimers(List<Interval> proximityIntervalsOriginalSequence, int numberOfExistingAnnotations, CompositeProgressListener progress, Primer3Runner.Primer3Result primer3Result, SequenceDocument sequence) throws DocumentOperationException {
        DesignOptions options = designTask.getOptions();

        DefaultNucleotideSequence forwardExtensionSequence = options.getForwardExtensionSequence();
        DefaultNucleotideSequence reverseExtensionSequence = options.getReverseExtensionSequence();
        // The same extensions are used for every pair, and they are passed to the annotation
        // factory along with the binding sequences.
        PrimerExtensions primerExtensions = new PrimerExtensions(forwardExtensionSequence, reverseExtensionSequence);

        List<SequenceAnnotation> annotations = new ArrayList<>();
        // Includes the flagged pairs, which are skipped inside the loop rather than left out of
        // this count.
        int noOfReturnedPrimerPairs = primer3Result.output.getNumReturned();

        // progress reports completion for one pair
        CompositeProgressListener collectProgress = new CompositeProgressListener(progress, noOfReturnedPrimerPairs);
        // Holds the interval lists already handled; List equality compares element by element, so
        // two pairs mapping to identical intervals yield annotations only once.
        Set<Object> done = new HashSet<>();
        for (int n = 0; n < noOfReturnedPrimerPairs; n++) {
            collectProgress.beginSubtask();
            // beginSubtask runs before the skip, so a flagged pair still advances the progress bar
            // by one step.
            if (primer3Result.primerIndices.contains(n)) continue;

            List<String> bindingSequences = new ArrayList<>();
            // The list can contain null entries, for example when a pair has only one oligo;
            // bindingSequences stays the same length, with a null in each matching slot.
            List<Interval> absoluteIntervals = PrimerAnnotationBuilder.getPrimerIntervals(primer3Result.output, n,
                    designRun.getSequenceMapping());

            // extract annotated bases from the sequence; a null interval gives a null binding sequence
            absoluteIntervals.forEach(interval -> {
                if (interval != null) {
                    String s = SequenceExtractionUtilities.extractIntervals(sequence,
                            new SequenceExtractionUtilities.ExtractionOptions(interval)).getSequenceString();
                    bindingSequences.add(s);
                } else {
                    bindingSequences.add(null);
                }
            });

            // skip interval sets that have already been handled
            if (!done.contains(absoluteIntervals)) {
                // The list is recorded before the off-target check, so a later pair with the same
                // intervals is skipped even if this one is rejected.
                done.add(absoluteIntervals);
                // Three steps: one for creating annotations, one started inside checkOffsitePair
                // or checkSingleOffsiteSite, and one that is left unused.
                CompositeProgressListener subProgress = new CompositeProgressListener(collectProgress, 3);
                subProgress.beginSubtask();

                // create the primer annotations for the given sequence
                PrimerAnnotationFactory annotationFactory = new PrimerAnnotationFactory(
                        sequence, options.getTmOptions());
                List<SequenceAnnotation> annos = annotationFactory.createAnnotations(
                        bindingSequences, absoluteIntervals, primerExtensions, options.getCharacteristicsOptions(), subProgress);

                OffsiteOptions offsiteOptions = options.getOffsiteOptions();
                if (offsiteOptions.isOffTargetEnabled()) {
                    OffsiteChecker offsiteChecker = offsiteOptions.getOffsiteChecker();
                    // Position 0 and position 1 are read as the two primers of the pair; either
                    // may be null when that oligo had no interval.
                    SequenceAnnotation anno0 = annos.get(0);
                    SequenceAnnotation anno1 = annos.get(1);

                    // anno has both primers
                    if (anno0 != null && anno1 != null) {
                        boolean skipped = checkOffsitePair(offsiteChecker, sequence, anno0, anno1, subProgress);
                        // Returning true means the checker rejected the pair, so both primers are
                        // dropped and nothing from this pair is added.
                        if (skipped) continue;
                    }
                    // anno has only single primer
                    else if (anno0 != null || anno1 != null) {
                        // check only the single binding site that is present
                        SequenceAnnotation anno = (anno0 != null) ? anno0 : anno1;  // "present" annotation
                        boolean skipped = checkSingleOffsiteSite(offsiteChecker, sequence, anno, subProgress);
                        // Only the rejected slot is set to null, so the list keeps its two
                        // positions and the null is removed by the filter below.
                        if (skipped) annos.set((anno0 == null) ? 1 : 0, null);
                    }

                    // annotate the primers we've checked with off-target qualifiers
                    Map<String, List<Interval>> identicalOffTargets = offsiteChecker.findIdenticalOffTargets(sequence);
                    // Every qualifier built from the checker's map goes on each remaining primer
                    // of this pair, not just on the primer it came from.
                    addOffTargetQualifiers(annos, identicalOffTargets);
                }

                // add the remaining annotations to the primer list
                List<SequenceAnnotation> filteredSequenceAnnotations = annos.stream()
                                .filter(Objects::nonNull)
                                .collect(Collectors.toList());
                annotations.addAll(filteredSequenceAnnotations);
            }
        }

        List<SequenceAnnotation> list;
        // Sequencing designs are narrowed to the current source interval; other design types
        // return every collected annotation.
        if (this.options != null && this.options instanceof DesignForSequencingOptions) {
            DesignForSequencingOptions asmOpts = (DesignForSequencingOptions) this.options;
            int spacing = asmOpts.getDefaultSpacing();
            // The entry at index numberOfExistingAnnotations is the source interval for this
            // design; a null entry means no filtering.
            List<SequenceAnnotation> annosNearSource = filterAnnotationsNear(proximityIntervalsOriginalSequence.get(numberOfExistingAnnotations),
                    annotations, spacing, sequence.getSequenceLength());

            // The count uses all collected annotations, before the proximity filter; for example 6
            // annotations in a bidirectional design count as 3 pairs.
            int primerPairCount = annotations.size();
            boolean bidir = (asmOpts.getDirectionality() == DesignForSequencingOptions.BIDIRECTIONAL);
            // bidirectional primers are counted in pairs
            if (bidir) primerPairCount = primerPairCount / 2;

            int primerNumberRequested = asmOpts.getPrimerCount();

            // One fewer primer than requested is expected here; for example, 5 requested and 3
            // counted gives 3 < 4, so the dialog reports 5 - 1 - 3 = 1 missing primer.
            if (primerPairCount < primerNumberRequested - 1) {
                showMissingPrimersDialog(annosNearSource, primerNumberRequested - 1 - primerPairCount,
                        asmOpts.getSpacing(), !bidir);
            }
            // Only the primers near the source interval are returned, even though the
            // missing-primer count above used the unfiltered list.
            list = annosNearSource;
        } else {
            list = annotations;
        }
        return list;
    }

    /**
     * Builds one qualifier per target id that has at least one identical off-target site, then
     * adds all of them to each non-null annotation in the list.
     */
    private static void addOffTargetQualifiers(List<SequenceAnnotation> annos, Map<String, List<Interval>> identicalOffTargets) {
        ArrayList<SequenceAnnotationQualifier> qualifiers = new ArrayList<>();
        for (Map.Entry<String, List<Interval>> entry : identicalOffTargets.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                // The start is shifted by one and the exclusive end is used as is, so a zero-based
                // half-open range from 9 to 29 reads "10 -> 29"; multiple sites are joined with ";
                // ".
                String sites = entry.getValue().stream()
                        .map(intvl -> intvl.getFrom() + 1 + " -> " + intvl.getToExclusive())
                        .collect(Collectors.joining("; "));
                String id = entry.getKey();
                SequenceAnnotationQualifier anno = new SequenceAnnotationQualifier(
                        "Identical Off-target Sequence", "On " + id + ": " + sites);
                qualifiers.add(anno);
            }
        }
        // Null entries are skipped here too, since rejected single primers stay in the list as
        // null until it is filtered.
        annos.forEach(anno -> {
            if (anno != null) qualifiers.forEach(anno::addQualifier);
        });
    }

    /**
     * Uses the primer's BINDING_SEQUENCE qualifier and starts the second of the three sub-steps; a
     * true result means the site is rejected.
     */
    private boolean checkSingleOffsiteSite(OffsiteChecker offsiteChecker, SequenceDocument sequence,
                                           SequenceAnnotation anno, CompositeProgressListener subProgress) {
        String bindingSequence = anno.getQualifierValue(QualifierKeys.BINDING_SEQUENCE);
        subProgress.beginSubtask();
        boolean skipped = offsiteChecker.checkSingleSite(bindingSequence, sequence, subProgress);
        return skipped;
    }

    /**
     * The two binding sequences are read from qualifiers, so both annotations must carry
     * BINDING_SEQUENCE from the factory.
     */
    private boolean checkOffsitePair(OffsiteChecker offsiteChecker, SequenceDocument sequence, SequenceAnnotation primer5,
                                     SequenceAnnotation primer3, CompositeProgressListener subProgress) {
        String bindingSequence5 = primer5.getQualifierValue(QualifierKeys.BINDING_SEQUENCE);
        String bindingSequence3 = primer3.getQualifierValue(QualifierKeys.BINDING_SEQUENCE);
        subProgress.beginSubtask();
        // true means the primer pair is skipped
        return offsiteChecker.checkPair(bindingSequence5, bindingSequence3, sequence, subProgress);
    }

    /**
     * With a null source interval the input list itself is returned unfiltered; otherwise a new
     * list keeps only annotations that lie inside the widened source window.
     */
    static List<SequenceAnnotation> filterAnnotationsNear(Interval sourceInterval, List<SequenceAnnotation> annotations, int spacing, int maxLength) {
        if (sourceInterval == null) {
            return annotations;
        }
        return annotations.stream()
                .filter(anno -> overlapsInterval(sourceInterval, anno, spacing, maxLength))
                .collect(Collectors.toList());
    }

    /**
     * Forward primers may sit up to spacing bases before the source start, and reverse primers up
     * to spacing bases after its end. Inside that window an annotation must lie strictly within
     * it.
     */
    private static boolean overlapsInterval(Interval sourceInterval, SequenceAnnotation anno, int spacing, int maxLength) {
        SequenceAnnotationInterval.Direction direction = anno.getInterval().getDirection();
        // True when the source interval runs past the sequence end, as in a circular sequence; the
        // annotation is then also tested shifted by one sequence length.
        boolean wrappingAnnotation = (maxLength < sourceInterval.getToInclusive());

        int annoFrom = anno.getInterval().getFrom();
        int annoTo = anno.getInterval().getTo();
        switch (direction) {
            case leftToRight:
                // Wrap example: maxLength 1000, source 950–1050, spacing 100, annotation 10–30. It
                // fails directly, but shifted to 1010–1030 it lies inside 850–1050 and is kept.
                return rangesOverlap(annoFrom, annoTo, sourceInterval.getFrom() - spacing, sourceInterval.getToExclusive()) ||
                (wrappingAnnotation && rangesOverlap(annoFrom + maxLength, annoTo + maxLength, sourceInterval.getFrom() - spacing, sourceInterval.getToExclusive()));
            case rightToLeft:
                // The annotation's to and from are passed in swapped order, and the window grows
                // past the source end instead of before its start.
                return rangesOverlap(annoTo, annoFrom, sourceInterval.getFrom(), sourceInterval.getToExclusive() + spacing) ||
                        (wrappingAnnotation && rangesOverlap(annoTo + maxLength, annoFrom + maxLength, sourceInterval.getFrom(), sourceInterval.getToExclusive() + spacing));
            default:
                // Any direction other than the two primer directions is rejected, so every
                // annotation passed in must be forward or reverse.
                throw new IllegalArgumentException("Primers should be directed either left to right or right to left");
        }
    }

    // true if the annotation lies strictly inside the highlighted range
    private static boolean rangesOverlap(int annoFrom, int annoTo, int highlightFrom, int highlightTo) {
        // Both bounds are strict: with a window of 100 to 200, an annotation from 100 to 150 is
        // rejected because 100 < 100 fails.
        return (highlightFrom < annoFrom && annoTo < highlightTo);
    }

    /**
     * Nothing is shown in tests or headless runs; a single missing primer gets a dialog that names
     * its neighbours when a gap can be located.
     */
    private static void showMissingPrimersDialog(List<SequenceAnnotation> primers,
                                                 int missingPrimers,
                                                 int spacing,
                                                 boolean isUnidirectional) {
        // Try look for consecutive pair
        if (!TestGeneious.isRunningTest() && !Geneious.isHeadless()) {
            // Only a single missing primer is located exactly; for larger counts only the number
            // is reported.
            if (missingPrimers == 1) {
                // look among the forward primers first, then the reverse primers
                List<SequenceAnnotationInterval> gapPair = findGapPair(spacing,
                        primers.stream()
                                .filter(anno -> anno.getInterval().getDirection() == SequenceAnnotationInterval.Direction.leftToRight)
                                .sorted(Comparator.comparingInt(anno -> anno.getInterval().getFrom()))
                                .map(SequenceAnnotation::getInterval)
                                .collect(Collectors.toList())
                );
                // Reverse primers are searched only when no forward gap was found and the design
                // is bidirectional; they are sorted by descending start so the walk goes right to
                // left.
                if (!isUnidirectional && gapPair.isEmpty()) {
                    gapPair = findGapPair(spacing,
                            primers.stream()
                                    .filter(anno -> anno.getInterval().getDirection() == SequenceAnnotationInterval.Direction.rightToLeft)
                                    .sorted(Comparator.comparing(anno -> anno.getInterval().getFrom(), Comparator.reverseOrder()))
                                    .map(SequenceAnnotation::getInterval)
                                    .collect(Collectors.toList())
                    );
                }
                // An empty result from both searches means no gap wider than the tolerance, so the
                // general message is used.
                if (gapPair.isEmpty()) {
                    Dialogs.showMessageDialog("<html><b>A primer might be missing.</b><br><br>" +
                            "This suggests a suitable binding site could not be found at each specified interval." +
                            " You can design primers for a specified position in the Design New tab, or manually add " +
                            "a primer to a selected region in the Sequence View.</html>", "Not all primers could be designed");
                } else {
                    Dialogs.showMessageDialog(String.format("<html><b>A primer is missing between %s and %s.</b><br><br>" +
                                    "This suggests a suitable binding site could not be found at the specified position." +
                                    " You can design primers for a specified position in the Design New tab, or manually add " +
                                    "a primer to a selected region in the Sequence View.</html>",
                            gapPair.get(0), gapPair.get(1)), "Not all primers could be designed");
                }
            } else {
                Dialogs.showMessageDialog(String.format("<html><b>%d primers are missing from the requested spacing.</b>" +
                        "<br><br>This suggests a suitable binding site was not found at %d positions. Try using" +
                        " different settings, or you can design primers for a specified position in the Design New tab," +
                        " or manually add a primer to a selected region in the Sequence View.</html>", missingPrimers, missingPrimers),
                        "Not all primers could be designed");
            }
        }
    }

    /** Find two consecutive intervals which have an unexpected gap between them.*/
    static List<SequenceAnnotationInterval> findGapPair(int expectedPrimerSpacing, List<SequenceAnnotationInterval> primerIntervals){
        // Starts at 1 so each interval is compared with its predecessor; lists with fewer than two
        // intervals fall through to the empty result.
        for (int i = 1; i < primerIntervals.size(); i++) {
            SequenceAnnotationInterval lastPrimer = primerIntervals.get(i-1);
            SequenceAnnotationInterval thisPrimer = primerIntervals.get(i);
            //NOTE: adding 60 to account for imperfect primer pair spacing

            if (Math.abs(lastPrimer.getTo() - thisPrimer.getTo()) > (expectedPrimerSpacing + 60)) {
                // The gap is measured between the ends of consecutive intervals; with spacing 500,
                // ends at 1000 and 1600 differ by 600, which is more than 560, so this pair is
                // returned.
                return Arrays.asList(lastPrimer, thisPrimer);
            }
        }

        // The caller treats an empty list as no identifiable gap.
        return Collections.emptyList();
    }

    /**
     * In tests and headless runs the method does nothing, not even append to errors; otherwise a
     * non-null errors list receives the message in place of a dialog.
     */
    public static void showMultipleBindingWarning(int numberOfMultiple, int totalNumberOfPrimers, @Nullable List<String> errors) {
        if (!TestGeneious.isRunningTest() && !Geneious.isHeadless()) {
            String message = "Some primers (" + numberOfMultiple + " of " + totalNumberOfPrimers + ")" +
                    " bind in multiple positions on the template sequence.";
            // %2$s reuses the second format argument, the column name, in all three places, and
            // the first %s takes the summary message.
            if (errors != null) {
                errors.add(message);
            } else {
                Dialogs.showMessageDialog(String.format("<html><b>%s</b><br><br>" +
                                "For details of additional binding sites, check the <i>%2$s</i> " +
                                "column in the <i>Annotations</i> table or when mousing over a primer annotation." +
                                "<br><br>You can highlight primers in the Sequence View using the following queries in the " +
                                "Annotation filter:<br><br><table>" +
                                "<tr><td>For single-binding primers:</td><td>\"%2$s\"=0</td></tr>" +
                                "<tr><td>For non-unique primers:</td><td>\"%2$s\">0</td></tr></table>", message, "# Local Off-target Sites"),
                        "Additional Binding Sites");
            }
        }
    }
}
