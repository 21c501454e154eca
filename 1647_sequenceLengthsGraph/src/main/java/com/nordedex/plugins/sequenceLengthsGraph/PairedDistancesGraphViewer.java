/*
 * Builds a histogram of insert sizes for mated read pairs in a contig alignment, and lets the user
 * extract the pairs whose insert size falls in a chosen range. The constructor rejects documents
 * that lack mated reads or are not contigs. createPanel defers the heavy work to
 * calculateInsertSizes, which fills the gap information, the count map and the summary counters;
 * createGraphComponent then reads these to build the titled bar graph. calculateInsertSize is
 * shared by the histogram pass and extractReads, so both measure distances the same way. The
 * Extract action starts disabled and is enabled only once a graph with at least one pair exists;
 * showExtractDialog then runs extractReads on a background thread.
 */
package com.nordedex.plugins.sequenceLengthsGraph;

import com.nordedex.components.ContiguousBarGraphPanel;
import com.nordedex.components.InitializeOnFirstPaintComponent;
import com.nordedex.geneious.common.DerivedDocuments;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.consensusSequence.ConsensusGenerator;
import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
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

public class PairedDistancesGraphViewer extends DocumentViewer {

    /**
     * Maps insert size to number of pairs, sorted by size for the graph, and holds only sizes
     * inside the accepted range chosen by filterLengthCounts.
     */
    private TreeMap<Integer, Integer> lengthCounts;

    /**
     * Number of pairs without filtered out incorrectly orientated or distant pairs.
     */
    private int pairCount = 0;
    /**
     * Number of pairs that were not counted because one sequence is reverse complemented and the other isn't (or both are for reverse complement reads).
     */
    private int incorrectOrientationCount = 0;
    /**
     * Number of pairs that were not counted because their distance fell outside the accepted range.
     */
    private int distantPairCount = 0;
    /**
     * Contig being graphed; the constructor only stores it after checking that it is a contig with
     * mated reads.
     */
    private final SequenceAlignmentDocument alignmentDocument;
    /**
     * Panel built by createPanel; the no-longer-viewed listener reads it to cancel a pending
     * calculation.
     */
    private InitializeOnFirstPaintComponent component;
    /**
     * Maps alignment columns to ungapped consensus positions; it is set by calculateInsertSizes
     * and read by calculateInsertSize, so it must be filled before any insert size is computed.
     */
    private SequenceGapInformation gapInformation;

    /**
     * Integer mean of the accepted insert sizes, used in the graph title and as the centre of the
     * extract dialog's default range.
     */
    private int meanDistance;
    /**
     * Created by the action provider and enabled by createGraphComponent once a graph exists.
     */
    private GeneiousAction extractAction;
    /**
     * Source document that the extracted read list is linked back to.
     */
    private AnnotatedPluginDocument annotatedDocument;

    /**
     * Throws Canceled instead of building a viewer when the mated-sequence count field is missing,
     * not an Integer, or zero or negative, or when the alignment is not a contig.
     */
    public PairedDistancesGraphViewer(AnnotatedPluginDocument annotatedPluginDocument) throws DocumentOperationException.Canceled {
        annotatedDocument = annotatedPluginDocument;
        Object nucleotideSequencesWithMates = annotatedPluginDocument.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_MATES_COUNT);
        if (!(nucleotideSequencesWithMates instanceof Integer)) {
            throw new DocumentOperationException.Canceled();
        }
        if ((Integer)nucleotideSequencesWithMates <= 0) {
            throw new DocumentOperationException.Canceled();
        }
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)annotatedPluginDocument.getDocumentOrCrash();
        if (!alignment.isContig()) {
            throw new DocumentOperationException.Canceled();
        }
        alignmentDocument = alignment;
    }

    /**
     * Adds amount to the count stored under value, treating a missing key as zero, and returns the
     * new total so callers can track the maximum; for example, an empty map with amount 1 returns
     * 1.
     */
    static private int addToCount(Map<Integer,Integer> counts, int value, int amount) {
        Integer count = counts.get(value);
        if(count == null) {
            count = 0;
        }
        count += amount;
        counts.put(value, count);
        return count;
    }

    /**
     * @param alignmentDocument document to make insert sizes graph for
     * @param progressListener progress to report to.
     * @throws DocumentOperationException if there's a problem calculating insert sizes
     */
    private void calculateInsertSizes(SequenceAlignmentDocument alignmentDocument, ProgressListener progressListener) throws DocumentOperationException {
        // Unsorted working tally of insert size to pair count, before any range filtering.
        HashMap<Integer, Integer> counts = new HashMap<Integer, Integer>();

        int sequenceCount = alignmentDocument.getNumberOfSequences();

        // A negative reference index means the contig has no stored consensus, so one is generated
        // first.
        int consensusSequenceIndex = alignmentDocument.getContigReferenceSequenceIndex();
        boolean haveConsensus = consensusSequenceIndex >= 0;
        // Progress is split into gap mapping plus the pair loop, with an extra
        // consensus-generation subtask when no consensus is stored.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, haveConsensus ? 2 : 3);

        if(haveConsensus) {
            SequenceDocument consensusSequence = alignmentDocument.getSequence(consensusSequenceIndex);
            // The stored consensus is used directly, so gap mapping is the first subtask here.
            gapInformation = new SequenceGapInformation(consensusSequence.getCharSequence(), compositeProgressListener);
        }
        else {
            // A generated consensus serves as the coordinate reference; cancelling during
            // generation stops the calculation before gap mapping begins.
            ConsensusOptions options = new ConsensusOptions(alignmentDocument);
            SequenceDocument consensusSequence = ConsensusGenerator.createConsensus(alignmentDocument, options, compositeProgressListener);
            if(compositeProgressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            SequenceCharSequence consensus = consensusSequence.getCharSequence();
            compositeProgressListener.beginNextSubtask();
            gapInformation = new SequenceGapInformation(consensus, compositeProgressListener);
        }

        // A positive circular length switches calculateInsertSize into its wrap-around correction.
        boolean circular = alignmentDocument.getCircularLength() > 0;

        // Highest count seen at any single insert size; it sets the threshold for widening the
        // accepted range.
        int maximumCount = 0;

        // loop through documents and work out insert sizes from each pair of mates
        {
            // The accepted range starts empty (maximum below minimum) and grows with each pair's
            // expected distance.
            int maximumExpectedDistance = Integer.MIN_VALUE;
            int minimumExpectedDistance = Integer.MAX_VALUE;
            compositeProgressListener.beginNextSubtask();
            for (int i = 0; i < sequenceCount; i++) {
                // setProgress returns true when the user has cancelled.
                if (compositeProgressListener.setProgress(i, sequenceCount)) {
                    throw new DocumentOperationException.Canceled();
                }

                // read this sequence
                SequenceCharSequence sequence = alignmentDocument.getSequence(i).getCharSequence();

                // get mate information
                int mateIndex = alignmentDocument.getMateIndex(i);

                // skip sequences with no mates
                if (mateIndex < 0) {
                    continue;
                }
                // avoid double counting
                if(mateIndex <= i) {
                    continue;
                }

                SequenceCharSequence mate = alignmentDocument.getSequence(mateIndex).getCharSequence();
                int mateDistance = alignmentDocument.getMateExpectedDistance(i);

                // Mates are expected to carry expected distances of opposite sign; equal signs,
                // including both zero, keep the pair out of the histogram.
                if (Math.signum(mateDistance) == Math.signum(alignmentDocument.getMateExpectedDistance(mateIndex))) {
                    // both mates have the same orientation
                    incorrectOrientationCount++;
                    continue;
                }
                int insertSize = calculateInsertSize(circular, sequence, mate, mateDistance);
                int absoluteMateDistance = Math.abs(mateDistance);
                // Allows 125% of the expected distance on either side; for example, an expected
                // distance of 400 gives slop 500 and a range of -100 to 900, and the overall range
                // widens to cover every pair's range.
                int slop = absoluteMateDistance * 5 / 4;
                minimumExpectedDistance = Math.min(absoluteMateDistance - slop, minimumExpectedDistance);
                maximumExpectedDistance = Math.max(absoluteMateDistance + slop, maximumExpectedDistance);
                // Every correctly orientated pair is counted here, even far outliers; range
                // filtering happens afterwards.
                int newCount = addToCount(counts, insertSize, 1);
                if (newCount > maximumCount) {
                    maximumCount = newCount;
                }
            }

            // Widen the accepted range to take in any insert size seen more than minimumCount times;
            // rarer insert sizes outside the expected range are counted as distant.
            int minimumCount = Math.max(maximumCount / 100, 3);

            // For example, with a highest count of 1000 the threshold is 10, so an insert size of
            // 950 seen 12 times moves the maximum to 955; any highest count below 400 leaves the
            // threshold at 3.
            for (Map.Entry<Integer, Integer> countEntry : counts.entrySet()) {
                if(countEntry.getValue() > minimumCount) {
                    int insertSize = countEntry.getKey();
                    if(insertSize < minimumExpectedDistance) {
                        // The 5-position margin keeps the frequent size itself inside the range.
                        minimumExpectedDistance = insertSize - 5;
                    }
                    if(insertSize  > maximumExpectedDistance) {
                        maximumExpectedDistance = insertSize + 5;
                    }
                }
            }
            // Sizes outside the final range go into distantPairCount; the rest form the sorted map
            // and the mean.
            filterLengthCounts(counts, minimumExpectedDistance, maximumExpectedDistance);
        }
    }

    /**
     * Keeps entries whose size lies within minimum to maximum inclusive, adding their counts to
     * pairCount and the rest to distantPairCount, then takes the integer mean. For example, size
     * 300 with count 2 and size 500 with count 1 give a sum of 1100, pairCount 3 and mean 366.
     * pairCount is added to, not reset, so a repeated call accumulates onto the earlier totals.
     */
    private void filterLengthCounts(HashMap<Integer, Integer> counts, int minimum, int maximum) {
        long sum = 0;
        HashMap<Integer, Integer> filtered = new HashMap<Integer, Integer>();
        for (Map.Entry<Integer, Integer> entry : counts.entrySet()) {
            Integer size = entry.getKey();
            Integer count = entry.getValue();
            if (size >= minimum && size <= maximum) {
                filtered.put(size, count);
                pairCount += count;
                sum += size * count;
                continue;
            }
            distantPairCount += count;
        }
        lengthCounts = new TreeMap<Integer, Integer>(filtered);
        // When no pair is accepted the mean is 0, so there is no division by zero.
        meanDistance = pairCount > 0 ? (int)(sum / pairCount) : 0;
    }

    /**
     * Calculates the insert size from the gap information stored in this instance and the parameters of this method.
     *
     * @param circular are sequences in this alignment modelled as circular
     * @param sequence this sequence
     * @param mate mate of sequence
     * @param mateDistance distance from sequence to mate
     * @return insert size for a pair of sequences
     */
    private int calculateInsertSize(boolean circular, SequenceCharSequence sequence, SequenceCharSequence mate,
                                    int mateDistance) {
        // For a positive mate distance the read comes first, so the span runs from the column
        // where the read's residues begin to the column where the mate's trailing gaps begin; a
        // negative distance swaps the roles. Both ends are mapped to ungapped consensus positions,
        // rounding outward to the nearest residue, so gaps in the consensus do not count toward
        // the size.
        int amountToGraph = (mateDistance > 0) ?
                gapInformation.getUngappedIndexOfThisOrNextResidue(mate.getTrailingGapsStartIndex()) - gapInformation.getUngappedIndexOfThisOrPreviousResidue(sequence.getLeadingGapsLength()) :
                gapInformation.getUngappedIndexOfThisOrNextResidue(sequence.getTrailingGapsStartIndex()) - gapInformation.getUngappedIndexOfThisOrPreviousResidue(mate.getLeadingGapsLength());

        // if sequence is circular might need to adjust distances to correct for 0 == circular length
        if (circular) {
            // On a circular contig, a pair spanning the origin yields a span that is off by one
            // full length. Each adjustment is applied only if it brings the value closer to zero:
            // -950 with length 1000 becomes 50, and the second test then leaves 50 alone.
            int circularLength = gapInformation.getUngappedSequenceLength();
            if (Math.abs(amountToGraph + circularLength) < Math.abs(amountToGraph)) {
                amountToGraph += circularLength;
            }
            if (Math.abs(amountToGraph - circularLength) < Math.abs(amountToGraph)) {
                amountToGraph -= circularLength;
            }
        }
        return amountToGraph;
    }

    public JPanel createPanel() {
		// The anonymous component runs calculateInsertSizes in initialize and builds the graph in
		// createComponent; createGraphComponent reads the fields that initialize fills, so it
		// depends on initialize having completed.
		component = new InitializeOnFirstPaintComponent("Calculating insert sizes") {

            @Override
            public void initialize(ProgressListener progressListener) throws DocumentOperationException {
                calculateInsertSizes(alignmentDocument, progressListener);
            }

            @Override
            public JComponent createComponent() {
                return createGraphComponent();
            }
        };
        return component;
    }

    private JComponent createGraphComponent() {
        // When either exclusion count is nonzero, a suffix such as "(excluding 3 incorrectly
        // orientated pairs and 12 distant pairs)" is appended; " and " is inserted only when both
        // counts are nonzero, because describePairCount returns empty for zero.
        String title = "Insert sizes for " + StringUtilities.commaFormat(pairCount) + " pairs with mean distance " + meanDistance;
        if(incorrectOrientationCount > 0 || distantPairCount > 0) {
            String incorrectOrientation = describePairCount("incorrectly orientated", incorrectOrientationCount);
            String distant = describePairCount("distant", distantPairCount);
            if(incorrectOrientationCount > 0 && distantPairCount > 0) {
                incorrectOrientation += " and ";
            }
            title += " (excluding " + incorrectOrientation + distant + ")";
        }
        // With no accepted pairs only a label is shown, and the Extract action stays disabled.
        if (pairCount == 0) {
            return new GLabel(title);
        }
        ContiguousBarGraphPanel contiguousBarGraphPanel = new ContiguousBarGraphPanel(lengthCounts, title, "Insert size", "Number of pairs");
        contiguousBarGraphPanel.barFillColor = new Color(0, 192, 0);
        contiguousBarGraphPanel.barOutlineColor = new Color(0, 112, 0);
        // Extraction is enabled now that a mean distance and at least one pair exist.
        extractAction.setEnabled(true);
        return contiguousBarGraphPanel;
    }

    /**
     * Returns an empty string for zero so callers can concatenate unconditionally; otherwise 1
     * gives "1 distant pair" and 1200 gives "1,200 distant pairs" through the grouping flag.
     */
    private String describePairCount(String adjective, int count) {
        if(count == 0) {
            return "";
        }
        return String.format("%,d %s pair%s", count, adjective, count > 1 ? "s" : "");
    }

    @Override
    public NoLongerViewedListener getNoLongerViewedListener() {
        // Cancels the pending calculation only when the viewer is closed for good, not when it is
        // hidden temporarily.
        return new NoLongerViewedListener() {
            public void noLongerViewed(boolean temporarily) {
                if(!temporarily) {
                    component.cancel();
                }
            }
        };
    }

    @Override
    public ActionProvider getActionProvider() {
        return new ActionProvider() {
            @Override
            public List<GeneiousAction> getOtherActions() {
                // A new action is built on each call and stored in extractAction, so
                // createGraphComponent enables whichever action was created last.
                extractAction = new GeneiousAction("Extract", "Extracts all reads with paired distance in a specified range", IconUtilities.getIcons(new String[]{"extract16.png", "extract24.png", "extract32.png", "extract48.png", "extract64.png"})) {
                    public void actionPerformed(ActionEvent e) {
                        showExtractDialog();
                    }
                };
                // Stays disabled until a graph exists, since the dialog's defaults come from
                // meanDistance.
                extractAction.setEnabled(false);

                return Arrays.asList(extractAction);
            }
        };
    }

    /**
     * Dialog options for the extract range; the defaults are the mean plus or minus half of it, so
     * a mean of 400 gives 200 to 600.
     */
    private static class ExtractReadsOptions extends Options {

        private IntegerOption maxDistanceOption;
        private IntegerOption minDistanceOption;

        private ExtractReadsOptions(int meanDistance) {
            beginAlignHorizontally("Extract reads with minimum distance", false);
            minDistanceOption = addIntegerOption(
                    "minDistance",
                    "",
                    meanDistance - meanDistance / 2);
            endAlignHorizontally();

            beginAlignHorizontally("                   maximum distance", false);
            maxDistanceOption = addIntegerOption(
                    "maxDistance",
                    "",
                    meanDistance + meanDistance / 2);
            endAlignHorizontally();

            // These two listeners keep the minimum no greater than the maximum: raising the
            // minimum above the maximum drags the maximum up, and lowering the maximum below the
            // minimum drags the minimum down.
            minDistanceOption.addChangeListener(new SimpleListener() {
                @Override public void objectChanged() {
                    if(minDistanceOption.getValue() > maxDistanceOption.getValue()) {
                        maxDistanceOption.setValue(minDistanceOption.getValue());
                    }
                }
            });
            maxDistanceOption.addChangeListener(new SimpleListener() {
                @Override public void objectChanged() {
                    if(maxDistanceOption.getValue() < minDistanceOption.getValue()) {
                        minDistanceOption.setValue(maxDistanceOption.getValue());
                    }
                }
            });
        }
    }

    /**
     * Repeats the pair loop of calculateInsertSizes with the same skips plus the consensus row,
     * then keeps pairs whose insert size lies strictly between the bounds. The bounds here are
     * exclusive, while the graph's filter is inclusive: bounds 200 and 600 keep 201 through 599.
     */
    private void extractReads(ProgressListener progressListener, int minDistance, int maxDistance) throws DocumentOperationException {
        // Weights 8, 1 and 1 give most of the progress bar to the scan, then list building, then
        // document creation.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 8, 1, 1);

        SequenceListOnDisk.Builder pairBuilder = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
        int consensusIndex = alignmentDocument.getContigReferenceSequenceIndex();
        int sequenceCount = alignmentDocument.getNumberOfSequences();
        boolean circular = alignmentDocument.getCircularLength() > 0;
        for(int i = 0; i < sequenceCount; i++) {
            if (compositeProgressListener.setProgress(i, sequenceCount)) {
                throw new DocumentOperationException.Canceled();
            }
            if(i == consensusIndex) {
                continue;
            }
            SequenceDocument sequenceDocument = alignmentDocument.getSequence(i);
            SequenceCharSequence sequence = sequenceDocument.getCharSequence();
            int mateIndex = alignmentDocument.getMateIndex(i);
            if(mateIndex < 0) {
                continue;
            }
            if(mateIndex <= i) {
                continue;
            }
            SequenceDocument mate = alignmentDocument.getSequence(mateIndex);
            SequenceCharSequence mateSequence = mate.getCharSequence();
            int mateDistance = alignmentDocument.getMateExpectedDistance(i);
            int mateMateDistance = alignmentDocument.getMateExpectedDistance(mateIndex);
            if (Math.signum(mateDistance) == Math.signum(mateMateDistance)) {
                continue;
            }
            int insertSize = calculateInsertSize(circular, sequence, mateSequence, mateDistance);
            if(insertSize <= minDistance || insertSize >= maxDistance) {
                continue;
            }
            // Gaps are stripped from both reads so the extracted list holds plain sequences, and
            // each mate keeps its original expected distance.
            pairBuilder.addSequenceWithMate(
                    SequenceExtractionUtilities.removeGaps(sequenceDocument, false),
                    SequenceExtractionUtilities.removeGaps(mate, false),
                    mateDistance,
                    mateMateDistance,
                    ProgressListener.EMPTY);
        }
        // An empty result is reported as an error instead of creating an empty document.
        if(pairBuilder.getNumberOfSequences() == 0) {
            throw new DocumentOperationException("No reads fount in range " + minDistance + " to " + maxDistance);
        }

        compositeProgressListener.beginNextSubtask();
        DefaultSequenceListDocument list = pairBuilder.toSequenceListDocument(compositeProgressListener);
        compositeProgressListener.beginNextSubtask();

        AnnotatedPluginDocument extractedDocument = DocumentUtilities.createAnnotatedPluginDocument(list, compositeProgressListener);
        // Links the new list to its source contig before adding it to the user's documents.
        DerivedDocuments.linkToSource(annotatedDocument, extractedDocument);
        DocumentUtilities.addGeneratedDocument(extractedDocument, true);
    }

    /**
     * Shows the options dialog on the calling thread, then runs the extraction on a separate named
     * thread with the progress frame as its listener.
     */
    private void showExtractDialog() {
        final ExtractReadsOptions options = new ExtractReadsOptions(meanDistance);
        if(!Dialogs.showOptionsDialog(options, "Extract Reads", true)) {
            return;
        }

        final ProgressFrame frame = new ProgressFrame("Extracting Reads", "");
        new Thread(new Runnable() {
            public void run() {
                try {
                    extractReads(frame, options.minDistanceOption.getValue(), options.maxDistanceOption.getValue());
                } catch (DocumentOperationException exception) {
                    // A cancel surfaces as an exception, so it is reported only when the frame was
                    // not cancelled.
                    if (!frame.isCanceled()) {
                        ErrorUtilities.handleException(exception);
                    }
                } finally {
                    // Marks the frame complete after success, failure or cancel.
                    frame.setComplete();
                }
            }
        }, "ExtractingPairedDistanceMatchingReads").start();
    }

    /**
     * Each call builds a fresh panel through createPanel and replaces the component that the
     * no-longer-viewed listener cancels.
     */
    @Override
    public JComponent getComponent() {
        return createPanel();
    }
}
