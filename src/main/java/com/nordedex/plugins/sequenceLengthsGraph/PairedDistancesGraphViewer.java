/*
 * Shows a bar graph of how many read pairs in a contig span each distance, and lets the user
 * extract the pairs within a chosen distance range. The constructor only checks the document; the
 * work happens when the graph component initializes. calculateInsertSizes builds gap information
 * from the reference or a consensus, measures each oppositely oriented pair with
 * calculateDistance, and hands the counts to filterInsertSizes, which keeps those inside an
 * accepted range and sets the totals and mean. buildGraphComponent turns those fields into the
 * graph and enables Extract, whose dialog runs extractReadsInRange on a background thread using
 * the same gap information.
 */
package com.nordedex.plugins.sequenceLengthsGraph;

import com.nordedex.components.ContiguousBarGraphPanel;
import com.nordedex.components.InitializeOnFirstPaintComponent;
import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.consensusSequence.ConsensusGenerator;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.SequenceGapInformation;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JComponent;
import javax.swing.JPanel;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * Displays a graph of the insert sizes (actual paired distances) of the reads in a contig.
 */
public class PairedDistancesGraphViewer extends DocumentViewer {
    /**
     * Counts per measured distance, sorted by distance and holding only distances inside the
     * accepted range; set by filterInsertSizes and drawn by buildGraphComponent.
     */
    private TreeMap<Integer, Integer> insertSizeCounts;
    private int pairCount = 0;  // number of pairs within the accepted distance range
    /**
     * Pairs skipped because both mates' expected distances have the same sign.
     */
    private int incorrectlyOrientatedCount = 0;
    /**
     * Pairs whose measured distance fell outside the accepted range; they appear in the graph
     * label but are not drawn.
     */
    private int distantCount = 0;
    private final SequenceAlignmentDocument alignment;
    private InitializeOnFirstPaintComponent graphComponent;
    /**
     * Maps alignment columns to ungapped positions on the reference or consensus;
     * calculateDistance reads it, so extraction relies on calculateInsertSizes having run first.
     */
    private SequenceGapInformation gapInformation;
    /**
     * Integer mean of the kept distances, also used as the centre of the extract dialog's default
     * range.
     */
    private int meanDistance;
    /**
     * Assigned only in getOtherActions, and enabled by buildGraphComponent once there are pairs to
     * graph.
     */
    private GeneiousAction extractAction;

    /**
     * Throws Canceled when the mated-sequence count is missing or not positive, or when the
     * document is not a contig; the factory turns that into no viewer. No distances are computed
     * here.
     */
    public PairedDistancesGraphViewer(AnnotatedPluginDocument pluginDocument) throws DocumentOperationException.Canceled {
        Object paired = pluginDocument.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_MATES_COUNT);
        if(!(paired instanceof Integer)) {
            throw new DocumentOperationException.Canceled();
        }
        if(((Integer)paired).intValue() <= 0) {
            throw new DocumentOperationException.Canceled();
        }


        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)pluginDocument.getDocumentOrCrash();
        if(!alignment.isContig()) {
            throw new DocumentOperationException.Canceled();
        }
        this.alignment = alignment;
    }

    /**
     * Adds extra to the count stored under key, treating a missing key as zero, and returns the
     * new total; for an empty map, key 300 and extra 1, it stores and returns 1.
     */
    private static int incrementCount(AbstractMap<Integer, Integer> map, int key, int extra) {
        Integer i  = map.get(key);
        if (i == null) {
            i = 0;
        }
        int newValue = i + extra;
        map.put(key, newValue);
        return newValue;
    }

    /**
     * Fills the histogram fields for the whole alignment; a cancel through progressListener throws
     * Canceled before filterInsertSizes is reached.
     */
    private void calculateInsertSizes(SequenceAlignmentDocument alignment, ProgressListener progressListener) throws DocumentOperationException {
        HashMap<Integer, Integer> insertSizeCounts = new HashMap<Integer, Integer>();

        int numberOfSequences = alignment.getNumberOfSequences();
        int referenceSequenceIndex = alignment.getContigReferenceSequenceIndex();
        boolean hasReference = referenceSequenceIndex >= 0;
        // Progress is split into two subtasks when there is a reference (gap information, pair
        // scan) and three without one (consensus, gap information, pair scan).
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, hasReference ? 2 : 3);

        // A negative reference index means the contig has no reference, so positions are measured
        // against a newly generated consensus instead.
        if(hasReference) {
            SequenceDocument reference = alignment.getSequence(referenceSequenceIndex);
            gapInformation = new SequenceGapInformation(reference.getCharSequence(), compositeProgress);
        }
        else {
            SequenceDocument consensus = ConsensusGenerator.generateConsensus(alignment, new ConsensusOptions(true, "", alignment.isContig(), false), compositeProgress);
            // Cancellation during consensus generation is checked before the consensus is used.
            if(compositeProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            SequenceCharSequence ccc = consensus.getCharSequence();
            compositeProgress.beginNextSubtask();
            gapInformation = new SequenceGapInformation(ccc, compositeProgress);
        }

        // Pairs are always measured with the origin wrap-around correction in calculateDistance.
        boolean wrapAround = true;

        compositeProgress.beginNextSubtask();
        int confidentMin = Integer.MAX_VALUE;
        int confidentMax = Integer.MIN_VALUE;

        int peakPayload = 0;
        for(int i = 0; i < numberOfSequences; i++) {
            if(compositeProgress.setProgress(i, numberOfSequences)) {
                throw new DocumentOperationException.Canceled();
            }

            // first read a sequence
            SequenceCharSequence ssi = alignment.getSequence(i).getCharSequence();
            // handle each pair only once, from its earlier member
            int mateIndex = alignment.getMateIndex(i);
            if(mateIndex < 0 || mateIndex <= i) continue;


            SequenceCharSequence ssj = alignment.getSequence(mateIndex).getCharSequence();
            int distance = alignment.getMateExpectedDistance(i);

            // sort out the orientation
            boolean sameOrientation = Math.signum(alignment.getMateExpectedDistance(i)) == Math.signum(alignment.getMateExpectedDistance(mateIndex));
            // Mates whose expected distances share a sign are counted as incorrectly orientated;
            // two zero values also compare equal and are counted here.
            if(sameOrientation) {
                incorrectlyOrientatedCount++;
                continue;
            }



            int distanceBetweenPair = calculateDistance(wrapAround, ssi, ssj, distance);
            int expected = Math.abs(distance);
            // Each pair widens the accepted range to its expected distance plus or minus 5/4 of
            // it: an expected distance of 400 gives an allowance of 500 and a range of -100 to
            // 900, and the range grows to cover every pair.
            int allowance = expected*5/4;
            confidentMin = Math.min(expected-allowance, confidentMin);
            confidentMax = Math.max(expected+allowance, confidentMax);
            // peakPayload tracks the highest count of any single distance, which sets the
            // threshold below.
            int newCount = incrementCount(insertSizeCounts, distanceBetweenPair, 1);
            if(newCount > peakPayload) {
                peakPayload = newCount;
            }
        }

        // distances with more pairs than this widen the accepted range
        int threshold = Math.max(peakPayload/100, 3);

        // A peak of 1,200 gives a threshold of 12, and any peak below 400 gives 3. A distance
        // whose count exceeds the threshold but lies outside the range pushes that bound to 5
        // beyond it. Bounds only move outward, so every such common distance ends up inside the
        // range.
        for(Map.Entry<Integer, Integer> entry : insertSizeCounts.entrySet()) {
            int count = entry.getValue();
            if(count > threshold) {
                int distance = entry.getKey();
                if(distance < confidentMin) {
                    confidentMin = distance - 5;
                }
                if(distance > confidentMax) {
                    confidentMax = distance + 5;
                }
            }
        }

        // Counts are split into kept and distant only after the range is final.
        filterInsertSizes(insertSizeCounts, confidentMin, confidentMax);
    }

    /**
     * Bounds are inclusive, so a distance equal to confidentMin or confidentMax is kept. Kept
     * entries go into a sorted TreeMap and add to pairCount and the running total; the others add
     * their whole count to distantCount.
     */
    private void filterInsertSizes(HashMap<Integer, Integer> insertSizeCounts, int confidentMin, int confidentMax) {
        long totalOfDistances = 0;
        HashMap<Integer, Integer> filteredCounts = new HashMap<Integer, Integer>();
        for(Map.Entry<Integer, Integer> entry : insertSizeCounts.entrySet()) {
            int distance = entry.getKey();
            int count = entry.getValue();
            if(distance < confidentMin || distance > confidentMax) {
                distantCount += count;
            }
            else {
                filteredCounts.put(distance, count);
                pairCount += count;
                totalOfDistances += (distance*count);
            }
        }
        this.insertSizeCounts = new TreeMap<Integer, Integer>(filteredCounts);
        // Integer division truncates: counts {300: 2, 310: 1} give a total of 910 over 3 pairs and
        // a mean of 303. With no kept pairs the mean is 0, which avoids dividing by zero.
        meanDistance = pairCount > 0 ? (int)(totalOfDistances/pairCount) : 0;
    }

    /**
     * Measures a pair in ungapped reference or consensus coordinates. The sign of the first read's
     * expected distance picks which read gives the start (its first residue) and which gives the
     * end (the column where its trailing gaps begin), and the result is end minus start.
     */
    private int calculateDistance(boolean wrapAround, SequenceCharSequence ssi, SequenceCharSequence ssj, int distance) {
        int result;
        if(distance > 0) {
            int secondEnd = gapInformation.getUngappedIndexOfThisOrNextResidue(ssj.getTrailingGapsStartIndex());
            int firstStart = gapInformation.getUngappedIndexOfThisOrPreviousResidue(ssi.getLeadingGapsLength());
            result = secondEnd-firstStart;
        }
        else {
            int firstEnd  = gapInformation.getUngappedIndexOfThisOrNextResidue(ssi.getTrailingGapsStartIndex());
            int secondStart = gapInformation.getUngappedIndexOfThisOrPreviousResidue(ssj.getLeadingGapsLength());
            result = firstEnd-secondStart;
        }
        if(wrapAround) {
            // correct for pairs that wrap around the origin
            int correctionFactor = gapInformation.getUngappedSequenceLength();
            // With L the ungapped length, adding or subtracting L is applied only when it brings
            // the result closer to zero. For L = 5000, -4700 becomes 300 and 4800 becomes -200,
            // while a result of 300 is left as it is.
            if(Math.abs(result + correctionFactor) < Math.abs(result)) {
                result += correctionFactor;
            }
            if(Math.abs(result - correctionFactor) < Math.abs(result)) {
                result -= correctionFactor;
            }
        }
        return result;
    }

    /**
     * Creates a new component on each call and keeps it in graphComponent, so the no-longer-viewed
     * listener can cancel its calculation.
     */
    public JPanel createGraphPanel() {
        graphComponent = new InitializeOnFirstPaintComponent("Calculating insert sizes") {
            // buildGraphComponent reads the fields this calculation fills, so initialize must run
            // before createComponent.
            public void initialize(ProgressListener progressListener) throws DocumentOperationException {
                calculateInsertSizes(alignment, progressListener);
            }

            public JComponent createComponent() {
                return buildGraphComponent();
            }
        };

        return graphComponent;
    }

    /**
     * With 1234 kept pairs and a mean of 350, the label starts "Insert sizes for 1,234 pairs with
     * mean distance 350"; exclusions are added only when some pairs were dropped.
     */
    private JComponent buildGraphComponent() {
        String description = StringUtilities.commaFormat(pairCount);
        String label = "Insert sizes for " + description + " pairs with mean distance " + meanDistance;
        if(incorrectlyOrientatedCount > 0 || distantCount > 0) {
            String and = describePairs("incorrectly orientated", incorrectlyOrientatedCount);
            String distant = describePairs("distant", distantCount);
            // describePairs returns an empty string for a zero count, so " and " is added only
            // when both phrases are non-empty; 2 misoriented pairs and no distant pairs give "
            // (excluding 2 incorrectly orientated pairs)".
            if (incorrectlyOrientatedCount > 0 && distantCount > 0) {
                and += " and ";
            }
            label += " (excluding " + and + distant + ")";
        }
        // With nothing kept there is only the label and no graph, and Extract stays disabled.
        if (pairCount == 0) {
            return new GLabel(label);
        }
        ContiguousBarGraphPanel panel = new ContiguousBarGraphPanel(insertSizeCounts, label, "Insert size", "Number of pairs");
        panel.barFillColor = new Color(0, 192, 0);
        panel.barOutlineColor = new Color(0, 112, 0);

        // extractAction must already have been created by getOtherActions when this runs.
        extractAction.setEnabled(true);
        return panel;
    }

    private String describePairs(String adjective, int count) {
        // A count of 1 gives "1 distant pair", 1500 gives "1,500 distant pairs", and 0 gives an
        // empty string.
        return count == 0 ? "" : String.format("%,d %s pair%s", count, adjective, count > 1 ? "s" : "");
    }

    public NoLongerViewedListener getNoLongerViewedListener() {
        return new NoLongerViewedListener() {
            public void noLongerViewed(boolean userInitiated) {
                // The calculation is canceled only when userInitiated is false; graphComponent
                // must already have been created by createGraphPanel.
                if(!userInitiated) {
                    graphComponent.cancel();
                }
            }
        };
    }

    public ActionProvider getActionProvider() {
        return new ActionProvider() {
            public List<GeneiousAction> getOtherActions() {
                // Each call replaces extractAction; it starts disabled and is enabled by
                // buildGraphComponent after a graph with pairs is built.
                extractAction = new GeneiousAction("Extract",
                        "Extracts all reads with paired distance in a specified range", IconUtilities.getIcons("extract16.png")) {
                    public void actionPerformed(ActionEvent event) {
                        showExtractDialog();
                    }
                };
                extractAction.setEnabled(false);
                return Arrays.asList(extractAction);
            }
        };
    }

    /**
     * Reads pairs from their lower-indexed member, skipping the reference row, unmated reads and
     * misoriented pairs (which are not counted). Pairs in range are added as both reads without
     * gaps to a new sequence list, and that list is added as a generated document.
     */
    private void extractReadsInRange(ProgressListener progress, int minDistance, int maxDistance) throws DocumentOperationException {
        // Progress weights give the scan 8 parts and the list build and document creation 1 part
        // each.
        CompositeProgressListener cpl = new CompositeProgressListener(progress, 8.0, 1.0, 1.0);
        SequenceListOnDisk.Builder builder = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);


        int referenceSequenceIndex = alignment.getContigReferenceSequenceIndex();

        int numberOfSequences = alignment.getNumberOfSequences();

        boolean wrapAround = true;

        for(int i = 0; i < numberOfSequences; i++) {
            if(cpl.setProgress(i, numberOfSequences)) {
                throw new DocumentOperationException.Canceled();
            }

            if(i == referenceSequenceIndex) {
                continue;
            }
            SequenceDocument ssi = alignment.getSequence(i);
            SequenceCharSequence ccc = ssi.getCharSequence();
            int mateIndex = alignment.getMateIndex(i);

            if (mateIndex < 0) {
                continue;
            }

            if (mateIndex > i) {
                SequenceDocument ssj = alignment.getSequence(mateIndex);
                SequenceCharSequence cccj = ssj.getCharSequence();
                int distance = alignment.getMateExpectedDistance(i);
                int distanceJ = alignment.getMateExpectedDistance(mateIndex);

                // sort out the orientation
                boolean sameOrientation = Math.signum(distance) == Math.signum(distanceJ);
                if (sameOrientation) {
                    continue;
                }
                int distanceBetweenPair = calculateDistance(wrapAround, ccc, cccj, distance);
                // Both bounds are exclusive: with 200 and 400, distances 200 and 400 are left out
                // and 201 to 399 are kept. Distances are measured with the same gapInformation the
                // graph used.
                if (distanceBetweenPair > minDistance && distanceBetweenPair < maxDistance) {
                    builder.addSequenceWithMate(SequenceExtractionUtilities.removeGaps(ssi, false), SequenceExtractionUtilities.removeGaps(ssj, false),
                            distance, distanceJ, ProgressListener.EMPTY);
                }
            }
        }

        // An empty result is reported as an error rather than producing an empty document.
        if(builder.getNumberOfSequences() == 0) {
            throw new DocumentOperationException("No reads fount in range " + minDistance + " to " + maxDistance);
        }

        cpl.beginNextSubtask();

        DefaultSequenceListDocument list = builder.toSequenceListDocument(cpl);

        cpl.beginNextSubtask();

        DocumentUtilities.addGeneratedDocument(DocumentUtilities.createAnnotatedPluginDocument(list, cpl), true);
    }

    private void showExtractDialog() {
        // The defaults are the mean minus and plus half of it, with integer halving: a mean of 350
        // gives 175 to 525.
        final ExtractReadsOptions options = new ExtractReadsOptions(meanDistance);
        boolean ok = Dialogs.showOptionsDialog(options, "Extract Reads", true);
        if (!ok) {
            return;
        }
        final ProgressFrame progressFrame = new ProgressFrame("Extracting Reads", "");
        // Extraction runs on a new thread with progressFrame as its listener. An error is reported
        // only if the frame was not canceled, and the finally block completes the frame in every
        // case.
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    extractReadsInRange(progressFrame, options.minDistanceOption.getValue(), options.maxDistanceOption.getValue());
                }
                catch(DocumentOperationException dex) {
                    if (!progressFrame.isCanceled()) {
                        ErrorUtilities.handleException(dex);
                    }
                }
                finally {
                    progressFrame.setComplete();
                }
            }
        }, "ExtractingPairedDistanceMatchingReads");

        t.start();
    }

    /**
     * Each call builds a fresh graph panel through createGraphPanel.
     */
    public JComponent getComponent() {
        return createGraphPanel();
    }

    /**
     * Two integer options that the listeners keep in order: raising min above max pulls max up to
     * it, and lowering max below min pulls min down. For example, with max at 525, setting min to
     * 600 makes max 600.
     */
    private static class ExtractReadsOptions extends Options {
        private IntegerOption maxDistanceOption;
        private IntegerOption minDistanceOption;

        private ExtractReadsOptions(int meanDistance) {
            beginAlignHorizontally("Extract reads with minimum distance", false);
            minDistanceOption = addIntegerOption("minDistance", "", meanDistance - meanDistance / 2);
            endAlignHorizontally();
            beginAlignHorizontally("                   maximum distance", false);
            maxDistanceOption = addIntegerOption("maxDistance", "", meanDistance + meanDistance / 2);
            endAlignHorizontally();
            minDistanceOption.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    if (minDistanceOption.getValue() > maxDistanceOption.getValue()) {
                        maxDistanceOption.setValue(minDistanceOption.getValue());
                    }
                }
            });
            maxDistanceOption.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    if (maxDistanceOption.getValue() < minDistanceOption.getValue()) {
                        minDistanceOption.setValue(maxDistanceOption.getValue());
                    }
                }
            });
        }
    }
}
