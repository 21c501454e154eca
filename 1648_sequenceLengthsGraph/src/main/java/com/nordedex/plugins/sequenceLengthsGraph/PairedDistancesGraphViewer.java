/*
 * Shows a bar graph of insert sizes for the mated reads in a contig alignment, and lets the user
 * extract the pairs whose size lies in a chosen range. The constructor accepts only contigs whose
 * mates-count field is a positive Integer. The panel from getComponent defers computeInsertSizes
 * until it is first painted. That method finds alignment coordinates from the reference sequence
 * or a consensus, sizes each correctly oriented pair once, and filters the histogram into the
 * fields the graph title reads. The Extract action starts disabled and is enabled only once a
 * non-empty graph exists, so extraction can rely on gapInformation and meanDistance having been
 * filled.
 */
package com.nordedex.plugins.sequenceLengthsGraph;

import com.nordedex.components.ContiguousBarGraphPanel;
import com.nordedex.components.InitializeOnFirstPaintComponent;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.SourceDocumentLinker;
import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.consensusSequence.ConsensusSequenceCalculator;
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
 * Displays a graph of the insert sizes of paired reads in a contig.
 *
 */
public class PairedDistancesGraphViewer extends DocumentViewer {
    /**
     * Histogram of kept pairs, insert size to pair count; the TreeMap keeps sizes in ascending
     * order for the bar graph. filterHistogram assigns it.
     */
    private TreeMap<Integer, Integer> insertSizes;
    /**
     * Pairs kept in the histogram; incorrectlyOrientedCount and distantCount hold the pairs left
     * out, and all three feed the graph title.
     */
    private int pairCount = 0;
    private int incorrectlyOrientedCount = 0;
    private int distantCount = 0;
    private final SequenceAlignmentDocument alignment;
    private InitializeOnFirstPaintComponent insertSizePanel;
    /**
     * Maps gapped alignment columns to ungapped positions on the contig or consensus.
     * computeInsertSizes builds it, and calculateInsertSize depends on it.
     */
    private SequenceGapInformation gapInformation;
    /**
     * Truncated integer mean of the kept insert sizes; it also seeds the extract dialog's default
     * range.
     */
    private int meanDistance;
    /**
     * Created by getActionProvider and enabled in createGraphComponent, which relies on the action
     * already existing when the graph is built.
     */
    private GeneiousAction extractAction;
    private AnnotatedPluginDocument annotatedDocument;

    /**
     * Constructs a new Graph Viewer for the given AnnotatedPluginDocument.
     *
     */
    public PairedDistancesGraphViewer(AnnotatedPluginDocument annotatedPluginDocument )throws DocumentOperationException.Canceled {
        annotatedDocument = annotatedPluginDocument;
        // A missing or non-Integer field fails the instanceof test, so the viewer is refused by
        // throwing Canceled, the same as a zero count or a non-contig.
        Object fieldValue = annotatedPluginDocument.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_MATES_COUNT);
        if(!(fieldValue instanceof Integer)){
            throw new DocumentOperationException.Canceled();
        }
        int numberMates = (Integer) fieldValue;
        if(numberMates <= 0){
            throw new DocumentOperationException.Canceled();
        }
        SequenceAlignmentDocument documentOrCrash = (SequenceAlignmentDocument) annotatedPluginDocument.getDocumentOrCrash();
        if(!documentOrCrash.isContig()){
            throw new DocumentOperationException.Canceled();
        }

        alignment = documentOrCrash;
    }

    // Adds the value to the count currently existing in the given map. The entry is created if it does not exist
    private static int addToCount(AbstractMap<Integer, Integer> map, int key, int addition) {
        // Returns the updated count so the caller can track the peak without a second lookup; for
        // example, two calls with key 250 and addition 1 on an empty map leave 250→2 and return 1,
        // then 2.
        Integer value = map.get(key);
        if(value == null) {
            value = 0;
        }
        int newValue = value + addition;
        map.put(key, newValue);
        return newValue;
    }

    private void computeInsertSizes(SequenceAlignmentDocument pairedAlignedReads, ProgressListener progress) throws DocumentOperationException {
        HashMap<Integer, Integer> insertSizesHistogram = new HashMap<Integer, Integer>();
        int sequencesToProcess = pairedAlignedReads.getNumberOfSequences();
        int contigIndex = pairedAlignedReads.getContigReferenceSequenceIndex();
        boolean hasContig = contigIndex >= 0;

        // The progress is split into two subtasks with a reference (gap info, pair scan) or three
        // without one (consensus, gap info, pair scan), matching the beginNextSubtask calls below.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, hasContig ? 2 : 3);

        if(hasContig) {
            SequenceDocument sequence = pairedAlignedReads.getSequence(contigIndex);
            gapInformation = new SequenceGapInformation(sequence.getCharSequence(), compositeProgress);
        } else {
            // With no reference sequence, the consensus of the reads supplies the coordinates used
            // to measure insert sizes.
            SequenceDocument consensus = ConsensusSequenceCalculator.calculateConsensus(pairedAlignedReads, new ConsensusOptions(pairedAlignedReads), compositeProgress);
            if(compositeProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            SequenceCharSequence consensusSequence = consensus.getCharSequence();
            compositeProgress.beginNextSubtask();
            gapInformation = new SequenceGapInformation(consensusSequence, compositeProgress);
        }

        boolean isCircular = pairedAlignedReads.getCircularLength() > 0;

        compositeProgress.beginNextSubtask();
        int minimumDistance = Integer.MAX_VALUE;
        int maximumDistance = Integer.MIN_VALUE;
        int maximumCount = 0;
        for(int i=0; i<sequencesToProcess; i++) {
            // setProgress returns true once the user cancels, which ends the computation with
            // Canceled.
            if(compositeProgress.setProgress(i, sequencesToProcess)) {
                throw new DocumentOperationException.Canceled();
            }
            SequenceCharSequence sequence1 = pairedAlignedReads.getSequence(i).getCharSequence();
            int mateIndex = pairedAlignedReads.getMateIndex(i);
            // Skips unmated reads and the higher-index read of each pair, so each pair is handled
            // once, from its lower index.
            if(mateIndex < 0 || mateIndex <= i) {
                continue;
            }
            SequenceCharSequence sequence2 = pairedAlignedReads.getSequence(mateIndex).getCharSequence();

            int distance1 = pairedAlignedReads.getMateExpectedDistance(i);
            int distance2 = pairedAlignedReads.getMateExpectedDistance(mateIndex);
            // Mates must have expected distances of opposite sign; equal signs, including both
            // zero, count as incorrectly oriented and stay out of the histogram.
            boolean reversed = Math.signum(distance1) == Math.signum(distance2);
            if(reversed) {
                incorrectlyOrientedCount++;
                continue;
            }

            int insertSize = calculateInsertSize(isCircular, sequence1, sequence2, distance1);
            int absoluteDistance = Math.abs(distance1);
            // Each pair widens a window of expected distance ± 125%, in integer arithmetic; e.g.
            // expected 400 gives margin 500 and window −100 to 900, merged with earlier pairs by
            // min and max.
            int margin = absoluteDistance * 5 / 4; // 125% of the expected distance
            minimumDistance = Math.min(absoluteDistance - margin, minimumDistance);
            maximumDistance = Math.max(absoluteDistance + margin, maximumDistance);

            int thisCount = addToCount(insertSizesHistogram, insertSize, 1);
            if(thisCount > maximumCount) {
                maximumCount = thisCount;
            }
        }

        // We also include any size which there are at least several reads for
        int massThreshold = Math.max(maximumCount / 100, 3); // 1% threshold

        // Stretches the window to take in every well-supported size beyond the expected range,
        // with 5 spare each side; e.g. size 1200 with 20 pairs and maximum 900 sets the maximum to
        // 1205. Whatever the HashMap order, every such size ends up inside.
        for (Map.Entry<Integer, Integer> entry : insertSizesHistogram.entrySet()) {
            if(entry.getValue() > massThreshold) {
                int value = entry.getKey();
                if(value < minimumDistance) {
                    minimumDistance = value - 5;
                }
                if(value > maximumDistance) {
                    maximumDistance = value + 5;
                }
            }
        }

        filterHistogram(insertSizesHistogram, minimumDistance, maximumDistance);
    }

    /**
     * Keeps sizes inside the inclusive window and moves the rest into distantCount, then sets
     * pairCount and the truncated mean; e.g. 300×2 and 301×1 give 901/3 = 300. With no pairs the
     * histogram is empty and the mean is 0.
     */
    private void filterHistogram(HashMap<Integer, Integer> insertSizeHistogram, int minimumDistance, int maximumDistance) {
        long totalDistance = 0;
        HashMap<Integer, Integer> filteredHistogram = new HashMap<Integer, Integer>();
        for (Map.Entry<Integer, Integer> entry : insertSizeHistogram.entrySet()) {
            int value = entry.getKey();
            int count = entry.getValue();
            if(value < minimumDistance || value > maximumDistance) {
                distantCount += count;
                continue;
            }

            filteredHistogram.put(value, count);
            pairCount += count;
            totalDistance += value * count;
        }
        insertSizes = new TreeMap<Integer, Integer>(filteredHistogram);
        meanDistance = pairCount > 0 ? (int)(totalDistance / pairCount) : 0;
    }

    /**
     * A positive distance1 marks sequence1 as the left read: the size runs from its first residue
     * column to the column after sequence2's last residue, converted to ungapped positions;
     * otherwise the roles swap. Mapping the start to the previous residue and the end to the next
     * one measures outward across reference gaps.
     */
    private int calculateInsertSize(boolean isCircular, SequenceCharSequence sequence1, SequenceCharSequence sequence2, int distance1) {
        int insertSize = distance1 > 0 ?
            gapInformation.getUngappedIndexOfThisOrNextResidue(sequence2.getTrailingGapsStartIndex()) - gapInformation.getUngappedIndexOfThisOrPreviousResidue(sequence1.getLeadingGapsLength()) :
            gapInformation.getUngappedIndexOfThisOrNextResidue(sequence1.getTrailingGapsStartIndex()) - gapInformation.getUngappedIndexOfThisOrPreviousResidue(sequence2.getLeadingGapsLength());
        // On a circular sequence, the size is replaced by size ± length when that is shorter in
        // absolute value; e.g. length 5000 turns −4700 into 300 and 4800 into −200.
        if(isCircular) {
            int length = gapInformation.getUngappedSequenceLength();

            int positive = insertSize + length;
            if(Math.abs(positive) < Math.abs(insertSize)) {
                insertSize = positive;
            }
            int negative = insertSize - length;
            if(Math.abs(negative) < Math.abs(insertSize)) {
                insertSize = negative;
            }
        }
        return insertSize;
    }

    public JPanel createInsertSizePanel() {
        // Heavy work is deferred until the panel is first painted. createGraphComponent reads the
        // fields that computeInsertSizes fills, so it depends on initialize having completed
        // first.
        insertSizePanel = new InitializeOnFirstPaintComponent("Calculating insert sizes") {
            public void initialize(ProgressListener listener) throws DocumentOperationException {
                computeInsertSizes(alignment, listener);
            }

            @Override
            public JComponent createComponent() {
                return createGraphComponent();
            }
        };

        return insertSizePanel;
    }

    private JComponent createGraphComponent() {
        String pairCountText = StringUtilities.commaFormat(pairCount);
        // Example title: "Insert sizes for 1,234 pairs with mean distance 350 (excluding 3
        // incorrectly orientated pairs and 12 distant pairs)"; " and " is added only when both
        // parts are non-empty.
        String graphTitle = "Insert sizes for " + pairCountText + " pairs with mean distance " + meanDistance;
        if(incorrectlyOrientedCount > 0 || distantCount > 0) {
            String incorrectlyOrientedDescription = describePairCount("incorrectly orientated", incorrectlyOrientedCount);
            String distantDescription = describePairCount("distant", distantCount);
            if(incorrectlyOrientedCount > 0 && distantCount > 0) {
                incorrectlyOrientedDescription += " and ";
            }
            graphTitle += " (excluding " + incorrectlyOrientedDescription + distantDescription + ")";
        }
        if(pairCount == 0) {
            // With no kept pairs only the title is shown and Extract stays disabled.
            return new GLabel(graphTitle);
        }
        ContiguousBarGraphPanel barGraphPanel = new ContiguousBarGraphPanel(insertSizes, graphTitle, "Insert size", "Number of pairs");
        barGraphPanel.barFillColor = new Color(0, 192, 0);
        barGraphPanel.barOutlineColor = new Color(0, 112, 0);
        // Enabling here ensures gapInformation and meanDistance exist before extraction can run.
        extractAction.setEnabled(true);
        return barGraphPanel;
    }

    private String describePairCount(String description, int count) {
        // An empty string for zero lets the caller join the two descriptions directly; count 1
        // gives "1 distant pair", and 1500 gives "1,500 distant pairs" with default-locale
        // grouping.
        if(count == 0) {
            return "";
        }
        return String.format("%,d %s pair%s", count, description, count > 1 ? "s" : "");
    }

    public NoLongerViewedListener getNoLongerViewedListener() {
        return new NoLongerViewedListener() {
            public void noLongerViewed(boolean temporary) {
                // A temporary loss of view keeps the computation running; only a permanent one
                // cancels the current panel's work.
                if(!temporary) {
                    insertSizePanel.cancel();
                }
            }
        };
    }

    public ActionProvider getActionProvider() {
        return new ActionProvider() {
            public List<GeneiousAction> getOtherActions() {
                // Each call replaces the field with a new action that starts disabled until a
                // graph with pairs is built.
                extractAction = new GeneiousAction("Extract",
                        "Extracts all reads with paired distance in a specified range",
                        IconUtilities.getIcons("extract16.png", "extract24.png", "extract32.png", "extract48.png", "extract64.png"))
                {
                    public void actionPerformed(ActionEvent e) {
                        showExtractDialog();
                    }
                };
                extractAction.setEnabled(false);
                return Arrays.asList(extractAction);
            }
        };
    }

    private void extractReads(ProgressListener progress, int minimumDistance, int maximumDistance) throws DocumentOperationException {
        // Progress is weighted 8:1:1 across scanning pairs, building the list and creating the
        // document.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, new double[] {8, 1, 1});
        SequenceListOnDisk.Builder builder = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
        int contigIndex = alignment.getContigReferenceSequenceIndex();
        int sequences = alignment.getNumberOfSequences();
        boolean isCircular = alignment.getCircularLength() > 0;
        for(int i=0; i<sequences; i++) {
            if(compositeProgress.setProgress(i, sequences)) {
                throw new DocumentOperationException.Canceled();
            }

            // The reference sequence itself is never extracted.
            if(i == contigIndex) {
                continue; // Always skip Contig
            }
            SequenceDocument sequence1 = alignment.getSequence(i);
            SequenceCharSequence sequence1Chars = sequence1.getCharSequence();
            int mateIndex = alignment.getMateIndex(i);
            // Applies the same pair rules as computeInsertSizes (lower index only, opposite-sign
            // distances) so extraction matches what the graph counted.
            if(mateIndex < 0 || mateIndex <= i) {
                continue;
            }
            SequenceDocument sequence2 = alignment.getSequence(mateIndex);
            SequenceCharSequence sequence2Chars = sequence2.getCharSequence();

            int distance1 = alignment.getMateExpectedDistance(i);
            int distance2 = alignment.getMateExpectedDistance(mateIndex);
            boolean reversed = Math.signum(distance1) == Math.signum(distance2);
            if(reversed) {
                continue;
            }

            int insertSize = calculateInsertSize(isCircular, sequence1Chars, sequence2Chars, distance1);
            // Bounds are exclusive here, unlike the inclusive histogram filter; with range 175 to
            // 525, a size of exactly 175 is left out.
            if(insertSize > minimumDistance && insertSize < maximumDistance) {
                // Both mates are stored without gaps, together with their expected distances, so
                // the new list keeps the pairing.
                builder.addSequenceWithMate(SequenceExtractionUtilities.removeGaps(sequence1, false), SequenceExtractionUtilities.removeGaps(sequence2, false),
                        distance1, distance2, ProgressListener.EMPTY);
            }
        }
        // An empty result is reported as an error instead of creating an empty document.
        if(builder.getNumberOfSequences() == 0) {
            throw new DocumentOperationException("No reads fount in range " + minimumDistance + " to " + maximumDistance);
        }
        compositeProgress.beginNextSubtask();
        DefaultSequenceListDocument sequenceList = builder.toSequenceListDocument(compositeProgress);
        compositeProgress.beginNextSubtask();
        AnnotatedPluginDocument newDocument = DocumentUtilities.createAnnotatedPluginDocument(sequenceList, compositeProgress);
        // The new document is linked to its source contig and then added to the generated
        // documents.
        SourceDocumentLinker.linkToSource(annotatedDocument, newDocument);
        DocumentUtilities.addGeneratedDocument(newDocument, true);
    }

    private void showExtractDialog() {
        // Defaults come from meanDistance; returning early when the dialog is dismissed means no
        // thread is started.
        final ExtractReadsOptions options = new ExtractReadsOptions(meanDistance);
        if(!Dialogs.showOptionsDialog(options, "Extract Reads", true)) {
            return;
        }
        final ProgressFrame progress = new ProgressFrame("Extracting Reads", "");
        // Extraction runs on its own thread so the dialog closes at once. Errors are reported
        // unless the user canceled, and the finally block completes the progress frame on every
        // path.
        new Thread(new Runnable() {
            public void run() {
                try {
                    extractReads(progress, options.minDistanceOption.getValue(), options.maxDistanceOption.getValue());
                } catch (DocumentOperationException e) {
                    if(!progress.isCanceled()) {
                        ErrorUtilities.reportError(e);
                    }
                } finally {
                    progress.setComplete();
                }
            }
        }, "ExtractingPairedDistanceMatchingReads").start();
    }

    public JComponent getComponent() {
        return createInsertSizePanel();
    }

    /**
     * Default range is the mean ± half; e.g. a mean of 350 gives 175 to 525.
     */
    private static class ExtractReadsOptions extends Options {
        private IntegerOption maxDistanceOption;
        private IntegerOption minDistanceOption;

        private ExtractReadsOptions(int meanDistance) {
            beginAlignHorizontally("Extract reads with minimum distance", false);
            minDistanceOption = addIntegerOption("minDistance", "", meanDistance - meanDistance / 2);
            endAlignHorizontally();
            // Leading spaces pad this label so the second row lines up under the first.
            beginAlignHorizontally("                   maximum distance", false);
            maxDistanceOption = addIntegerOption("maxDistance", "", meanDistance + meanDistance / 2);
            endAlignHorizontally();
            // These two listeners keep min ≤ max: raising min past max pulls max up, and lowering
            // max below min pulls min down.
            minDistanceOption.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    if(minDistanceOption.getValue() > maxDistanceOption.getValue()) {
                        maxDistanceOption.setValue(minDistanceOption.getValue());
                    }
                }
            });
            maxDistanceOption.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    if(maxDistanceOption.getValue() < minDistanceOption.getValue()) {
                        minDistanceOption.setValue(maxDistanceOption.getValue());
                    }
                }
            });
        }
    }
}
