/*
 * Classifies editing outcomes in a set of nucleotide reads by aligning each read to one reference
 * sequence and tallying the distinct alignments. Reads are BLASTed against the reference twice.
 * The first pass finds the reference range bracketed by read starts and ends at a 99% threshold.
 * The second pass groups reads by their exact upper-cased aligned reference and read rows and sums
 * per-base qualities. A region of interest is then fixed (the whole covered range, a user
 * selection, a window around an inferred cut site, or a named annotation); groups are cut to it,
 * sorted by read count, and optionally merged into much larger groups when a binomial score
 * reaches the user's confidence. The result is a contig alignment with the padded reference as row
 * 0, one annotated row per group above the frequency threshold, and a note tallying frame shift,
 * in-frame stop codon, protein, silent and no-variant reads.
 */
package com.nordedex.plugins.mutationFinder;

import com.nordedex.blast.BlastParameters;
import com.nordedex.blast.Counter;
import com.nordedex.blast.GeneiousBlast;
import com.nordedex.geneious.common.alignment.AlignmentPadder;
import com.nordedex.geneious.common.alignment.GappedAlignment;
import com.nordedex.geneious.common.timing.TimingUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.SequenceGapInformation;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.MultiThreadedProcessingSystem;
import com.nordedex.geneious.publicapi.utilities.MultiThreadedTask;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.BinomialDistribution;
import com.nordedex.utilities.GeneticCodeOption;
import com.nordedex.utilities.NoteUtilities;
import com.google.common.math.LongMath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import jebl.evolution.align.scores.NucleotideScores;
import jebl.evolution.sequences.GeneticCode;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Overview of how it works:
 * <ul>
 *     <li>Align all reads back to the input reference sequence using BLAST</li>
 *     <li>Group reads by alignments</li>
 *     <li>Sort groups from most reads to least</li>
 *     <li>Merge groups where applicable (this will depend on the confidence supplied by the user)</li>
 *     <li>Display a description for each group</li>
 *     <li>Produce an alignment of these groups with one entry for each group</li>
 * </ul>
 * Grouping reads with identical alignments is fast.
 * <p/>To merge a smaller group into a larger one:
 * <ol>
 *     <li>The larger group needs at least 5 times as many reads as the smaller group</li>
 *     <li>The groups may not differ by indels</li>
 *     <li>At each differing position, the quality total of the larger group must be at least 5 times
 *     that of the smaller group</li>
 * </ol>
 */

public class EvaluateCrisprResults extends DocumentOperation {
    /**
     * Public default read count; in the code shown its only use is as the lower bound folded into
     * the BLAST word size below.
     */
    public static final int defaultMinReads = 10;
    /**
     * BLAST word length for the reference database: max(10, 10) gives 10, so a read needs an exact
     * run at least this long against the reference before BLAST can seed a hit.
     */
    private static final int blastWordSize = Math.max(10, defaultMinReads);
    public static final int defaultMinMatches = 2;
    /**
     * Quality given to every base of a read that has no quality graph (see getReadQualities); on
     * the Phred scale 20 means a 1% error chance, which is the 99% confidence quoted in the label
     * below.
     */
    private static final int defaultMinQuality = 20;
    public static final String defaultConfidenceLabel = defaultMinQuality + " (99% confidence)";
    public static final String frameShiftLabel = "Frame shift";
    public static final String inFrameStopCodonLabel = "In frame stop codon";
    public static final String inFrameSilentVariantLabel = "In frame silent variant";
    public static final String inFrameProteinVariantLabel = "In frame protein variant";
    public static final String noNucleotideVariantLabel = "No nucleotide variant";
    public static final int maxPercent = 100;
    /**
     * 99: the percentage of mapped reads used as the start and end threshold in
     * findReferenceCoverage, and the figure quoted in its error message.
     */
    public static final int confidencePercent = maxPercent-1;
    public static final int codonLength = 3*2;
    /**
     * codonLength/2 gives 3; used to convert the reading frame of the whole reference into the
     * frame counted from the region's first base.
     */
    public static final int codonSize = codonLength/2;
    public static final int minTrimLength = 4;
    public static final int minOverlapMargin = 5;

    /**
     * Places the operation in the AnnotateAndPredict main menu with its icon set, marks it Pro
     * only and keeps it out of popup menus.
     */
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Analyze CRISPR Editing Results...", getHelp(), IconUtilities.getIcons( "crispr16.png", "crispr24.png", "crispr32.png", "crispr48.png", "crispr64.png"))
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict, 0.03401)
                .setProOnly(true)
                .setInPopupMenu(false);
    }

    public String getHelp() {
        return EvaluateCrisprResultsOptions.getToolDescription();
    }

    /**
     * Accepts any selection of one or more nucleotide sequences; whether it contains a sequence
     * list and at most one standalone reference is checked later, in getOptions and
     * performOperation.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE),
        };
    }

    @Override
    public Options getGeneralOptions() {
        return new EvaluateCrisprResultsOptions(false, null, true, false);
    }

    /**
     * Always throws; every selection check uses it so all of them report the same help text.
     */
    private void throwInvalidSelection() throws DocumentOperationException {
        throw new DocumentOperationException("<html>This cannot be performed on the selected documents. You must select one or more nucleotide sequence lists. " +
                "You can also either select a nucleotide sequence to use as a reference sequence too or select the reference sequence from the options shown." +
                "<br><br><b>Help:</b><br><br>"+ getHelp() + "</html>");
    }

    /**
     * Builds the options for the current selection. At least one sequence list is required. The
     * only selected nucleotide-sequence document, if there is one, is offered as the reference,
     * and the first flag tells the options whether the user's residue selection lies on that
     * reference.
     */
    public Options getOptions(SequenceSelection selection, AnnotatedPluginDocument... documents) throws DocumentOperationException {
        List<AnnotatedPluginDocument> seqLists = filterSequenceLists(documents);

        if(seqLists.isEmpty()) {
            throwInvalidSelection();
        }

        List<AnnotatedPluginDocument> documentList = Arrays.asList(documents);
        AnnotatedPluginDocument referenceDoc = findNucleotideDocument(documents);
        Interval selectedInterval = getSelectedInterval(selection, documentList, referenceDoc);
        // The last flag is true if any selected document's first nucleotide sequence carries
        // chromatogram positions.
        return new EvaluateCrisprResultsOptions(selectedInterval != null, referenceDoc, false, hasChromatogramDocuments(documentList));
    }

    /**
     * Returns on the first document whose first nucleotide sequence has chromatogram positions;
     * each document is read on its own, and only the first sequence it yields is examined.
     */
    private static boolean hasChromatogramDocuments(List<AnnotatedPluginDocument> documentList) throws DocumentOperationException {
        for (AnnotatedPluginDocument document : documentList) {
            List<SequenceDocument> oneSequence = SequenceUtilities.getSequences(Collections.singletonList(document), SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
            if (!oneSequence.isEmpty() && hasChromatogramPositions(oneSequence.get(0))) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasChromatogramPositions(SequenceDocument sequenceDocument) {
        // Only graph sequence documents can have chromatogram positions; any other type counts as
        // having none.
        return sequenceDocument instanceof NucleotideGraphSequenceDocument ? ((NucleotideGraphSequenceDocument) sequenceDocument).hasChromatogramPositionsForResidues() : false;
    }

    /**
     * Runs the analysis. Unlike getOptions, this takes the reference from the chosen options, so
     * the selection interval is recomputed against it. Paired reads are refused before any
     * alignment work starts, and a run taking longer than 1000 ms is logged.
     */
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progress, Options options, SequenceSelection selection) throws DocumentOperationException {
        EvaluateCrisprResultsOptions ko = (EvaluateCrisprResultsOptions) options;
        List<AnnotatedPluginDocument> documentList = Arrays.asList(annotatedDocuments);

        AnnotatedPluginDocument referenceDoc = ko.getReferenceSequence();
        Interval selectedInterval = getSelectedInterval(selection, documentList, referenceDoc);

        List<AnnotatedPluginDocument> seqLists = filterSequenceLists(annotatedDocuments);

        // throwInvalidSelection never returns, so nothing below runs with no sequence lists or a
        // null reference.
        if(seqLists.isEmpty() || referenceDoc == null) {
            throwInvalidSelection();
        }

        checkNoPairedReads(seqLists);

        VariantAnalysis analysis = new VariantAnalysis(ko, referenceDoc, seqLists, selectedInterval);
        long start = TimingUtilities.now();
        AnnotatedPluginDocument result = analysis.createResultDocument(progress);
        TimingUtilities.logIfSlow(start, 1000,  "EvaluateCrisprResults.run");
        return Collections.singletonList(result);
    }

    private List<AnnotatedPluginDocument> filterSequenceLists(AnnotatedPluginDocument[] annotatedDocuments) {
        // Keeps documents whose class is a sequence list, in selection order; standalone sequences
        // are dropped.
        return Arrays.stream(annotatedDocuments).filter(doc -> SequenceListDocument.class.isAssignableFrom(doc.getDocumentClass())).collect(Collectors.toList());
    }

    private void checkNoPairedReads(List<AnnotatedPluginDocument> seqLists) throws DocumentOperationException {
        for (AnnotatedPluginDocument seqList : seqLists) {
            // The field may be absent or hold a non-Integer; only a positive Integer count of
            // reads with mates stops the run.
            Object pairedReadCount = seqList.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_MATES_COUNT);
            if (pairedReadCount instanceof Integer && (Integer)pairedReadCount > 0) {
                throw new DocumentOperationException("Paired reads must be merged (e.g. using 'Merge Paired Reads...' from the 'Sequence' menu) prior to running this operation.");
            }
        }
    }

    /**
     * Selection must be on a sequence document that is in the selected list. If it spans multiple sequences only those
     * on the reference sequence's document are used
     */
    private Interval getSelectedInterval(SequenceSelection selection, List<AnnotatedPluginDocument> documentList, AnnotatedPluginDocument referenceDoc) {
        // Returns null when there is no selection, no reference, or the reference is not among the
        // selected documents (it can come from the options instead); otherwise it returns the
        // union of the selected pieces on that document.
        if(selection == null || referenceDoc == null) {
            return null;
        }
        List<SequenceSelection.SelectionInterval> intervals = selection.getIntervals(true);
        int index = documentList.indexOf(referenceDoc);
        if(index < 0) {
            return null;
        }
        Interval result = null;
        for(SequenceSelection.SelectionInterval interval : intervals) {
            // Maps each selected piece back to the selected document holding it; pieces on any
            // other document are ignored.
            int documentIndex = interval.getSequenceIndex().getContainingDocumentIndex(documentList);
            if(documentIndex == index) {
                Interval newInterval = interval.getResidueInterval();
                if(result == null) {
                    result = newInterval;
                } else {
                    // Pieces are joined into one span that includes any gap between them, e.g.
                    // [10,20) and [30,40) give [10,40).
                    result = new Interval(Math.min(newInterval.getMin(), result.getMin()), Math.max(newInterval.getMaxExclusive(), result.getMaxExclusive()));
                }
            }
        }
        return result;
    }

    /**
     * Carries one run's options, reference document, read lists and selected interval;
     * createResultDocument drives the whole pipeline, and the other methods are its steps.
     */
    private static class VariantAnalysis {

        private EvaluateCrisprResultsOptions options;
        private AnnotatedPluginDocument document;
        private List<AnnotatedPluginDocument> documents;
        private Interval selection;

        public VariantAnalysis(EvaluateCrisprResultsOptions options, AnnotatedPluginDocument document, List<AnnotatedPluginDocument> documents, Interval selection) {
            this.options = options;
            this.document = document;
            this.documents = documents;
            this.selection = selection;
        }

        /**
         * First alignment pass. Each read's trimmed aligned range on the reference adds one to
         * startCount at its first base and one to endCount at its last. Afterwards, start is the
         * highest index with at least threshold read starts at or to its right. end is the lowest
         * index with at least threshold read ends at or to its left.
         */
        private Interval findReferenceCoverage(GeneiousBlast blast, GeneiousBlast.SearchSettings settings, List<? extends SequenceDocument> sequences, ProgressListener progressListener) throws DocumentOperationException {
            int sequenceLen = blast.getSubjectSequenceLength(0);
            int[] startCount = new int[sequenceLen];
            int[] endCount = new int[sequenceLen];
            Object startsAndEndsLock = new Object();
            AtomicInteger mappedReads = new AtomicInteger();

            // Reads are aligned on worker threads; the two count arrays and mappedReads are
            // shared, so every update happens under startsAndEndsLock.
            MultiThreadedProcessingSystem<SequenceDocument> system = new MultiThreadedProcessingSystem<SequenceDocument>("CrisprVariants.1", 100, 10, MultiThreadedTask.getNumberOfProcessorsSlightlyReducedIfLotsOfProcessors()) {
                @Override
                public void process(SequenceDocument input) throws DocumentOperationException {
                    alignRead(input);
                }

                public void alignRead(SequenceDocument input) throws DocumentOperationException {
                    // Soft-trimmed ends are cut off, so only untrimmed bases take part in the
                    // alignment.
                    SequenceDocument hardTrimmed = SequenceExtractionUtilities.getTruncatedSequenceByHardTrimmingSoftTrimmedRegions(input);
                    SequenceCharSequence sequenceCharSequence = hardTrimmed.getCharSequence();
                    // Each read gets its own copy of the shared settings rather than using the one
                    // instance on every thread.
                    GeneiousBlast.SearchSettings blastSettings = new GeneiousBlast.SearchSettings(settings);
                    GeneiousBlast.Hit hit = blast.findBestHit(sequenceCharSequence, blastSettings);
                    if(hit == null) {
                        return;
                    }
                    int subjectIndex = hit.subjectIndex;
                    List<CharSequence> utilities = hit.getAlignedSequences(true, sequenceCharSequence, blast.getSubjectSequence(subjectIndex), true, true);
                    CharSequence alignedQuerySequence = utilities.get(0);
                    CharSequence alignedSubjectSequence = utilities.get(1);
                    // Arguments go in read-row, reference-row order. getAlignedRange counts its
                    // slack on the non-gap characters of the second argument, so the slack is in
                    // reference bases and can offset hit.subjectStart.
                    Interval alignedRangeOfRef = getAlignedRange(alignedQuerySequence, alignedSubjectSequence, hit);
                    synchronized(startsAndEndsLock) {
                        // A read whose ends never settle on matching bases has no range: it still
                        // counts as mapped for the threshold but adds no start or end.
                        if (alignedRangeOfRef != null) {
                            startCount[alignedRangeOfRef.getMin()]++;
                            endCount[alignedRangeOfRef.getMaxInclusive()]++;
                        }
                        mappedReads.incrementAndGet();
                    }
                }
            };

            for (int i = 0; i < sequences.size(); i++) {
                // Every 100 reads handed to the pool, progress is reported against the number
                // queued so far, and a cancel request aborts the pass.
                if (i > 0 && i % 100 == 0) {
                    if (progressListener.setProgress(i, sequences.size())) {
                        throw new DocumentOperationException.Canceled();
                    }
                    progressListener.setMessage("Step 1: Aligned "+ StringUtilities.commaFormat(i) + " of " + StringUtilities.commaFormat(sequences.size()) + " reads");
                }
                system.add(sequences.get(i));
            }
            // Counts are read only after every queued read has finished.
            system.waitForCompletion();
            if(mappedReads.get() == 0) {
                throw new DocumentOperationException("No reads mapped to reference sequence. Are you sure you selected the correct data?");
            }
            // Integer arithmetic: e.g. 250 mapped reads give 250*99/100 = 247, while a single
            // mapped read gives 0, which is raised to 1.
            int threshold = mappedReads.get()*(confidencePercent)/100;
            if(threshold < 1) {
                threshold = 1;
            }
            int endTotal = 0;
            int end = 0;
            // Scans ends from left to right. If fewer than threshold reads have a range, this loop
            // runs out and end is the last index; the loop below likewise leaves start at 0.
            for(int i=0; i < sequenceLen; i++) {
                endTotal += endCount[i];
                end = i;
                if(endTotal >= threshold) {
                    break;
                }
            }
            int start = sequenceLen;
            int startTotal = 0;
            for(int i= sequenceLen -1; i >= 0; i--) {
                startTotal += startCount[i];
                start = i;
                if(startTotal >= threshold) {
                    break;
                }
            }
            // end is inclusive, hence the +1; e.g. start 40 and end 60 give 21 bp, the shortest
            // length accepted.
            int refRangeLength = end-start + 1;
            int minRefRangeLength = 21;
            if(refRangeLength < minRefRangeLength) {
                throw new DocumentOperationException("There is insufficient overlap in the reference sequence where reads align. " +
                        "At least "+(confidencePercent)+"% of mapped reads must overlap in a region of at least " +minRefRangeLength+" bp around the cut site. " +
                        "Found overlap of "+refRangeLength+" bp from position " +(start +1)+" to " +(end+1)+" in reference sequence. " +
                        "Maybe there are multiple genes in the reference?");
            }
            // Returned half-open, with the end exclusive.
            return new Interval(start, end +1);
        }

        /**
         * Result of the second pass: groups keyed by identical aligned reference and read rows,
         * split by whether both ends of the alignment matched the covered range. LinkedHashMap
         * keeps first-seen order, which follows thread timing, so callers sort before output.
         * totalReads counts reads with a BLAST hit, and matchedReads counts those that went into
         * matchedGroups.
         */
        private static class ReadCollection {
            Map<SequencePair, ReadGroup> matchedGroups = new LinkedHashMap<>();
            Map<SequencePair, ReadGroup> unmatchedGroups = new LinkedHashMap<>();
            int totalReads = 0;
            int matchedReads = 0;

            /**
             * Returns a fresh list with matched groups first, so callers may sort or extend it.
             */
            public List<ReadGroup> getGroups(boolean includeUnmatched) {
                List<ReadGroup> list = new ArrayList<>(matchedGroups.values());
                if(includeUnmatched) {
                    list.addAll(unmatchedGroups.values());
                }
                return list;
            }
        }

        public AnnotatedPluginDocument createResultDocument(ProgressListener progressListener) throws DocumentOperationException {
            // Progress is split 40/40/10/10 across the coverage pass, the grouping pass, choosing
            // the region, and the rest (trimming, collapsing and building the alignment).
            CompositeProgressListener progress = new CompositeProgressListener(progressListener, new double[]{40, 40, 10, 10});
            NucleotideSequenceDocument referenceDoc = (NucleotideSequenceDocument)document.getDocument();
            int frame = options.computeReadingFrame(referenceDoc);
            // The annotation interval is looked up only in annotated-region mode. A missing,
            // duplicated or multi-interval annotation stops the run here, before any alignment.
            Interval annotationRange = options.isAnnotatedRegion() ? getAnnotationInterval(referenceDoc, options.getAnnotationName()) : null;
            GeneticCode geneticCode = GeneticCodeOption.getGeneticCode(referenceDoc);

            // May show a blocking continue/cancel dialog, so it runs before the slow alignment
            // passes.
            checkReferenceStopCodon(referenceDoc, frame, geneticCode);

            String documentsDescription = documents.size() == 1 ? documents.get(0).getName() : documents.size() + " documents";
            String baseResultName = "CRISPR Variants";
            String prefix = baseResultName + " for ";
            String resultName = prefix + documentsDescription;

            // One database holding only the reference is built and shared by both passes; that is
            // why findReferenceCoverage reads the length of subject 0.
            GeneiousBlast blast = buildReferenceBlast(referenceDoc);
            GeneiousBlast.SearchSettings settings = createBlastSettings();
            // Every nucleotide sequence in every selected list; this total is later reported in
            // the note as the number of reads.
            List<SequenceDocument> sequences = SequenceUtilities.getSequences(documents, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);

            long start = TimingUtilities.now();
            // Pass 1: the covered range of the reference, at least 21 bp long or an exception is
            // thrown.
            Interval fullReferenceRangeCovered = findReferenceCoverage(blast, settings, sequences, progress);
            TimingUtilities.logIfSlow(start, 1000,  "EvaluateCrisprResults.getRangeOfRefSeqCovered");
            progress.beginNextSubtask();

            start = TimingUtilities.now();
            // Pass 2 re-aligns the same reads and groups them, judging each read's ends against
            // the range from pass 1.
            ReadCollection readCollection = mapReads(progress, blast, settings, sequences, fullReferenceRangeCovered);
            TimingUtilities.logIfSlow(start,  1000,  "EvaluateCrisprResults.mapAndCollateReads");
            progress.beginNextSubtask();
            // The region is chosen from all groups, unmatched ones included; the fourth argument
            // is the annotation interval, which is null outside annotated-region mode.
            Interval selectedRange = resolveRegion(progress, fullReferenceRangeCovered, readCollection.getGroups(true), annotationRange);
            progress.beginNextSubtask();

            List<ReadGroup> groupsList = readCollection.getGroups(false);
            List<ReadGroup> groupsListCopy = new ArrayList<>(groupsList);
            // Groups whose ends did not match the covered range are still kept when they align
            // cleanly across both edges of the chosen region.
            for (ReadGroup group : readCollection.unmatchedGroups.values()) {
                if(coversStartOfRegion(group, fullReferenceRangeCovered.getMin(), selectedRange.getMin()) &&
                        coversEndOfRegion(group, fullReferenceRangeCovered.getMaxExclusive(), selectedRange.getMaxExclusive())) {
                    groupsListCopy.add(group);
                }
            }

            if (groupsListCopy.isEmpty()) {
                String errorMessage = "No reads aligned sufficiently well to the region of interest " + formatRange(selectedRange)
                        + ".\n\n" + EvaluateCrisprResultsOptions.getTrimmingHelp(false);

                throw new DocumentOperationException(errorMessage);
            }
            // Cuts every group down to the region and merges groups that become identical. The
            // sort then puts the largest first, the order collapseSimilarGroups works through.
            List<ReadGroup> groupedReads = groupReadsByRegion(groupsListCopy, selectedRange);
            sortReadGroups(groupedReads);
            List<ReadGroup> groups;
            if (options.isCollapseReads()) {
                progress.setMessage("Collapsing read errors");
                // Collapsing gets 80% of this step and building the alignment the other 20%;
                // progress is switched to subProgress so buildAlignment reports into its second
                // part.
                double[] progressSubtaskLengths = new double[]{80, 20};
                CompositeProgressListener subProgress = new CompositeProgressListener(progress, progressSubtaskLengths);
                groups = collapseSimilarGroups(groupedReads, options.getCollapseReadsConfidence(), subProgress, options.isFlagReadsInsteadOfCollapsing());
                subProgress.beginNextSubtask();
                progress.setMessage("");
                progress = subProgress; // Progress for rest of operation
            } else {
                groups = groupedReads;
            }
            progress.setMessage("Creating alignment of results");
            // True when the region stops short of the covered range on that side;
            // buildVariantAnnotation then reports deletions touching that edge instead of dropping
            // them.
            boolean trimmedStart = selectedRange.getMin() > fullReferenceRangeCovered.getMin();
            boolean trimmedEnd = selectedRange.getMaxExclusive() < fullReferenceRangeCovered.getMaxExclusive();
            // Shifts the frame so it counts from the region's first base. E.g. frame 1 and region
            // start 7 give (1+3-7%3)%3 = 0, since base 7 starts a codon in frame 1 (codons at 1,
            // 4, 7).
            VariantSummary result = buildAlignment(referenceDoc, geneticCode, (frame+codonSize-selectedRange.getMin()%codonSize)%codonSize, groups, selectedRange, options.getMinVariantFrequency(), document, trimmedStart, trimmedEnd, progress);
            AnnotatedPluginDocument resultDocument = DocumentUtilities.createAnnotatedPluginDocument(result.alignment);
            // Alignment rows minus the reference row give the number of variants shown.
            // sequences.size() is every input read, readCollection.totalReads counts those with a
            // hit, and matchedReads counts those with matching ends.
            NoteUtilities.setOperationOutputNote(resultDocument, buildSummaryNote(result, result.alignment.getNumberOfSequences() - 1, sequences.size(), groups.size(), options, groupedReads.size(), readCollection.totalReads, readCollection.matchedReads, fullReferenceRangeCovered));
            // The description field carries the headline figures: the no-variant percentage
            // followed by the knock-out text.
            resultDocument.setFieldValue(DocumentField.DESCRIPTION_FIELD, describeNoVariant(result));
            resultDocument.setName(document.getName() + " " + resultName);
            return resultDocument;
        }

        /**
         * True when some 10-column window between the covered start and the region start has
         * enough matching columns. Windows lying wholly before the region allow two mismatches. A
         * window reaching k columns into the region needs 8+min(k,2) matches; e.g. i =
         * startOfRegion-9 overlaps by one column and needs 9.
         */
        private boolean coversStartOfRegion(ReadGroup group, int startOfRef, int startOfRegion) {
            SequencePair key = group.key;
            int windowSize = 10;
            // Slide a window from the start of the reference to the start of the region looking for enough matching bases
            for(int i=startOfRef; i <= startOfRegion; i++) {
                int matches = countMatchesInWindow(key.referenceSequence, key.readSequence, i, 1, windowSize);
                int requiredMatches = windowSize - Math.max(0, 2- Math.max(0, i +windowSize -startOfRegion));
                if(matches >= requiredMatches) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Mirror of coversStartOfRegion. It slides from the window ending at the region end, which
         * needs all 10 columns matching, out to the last window inside the covered range. A window
         * starting at endOfRegion-1 overlaps the region by one column and needs 9 matches, and
         * windows at or past the region end need 8.
         */
        private boolean coversEndOfRegion(ReadGroup group, int endOfRef, int endOfRegion) {
            SequencePair key = group.key;
            int windowSize = 10;
            // Slide a window from the end of the region to the end of the reference looking for enough matching bases
            for(int i=endOfRegion- windowSize; i <= endOfRef- windowSize; i++) {
                int matches = countMatchesInWindow(key.referenceSequence, key.readSequence, i, 1, windowSize);
                int requiredMatches = windowSize - Math.max(0, 2- Math.max(0, endOfRegion-i));
                if(matches >= requiredMatches) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Picks the region of interest from the one mode set in the options. The fourth argument
         * is the annotation interval from createResultDocument, while the user selection comes
         * from the selection field. Selected and annotated ranges must lie wholly inside the
         * covered range.
         */
        private Interval resolveRegion(ProgressListener progress, Interval fullReferenceRangeCovered, List<ReadGroup> groupsListCopy, Interval selectedRange) throws DocumentOperationException {
            Interval regionOfInterest;
            if(options.isEntireRefSeq()) {
                regionOfInterest = fullReferenceRangeCovered;
            } else if(options.isSelectedRegion()) {
                // Selected-region mode without a selection interval is treated as an illegal
                // state, not as a user error.
                if(selection == null) {
                    throw new IllegalStateException("No selection");
                }
                if(!fullReferenceRangeCovered.contains(selection)) {
                    throw new DocumentOperationException("The selected range (" + formatRange(selection) + ") is not completely covered by sequence reads. " +
                            "Range covered=" + formatRange(fullReferenceRangeCovered));
                }
                regionOfInterest = selection;
            } else if(options.isCutSiteWindow()) {
                int size = options.getRegionOfInterestSize();
                progress.setMessage("Identifying cut site");
                // Cut-site mode: the search stops merging candidate ranges past these lengths;
                // e.g. size 50 gives 2*50/6 = 16 and 2*50*3/4 = 75. The range found is then
                // widened around its centre.
                Interval interval = findCutSiteRegion(groupsListCopy, fullReferenceRangeCovered, 2 * size / 6, 2 * size * 3 / 4, progress);
                progress.setMessage("");
                regionOfInterest = expandCutSiteRange(interval, size, fullReferenceRangeCovered);
            } else if(options.isAnnotatedRegion()) {
                if(selectedRange == null) {
                    throw new IllegalStateException();
                }
                if(!fullReferenceRangeCovered.contains(selectedRange)) {
                    throw new DocumentOperationException("The annotated range (" + formatRange(selectedRange) + ") is not completely covered by sequence reads. " +
                            "Range covered=" + formatRange(fullReferenceRangeCovered));
                }
                regionOfInterest = selectedRange;
            } else {
                throw new IllegalStateException();
            }
            return regionOfInterest;
        }

        /**
         * Resolves the annotated region. It needs exactly one sequence or track annotation with
         * that name, matched in any case, and that annotation must have a single interval;
         * anything else is a user-facing error.
         */
        private static Interval getAnnotationInterval(SequenceDocument referenceDoc, String annotationName) throws DocumentOperationException {
            List<SequenceAnnotation> annotations = findAnnotationsNamed(referenceDoc, annotationName);
            if(annotations.isEmpty()) {
                throw new DocumentOperationException("Can't find any annotations named '"+annotationName+"' on reference sequence");
            }
            if(annotations.size() > 1) {
                throw new DocumentOperationException("Found multiple annotations named '"+annotationName+"' on reference sequence");
            }
            SequenceAnnotation annotation = annotations.get(0);
            if(annotation.getNumberOfIntervals() != 1) {
                throw new DocumentOperationException("Annotation named '"+annotationName+"' on reference sequence has multiple intervals. Only a single interval annotation is supported");
            }
            return annotation.getInterval().asInterval();
        }

        private static List<SequenceAnnotation> findAnnotationsNamed(SequenceDocument referenceDoc, String annotationName) {
            List<SequenceAnnotation> result = new ArrayList<>();
            List<SequenceAnnotation> sequenceAndTrackAnnotations = SequenceUtilities.getSequenceAndTrackAnnotations(referenceDoc);
            for (SequenceAnnotation sequenceAndTrackAnnotation : sequenceAndTrackAnnotations) {
                if(sequenceAndTrackAnnotation.getName().equalsIgnoreCase(annotationName)) {
                    result.add(sequenceAndTrackAnnotation);
                }
            }
            return result;
        }

        /**
         * Second pass, run on worker threads. Each read with a BLAST hit is keyed by its aligned
         * reference and read rows and added, with its per-base qualities, to a matched or an
         * unmatched group. All shared counts and maps are updated while holding the results lock.
         */
        private ReadCollection mapReads(ProgressListener progress, GeneiousBlast blast, GeneiousBlast.SearchSettings settings, List<? extends SequenceDocument> sequences, Interval fullReferenceRangeCovered) throws DocumentOperationException {
            ReadCollection results = new ReadCollection();
            MultiThreadedProcessingSystem<SequenceDocument> system = new MultiThreadedProcessingSystem<SequenceDocument>("CrisprVariants.2", 100, 10, MultiThreadedTask.getNumberOfProcessorsSlightlyReducedIfLotsOfProcessors()) {
                @Override
                public void process(SequenceDocument input) throws DocumentOperationException {
                    alignRead(input);
                }

                public void alignRead(SequenceDocument input) throws DocumentOperationException {
                    SequenceDocument hardTrimmed = SequenceExtractionUtilities.getTruncatedSequenceByHardTrimmingSoftTrimmedRegions(input);
                    SequenceCharSequence sequenceCharSequence = hardTrimmed.getCharSequence();
                    GeneiousBlast.SearchSettings blastSettings = new GeneiousBlast.SearchSettings(settings);
                    GeneiousBlast.Hit hit = blast.findBestHit(sequenceCharSequence, blastSettings);
                    if(hit == null) {
                        return;
                    }
                    int subjectIndex = hit.subjectIndex;
                    List<CharSequence> utilities = hit.getAlignedSequences(true, sequenceCharSequence, blast.getSubjectSequence(subjectIndex), false, true);
                    CharSequence alignedSubjectSequence = utilities.get(1);
                    CharSequence alignedQuerySequence = utilities.get(0);

                    // A read is matched when both ends of the covered range agree with its
                    // alignment; see hasMatchingEnds.
                    boolean startAndEndMatch = hasMatchingEnds(utilities, fullReferenceRangeCovered);
                    synchronized(results) {
                        results.totalReads++;
                        if(startAndEndMatch) {
                            results.matchedReads++;
                        }
                        // Qualities for only the aligned part of the read: from queryStart for the
                        // hit's query length.
                        int[] readQualities = getReadQualities(hardTrimmed, hit.reversed, new Interval(hit.queryStart, hit.queryStart+hit.getQueryLength()));
                        // SequencePair upper-cases both rows, so reads differing only in letter
                        // case share a group.
                        SequencePair key = new SequencePair(alignedSubjectSequence, alignedQuerySequence);
                        Map<SequencePair, ReadGroup> expectedGroups = startAndEndMatch ? results.matchedGroups : results.unmatchedGroups;
                        // A new key starts an empty group. addReads then adds one read and sums
                        // its qualities into the group's array, which must match the length of
                        // earlier reads in that group.
                        expectedGroups.computeIfAbsent(key, ReadGroup::new).addReads(readQualities, 1);
                    }
                }

            };

            for (int i = 0; i < sequences.size(); i++) {
                if (i > 0 && i % 100 == 0) {
                    if (progress.setProgress(i, sequences.size())) {
                        throw new DocumentOperationException.Canceled();
                    }
                    progress.setMessage("Step 2: Aligned "+ StringUtilities.commaFormat(i) + " of " + StringUtilities.commaFormat(sequences.size()) + " reads");
                }
                system.add(sequences.get(i));
            }
            system.waitForCompletion();
            // Fails only when no read had a hit at all; a run where every hit landed in unmatched
            // groups carries on.
            if(results.matchedGroups.isEmpty() && results.totalReads == 0) {
                throw new DocumentOperationException("No reads mapped to reference sequence. Are you sure you selected the correct data?");
            }
            return results;
        }

        /**
         * Warns when the whole reference, translated in the chosen frame, contains a stop codon;
         * the user may continue or cancel, and can silence the warning. It is skipped while tests
         * run, so no dialog blocks them, and the frame is shown 1-based.
         */
        private void checkReferenceStopCodon(NucleotideSequenceDocument referenceDoc, int frame, GeneticCode geneticCode) throws DocumentOperationException.Canceled {
            if (TestGeneious.isRunningTest()) {
                return;
            }
            if(hasStopCodon(referenceDoc.getCharSequence(), geneticCode, frame)) {
                if(!Dialogs.showContinueCancelDialogWithDontShowAgain("Reference sequence contains a stop codon in the selected translation frame (frame "+(frame+1)+"). " +
                        "This means the knock-out statistics can't be calculated unless the stop codon(s) are outside the region to analyse variants within. " +
                        "Continue anyway?",
                        "Stop codon in reference sequence",
                        null, Dialogs.DialogIcon.WARNING, "EvaluateCrisprResults.StopCodonInReference")) {
                    throw new DocumentOperationException.Canceled();
                }
            }
        }

        /**
         * Widens a cut-site interval to about size bases on each side of its centre, keeping at
         * least 5 bases beyond each end, then clips it to the covered range. E.g. [100,110) with
         * size 30: the centre is 105, the start min(75,95) = 75 and the end max(135,115) = 135,
         * giving [75,135).
         */
        private static Interval expandCutSiteRange(Interval interval, int size, Interval max) {
            int centreOfCutSiteRegion = (interval.getMin()+interval.getMaxExclusive())/2;
            int border = 5;
            int proposedStart = Math.min(centreOfCutSiteRegion - size, interval.getMin() - border);
            int proposedEnd = Math.max(centreOfCutSiteRegion + size, interval.getMaxExclusive() + border);
            return new Interval(proposedStart, proposedEnd).clipToRange(max.getMin(), max.getMaxExclusive());
        }

        /**
         * Infers where edits cluster. Each group's mismatches inside an inner region give one
         * range; groups with no such mismatch are left out. The inner region is the covered range
         * less min(10, length/10) at each end, e.g. 10 for 300 bp and 5 for 50 bp. Read-weighted
         * random draws intersect these ranges. A draw that finds a range shared by all groups
         * returns it; otherwise the ranges reached by 100 draws are merged in order until the
         * union grows too large.
         */
        private static Interval findCutSiteRegion(List<ReadGroup> groupsUniqueGrouped, Interval referenceRange, int minRequired, int maxRequired, ProgressListener progress) throws DocumentOperationException {
            int minDistanceFromEndOfRegion = Math.min(10, referenceRange.getLength()/10);
            Interval internalRegion = new Interval(referenceRange.getMin() + minDistanceFromEndOfRegion, referenceRange.getMaxExclusive() - minDistanceFromEndOfRegion);
            Map<SequencePair, Interval> keysContainingRegionOfInterest = new LinkedHashMap<>();
            List<ReadGroup> usableGroups = new ArrayList<>();
            CompositeProgressListener prog = new CompositeProgressListener(progress, 2);
            long start = TimingUtilities.now();
            for(int i = 0; i < groupsUniqueGrouped.size(); i++) {
                // Progress covers the scan of groups in the first half and the queued draws in the
                // second.
                if(prog.setProgress(i, groupsUniqueGrouped.size())) {
                    throw new DocumentOperationException.Canceled();
                }
                ReadGroup unique = groupsUniqueGrouped.get(i);
                Interval intersection = getMismatchRange(unique.key.referenceSequence, unique.key.readSequence, internalRegion);
                if(intersection != null) {
                    keysContainingRegionOfInterest.put(unique.key, intersection);
                    usableGroups.add(unique);
                }
            }
            TimingUtilities.logIfSlow(start, 1000, "EvaluateCrisprResults.findCutSiteRegion.1");
            prog.beginNextSubtask();
            sortReadGroups(usableGroups);

            int maxRangesChecked = 100;
            int sampleSize = 5;

            // Total reads in usable groups, used as draw weights. With no usable groups this is 0,
            // so the first draw makes no picks and returns the inner region unchanged.
            int totalReads = usableGroups.stream().map(g -> g.exactReadCount).reduce(0, Integer::sum);
            Counter<Interval> intervalCounter = new Counter<>();

            // Calculate 1st sample without threads to reduce overhead if successful
            Interval sample = sampleCutSiteRegion(internalRegion, keysContainingRegionOfInterest, usableGroups, totalReads, intervalCounter, 0);
            if(sample != null) {
                return sample;
            }

            // Run numerous samples in parallel, recording how many times each range occurs
            start = TimingUtilities.now();
            int defaultThreads = MultiThreadedTask.getNumberOfProcessorsSlightlyReducedIfLotsOfProcessors();
            defaultThreads = Math.min(maxRangesChecked, defaultThreads);
            // Draws use seeds 0 to 99, one per queued task; each failed draw records its narrowed
            // range in the shared counter.
            MultiThreadedProcessingSystem<Integer> sys = new MultiThreadedProcessingSystem<Integer>("findCutSite", sampleSize, 1, defaultThreads) {
                protected void sample(Integer input) {
                    Interval sample = sampleCutSiteRegion(internalRegion, keysContainingRegionOfInterest, usableGroups, totalReads, intervalCounter, input);
                    if(sample != null) {
                        // A draw that finds a range common to every group is treated as an illegal
                        // state here, because seed 0 has already failed to find one.
                        throw new IllegalStateException("range="+sample);
                    }
                }

                @Override
                public void process(Integer input) throws DocumentOperationException {
                    sample(input);
                }
            };
            sys.setThresholdToStartThreads(0);
            for(int i=0; i < maxRangesChecked; i++) {
                if(prog.setProgress(i, maxRangesChecked)) {
                    throw new DocumentOperationException.Canceled();
                }
                sys.add(i);
            }
            sys.waitForCompletion();

            TimingUtilities.logIfSlow(start, 1000, "EvaluateCrisprResults.findCutSiteRegion.2");

            // Distinct ranges ordered by start, then by end.
            List<Interval> rangesChecked = intervalCounter.getSorted(Comparator.comparingInt(Interval::getMin).thenComparingInt(Interval::getMaxExclusive));

            // Merge the ranges in order, stopping before the merged range grows too large
            Interval prevDistinctRange = null;

            // maxCount is the count of the first range in that order, and a range counts as common
            // when it was seen more than a fifth as often; e.g. a maxCount of 40 needs more than
            // 8.
            int maxCount = rangesChecked.size() > 0 ? intervalCounter.getCount(rangesChecked.get(0)) : 0;
            // Ranges are unioned from left to right. Once a union exists, the walk stops before
            // adding a rare range that would push the union past minRequired, or any range that
            // would push it past maxRequired, and returns the union so far. With an empty list it
            // returns null.
            for (Interval intervalFound : rangesChecked) {

                int i = intervalCounter.getCount(intervalFound);
                boolean isEssentiallyCommon = i > maxCount /5;

                Interval intervalToAdd;
                if(prevDistinctRange != null) {
                    intervalToAdd = new Interval(Math.min(intervalFound.getMin(), prevDistinctRange.getMin()), Math.max(intervalFound.getMaxExclusive(), prevDistinctRange.getMaxExclusive()));
                } else {
                    intervalToAdd = intervalFound;
                }
                if(prevDistinctRange != null && !isEssentiallyCommon && intervalToAdd.getLength() > minRequired) {
                    return prevDistinctRange;
                }
                if(prevDistinctRange != null && intervalToAdd.getLength() > maxRequired) {
                    return prevDistinctRange;
                }
                prevDistinctRange = intervalToAdd;
            }

            return prevDistinctRange;
        }

        /**
         * One read-weighted draw without replacement. Each pick narrows the candidate to its
         * intersection with the picked group's mismatch range; a pick that does not intersect is
         * skipped and marks the draw failed. Seeding Random makes each seed repeatable.
         */
        private static Interval sampleCutSiteRegion(Interval startRange, Map<SequencePair, Interval> usableSequences, List<ReadGroup> usableGroups, int totalReads, Counter<Interval> rangesFound, int seed) {
            LinkedList<ReadGroup> remainingGroups = new LinkedList<>(usableGroups);
            Interval internalRegionCandidate = startRange;
            int remainingReads = totalReads;
            boolean noneMatch = false;
            Random random = new Random(seed);
            while(remainingReads > 0) {
                // Weighted pick: e.g. counts 6, 3 and 1 with readChoice 7 give 7-6 = 1, then 1-3 =
                // -2, so the second group is taken. Each group's chance is its share of the reads
                // remaining.
                int readChoice = random.nextInt(remainingReads);
                Iterator<ReadGroup> iterator = remainingGroups.iterator();
                while(iterator.hasNext()) {
                    ReadGroup candidate = iterator.next();
                    readChoice -= candidate.exactReadCount;
                    if (readChoice < 0) {
                        remainingReads -= candidate.exactReadCount;
                        Interval intersection = internalRegionCandidate.getIntersectionWithAllowingEmptyIntervals(usableSequences.get(candidate.key));
                        if (intersection != null) {
                            internalRegionCandidate = intersection;
                        } else {
                            noneMatch = true;
                        }
                        iterator.remove();
                        break;
                    }
                }
                // readChoice is below remainingReads, which should equal the sum of the remaining
                // counts, so a non-negative value here means those totals disagreed.
                if(readChoice >= 0) {
                    throw new IllegalStateException();
                }
            }

            // Only a draw in which every group intersected returns a range. Otherwise the narrowed
            // range is counted under the counter's lock, since draws run on several threads, and
            // null is returned.
            if(remainingReads == 0 && !noneMatch) {
                return internalRegionCandidate;
            } else {
                synchronized (rangesFound) {
                    rangesFound.add(internalRegionCandidate);
                }
                return null;
            }
        }

        /**
         * Cuts each group's rows to the region's columns and regroups them, so groups that
         * differed only outside the region become one. Read counts and the matching slice of
         * summed qualities carry over.
         */
        private static List<ReadGroup> groupReadsByRegion(List<ReadGroup> groupsListCopy, Interval selectedRegion) {
            Map<SequencePair, ReadGroup> trimmedResults = new LinkedHashMap<>();
            for (ReadGroup group : groupsListCopy) {
                CharSequence queryWithGaps = group.key.readSequence;
                CharSequence referenceWithGaps = group.key.referenceSequence;
                // The region counts non-gap reference characters. It becomes the columns from the
                // region's first reference base to its last, so insertions inside the region are
                // kept and those just outside it are not; e.g. row AC-GT with region [1,3) gives
                // columns [1,4), i.e. C-G.
                Interval cutSiteRegionWithGaps = toGappedInterval(referenceWithGaps, selectedRegion);
                SequencePair trimmedKey = new SequencePair(getSubsequence(referenceWithGaps, cutSiteRegionWithGaps), getSubsequence(queryWithGaps, cutSiteRegionWithGaps));
                ReadGroup trimmedReadGroup = trimmedResults.computeIfAbsent(trimmedKey, ReadGroup::new);
                // The same columns, counted in read bases, index the quality array, which has one
                // entry per read base.
                Interval trimmedRegion = toUngappedInterval(queryWithGaps, cutSiteRegionWithGaps);
                int[] trimmedQualities = Arrays.copyOfRange(group.positionErrorCounts, trimmedRegion.getFrom(), trimmedRegion.getMaxExclusive());
                trimmedReadGroup.addReads(trimmedQualities, group.exactReadCount);
            }
            return new ArrayList<>(trimmedResults.values());
        }

        private static String describeNoVariant(VariantSummary result) {
            // E.g. '40.0% no variant. ' followed by the knock-out text.
            return formatPercentage(result.noVariantReads, result.totalReads, 1) + " no variant. " + describeKnockOut(result);
        }

        /**
         * Knock-out counts reads with a frame shift or an in-frame stop codon. E.g. 30 and 10 of
         * 200 reads give '20.0% knock out (15.0% frame shift, 5.0% in frame stop codon)'. A stop
         * codon already present in the reference region makes the figure unknown.
         */
        private static String describeKnockOut(VariantSummary result) {
            if(result.referenceHasStopCodon) {
                return "Unknown % knock out (due to stop codon in reference sequence)";
            }
            return formatPercentage((result.frameShiftReads+ result.stopCodonReads), result.totalReads, 1)+" knock out (" +
                    formatPercentage(result.frameShiftReads, result.totalReads, 1)+" frame shift, " +
                    formatPercentage(result.stopCodonReads, result.totalReads, 1) + " in frame stop codon) ";
        }

        /**
         * Assembles the operation note: the knock-out line, the variant-class percentages, the
         * thresholds and read counts used, the covered range, and then one line per alignment row.
         * totalReads is every input read, alignedReads counts those with a hit, and matchingReads
         * counts those whose ends matched.
         */
        private static String buildSummaryNote(VariantSummary result, int numVariantsFound, int totalReads, int readGroups, EvaluateCrisprResultsOptions options, int groupsBeforeCollapsing, int alignedReads, int matchingReads, Interval rangeChecked) {
            String koDescription = describeKnockOut(result);

            String commentsOnFoundKOEffects =
                    formatPercentage(result.noVariantReads, result.totalReads, 1)+" no variant. " +
                            formatPercentage(result.proteinVariantReads, result.totalReads, 1)+" protein variant. " +
                            formatPercentage(result.silentVariantReads, result.totalReads, 1)+" silent variant. ";
            String thresholdConditions = "";
            // This line appears only when a minimum frequency is set; numVariantsFound is the
            // number of rows shown after applying it.
            if(options.getMinVariantFrequency() > 0) {
                thresholdConditions += pluralize(numVariantsFound, "variant")+" exceeding " + formatPercentage(options.getMinVariantFrequency(), 1)+" threshold.\n";
            }
            thresholdConditions += pluralize(readGroups, "variant") + " from " + pluralize(matchingReads, "read")+".\n";
            // groupsBeforeCollapsing is the count after trimming to the region but before merging.
            if(options.isCollapseReads()) {
                thresholdConditions += "Collapsed from "+pluralize(groupsBeforeCollapsing, "unique variant")+" with minimum confidence " + options.getCollapseReadsConfidence()+".\n";
            }
            thresholdConditions += formatPercentage(alignedReads, totalReads, 1)+" of reads (" + StringUtilities.commaFormat(alignedReads) + " of "+StringUtilities.commaFormat(totalReads)+") aligned to reference.\n";
            thresholdConditions += formatPercentage(matchingReads, totalReads, 1)+" of reads (" + StringUtilities.commaFormat(matchingReads) + " of "+StringUtilities.commaFormat(totalReads)+") aligned sufficiently well to range covered.\n";
            thresholdConditions += "Reference sequence range covered: " + formatRange(rangeChecked);

            StringBuilder breakdownOfVariants = new StringBuilder(koDescription +"\n" + commentsOnFoundKOEffects + "\n\n" + thresholdConditions);
            breakdownOfVariants.append("\n\n");
            for(String describedVariant : result.descriptions) {
                breakdownOfVariants.append(describedVariant).append("\n");
            }

            return breakdownOfVariants.toString();
        }

        /**
         * Shows a half-open, 0-based interval as 1-based and inclusive, e.g. Interval(0,21) as 1 →
         * 21.
         */
        private static String formatRange(Interval fullReferenceRangeCovered) {
            return (fullReferenceRangeCovered.getMin() + 1) + " "+UI.Symbols.getLeftToRightArrow()+" " + (fullReferenceRangeCovered.getMaxInclusive() + 1);
        }

        private static String pluralize(int readCount, String readUnit) {
            return formatCount(readCount, readUnit, readUnit+"s");
        }

        private static String formatCount(int readCount, String singular, String plural) {
            // Only exactly 1 takes the singular, so 0 reads as '0 reads'.
            return StringUtilities.commaFormat(readCount)+" " + (readCount == 1 ? singular : plural);
        }

        /**
         * One quality per aligned read base. Reads without a quality graph get 20 at every
         * position. Others are reverse-complemented first when the hit was on the reverse strand,
         * then read from the interval's start for its length.
         */
        private static int[] getReadQualities(SequenceDocument hardTrimmed, boolean reverse, Interval overallCutSiteRegionPreTrimming) {
            if(!(hardTrimmed instanceof NucleotideGraph)) {
                int[] qualities = new int[overallCutSiteRegionPreTrimming.getLength()];
                Arrays.fill(qualities, defaultMinQuality);
                return qualities;
            }
            if(reverse) {
                hardTrimmed = SequenceExtractionUtilities.reverseComplement(hardTrimmed);
            }
            NucleotideGraph nucleotideGraph = (NucleotideGraph) hardTrimmed;
            int[] qualities = new int[overallCutSiteRegionPreTrimming.getLength()];
            for (int i = 0; i < qualities.length; i++) {
                qualities[i] = nucleotideGraph.getSequenceQuality(i + overallCutSiteRegionPreTrimming.getMin());
            }
            return qualities;
        }

        /**
         * Converts a column interval on a gapped row into positions counted in non-gap characters;
         * e.g. row A-CTG with columns [2,4) has one base before column 2 and two inside, giving
         * [1,3).
         */
        private static Interval toUngappedInterval(CharSequence querySequence, Interval region) {
            int ungappedStart = 0;
            int i;
            for (i = 0; i < region.getMin(); i++) {
                if (querySequence.charAt(i) != '-') {
                    ungappedStart++;
                }
            }
            int ungappedStop = ungappedStart;
            for(; i < region.getMaxExclusive(); i++) {
                if(querySequence.charAt(i) != '-') {
                    ungappedStop++;
                }
            }
            return new Interval(ungappedStart, ungappedStop);
        }

        /**
         * Maps an ungapped interval onto columns of a gapped row: from the column of base min to
         * just after the column of base maxExclusive-1. If either base is never reached, the start
         * stays 0 or the end stays the row length.
         */
        private static Interval toGappedInterval(CharSequence querySequence, Interval region) {
            int ungappedPos = 0;
            int gappedStart = 0;
            int gappedEnd = querySequence.length();
            for(int i = 0; i < querySequence.length(); i++) {
                if(querySequence.charAt(i) != '-') {
                    if(ungappedPos == region.getMin()) {
                        gappedStart = i;
                    }
                    if(ungappedPos == region.getMaxExclusive() - 1) {
                        gappedEnd = i + 1;
                    }
                    ungappedPos++;
                }
            }
            return new Interval(gappedStart, gappedEnd);
        }

        private static CharSequence getSubsequence(CharSequence sequenceText, Interval region) {
            return sequenceText.subSequence(region.getMin(), region.getMaxExclusive());
        }

        /**
         * A read is matched when at least 8 of the first 10 and 8 of the last 10 columns of the
         * covered range are non-gap matches. The local codonSize of 10 shadows the class constant,
         * and maxDiffs of 8 is compared as a minimum number of matches.
         */
        private boolean hasMatchingEnds(List<CharSequence> utilities, Interval fullReferenceRangeCovered) {
            boolean startAndEndMatch = true;
            int codonSize = 10;
            int maxDiffs = codonSize -2;
            {
                // Ensure start matches
                Interval range = new Interval(fullReferenceRangeCovered.getMin(), fullReferenceRangeCovered.getMin() + codonSize);
                int matches = countMatchingColumns(utilities, range);
                if (matches < maxDiffs) {
                    startAndEndMatch = false;
                }
            }
            {
                // Ensure end matches
                Interval range = new Interval(fullReferenceRangeCovered.getMaxExclusive() - codonSize, fullReferenceRangeCovered.getMaxExclusive());
                int matches = countMatchingColumns(utilities, range);
                if (matches < maxDiffs) {
                    startAndEndMatch = false;
                }
            }
            return startAndEndMatch;
        }

        /**
         * Uses the interval's values directly as column indices into the aligned rows. Row 1 is
         * the reference and row 0 the read, and a gap on either side never counts as a match.
         */
        private int countMatchingColumns(List<CharSequence> utilities, Interval region) {
            int matches = 0;
            for (int i=region.getMin(); i < region.getMaxExclusive(); i++) {
                char subjectBase = utilities.get(1).charAt(i);
                char queryBase = utilities.get(0).charAt(i);
                if (basesMatch(subjectBase, queryBase) && subjectBase != '-' && queryBase != '-') {
                    matches++;
                }
            }
            return matches;
        }

        /** Map sequences back on to the reference sequence */
        public VariantSummary buildAlignment(NucleotideSequenceDocument referenceWithoutGaps, GeneticCode geneticCode, int frame, List<ReadGroup> groups, Interval overallCutSiteRegionPreTrimming, double minFrequencyPercent, AnnotatedPluginDocument referenceDoc, boolean trimmedStart, boolean trimmedEnd, ProgressListener progress) throws DocumentOperationException {
            // Region start, added below to gap and padding positions to move them from region
            // coordinates to full reference coordinates.
            int minOverallCutSiteRegionPreTrimming = overallCutSiteRegionPreTrimming.getMin();

            //Helper class to correlate a number of alignments with a single alignment
            AlignmentPadder alignmentHelper = new AlignmentPadder(referenceWithoutGaps.getSequenceLength());
            // Frequencies are relative to every grouped read, including groups the threshold later
            // hides.
            int totalReads = 0;
            for (ReadGroup group : groups) {
                totalReads += group.totalReadCount;
            }
            int rowsCreated = 0;
            CompositeProgressListener progressBeforePadding = new CompositeProgressListener(progress, 2);
            // First loop: each group above the threshold registers its reference-row gaps (read
            // insertions) with the padder under its row number, so every row can later be padded
            // to one shared set of columns.
            for (int i = 0; i < groups.size(); i++) {
                if (progressBeforePadding.setProgress(i, groups.size())) {
                    throw new DocumentOperationException.Canceled();
                }
                ReadGroup group = groups.get(i);
                if (group.frequencyPercent(totalReads) < minFrequencyPercent) {
                    continue;
                }

                GappedAlignment referenceAlignment = GappedAlignment.fromGappedSequence(group.key.referenceSequence);
                for (int h = 0; h < referenceAlignment.getGapCount(); h++) {
                    int index = referenceAlignment.getGapPosition(h) + minOverallCutSiteRegionPreTrimming;
                    alignmentHelper.addGaps(index, referenceAlignment.getGapLength(h), rowsCreated);
                }
                rowsCreated++;
            }
            progressBeforePadding.beginNextSubtask();
            // No group reached the minimum frequency, so there would be no read rows.
            if(rowsCreated == 0) {
                throw new DocumentOperationException(formatCount(groups.size(), "variant was", "variants were")+ " found, but none exceeded the threshold of " + formatPercentage(minFrequencyPercent, 1));
            }
            List<SequenceDocument> paddedSeqs = new ArrayList<>();
            {
                // Row 0 is the full reference, padded with every registered gap.
                SequenceDocument paddedReference = SequenceUtilities.createSequenceCopyAdjustedForGapInsertion(referenceWithoutGaps, alignmentHelper.pad(referenceWithoutGaps.getCharSequence()).getGappedSequence());
                paddedSeqs.add(SequenceUtilities.createSequenceCopyEditable(paddedReference));
            }
            int index = 0;
            // The reference stop-codon test covers only the region, in the region-relative frame,
            // the same way read rows are translated.
            boolean referenceHasStopCodon = hasStopCodon(referenceWithoutGaps.getCharSequence().subSequence(overallCutSiteRegionPreTrimming.getMin(), overallCutSiteRegionPreTrimming.getMaxExclusive()), geneticCode, frame);
            VariantSummary results = new VariantSummary(totalReads, referenceHasStopCodon);
            // Second loop: every group is classified and tallied, even below the threshold, but
            // only groups above it become rows. index advances only for those rows, so it stays in
            // step with the row numbers from the first loop.
            for (int i=0; i < groups.size(); i++) {
                if (progressBeforePadding.setProgress(i, groups.size())) {
                    throw new DocumentOperationException.Canceled();
                }
                ReadGroup group = groups.get(i);
                SequencePair key = group.key;
                int readCount = group.totalReadCount;
                int exactReads = group.exactReadCount;

                // A frame shift is when the ungapped lengths differ by a non-multiple of 3; e.g.
                // 30 reference bases against 29 read bases differ by 1 (shift), against 27 by 3
                // (no shift).
                boolean frameShift = (Math.abs(SequenceUtilities.removeGaps(key.readSequence).length()-SequenceUtilities.removeGaps(key.referenceSequence).length()))%3 != 0;
                boolean inFrameStopCodon = hasStopCodon(SequenceUtilities.removeGaps(key.readSequence), geneticCode, frame);
                boolean inFrameProteinVariant = !translateFrame(SequenceUtilities.removeGaps(key.readSequence), geneticCode, frame).equals(translateFrame(SequenceUtilities.removeGaps(key.referenceSequence), geneticCode, frame));
                // Knock-out tally: a frame shift takes precedence, so a read is counted once even
                // if it also has a stop codon.
                if(frameShift) {
                    results.frameShiftReads += readCount;
                } else if(inFrameStopCodon) {
                    results.stopCodonReads += readCount;
                }
                VariantResult result = buildVariantAnnotation(key.referenceSequence, key.readSequence, frameShift, inFrameStopCodon, inFrameProteinVariant, trimmedStart, trimmedEnd);
                // A second tally over the same reads: changed translation, else no nucleotide
                // change, else silent. A frame-shifted read whose translation differs also counts
                // as a protein variant here.
                if(inFrameProteinVariant) {
                    results.proteinVariantReads += readCount;
                } else if(result.noVariant) {
                    results.noVariantReads += readCount;
                } else {
                    results.silentVariantReads += readCount;
                }
                SequenceAnnotation annotationForRef = result.annotation;
                // Qualifiers are added even for groups below the threshold, whose annotation is
                // then not used.
                annotationForRef.addQualifier("Variant Frequency", formatPercentage(group.frequencyPercent(totalReads), 2));
                annotationForRef.addQualifier("Variant Raw Frequency", ""+readCount);
                if (group.frequencyPercent(totalReads) < minFrequencyPercent) {
                    continue;
                } else {
                    GappedAlignment queryWithGaps = GappedAlignment.fromGappedSequence(key.readSequence);
                    GappedAlignment subjectWithGaps = GappedAlignment.fromGappedSequence(key.referenceSequence);
                    CharSequence queryWithoutGaps = SequenceUtilities.removeGaps(key.readSequence);
                    // Pads the read row to the shared columns; the reference row is offset to full
                    // reference coordinates so it lines up with the gaps registered above.
                    SequenceCharSequence paddedSequence = alignmentHelper.padRow(minOverallCutSiteRegionPreTrimming, 0, queryWithGaps, subjectWithGaps.offset(minOverallCutSiteRegionPreTrimming), queryWithoutGaps, index).getGappedSequence();
                    // Row name, e.g. '12.50% Frame shift 1 bp deletion (25 reads, including 5 with
                    // sequencing errors)'. The extra clause appears only when other groups were
                    // merged into this one, and a flag-mode label goes in front.
                    String descriptionForRow = String.format("%1.2f", group.frequencyPercent(totalReads)) + "% " + result.description + " ("+pluralize(readCount, "read");
                    if(exactReads != readCount) {
                        descriptionForRow += ", including " + formatCount(readCount-exactReads, "with sequencing errors", "with sequencing errors");
                    }
                    descriptionForRow += ")";
                    if(group.label != null) {
                        descriptionForRow = group.label + descriptionForRow;
                    }
                    results.descriptions.add(descriptionForRow);
                    // The summed qualities become the row's quality graph.
                    NucleotideGraph artificialNucleotideGraph = DefaultNucleotideGraph.createNucleotideGraph(group.positionErrorCounts, 0, 0);
                    DefaultSequenceDocument paddedSequenceDoc = (DefaultSequenceDocument) SequenceUtilities.createSequenceCopyAdjustedForGapInsertion(new DefaultNucleotideGraphSequence(descriptionForRow, "", queryWithoutGaps, null, artificialNucleotideGraph), paddedSequence);
                    // No-variant rows get an annotation without intervals, so none is attached.
                    if(annotationForRef.getNumberOfIntervals() > 0) {
                        paddedSequenceDoc.addSequenceAnnotation(adjustAnnotationForGaps(new SequenceGapInformation(paddedSequence), annotationForRef));
                    }
                    paddedSeqs.add(paddedSequenceDoc);
                }
                index++;
            }
            DefaultAlignmentDocument alignment = new DefaultAlignmentDocument("", paddedSeqs.toArray(new SequenceDocument[0]));
            
            // The alignment is marked as a contig with row 0 as its reference and linked back to
            // the reference document.
            alignment.setContigReferenceSequenceIndex(0);
            alignment.setContig(true);
            alignment.setReferencedDocument(0, referenceDoc);
            results.alignment = alignment;
            return results;
        }

        /**
         * Copies the annotation, moving each interval onto the padded row's columns.
         */
        private static SequenceAnnotation adjustAnnotationForGaps(SequenceGapInformation sequenceGapInformation, SequenceAnnotation annotation) {
            SequenceAnnotation newAnnotation = annotation.copyWithoutIntervals();
            for(SequenceAnnotationInterval interval : annotation.getIntervals()) {
                newAnnotation.addInterval(adjustIntervalForGaps(sequenceGapInformation, interval));
            }
            return newAnnotation;
        }

        /**
         * Intervals between two bases, such as a deletion point, are placed using the gapped
         * positions of the bases at maximum-1 and minimum-1; all other intervals use the library's
         * adjustment for inserted gaps.
         */
        private static SequenceAnnotationInterval adjustIntervalForGaps(SequenceGapInformation newGapInfo, SequenceAnnotationInterval initialInterval) {
            if(initialInterval.isBetweenBases()) {
                int max = newGapInfo.getGappedIndex(initialInterval.getMaximumIndex() - 1) + 1;
                int min = newGapInfo.getGappedIndex(initialInterval.getMinimumIndex() - 1) - 1;
                return new SequenceAnnotationInterval(max + 1, min + 1, SequenceAnnotationInterval.Direction.none);
            } else {
                return initialInterval.adjustIntervalForGapInsertion(newGapInfo);
            }
        }

        /**
         * Totals for the note and the description. frameShiftReads and stopCodonReads make up the
         * knock-out figure, while proteinVariantReads, noVariantReads and silentVariantReads split
         * the same reads a second way. descriptions holds one line per row shown.
         */
        private static class VariantSummary {
            DefaultAlignmentDocument alignment;
            int frameShiftReads = 0;
            int stopCodonReads = 0;
            int proteinVariantReads = 0;
            int noVariantReads = 0;

            int silentVariantReads = 0;
            int totalReads;
            private boolean referenceHasStopCodon;
            List<String> descriptions = new ArrayList<>();
            public VariantSummary(int numAlignedReads, boolean referenceHasStopCodon) {
                totalReads = numAlignedReads;
                this.referenceHasStopCodon = referenceHasStopCodon;
            }
        }

        /**
         * Most reads first; ties are ordered by the key text, so the order does not depend on when
         * groups were inserted.
         */
        private static void sortReadGroups(List<ReadGroup> groupsUnique) {
            groupsUnique.sort((o1, o2) -> {
                int firstListCount = o2.totalReadCount - o1.totalReadCount;
                if (firstListCount == 0) {
                    firstListCount = o1.key.compareKeys(o2.key);
                }
                return firstListCount;
            });
        }

        /**
         * Groups arrive largest first, and each is compared with the groups already kept. The
         * best-scoring kept group takes it only with a score of at least q, since bestScore starts
         * at q-1. In flag mode the group stays as its own row, labelled with the target's read
         * count, e.g. 'Merge with #500 '; otherwise it is folded into the target. Kept groups are
         * re-sorted because merging changes totals.
         */
        private List<ReadGroup> collapseSimilarGroups(List<ReadGroup> groupsListCopy,  int q, ProgressListener progress, boolean includeCollapsedAsLabel) throws DocumentOperationException.Canceled {
            List<ReadGroup> uniqueGroups = new ArrayList<>();

            for (int i = 0; i < groupsListCopy.size(); i++) {
                if(progress.setProgress(i, groupsListCopy.size())) {
                    throw new DocumentOperationException.Canceled();
                }
                ReadGroup possibleGroupToMergeInto = groupsListCopy.get(i);
                ReadGroup bestMergable = null;
                int bestScore = (q) - 1;
                for(ReadGroup candidateForMerge : uniqueGroups) {
                    int score = possibleGroupToMergeInto.mergeScore(candidateForMerge, bestScore+1);
                    if(score > bestScore) {
                        bestMergable = candidateForMerge;
                        bestScore = score;
                    }
                }
                if(bestMergable != null) {
                    if(includeCollapsedAsLabel) {
                        uniqueGroups.add(possibleGroupToMergeInto);
                        possibleGroupToMergeInto.label = "Merge with #" + bestMergable.totalReadCount + " ";
                    } else {
                        bestMergable.mergeFrom(possibleGroupToMergeInto);
                    }
                } else {
                    uniqueGroups.add(possibleGroupToMergeInto);
                }
            }
            sortReadGroups(uniqueGroups);
            return uniqueGroups;
        }
    }

    /**
     * Upper-cases and maps U to T, so letter case and RNA/DNA spelling do not count as
     * differences; a gap stays a gap.
     */
    private static char normalizeBase(char base) {
        base = Character.toUpperCase(base);
        if(base == 'U') {
            base = 'T';
        }
        return base;
    }

    private static boolean basesMatch(char base1, char base2) {
        // Two gaps match each other.
        return normalizeBase(base1) == normalizeBase(base2);
    }

    private static boolean eitherIsGap(char base1, char base2) {
        return base1 == '-' || base2 == '-';
    }

    /**
     * Returns the reference interval, in ungapped reference bases, that spans every mismatching
     * column inside internalRegion. Columns in the alignment's end slack, or within 10 read bases
     * of either read end, are ignored. A substitution at reference base 50 gives [50,51) and an
     * insertion before base 50 gives [50,50); the result is null when nothing qualifies.
     */
    private static Interval getMismatchRange(String subjectSequence, String querySequence, Interval internalRegion) {
        int refPos = 0;
        int matchingPos = 0;

        int startOfMismatch = subjectSequence.length();
        int endOfMismatch = -1;
        // Slack is counted on the first argument's bases, here the reference, so it is comparable
        // with refPos.
        int startOfSubjectToCheck = countMatchingBasesFromEnd(subjectSequence, querySequence, 0, 1);
        int endSlackOfSubject = countMatchingBasesFromEnd(subjectSequence, querySequence, querySequence.length() - 1, -1);
        int ungappedSubjectLength = subjectSequence.length()-CharSequenceUtilities.count('-', subjectSequence);
        int ungappedQueryLength = querySequence.length()-CharSequenceUtilities.count('-', querySequence);
        int minQueryMargin = 10;

        for(int i = 0; i < subjectSequence.length(); i++) {
            boolean refGap = subjectSequence.charAt(i) == '-';
            boolean shouldCheckMismatches = refPos >= startOfSubjectToCheck && refPos < ungappedSubjectLength - endSlackOfSubject &&
                    matchingPos >= minQueryMargin && matchingPos < ungappedQueryLength - minQueryMargin;
            if(shouldCheckMismatches && internalRegion.contains(refPos)) { //If we're in the region of interest and outside a margin of error at the ends (this uses real bases, refPos, not gaps)
                if(!basesMatch(subjectSequence.charAt(i), querySequence.charAt(i))){
                    startOfMismatch = Math.min(startOfMismatch, refPos);
                    if(refGap) {//Include gaps for range because we want to include all differences
                        endOfMismatch = Math.max(endOfMismatch, refPos);
                    } else {
                        endOfMismatch = Math.max(endOfMismatch, refPos +1);
                    }
                }
            }
            if(!refGap) {
                refPos++;
            }
            if(querySequence.charAt(i) != '-') {
                matchingPos++;
            }
        }

        if(endOfMismatch < 0) {
            return null;
        }
        return new Interval(startOfMismatch, endOfMismatch);
    }

    /**
     * A row's annotation, its name text, and whether no nucleotide variant was reported.
     */
    private static class VariantResult {
        SequenceAnnotation annotation;
        String description;
        private boolean noVariant;

        public VariantResult(SequenceAnnotation annotation, String description, boolean noVariant) {
            this.annotation = annotation;
            this.description = description;
            this.noVariant = noVariant;
        }
    }

    /**
     * Walks both rows column by column, collecting runs of differences. A run ends at a matching
     * column or when it switches between gap and non-gap columns, so an indel and an adjacent
     * substitution are reported separately. Each run goes to appendVariantDescription, which adds
     * its wording, its nucleotides and an interval in read coordinates.
     */
    private static VariantResult buildVariantAnnotation(String referenceSequence, String queryWithGaps, boolean frameShift, boolean inFrameStopCodon, boolean inFrameProteinVariant, boolean trimmedStart, boolean trimmedEnd) {
        if(referenceSequence.length() != queryWithGaps.length()) {
            throw new IllegalArgumentException();
        }
        int startOfPossibleDifference = -1;
        int startOfPossibleDifferenceReals = -1;
        int currentPosReals = 0;
        List<SequenceAnnotationInterval> intervals = new ArrayList<>();
        boolean startIsDeletion = false;
        boolean isRegion = false;
        StringBuilder description = new StringBuilder();
        StringBuilder allReferenceNucleotides = new StringBuilder();
        StringBuilder allQueryNucleotides = new StringBuilder();
        for(int i =0; i < referenceSequence.length(); i++) {
            char subject = referenceSequence.charAt(i);
            char query = queryWithGaps.charAt(i);
            boolean isDeletion = eitherIsGap(subject, query);
            differenceCheck: {
                boolean endOfDifferenceRegion = basesMatch(subject, query) || isDeletion != startIsDeletion;
                if(endOfDifferenceRegion && startOfPossibleDifference >= 0) {
                    // A substitution closely followed by another mismatch is extended into a substitution region
                    if(!startIsDeletion && !isDeletion && i+1 < referenceSequence.length()) {
                        // Looks up to two columns ahead. E.g. reference ACGTA against read TCCTA:
                        // the mismatch at column 0 would end at column 1, but column 2 also
                        // differs, so the run continues and is reported as one 3 bp substitution
                        // region over columns 0-2.
                        char nextSubject = referenceSequence.charAt(i + 1);
                        char nextQuery = queryWithGaps.charAt(i + 1);
                        if(!eitherIsGap(nextSubject, nextQuery)) {
                            if(!basesMatch(nextSubject, nextQuery)) {
                                isRegion = true;
                                break differenceCheck;
                            }
                            if(i+2 < referenceSequence.length()) {
                                char secondSubject = referenceSequence.charAt(i + 2);
                                char secondQuery = queryWithGaps.charAt(i + 2);
                                if (!eitherIsGap(secondSubject, secondQuery) && !basesMatch(secondSubject, secondQuery)) {
                                    isRegion = true;
                                    break differenceCheck;
                                }
                            }
                        }
                    }
                    appendVariantDescription(description, referenceSequence, queryWithGaps, startOfPossibleDifference, i, isRegion, intervals, startOfPossibleDifferenceReals, currentPosReals, allReferenceNucleotides, allQueryNucleotides, trimmedStart, trimmedEnd);
                    // Cleared so the next run starts as a plain substitution.
                    isRegion = false;
                    startOfPossibleDifference = -1;
                }
                if(!basesMatch(subject, query) && startOfPossibleDifference < 0) { // Mark start of area of difference including gaps
                    startOfPossibleDifference = i;
                    startOfPossibleDifferenceReals = currentPosReals;
                    startIsDeletion = isDeletion;
                }
            }
            // currentPosReals counts read bases, so intervals are in read coordinates.
            if(query != '-') {
                currentPosReals++;
            }
        }
        // A run still open at the end is closed at the row length.
        if(startOfPossibleDifference >= 0) {
            appendVariantDescription(description, referenceSequence, queryWithGaps, startOfPossibleDifference, referenceSequence.length(), isRegion, intervals, startOfPossibleDifferenceReals, currentPosReals, allReferenceNucleotides, allQueryNucleotides, trimmedStart, trimmedEnd);
        }

        SequenceAnnotationInterval[] intervalsArray = intervals.toArray(new SequenceAnnotationInterval[0]);
        // noVariant is also true when the only runs were deletions dropped at untrimmed edges.
        boolean noVariant = description.length() == 0;
        String variantName;
        String variantEffect;
        if(noVariant) {
            variantName = noNucleotideVariantLabel;
            variantEffect = noNucleotideVariantLabel;
        } else {
            // Effect precedence is frame shift, then stop codon, then protein change, then silent.
            // The name is the effect followed by the run descriptions, e.g. 'Frame shift 1 bp
            // deletion'.
            if(frameShift) {
                variantEffect = frameShiftLabel;
            } else if(inFrameStopCodon) {
                variantEffect = inFrameStopCodonLabel;
            } else if(inFrameProteinVariant) {
                variantEffect = inFrameProteinVariantLabel;
            } else {
                variantEffect = inFrameSilentVariantLabel;
            }
            variantName = variantEffect + " " + description.toString();
        }
        SequenceAnnotation annotation = new SequenceAnnotation(variantName, "variant", intervalsArray);
        annotation.addQualifier("Reference Nucleotide(s)", allReferenceNucleotides.toString());
        annotation.addQualifier("Variant Nucleotide(s)", allQueryNucleotides.toString());
        annotation.addQualifier("Variant Effect", variantEffect);
        return new VariantResult(annotation, variantName, noVariant);
    }

    private static boolean hasStopCodon(CharSequence sequence, GeneticCode geneticCode, int frame) {
        // True when the translation contains '*'; a sequence under 3 bases translates to empty and
        // never counts.
        return translateFrame(sequence, geneticCode, frame).contains("*");
    }

    private static String translateFrame(CharSequence sequence, GeneticCode geneticCode, int frame) {
        if(sequence.length() < 3) {
            return "";
        }
        // Translates the whole sequence, 1-based bases 1 to length, in the given frame with the
        // given genetic code.
        SequenceExtractionUtilities.ExtractionOptions extractionOptions = new SequenceExtractionUtilities.ExtractionOptions(1, sequence.length());
        extractionOptions.setTranslation(geneticCode, frame, false, false);
        return SequenceExtractionUtilities.extract(new DefaultNucleotideSequence("a", sequence), extractionOptions).getCharSequence().toString();
    }

    private static void appendVariantDescription(StringBuilder description, String referenceSequence, String queryWithGaps, int startOfPossibleDifference, int i, boolean isRegion, List<SequenceAnnotationInterval> intervals, int startOfPossibleDifferenceReals, int currentPosReals, StringBuilder allReferenceNucleotides, StringBuilder allQueryNucleotides, boolean trimmedStart, boolean trimmedEnd) {
        // Turns one run of columns [startOfPossibleDifference, i) into wording, nucleotides and an
        // annotation interval. Equal ungapped lengths make a substitution, read bases only an
        // insertion, and reference bases only a deletion; bases on both sides with different
        // lengths throw. The interval runs from read base start+1 to currentPosReals, so a
        // deletion after 5 read bases gives (6, 5), a point between bases.
        String subjectChanges = referenceSequence.substring(startOfPossibleDifference, i).replace("-", "");
        String queryChanges = queryWithGaps.substring(startOfPossibleDifference, i).replace("-", "");
        String variantDescription;
        if(subjectChanges.length() == queryChanges.length()) {
            variantDescription = subjectChanges.length() + " bp substitution";
            if(isRegion) {
                variantDescription += " region";
            }
        } else if(subjectChanges.length() == 0) {
            variantDescription = queryChanges.length()+" bp insertion";
        } else if(queryChanges.length() == 0) {
            variantDescription = subjectChanges.length()+" bp deletion";
            // A deletion touching column 0 or the last column is dropped unless the region was
            // trimmed on that side, since such a run means the read row has no bases at that edge.
            if(startOfPossibleDifference == 0 && !trimmedStart) {
                return;
            }
            if(i == referenceSequence.length() && !trimmedEnd) {
                return;
            }
        } else {
            throw new IllegalStateException("shouldn't find indel and substitution combo: " + subjectChanges+" vs " + referenceSequence);
        }
        if(description.length() > 0) {
            description.append(", ");
        }
        description.append(variantDescription);
        allReferenceNucleotides.append(subjectChanges);
        allQueryNucleotides.append(queryChanges);
        intervals.add(new SequenceAnnotationInterval(startOfPossibleDifferenceReals + 1, currentPosReals, SequenceAnnotationInterval.Direction.none));
    }

    /**
     * Grouping key made of the aligned reference and read rows, upper-cased so letter case does
     * not split groups. equals and hashCode use both rows, and compareKeys compares the
     * 'reference<=>read' text, which is used only to order ties.
     */
    private static class SequencePair {
        String referenceSequence;
        String readSequence;

        public SequencePair(CharSequence referenceSequence, CharSequence query) {
            this.referenceSequence = referenceSequence.toString().toUpperCase();
            this.readSequence = query.toString().toUpperCase();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            SequencePair key = (SequencePair) o;

            return Objects.equals(this.referenceSequence, key.referenceSequence) && Objects.equals(this.readSequence, key.readSequence);
        }

        @Override
        public int hashCode() {
            return Objects.hash(referenceSequence, readSequence);
        }

        @Override
        public String toString() {
            return referenceSequence + "<=>" + readSequence;
        }

        public int compareKeys(SequencePair other) {
            return this.toString().compareTo(other.toString());
        }
    }

    /**
     * Reads sharing one key. positionErrorCounts holds per-read-base quality sums from
     * getReadQualities. exactReadCount counts reads added directly, totalReadCount also includes
     * groups merged in, and label is set only in flag mode.
     */
    private static class ReadGroup {
        int[] positionErrorCounts;
        int exactReadCount;
        int totalReadCount;
        final SequencePair key;
        String label;

        public ReadGroup(SequencePair key) {
            this.key = key;
        }

        /**
         * Adds increment reads together with their quality sums. totalReadCount is reset to
         * exactReadCount, so every read must be added before any mergeFrom call or the merged
         * counts are lost. Negative values throw; the first array is copied, and later ones must
         * have the same length.
         */
        public void addReads(int[] positionErrorCounts, int increment) {
            this.exactReadCount += increment;
            this.totalReadCount = this.exactReadCount;
            for (int positionErrorCount : positionErrorCounts) {
                if (positionErrorCount < 0) {
                    throw new IllegalArgumentException();
                }
            }

            if(this.positionErrorCounts == null) {
                this.positionErrorCounts = Arrays.copyOf(positionErrorCounts, positionErrorCounts.length);
            } else {
                if(positionErrorCounts.length != this.positionErrorCounts.length) {
                    throw new IllegalArgumentException();
                }
                for (int i = 0; i < positionErrorCounts.length; i++) {
                    this.positionErrorCounts[i] += positionErrorCounts[i];
                }
            }
        }

        public double frequencyPercent(int totalReads) {
            // Share of totalReads as a percentage, e.g. 25 of 200 gives 12.5.
            return (100.0*totalReadCount)/totalReads;
        }

        private static int toPhredScore(double probNotCorrectBase) {
            // Converts a probability to a Phred score, truncated: 0.001 gives 30.
            return (int) (-10*Math.log10(probNotCorrectBase));
        }

        private static double fromPhredScore(double score) {
            // Converts a Phred score to a probability: 20 gives 0.01.
            return Math.pow(10, -score/10.0);
        }

        /** Scores how confidently this group may be merged into the candidate; Integer.MIN_VALUE when it can't be merged */
        public int mergeScore(ReadGroup candidateForMerge, int maxBeforeConfidence) {
            // The candidate needs at least 5 times this group's exact reads, e.g. 20 reads here
            // need 100 there.
            int requiredFactor = 5;
            if(candidateForMerge.exactReadCount < this.exactReadCount* requiredFactor) {
                return Integer.MIN_VALUE;
            }
            if(!candidateForMerge.key.referenceSequence.equals(this.key.referenceSequence)) {
                return Integer.MIN_VALUE;
            }
            if(candidateForMerge.key.readSequence.length() != this.key.readSequence.length()) {
                // Groups differing by indels are never merged
                return Integer.MIN_VALUE;
            }
            // reference counts this group's read bases so far and indexes both quality arrays. The
            // rows have the same length and any gap-against-base column has already returned, so
            // the index lines up for both groups.
            int reference = 0;
            int differences = 0;
            double phredLogAdjustedProbability = 1;
            for(int i=0; i < key.readSequence.length(); i++) {
                char position1 = key.readSequence.charAt(i);
                char position2 = candidateForMerge.key.readSequence.charAt(i);
                if(basesMatch(position1, position2)) {
                    // Matching bases don't affect the score
                } else {
                    if(position1 == '-' || position2 == '-') {
                        // Groups differing by indels are never merged
                        return Integer.MIN_VALUE;
                    }
                    int readError1 = positionErrorCounts[reference];
                    int readError2 = candidateForMerge.positionErrorCounts[reference];

                    // At a differing base, the candidate's quality sum must be at least 5 times
                    // this group's.
                    if(readError2 < readError1* requiredFactor) {
                        return Integer.MIN_VALUE; // Can't merge because it's obviously a different sequence
                    }

                    differences++;
                    // This group's mean quality at the base, read as a Phred score, gives its
                    // error chance; e.g. means of 20 and 30 at two differences give 0.01 × 0.001 =
                    // 0.00001.
                    double estProbThisIsErrorAtStrongerPosition = fromPhredScore((double) readError1 /totalReadCount);
                    phredLogAdjustedProbability *= estProbThisIsErrorAtStrongerPosition;
                }
                if(position1 != '-') {
                    reference++;
                }
            }
            // windowSize is this group's read length, and nCk the number of ways its differences
            // could be placed among those bases.
            int windowSize = reference;
            int totalReads = candidateForMerge.totalReadCount + this.totalReadCount;

            long nCk = LongMath.binomial(windowSize, differences);
            double probSameOutcomePossible = nCk * BinomialDistribution.cumulativeProbability(phredLogAdjustedProbability, totalReads, totalReadCount, totalReads);
            double maxProbSameOutcomeImpossible = 1.0 / nCk * BinomialDistribution.cumulativeProbability(phredLogAdjustedProbability, totalReads, 0, totalReadCount - 1);
            // A negative score when the first value is under 0.5, a positive Phred score when the
            // second is, else 0. E.g. 0.01 in the second case gives 20, which passes a confidence
            // q of 20.
            if(probSameOutcomePossible < .5) {
                return -toPhredScore(probSameOutcomePossible);
            } else if(maxProbSameOutcomeImpossible < .5) {
                return toPhredScore(maxProbSameOutcomeImpossible);
            }
            return 0;
        }

        public void mergeFrom(ReadGroup groupToCollapse) {
            // Adds the merged group's total reads to this one while subtracting its per-base
            // values from this group's array. exactReadCount is kept, so total minus exact shows
            // the merged-in reads in the row name.
            for(int i=0; i < positionErrorCounts.length; i++) {
                positionErrorCounts[i] -= groupToCollapse.positionErrorCounts[i];
            }
            this.totalReadCount += groupToCollapse.totalReadCount;
        }
    }

    private static GeneiousBlast buildReferenceBlast(NucleotideSequenceDocument doc) throws DocumentOperationException {
        // BLAST database with the reference as its only subject, at index 0. NucleotideScores(5,
        // -4) sets the match and mismatch scores, and the word size is blastWordSize.
        GeneiousBlast blast = new GeneiousBlast(BlastParameters.create(blastWordSize, 4), new NucleotideScores(5, -4), 1);
        blast.addSubjectSequence(doc.getCharSequence());
        blast.buildDatabase(ProgressListener.EMPTY);
        return blast;
    }

    private static GeneiousBlast.SearchSettings createBlastSettings() {
        // Only the best hit is returned, and hits under 80% identity or 80% coverage give none, so
        // such reads are skipped by both passes.
        GeneiousBlast.SearchSettings settings = new GeneiousBlast.SearchSettings();
        settings.setReturnBestHitOnly(true);
        settings.setMinimumIdentity(80);
        settings.setMinimumCoverage(80);
        settings.setMaximumHits(100);
        return settings;
    }

    private AnnotatedPluginDocument findNucleotideDocument(AnnotatedPluginDocument[] annotatedDocuments) throws DocumentOperationException {
        // Returns the only selected document whose class is a nucleotide sequence; two or more are
        // rejected, and none gives null.
        List<AnnotatedPluginDocument> list = Arrays.stream(annotatedDocuments).filter(doc -> NucleotideSequenceDocument.class.isAssignableFrom(doc.getDocumentClass())).collect(Collectors.toList());
        if(list.size() > 1) {
            throwInvalidSelection();
        }
        return list.size() == 1 ? list.get(0) : null;
    }

    private static String formatPercentage(int numerator, int denominator, int decimalPlaces) {
        // E.g. 3 of 8 to one decimal gives 37.5%.
        return formatPercentage((100.0*numerator)/denominator, decimalPlaces);
    }

    private static String formatPercentage(double value, int decimalPlaces) {
        return String.format("%1." + decimalPlaces + "f%%", value);
    }

    /**
     * Reference range of a hit with its unreliable ends cut off: slack at each end is removed from
     * the hit's subject span. E.g. start 100, length 200 and slack of 3 and 5 give [103, 295). The
     * result is null when the slack covers the whole span.
     */
    private static Interval getAlignedRange(CharSequence alignedSubjectSequence, CharSequence alignedQuerySequence, GeneiousBlast.Hit hit) {
        assert alignedSubjectSequence.length() == alignedQuerySequence.length();
        //Only take the coordinates where the ends of the alignment match
        int beginningSlack = countMatchingBasesFromEnd(alignedQuerySequence, alignedSubjectSequence, 0, 1);
        int endSlack = countMatchingBasesFromEnd(alignedQuerySequence, alignedSubjectSequence, alignedSubjectSequence.length()-1, -1);
        int matchingLength = hit.getSubjectLength();
        if(beginningSlack+endSlack >= matchingLength) {
            return null;
        }
        return new Interval(hit.subjectStart+ beginningSlack, hit.subjectStart +matchingLength-endSlack);
    }

    /**
     * Counts first-argument bases from position i, in direction posChange, before the alignment
     * settles. Windows shrink from 10 to 1; each advances while short of its match count, counting
     * skipped non-gap bases as slack, and the next window resumes where it stopped. Window 1 must
     * land on a match, which ends the count. E.g. three mismatches then matches: window 5 moves to
     * column 1, window 3 to column 2, and window 1 stops on column 3, giving slack 3. Running off
     * the row throws.
     */
    private static int countMatchingBasesFromEnd(CharSequence alignedQuerySequence, CharSequence alignedSubjectSequence, int i, int posChange) {
        int beginningSlack = 0;
        int maxWindow= 10;
        for(int window=maxWindow; window>=1; window--) {
            // The largest window needs only 2 matches, smaller windows need at least half their bases to match
            int numRequired = window == maxWindow ? 2 : (window+1)/2;
            int pos = i;
            while(pos >= 0 && pos < alignedQuerySequence.length()) {
                int matchesFoundForBigWindow = countMatchesInWindow(alignedQuerySequence, alignedSubjectSequence, pos, posChange, window);
                if(matchesFoundForBigWindow < numRequired) {
                    if(alignedQuerySequence.charAt(pos) != '-') {
                        beginningSlack++;
                    }
                    pos += posChange;
                } else if(window == 1) {
                    return beginningSlack;
                } else {
                    // Got enough matches for this window, move on to checking the next window
                    i = pos;
                    break;
                }
            }
        }
        throw new IllegalStateException();
    }

    /**
     * Counts matching columns among up to window columns from i in direction posChange, stopping
     * at the row ends; two gaps count as a match.
     */
    private static int countMatchesInWindow(CharSequence alignedQuerySequence, CharSequence alignedSubjectSequence, int i, int posChange, int window) {
        int matches = 0;
        for (int j = i; j >= 0 && j > i - window && j < alignedSubjectSequence.length() && j < i + window; j += posChange) {
            char subjectBc = alignedSubjectSequence.charAt(j);
            char queryBc = alignedQuerySequence.charAt(j);
            if(basesMatch(subjectBc, queryBc)) {
                matches++;
            }
        }
        return matches;
    }
}
