/*
 * Builds a histogram of paired-read insert sizes for a contig, and lets the user extract the pairs
 * whose insert size falls in a chosen range. The constructor accepts only contigs whose document
 * reports a positive count of reads with mates. On first paint the lazy panel runs
 * collectInsertSizes. That fills gapInformation, the counters and insertSizes, and
 * createGraphComponent then turns those fields into the chart and enables the Extract action.
 * Extraction reuses gapInformation through insertSize, so it depends on the graph having been
 * computed first. It runs on its own thread once the options dialog is confirmed.
 */
package com.nordedex.plugins.sequenceLengthsGraph;

import com.nordedex.components.ContiguousBarGraphPanel;
import com.nordedex.components.InitializeOnFirstPaintComponent;
import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.consensusSequence.c;
import com.nordedex.geneious.common.r;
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

public class PairedDistancesGraphViewer extends DocumentViewer {
    /**
     * Maps each insert size to its number of pairs, holding only sizes inside the estimated range;
     * it is sorted so the bar graph runs in order of size.
     */
    private TreeMap<Integer, Integer> insertSizes;
    /**
     * Counts the pairs kept in insertSizes; the two counters below count pairs left out of the
     * graph.
     */
    private int pairCount = 0;
    /**
     * Counts pairs whose two expected distances have the same sign.
     */
    private int incorrectOrientationCount = 0;
    /**
     * Counts pairs whose measured size fell outside the estimated range.
     */
    private int distantCount = 0;
    private final SequenceAlignmentDocument document;
    private InitializeOnFirstPaintComponent lazyComponent;
    /**
     * Maps gapped contig columns to ungapped positions; it is set by collectInsertSizes and read
     * by insertSize, including during extraction.
     */
    private SequenceGapInformation gapInformation;
    /**
     * Holds the integer mean of the kept insert sizes, or 0 when no pair is kept; it also centres
     * the default range of the extract dialog.
     */
    private int meanDistance;
    /**
     * Created disabled by getActionProvider and enabled only once a graph with at least one pair
     * has been built.
     */
    private GeneiousAction extractAction;

    /**
     * Throws Canceled instead of building a viewer when the mate count field is missing, not an
     * Integer, or zero or less, or when the alignment is not a contig.
     */
    public PairedDistancesGraphViewer(AnnotatedPluginDocument document) throws DocumentOperationException.Canceled {
        Object numberOfReadsWithMates = document.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_MATES_COUNT);
        if(!(numberOfReadsWithMates instanceof Integer)) {
            throw new DocumentOperationException.Canceled();
        }
        if(((Integer)numberOfReadsWithMates) <= 0) {
            throw new DocumentOperationException.Canceled();
        }
        SequenceAlignmentDocument sequenceAlignmentDocument = (SequenceAlignmentDocument) document.getDocumentOrCrash();
        if(!sequenceAlignmentDocument.isContig()) {
            throw new DocumentOperationException.Canceled();
        }
        this.document = sequenceAlignmentDocument;
    }

    /**
     * Adds by to the count stored for value, treating a missing key as 0, and returns the new
     * total; for example, counts {350=2}, value 350 and by 1 store and return 3.
     */
    private static int incrementCount(AbstractMap<Integer, Integer> counts, int value, int by) {
        Integer count = counts.get(value);
        if(count == null) {
            count = 0;
        }

        count += by;

        counts.put(value, count);
        return count;
    }

    /**
     * Fills gapInformation, tallies each mate pair's measured insert size, and then trims outliers
     * through filterInsertSizes. Progress is split into 2 parts when there is a reference sequence
     * and into 3 without one, because a sequence is first derived from the whole contig.
     */
    private void collectInsertSizes(SequenceAlignmentDocument contig, ProgressListener uiProgress) throws DocumentOperationException {
        HashMap<Integer, Integer> initialInsertSizes = new HashMap<Integer, Integer>();
        final int numSequences = contig.getNumberOfSequences();
        int seedSequenceIndex = contig.getContigReferenceSequenceIndex();
        boolean hasSeedSequence = seedSequenceIndex >= 0;

        CompositeProgressListener progress = new CompositeProgressListener(uiProgress, hasSeedSequence ? 2 : 3);

        if (hasSeedSequence) {
            SequenceDocument seedSequence = contig.getSequence(seedSequenceIndex);
            gapInformation = new SequenceGapInformation(seedSequence.getCharSequence(), progress);
        } else {
            // Without a reference, gaps are measured against a sequence computed from the contig;
            // that step uses the first progress part, so a cancel there is checked before moving
            // on.
            final SequenceDocument consensusSequence = c.a(contig, new ConsensusOptions(contig), progress);
            if (progress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            SequenceCharSequence consensus = consensusSequence.getCharSequence();
            progress.beginNextSubtask();
            gapInformation = new SequenceGapInformation(consensus, progress);
        }

        // Grab each sequence with a mate, and update initialInsertSizes with the corresponding insert size
        boolean wrapAround = contig.getCircularLength() > 0;
        // Tracks the highest count of any single size; it sets the threshold for sizes that may
        // widen the band.
        int maximumCount = 0;

        progress.beginNextSubtask();
        // Both bounds start at the extreme int values, so the first pair sets them.
        int estimatedMinimumDefaultInsertSize = Integer.MAX_VALUE;
        int estimatedMaxDefaultInsertSize = Integer.MIN_VALUE;
        for(int i = 0; i < numSequences; i++) {
            if(progress.setProgress(i, numSequences)) {
                throw new DocumentOperationException.Canceled();
            }
            SequenceCharSequence currentSequence = contig.getSequence(i).getCharSequence();
            int mateIndex = contig.getMateIndex(i);
            if(mateIndex >= 0) {
                if(mateIndex <= i) {    // count each pair only once
                    continue;
                }
                SequenceCharSequence foundMatch = contig.getSequence(mateIndex).getCharSequence();
                int insertSize = contig.getMateExpectedDistance(i);
                // Mates should have expected distances of opposite sign; equal signs, including
                // both zero, mark a wrongly oriented pair, which is counted but not graphed.
                boolean pairHasIncorrectOrientation = Math.signum(insertSize) == Math.signum(contig.getMateExpectedDistance(mateIndex));
                if(pairHasIncorrectOrientation) {
                    incorrectOrientationCount++;
                    continue;
                }
                insertSize = insertSize(wrapAround, currentSequence, foundMatch, insertSize);
                int intendedInsertSize = contig.getMateExpectedDistance(i);
                intendedInsertSize = Math.abs(intendedInsertSize);
                // The band is the expected distance plus or minus 125% of it; for example, an
                // expected 400 gives an error of 500 and a band of -100 to 900. The bounds grow to
                // cover the band of every pair.
                int allowableError = intendedInsertSize * 5 / 4;
                estimatedMinimumDefaultInsertSize = Math.min(intendedInsertSize - allowableError, estimatedMinimumDefaultInsertSize);
                estimatedMaxDefaultInsertSize = Math.max(intendedInsertSize + allowableError, estimatedMaxDefaultInsertSize);
                int count = incrementCount(initialInsertSizes, insertSize, 1);
                if(count > maximumCount) {
                    maximumCount = count;
                }
            }
        }

        // A size must occur more often than the larger of 1% of the top count and 3 before it can
        // stretch the band; for example, a top count of 800 gives a threshold of 8, so a size
        // needs 9 pairs.
        final int MIN_COUNT_TO_SHOW = Math.max(maximumCount / 100, 3); // we want to make sure the graph shows the "true" insert size
        for(Map.Entry<Integer, Integer> entry : initialInsertSizes.entrySet()) {
            if(entry.getValue() > MIN_COUNT_TO_SHOW) {
                int insertSize = entry.getKey();
                // Frequent sizes outside the band extend it with a margin of 5 so that they
                // survive filtering; for example, 1000 seen 20 times with a maximum of 900 moves
                // the maximum to 1005.
                if(insertSize < estimatedMinimumDefaultInsertSize) {
                    estimatedMinimumDefaultInsertSize = insertSize - 5;
                }
                if(insertSize > estimatedMaxDefaultInsertSize) {
                    estimatedMaxDefaultInsertSize = insertSize + 5;
                }
            }
        }

        filterInsertSizes(initialInsertSizes, estimatedMinimumDefaultInsertSize, estimatedMaxDefaultInsertSize);
    }

    /**
     * Splits the tallies into kept sizes inside the inclusive range, which add to pairCount and
     * the mean, and outliers, which add to distantCount. The counters are added to, not reset. The
     * sum is a long so that size times count cannot overflow an int.
     */
    private void filterInsertSizes(HashMap<Integer, Integer> initialInsertSizes, int estimatedMinimumDefaultInsertSize, int estimatedMaxDefaultInsertSize) {
        long totalDistances = 0;
        Map<Integer, Integer> countPerInsertSize = new HashMap<Integer, Integer>();
        for(Map.Entry<Integer, Integer> insertSizeCount : initialInsertSizes.entrySet()) {
            int insertSize = insertSizeCount.getKey();
            int count = insertSizeCount.getValue();
            if(insertSize >= estimatedMinimumDefaultInsertSize /* throw out any outliers*/ && insertSize <= estimatedMaxDefaultInsertSize) {
                countPerInsertSize.put(insertSize, count);
                pairCount += count;
                totalDistances += (long) insertSize * count;
            } else {
                distantCount += count;
            }
        }

        insertSizes = new TreeMap<Integer, Integer>(countPerInsertSize);
        // Integer division truncates; for example, a total of 1,001 over 2 pairs gives 500.
        meanDistance = pairCount > 0 ? (int)(totalDistances / pairCount) : 0;  //divide by zero not fun
    }

    /**
     * Measures a pair's span in ungapped coordinates, from the first residue of the left read to
     * just past the last residue of the right read. A positive mate distance makes the current
     * read the left one; otherwise the roles swap.
     */
    private int insertSize(boolean wrapAround, SequenceCharSequence currentSequence, SequenceCharSequence foundMatch, int mateDistance) {
        int insertSize;
        if(mateDistance > 0) {
            insertSize = gapInformation.getUngappedIndexOfThisOrNextResidue(foundMatch.getTrailingGapsStartIndex()) - gapInformation.getUngappedIndexOfThisOrPreviousResidue(currentSequence.getLeadingGapsLength());
        } else {
            insertSize = gapInformation.getUngappedIndexOfThisOrNextResidue(currentSequence.getTrailingGapsStartIndex()) - gapInformation.getUngappedIndexOfThisOrPreviousResidue(foundMatch.getLeadingGapsLength());
        }

        // On a circular contig the span is shifted by one full length when that makes it shorter;
        // for example, an ungapped length of 5,000 and a raw span of -4,700 give 300.
        if(wrapAround) {
            int ungappedSequenceLength = gapInformation.getUngappedSequenceLength();
            if(Math.abs(insertSize + ungappedSequenceLength) < Math.abs(insertSize)) {
                insertSize += ungappedSequenceLength;
            }
            if(Math.abs(insertSize - ungappedSequenceLength) < Math.abs(insertSize)) {
                insertSize -= ungappedSequenceLength;
            }
        }
        return insertSize;
    }

    /**
     * Defers the costly scan until the panel is first painted: initialize does the work with
     * progress, and createComponent builds the view from the fields it filled.
     */
    public JPanel createPanel() {
        lazyComponent = new InitializeOnFirstPaintComponent("Calculating insert sizes") {
            public void initialize(ProgressListener progressListener) throws DocumentOperationException {
                collectInsertSizes(document, progressListener);
            }

            public JComponent createComponent() {
                return createGraphComponent();
            }
        };
        return lazyComponent;
    }

    /**
     * Builds a header such as "Insert sizes for 1,234 pairs with mean distance 350 (excluding 2
     * incorrectly orientated pairs and 5 distant pairs)". With no kept pairs it returns only that
     * label, and the Extract action stays disabled.
     */
    private JComponent createGraphComponent() {
        String sizes = StringUtilities.commaFormat(pairCount);
        String headerText = "Insert sizes for " + sizes + " pairs with mean distance " + meanDistance;
        if(incorrectOrientationCount > 0 || distantCount > 0) {
            String incorrectOrientationsMessage = describe("incorrectly orientated", incorrectOrientationCount);
            String distantMessage = describe("distant", distantCount);
            if(incorrectOrientationCount > 0 && distantCount > 0) {
                incorrectOrientationsMessage += " and ";
            }
            headerText += " (excluding " + incorrectOrientationsMessage + distantMessage + ")";
        }
        if(pairCount == 0) {
            return new GLabel(headerText);
        }
        ContiguousBarGraphPanel graph = new ContiguousBarGraphPanel(insertSizes, headerText, "Insert size", "Number of pairs");
        // Draws green bars with a darker green outline.
        graph.barFillColor = new Color(0, 192, 0);
        graph.barOutlineColor = new Color(0, 112, 0);

        extractAction.setEnabled(true);
        return graph;
    }

    /**
     * Returns an empty string for zero so that the header joins only the non-empty parts; for
     * example, distant with 1 gives "1 distant pair".
     */
    private String describe(String adjective, int count) {
        if(count == 0) {
            return "";
        }

        return String.format("%,d %s pair%s", count, adjective, count > 1 ? "s" : "");
    }

    @Override
    public NoLongerViewedListener getNoLongerViewedListener() {
        return new NoLongerViewedListener() {
            // Stops the pending calculation only when the viewer will not be reused.
            public void noLongerViewed(boolean reusable) {
                if(!reusable) {
                    lazyComponent.cancel();
                }
            }
        };
    }

    @Override
    public ActionProvider getActionProvider() {
        return new ActionProvider() {
            @Override
            public List<GeneiousAction> getOtherActions() {
                // Created afresh on each call and kept disabled until createGraphComponent enables
                // it, because extraction needs the gap mapping and mean from the scan.
                extractAction = new GeneiousAction("Extract", "Extracts all reads with paired distance in a specified range", IconUtilities.getIcons("extract16.png")) {
                    public void actionPerformed(ActionEvent e) {
                        showExtractDialog();
                    }
                };
                extractAction.setEnabled(false);
                return Arrays.asList(extractAction);
            }
        };
    }

    /**
     * Repeats the pair scan of collectInsertSizes and copies into a new list document each
     * correctly oriented pair whose size lies strictly between min and max, with gaps removed and
     * both mate distances kept. Progress is weighted 8 for the scan and 1 each for building the
     * list and wrapping it as a document.
     */
    private void extractReads(ProgressListener progress, int min, int max) throws DocumentOperationException {
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, 8, 1, 1);
        SequenceListOnDisk.Builder extractInRangeSequenceListBuilder = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
        int seedSequenceIndex = document.getContigReferenceSequenceIndex();
        int sequenceCount = document.getNumberOfSequences();
        boolean circular = document.getCircularLength() > 0;
        for(int seqIndex = 0; seqIndex < sequenceCount; seqIndex++) {
            if(compositeProgress.setProgress(seqIndex, sequenceCount)) {
                throw new DocumentOperationException.Canceled();
            }
            // The reference sequence is skipped even if it has a mate.
            if(seqIndex != seedSequenceIndex) {
                SequenceDocument leftRead = document.getSequence(seqIndex);
                SequenceCharSequence leftReadSequence = leftRead.getCharSequence();
                int mateIndex = document.getMateIndex(seqIndex);
                if(mateIndex >= 0) {
                    if(mateIndex <= seqIndex) {    // count each pair only once
                        continue;
                    }
                    SequenceDocument rightRead = document.getSequence(mateIndex);
                    SequenceCharSequence rightReadSequence = rightRead.getCharSequence();
                    int expectedDistance = document.getMateExpectedDistance(seqIndex);
                    int rightReadExpectedDistance = document.getMateExpectedDistance(mateIndex);
                    boolean pairHasIncorrectOrientation = Math.signum(expectedDistance) == Math.signum(rightReadExpectedDistance);
                    if(pairHasIncorrectOrientation) {
                        continue;
                    }
                    int insertSize = insertSize(circular, leftReadSequence, rightReadSequence, expectedDistance);
                    // Both bounds are exclusive, so with min 200 a size of exactly 200 is left
                    // out.
                    if(insertSize > min && insertSize < max) {
                        extractInRangeSequenceListBuilder.addSequenceWithMate(SequenceExtractionUtilities.removeGaps(leftRead, false), SequenceExtractionUtilities.removeGaps(rightRead, false), expectedDistance, rightReadExpectedDistance, ProgressListener.EMPTY);
                    }
                }
            }
        }
        // An empty result raises an error instead of creating an empty document.
        if(extractInRangeSequenceListBuilder.getNumberOfSequences() == 0) {
            throw new DocumentOperationException("No reads fount in range " + min + " to " + max);
        }
        compositeProgress.beginNextSubtask();
        DefaultSequenceListDocument extractedSeqDoc = extractInRangeSequenceListBuilder.toSequenceListDocument(compositeProgress);
        compositeProgress.beginNextSubtask();
        AnnotatedPluginDocument extractedDoc = DocumentUtilities.createAnnotatedPluginDocument(extractedSeqDoc, compositeProgress);
        DocumentUtilities.addGeneratedDocument(extractedDoc, true);
    }

    /**
     * Offers a range around the mean and runs the extraction on a new thread while the progress
     * frame shows. Errors are reported only if the user did not cancel, and the frame is always
     * completed.
     */
    private void showExtractDialog() {
        final ExtractReadsOptions options = new ExtractReadsOptions(meanDistance);

        if(!Dialogs.showOptionsDialog(options, "Extract Reads", true)) {
            return;
        }
        final ProgressFrame progress = new ProgressFrame("Extracting Reads", "");
        new Thread(new Runnable() {
            public void run() {
                try {
                    extractReads(progress, options.minOption.getValue(), options.maxOption.getValue());
                } catch(DocumentOperationException e) {
                    if(!progress.isCanceled()) {
                        r.a(e, false);
                    }
                } finally {
                    progress.setComplete();
                }
            }
        }, "ExtractingPairedDistanceMatchingReads").start();
    }

    @Override
    public JComponent getComponent() {
        return createPanel();
    }

    /**
     * Defaults are the mean plus or minus half of it; for example, a mean of 350 gives 175 to 525.
     * The listeners keep min no greater than max by moving the other field whenever one crosses
     * it.
     */
    private static class ExtractReadsOptions extends Options {
        private IntegerOption maxOption;
        private IntegerOption minOption;

        private ExtractReadsOptions(int meanDistance) {
            beginAlignHorizontally("Extract reads with minimum distance", false);

            minOption = addIntegerOption("minDistance", "", meanDistance - meanDistance / 2);

            endAlignHorizontally();
            beginAlignHorizontally("                   maximum distance", false);

            maxOption = addIntegerOption("maxDistance", "", meanDistance + meanDistance / 2);

            endAlignHorizontally();

            minOption.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    if(minOption.getValue() > maxOption.getValue()) {
                        maxOption.setValue(minOption.getValue());
                    }
                }
            });

            maxOption.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    if(maxOption.getValue() < minOption.getValue()) {
                        minOption.setValue(maxOption.getValue());
                    }
                }
            });
        }
    }
}
