/*
 * Designs primers for one region of one sequence and post-processes them. designPrimers runs
 * Primer3 through the shared runner, for sequencing runs creating a watchdog that cancels the
 * shared progress if Primer3 takes too long, then converts the output to annotations; with
 * sequencing options it keeps only those inside the region's full interval and warns when too few
 * primers per direction came back. The static helpers serve callers once regions are designed:
 * markOffTargets searches the template for extra binding sites of each annotation and records them
 * as qualifiers, and showAdditionalBindingSitesMessage reports the count. Dialogs are skipped in
 * tests and in headless mode.
 */
package com.nordedex.plugins.primerDesign.design;

import com.nordedex.blast.GeneiousBlast;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.SequenceGapInformation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.offtarget.OffTargetFinder;
import com.nordedex.offtarget.OffTargetSite;
import com.nordedex.plugins.primerDesign.DesignForSequencingOptions;
import com.nordedex.plugins.primerDesign.design.designrun.DesignRun;
import com.nordedex.plugins.primerDesign.design.designrun.SequencingDesignRun;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class SequenceDesigner {
    private static final Logger LOGGER = Logger.getLogger(SequenceDesigner.class.getName());

    private final Primer3Runner primer3Runner;
    private final PrimerDesigner context;
    private final DesignRun designRun;
    private final DesignType designType;
    private final Options options;

    SequenceDesigner(PrimerDesigner context, Primer3Runner primer3Runner, DesignType designType, DesignRun designRun) {
        this.context = context;
        this.primer3Runner = primer3Runner;
        this.designType = designType;
        this.designRun = designRun;
        // For a SequencingDesignRun these options are cast to DesignForSequencingOptions to size
        // the watchdog; collectAnnotations filters only when they are of that type.
        this.options = context.getDesignOptions().getTaskSpecificOptions();
    }

    List<SequenceAnnotation> designPrimers(CompositeProgressListener listener, CancellableProgress progress, SequenceDocument sequence, List<Interval> fullIntervals, int index) throws DocumentOperationException {
        // Shared with the watchdog thread: complete tells it Primer3 has returned, and
        // cancelledBecauseTimedOut lets runPrimer3 tell a timeout apart from a user cancel.
        AtomicBoolean complete = new AtomicBoolean(false);
        AtomicBoolean cancelledBecauseTimedOut = new AtomicBoolean(false);
        // Primer3 gets the first 30% of this region's progress and annotation conversion the
        // remaining 70%.
        CompositeProgressListener primer3ProgressListener = new CompositeProgressListener(listener, 0.3, 0.7);
        if(designRun instanceof SequencingDesignRun) {
            // The watchdog is only created here and handed to the run; this method does not start
            // it.
            Thread watchdog = createTimeoutWatchdog((DesignForSequencingOptions) this.options, progress, sequence, complete, cancelledBecauseTimedOut);
            ((SequencingDesignRun) designRun).setWatchdogThread(watchdog);
        }
        Primer3Runner.Primer3Result primer3Result = runPrimer3(primer3ProgressListener, cancelledBecauseTimedOut, sequence);

        // Set once Primer3 returns so the watchdog loop exits and logs success instead of
        // cancelling.
        complete.set(true);
        primer3ProgressListener.beginNextSubtask();

        return collectAnnotations(fullIntervals, index, primer3ProgressListener, primer3Result, sequence);
    }

    // Cancels the design if primer3 has not completed after 20 checks per expected primer
    private Thread createTimeoutWatchdog(final DesignForSequencingOptions options, final CancellableProgress progress, final SequenceDocument sequence, final AtomicBoolean complete, final AtomicBoolean cancelledBecauseTimedOut) {

        // Example: 5 primers bidirectional gives 10 reads, so at most 200 checks of 100 ms, about
        // 20 seconds. The loop ends early on completion or cancellation, and the progress is
        // cancelled only when neither happened.
        return new Thread("Check primer3 has not crashed") {
            @Override
            public void run() {
                final int checkInterval = 100;
                final int secondsToWaitPerPrimer = 20;
                int loop = 0;
                int reads = options.getPrimerCount();
                // Bidirectional designs expect primers in both directions, so the allowed wait
                // doubles.
                if(options.getDirectionality() == DesignForSequencingOptions.BIDIRECTIONAL) {
                    reads *= 2;
                }
                while(loop < reads * secondsToWaitPerPrimer && !progress.isCanceled() && !complete.get()) {
                    loop++;
                    ThreadUtilities.sleep(checkInterval);// Sleep checkInterval ms
                }
                if(!complete.get() && !progress.isCanceled()) {
                    LOGGER.warning(String.format("Designing Primers for %s timed out after %sms for %s primers on a sequence of length %s", designType, checkInterval * loop, reads, sequence.getSequenceLength()));
                    // The flag is set before cancelling so that runPrimer3 sees it when the
                    // cancellation surfaces as an exception.
                    cancelledBecauseTimedOut.set(true);
                    progress.cancel();
                } else {
                    LOGGER.fine(String.format("Designing Primers for %s finished in under %sms for a sequence of length %s", designType.name(), checkInterval * loop, sequence.getSequenceLength()));
                }
            }
        };
    }

    private Primer3Runner.Primer3Result runPrimer3(CompositeProgressListener primer3ProgressListener, AtomicBoolean cancelledBecauseTimedOut, SequenceDocument sequence) throws DocumentOperationException {
        try {
            return primer3Runner.designWithRetries(context.getPairCount(), designRun, sequence.getCharSequence(), primer3ProgressListener);
        } catch(DocumentOperationException.Canceled e) {
            // The cancellation is always rethrown; the explanatory dialog appears only when the
            // watchdog caused it and the application is interactive.
            if(cancelledBecauseTimedOut.get() && !TestGeneious.isRunningTest() && !Geneious.isHeadless()) {
                String text = "<html><b>No primers were returned by Primer3.</b>"
                        +
                        "<br><br>This may indicate that suitable binding sites could not be found at the specified positions.  Try re-running with a different spacing or selected region."
                        + " If your problem persists, please Contact Us via the button in the Geneious Prime toolbar."
                        + "</html>";
                Dialogs.showMessageDialog(text);
            }
            throw e;
        }
    }

    private List<SequenceAnnotation> collectAnnotations(List<Interval> fullIntervals, int index, CompositeProgressListener primer3ProgressListener, Primer3Runner.Primer3Result primer3Result, SequenceDocument sequence) throws DocumentOperationException {
        // Converts the whole Primer3 result; the per-direction count below comes from this
        // unfiltered list, while the filtered list is what gets returned.
        List<SequenceAnnotation> annotations = context.convertOutput(primer3Result, sequence, designRun.getRegion(), primer3ProgressListener);
        if(options != null && options instanceof DesignForSequencingOptions) {
            DesignForSequencingOptions taskSpecificOptions = (DesignForSequencingOptions) options;
            int upstreamOffset = taskSpecificOptions.getUpstreamOffset();
            // The upstream offset widens the accepted window so primers placed slightly outside
            // the region are kept; overlapsInterval decides on which side by primer direction.
            List<SequenceAnnotation> boundAnnotations = filterByInterval(fullIntervals.get(index), annotations, upstreamOffset, sequence.getSequenceLength());
            boolean bidirectional = taskSpecificOptions.getDirectionality() == DesignForSequencingOptions.BIDIRECTIONAL;

            // Example: bidirectional with 8 annotations gives 4 per direction; with 6 primers
            // requested, 4 < 5, so one primer is reported missing (6 - 1 - 4).
            int numPrimersPerDirection = bidirectional ? annotations.size() / 2 : annotations.size();

            int expectedPrimers = taskSpecificOptions.getPrimerCount();
            // One primer fewer than requested is tolerated without a warning.
            if(numPrimersPerDirection < expectedPrimers - 1) {
                showMissingPrimersMessage(boundAnnotations, expectedPrimers - 1 - numPrimersPerDirection, taskSpecificOptions.getSpacing(), !bidirectional);
            }
            return boundAnnotations;
        } else {
            return annotations;
        }
    }

    /**
     * A null interval means no restriction, and the input list itself is returned.
     */
    static List<SequenceAnnotation> filterByInterval(Interval interval, List<SequenceAnnotation> annotations, final int missingPrimerLength, final int sequenceLength) {
        if(interval == null) {
            return annotations;
        }

        return annotations.stream().filter(new Predicate<SequenceAnnotation>() {
            @Override
            public boolean test(SequenceAnnotation annotation) {
                return overlapsInterval(interval, annotation, missingPrimerLength, sequenceLength);
            }
        }).collect(Collectors.<SequenceAnnotation>toList());
    }

    /**
     * Forward primers may start up to missingPrimerLength before the interval; reverse primers may
     * end up to that much after it. When the requested interval runs past the sequence end, each
     * primer is also tested shifted by one sequence length so primers near the origin can match
     * the wrapped part.
     */
    private static boolean overlapsInterval(Interval requestedInterval, SequenceAnnotation annotation, final int missingPrimerLength, int sequenceLength) {
        SequenceAnnotationInterval.Direction direction = annotation.getInterval().getDirection();
        // Example: sequence length 1000 and a requested interval ending at 1100 set wrapsAround,
        // and a forward primer at 20..40 is also tried as 1020..1040.
        boolean wrapsAround = sequenceLength < requestedInterval.getToInclusive();
        int primerStart = annotation.getInterval().getFrom();
        int primerEnd = annotation.getInterval().getTo();
        switch(direction) {
            case leftToRight:
                return rangesOverlap(primerStart, primerEnd, requestedInterval.getFrom() - missingPrimerLength, requestedInterval.getToExclusive())
                        || (wrapsAround && rangesOverlap(primerStart + sequenceLength, primerEnd + sequenceLength, requestedInterval.getFrom() - missingPrimerLength, requestedInterval.getToExclusive()));
            case rightToLeft:
                return rangesOverlap(primerEnd, primerStart, requestedInterval.getFrom(), requestedInterval.getToExclusive() + missingPrimerLength)
                        || (wrapsAround && rangesOverlap(primerEnd + sequenceLength, primerStart + sequenceLength, requestedInterval.getFrom(), requestedInterval.getToExclusive() + missingPrimerLength));
            default:
                throw new IllegalArgumentException("Primers should be directed either left to right or right to left");
        }
    }

    /**
     * Requires strict containment, not mere overlap: with a requested range 50..200, a primer at
     * 60..80 passes but one at 50..80 or 190..210 does not.
     */
    private static boolean rangesOverlap(int primerStart, int primerEnd, int requestedStart, int requestedEnd) {
        return requestedStart < primerStart && primerEnd < requestedEnd;
    }

    /**
     * Returns silently in tests and headless mode. With exactly one missing primer it looks for
     * the gap, first among forward primers sorted by start, then, for bidirectional designs with
     * no forward gap, among reverse primers sorted by descending start, and names the first
     * adjacent pair found; otherwise it shows a generic or count-based message.
     */
    private static void showMissingPrimersMessage(List<SequenceAnnotation> annotations, int missingPrimers, int spacing, boolean isUnidirectional) {
        if(TestGeneious.isRunningTest() || Geneious.isHeadless()) {
            return;
        }
        String title = "Not all primers could be designed";
        if(missingPrimers == 1) {

            List<SequenceAnnotationInterval> forwardIntervals = annotations.stream().filter(new Predicate<SequenceAnnotation>() {
                @Override
                public boolean test(SequenceAnnotation annotation) {
                    return annotation.getInterval().getDirection() == SequenceAnnotationInterval.Direction.leftToRight;
                }
            }).sorted(Comparator.comparingInt(new ToIntFunction<SequenceAnnotation>() {
                @Override
                public int applyAsInt(SequenceAnnotation value) {
                    return value.getInterval().getFrom();
                }
            })).map(SequenceAnnotation::getInterval).collect(Collectors.toList());
            // An empty result falls through to the reverse check or to the generic message.
            List<SequenceAnnotationInterval> distanceOne = findDistantPair(spacing, forwardIntervals);

            if(!isUnidirectional && distanceOne.isEmpty()) {
                List<SequenceAnnotationInterval> reverseIntervals = annotations.stream()
                        .filter(new Predicate<SequenceAnnotation>() {
                            @Override
                            public boolean test(SequenceAnnotation annotation) {
                                return annotation.getInterval().getDirection() == SequenceAnnotationInterval.Direction.rightToLeft;
                            }
                        })
                        .sorted(Comparator.comparing(new Function<SequenceAnnotation, Integer>() {
                            @Override
                            public Integer apply(SequenceAnnotation value) {
                                return value.getInterval().getFrom();
                            }
                        }, Comparator.<Integer>reverseOrder())).map(SequenceAnnotation::getInterval).collect(Collectors.toList());
                distanceOne = findDistantPair(spacing, reverseIntervals);
            }

            if(distanceOne.isEmpty()) {
                String message = "<html><b>A primer might be missing.</b>" +
                        "<br><br>This suggests a suitable binding site could not be found at each specified interval. " +
                        "You can design primers for a specified position in the Design New tab, or manually add a primer to a selected region in the Sequence View.</html>";

                Dialogs.showMessageDialog(message, title);
            } else {
                String message = String.format("<html><b>A primer is missing between %s and %s.</b>" +
                        "<br><br>This suggests a suitable binding site could not be found at the specified position. " +
                        "You can design primers for a specified position in the Design New tab, or manually add a primer to a selected region in the Sequence View.</html>", distanceOne.get(0), distanceOne.get(1));
                Dialogs.showMessageDialog(message, title);
            }
        } else {
            String message = String.format("<html><b>%d primers are missing from the requested spacing.</b><br><br>" +
                    "This suggests a suitable binding site was not found at %d positions. " +
                    "Try using different settings, or you can design primers for a specified position in the Design New tab, or manually add a primer to a selected region in the Sequence View.</html>", missingPrimers, missingPrimers);
            Dialogs.showMessageDialog(message, title);
        }
    }

    /**
     * Returns the first adjacent pair whose end positions differ by more than the spacing plus 60;
     * with spacing 500, ends at 100 and 700 differ by 600 > 560 and are returned. Fewer than two
     * intervals, or no such gap, give an empty list. Callers pass intervals sorted along the
     * direction being checked.
     */
    static List<SequenceAnnotationInterval> findDistantPair(int spacing, List<SequenceAnnotationInterval> intervals) {
        for(int i = 1; i < intervals.size(); i++) {
            SequenceAnnotationInterval first = intervals.get(i - 1);
            SequenceAnnotationInterval second = intervals.get(i);
            if(Math.abs(first.getTo() - second.getTo()) > spacing + 60) {
                return Arrays.asList(first, second);
            }
        }
        return Collections.emptyList();
    }

    static void showAdditionalBindingSitesMessage(int sequencesWithOfftargets, int annotationCount) {
        if(TestGeneious.isRunningTest() || Geneious.isHeadless()) {
            return;
        }

        // The column name fills every %3$s position, so the description and both filter queries
        // use the same qualifier name that markOffTargets sets.
        String message = String.format("<html><b>Some primers (%d of %d) bind in multiple positions on the template sequence.</b><br><br>" +
                "For details of additional binding sites, check the <i>%3$s</i> column in the <i>Annotations</i> table or when mousing over a primer annotation.<br><br>" +
                "You can highlight primers in the Sequence View using the following queries in the Annotation filter:<br><br>" +
                "<table><tr><td>For single-binding primers:</td><td>\"%3$s\"=0</td></tr>" +
                "<tr><td>For non-unique primers:</td><td>\"%3$s\">0</td></tr></table>",
                sequencesWithOfftargets, annotationCount, "# Off-target Sites");

        Dialogs.showMessageDialog(message, "Additional Binding Sites");
    }

    /**
     * Returns how many annotations in this list got at least one off-target hit. Empty lists and
     * templates over 10,000,000 bases return 0 at once, leaving qualifiers unset. Progress is
     * split into two halves: building the finder and extracting primer sequences, then the search
     * itself.
     */
    static int markOffTargets(SequenceDocument template, List<SequenceAnnotation> annotations,
            int alignmentCount, ProgressListener progressListener) throws DocumentOperationException {

        if(annotations.isEmpty()) {
            return 0;
        }
        if(template.getSequenceLength() > 10000000) {
            return 0;
        }
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, 2);
        progress.beginSubtask();
        OffTargetFinder offTargetFinder = new OffTargetFinder(template, progress);

        // Insertion order is kept and each extracted primer sequence maps back to its annotation
        // for the result loop.
        Map<SequenceDocument, SequenceAnnotation> annotationMap = new LinkedHashMap<>();
        for(SequenceAnnotation annotation : annotations) {
            SequenceDocument sequence = SequenceExtractionUtilities.extract(template, new SequenceExtractionUtilities.ExtractionOptions(annotation.getIntervals()));
            annotationMap.put(sequence, annotation);
        }
        progress.beginSubtask();
        Map<SequenceDocument, List<GeneiousBlast.BlastHit>> offTargets = new LinkedHashMap<>(offTargetFinder.findOffTargets(annotationMap.keySet(), alignmentCount, progress));
        offTargetFinder.dispose();

        int sequencesWithOfftargets = 0;
        SequenceGapInformation gapInformation = SequenceGapInformation.forSequenceDocument(template);
        for(Map.Entry<SequenceDocument, List<GeneiousBlast.BlastHit>> entry : offTargets.entrySet()) {
            SequenceDocument query = entry.getKey();
            SequenceAnnotation offTargetsAnnotation = annotationMap.get(query);
            List<GeneiousBlast.BlastHit> hits = entry.getValue();
            // Drops the hit at the primer's own position and orders the rest by mismatch count,
            // fewest first, so the detailed entries below are the closest matches.
            hits = hits.stream().filter(new Predicate<GeneiousBlast.BlastHit>() {
                @Override
                public boolean test(GeneiousBlast.BlastHit hit) {
                    return !isSelfHit(offTargetsAnnotation, hit, gapInformation);
                }
            }).sorted(Comparator.comparingInt(new ToIntFunction<GeneiousBlast.BlastHit>() {
                @Override
                public int applyAsInt(GeneiousBlast.BlastHit value) {
                    return value.getMismatchCount(false);
                }
            })).collect(Collectors.toList());
            // The template name is followed by a line break only when hit details will be listed
            // after it.
            String brCharOrStuffAfterIt = hits.size() > 0 ? "<br>" : "";
            // The count includes every non-self hit, while at most five are detailed below.
            offTargetsAnnotation.setQualifier("# Off-target Sites", String.valueOf(hits.size()));

            offTargetsAnnotation.setQualifier("Off-target Template", template.getName() + brCharOrStuffAfterIt);
            List<GeneiousBlast.BlastHit> recordedHits = hits.subList(0, Math.min(hits.size(), 5));
            if(!recordedHits.isEmpty()) {
                sequencesWithOfftargets++;
            }
            for(int i = 0; i < recordedHits.size(); i++) {
                GeneiousBlast.BlastHit hit = recordedHits.get(i);
                List<Interval> offTargetLocations = offTargetFinder.getHitIntervals(query, hit);
                // For alignments the subject name is that of the aligned sequence the hit lies in;
                // otherwise it is the template's name.
                String subjectName = template instanceof com.nordedex.geneious.plugins.alignment.AlignmentSequenceDocument ? ((com.nordedex.geneious.plugins.alignment.AlignmentSequenceDocument) template).getSequence(hit.sequenceIndex).getName() : template.getName();
                OffTargetSite offTargetSite = new OffTargetSite(subjectName, hit, offTargetLocations, gapInformation);
                offTargetsAnnotation.addQualifier("Off-target #" + (i + 1), "<html>" + offTargetSite.getDescription() + "</html>");
                String location = offTargetSite.getLocationText();
                // The last location gets no trailing break so the list ends without an empty line.
                brCharOrStuffAfterIt = i == recordedHits.size() - 1 ? "" : "<br>";
                offTargetsAnnotation.addQualifier("Location #" + (i + 1), "<html>" + location + brCharOrStuffAfterIt + "</html>");
            }
        }
        return sequencesWithOfftargets;
    }

    /**
     * Maps the annotation to ungapped coordinates, using only its first interval, and treats a hit
     * as the primer itself when the hit start is one less than the primer's minimum index.
     */
    private static boolean isSelfHit(SequenceAnnotation offTargetsAnnotation, GeneiousBlast.BlastHit hit, SequenceGapInformation gapInformation) {
        SequenceAnnotationInterval adjustedInterval = gapInformation.adjustAnnotationsForGapRemoval(Collections.singletonList(offTargetsAnnotation)).get(0).getIntervals().get(0);
        int primerStart = adjustedInterval.getMinimumIndex();
        return hit.hitStart == primerStart - 1;
    }
}
