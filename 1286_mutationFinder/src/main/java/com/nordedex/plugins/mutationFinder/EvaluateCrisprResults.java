/*
 * Measures CRISPR editing outcomes by aligning nucleotide reads to a reference sequence with a
 * blast search, grouping reads whose aligned rows are identical and classifying each group's
 * differences from the reference. performOperation checks the selection and passes the options,
 * the reference, the read lists and any selected interval to VariantAnalysis.analyze, which runs
 * four progress-weighted steps. findCoveredRange aligns every read to find the span that
 * READ_COVERAGE_PERCENT of mapped reads cover; mapReads aligns them again and tallies groups with
 * summed per-base qualities; chooseRegion picks the region to inspect; buildAlignment classifies
 * each group and builds the output alignment. Between those steps collapseVariants trims groups to
 * the region and merges identical ones, and mergeSimilarReads can further merge groups that
 * mergeScore judges to differ only by sequencing errors. Both alignment passes run on worker
 * threads and touch shared tallies only under a lock.
 */
package com.nordedex.plugins.mutationFinder;

import com.nordedex.blast.E;
import com.nordedex.blast.GeneiousBlast;
import com.nordedex.blast.i;
import com.nordedex.geneious.common.a.e;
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
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.MultiThreadedProcessingSystem;
import com.nordedex.geneious.publicapi.utilities.MultiThreadedTask;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.GeneticCodeOption;
import com.nordedex.utilities.NoteUtilities;
import com.nordedex.utilities.m;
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
 * Detects CRISPR editing results (nuclease cut sites) from aligned short reads.
 * The general approach is to bin reads up based on the differences they have with the CDS/reference sequence and count them.
 * If the user chooses to have the calculated percent editing includes reads with errors in our error model we then merge similar
 * reads before determining the non-edited and edited percentages.
 */
public class EvaluateCrisprResults extends DocumentOperation {
    /**
     * Besides the read-end margin, this sets the 10-column end windows used by hasOverlapAtEnds,
     * hasMatchNearStart, hasMatchNearEnd and countAlignedBasesFromEnd, and the minimum covered
     * length of 10 + 1 + 10 = 21 bp in findCoveredRange.
     */
    public static final int MIN_CUT_SITE_MARGIN = 10; //when looking for the cut site ignore reads that have variants very near the ends of the region of interest
    /**
     * Never below 10 and never below the margin, so with the current margin it is 10.
     */
    private static final int BLAST_WORD_SIZE = Math.max(10, MIN_CUT_SITE_MARGIN);
    /**
     * A 10-column end window needs 10 - 2 = 8 agreeing bases in hasOverlapAtEnds;
     * hasMatchNearStart and hasMatchNearEnd raise that toward 10 as the window reaches into the
     * inspected region, and countAlignedBasesFromEnd uses the value directly as the match count
     * required in its first, 10-column window.
     */
    public static final int MAX_MISMATCHES_NEAR_END = 2;
    /**
     * Quality given to every base of a read that has no quality values (see extractQualities); on
     * the Phred scale 20 means a 1 in 100 error chance, which is where the label's 99% comes from.
     */
    private static final int DEFAULT_QUALITY = 20;
    public static final String CONFIDENCE_99_PERCENT_LABEL = DEFAULT_QUALITY + " (99% confidence)";
    /**
     * Variant effect labels; describeVariant picks exactly one per variant call, checking frame
     * shift first, then stop codon, then protein change, and falling back to silent.
     */
    public static final String FRAME_SHIFT = "Frame shift";
    public static final String IN_FRAME_STOP_CODON = "In frame stop codon";
    public static final String IN_FRAME_SILENT_VARIANT = "In frame silent variant";
    public static final String IN_FRAME_PROTEIN_VARIANT = "In frame protein variant";
    public static final String NO_NUCLEOTIDE_VARIANT = "No nucleotide variant";
    public static final int MAX_PERCENT = 100;

    /**
     * Registers the action in the Annotate and Predict menu, only for pro users and outside the
     * popup menu; icons are loaded by file name at each size.
     */
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Analyze CRISPR Editing Results...", getHelp(),
                IconUtilities.getIcons("crispr16.png", "crispr24.png", "crispr32.png", "crispr48.png", "crispr64.png"))
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict, 0.03401).setProOnly(true)
                .setInPopupMenu(false);
    }

    public String getHelp() {
        return EvaluateCrisprResultsOptions.getHelpText();
    }

    /**
     * Accepts one or more nucleotide sequence documents; the stricter rule that at least one of
     * them is a sequence list is enforced in getOptions and performOperation.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE)};
    }

    /**
     * Options offered without a document context: no selection, no reference document and no
     * chromatogram reads, unlike the per-selection options built in getOptions.
     */
    public Options getGeneralOptions() {
        return new EvaluateCrisprResultsOptions(false, null, true, false);
    }

    /**
     * Always throws, so callers can treat the call as the end of their method; the message embeds
     * the help text as HTML.
     */
    private void throwNotNucleotideSelection() throws DocumentOperationException {
        throw new DocumentOperationException("<html>This cannot be performed on the selected documents. " +
                "You must select one or more nucleotide " +
                "sequence lists. You can also either select a nucleotide sequence to use as a reference sequence " +
                "too or select the reference sequence from the options shown.<br><br>" +
                "<b>Help:</b><br><br>" + getHelp() +
                "</html>");
    }

    /**
     * Rejects selections without a sequence list, preselects a single standalone nucleotide
     * sequence as reference (findNucleotideDocument rejects two or more) and tells the options
     * whether that sequence has a selection and whether any read document has chromatogram
     * positions.
     */
    public Options getOptions(SequenceSelection sequenceSelection, AnnotatedPluginDocument... docs) throws DocumentOperationException {
        List<AnnotatedPluginDocument> reads = filterSequenceListDocuments(docs);
        if(reads.isEmpty()) {
            throwNotNucleotideSelection();
        }
        List<AnnotatedPluginDocument> documentList = Arrays.asList(docs);
        // May be null when no standalone nucleotide sequence is selected; getSelectedInterval then
        // returns null, so there is no selection.
        AnnotatedPluginDocument selectedDoc = findNucleotideDocument(docs);

        Interval selectedInterval = getSelectedInterval(sequenceSelection, documentList, selectedDoc);
        boolean hasSelection = selectedInterval != null;
        return new EvaluateCrisprResultsOptions(hasSelection, selectedDoc, false, hasChromatogramReads(documentList));
    }

    /**
     * Looks only at the first sequence of each document, so a read list counts as chromatogram
     * data when its first read has chromatogram positions; returns at the first document that
     * qualifies.
     */
    private static boolean hasChromatogramReads(List<AnnotatedPluginDocument> reads) throws DocumentOperationException {
        for(AnnotatedPluginDocument doc : reads) {
            // Each document is fetched on its own through a singleton list, so only that
            // document's sequences are examined before moving on.
            List<SequenceDocument> readDocs = SequenceUtilities.getSequences(Collections.singletonList(doc), SequenceDocument.Alphabet.NUCLEOTIDE,
                    ProgressListener.EMPTY);
            if(!readDocs.isEmpty()) {
                if(hasChromatogramPositions(readDocs.get(0))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean hasChromatogramPositions(SequenceDocument doc) {
        // Only nucleotide graph sequences can report chromatogram positions; any other sequence
        // type gives false.
        if (doc instanceof NucleotideGraphSequenceDocument) {
            return ((NucleotideGraphSequenceDocument)doc).hasChromatogramPositionsForResidues();
        }
        return false;
    }

    /**
     * Takes the reference from the options rather than from the selection, rejects missing or
     * paired input, then hands all work to VariantAnalysis and returns its single alignment
     * document.
     */
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] docs, ProgressListener progressListener,
                                                          Options options, SequenceSelection sequenceSelection)
            throws DocumentOperationException {
        EvaluateCrisprResultsOptions crisprOptions = (EvaluateCrisprResultsOptions)options;

        List<AnnotatedPluginDocument> documentList = Arrays.asList(docs);
        AnnotatedPluginDocument referenceDoc = crisprOptions.getReferenceDocument();
        // The selection is looked up on the reference chosen in the options; if that document is
        // not part of the selection the interval is null.
        Interval selectedInterval = getSelectedInterval(sequenceSelection, documentList, referenceDoc);

        List<AnnotatedPluginDocument> reads = filterSequenceListDocuments(docs);
        // Also catches a reference left unset in the options.
        if(reads.isEmpty() || referenceDoc == null) {
            throwNotNucleotideSelection();
        }

        // Runs before any alignment so unmerged pairs fail before the slow steps.
        checkNoPairedReads(reads);

        VariantAnalysis variantAnalysis = new VariantAnalysis(crisprOptions, referenceDoc, reads, selectedInterval);

        long startTime = Logs.start();
        AnnotatedPluginDocument resultDocument = variantAnalysis.analyze(progressListener);
        Logs.duration(startTime, 1000, "EvaluateCrisprResults.run");

        return Collections.singletonList(resultDocument);
    }

    /**
     * Keeps only documents whose class is a sequence list; standalone sequences, such as a
     * selected reference, are not treated as reads.
     */
    private List<AnnotatedPluginDocument> filterSequenceListDocuments(AnnotatedPluginDocument[] docs) {
        return Arrays.stream(docs).filter(doc -> SequenceListDocument.class.isAssignableFrom(doc.getDocumentClass())).collect(Collectors.toList());
    }

    private void checkNoPairedReads(List<AnnotatedPluginDocument> reads) throws DocumentOperationException {
        for(AnnotatedPluginDocument readDoc : reads) {
            // A missing or non-Integer mate count is treated as no mates; any positive count stops
            // the operation.
            Object readsWithMates = readDoc.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_MATES_COUNT);
            if(readsWithMates instanceof Integer && ((Integer)readsWithMates) > 0) {
                throw new DocumentOperationException("Paired reads must be merged (e.g. using 'Merge Paired Reads...' from " +
                        "the 'Sequence' menu) prior to running this operation.");
            }
        }
    }

    /**
     * Returns the smallest interval covering every selection interval on selectedDoc, e.g.
     * selections [5,10) and [20,30) give [5,30); returns null without a selection, without
     * selectedDoc, or when selectedDoc is not in documentList.
     */
    private Interval getSelectedInterval(SequenceSelection selection, List<AnnotatedPluginDocument> documentList,
                                         AnnotatedPluginDocument selectedDoc) {
        if (selection == null || selectedDoc == null) return null;
        List<SequenceSelection.SelectionInterval> selectionIntervals = selection.getIntervals(true);
        int selectedDocIndex = documentList.indexOf(selectedDoc);
        if (selectedDocIndex < 0) return null;

        Interval selectedInterval = null;
        for (SequenceSelection.SelectionInterval interval : selectionIntervals) {
            // Each selection interval is mapped to the index of the document holding it, so
            // intervals on other documents are ignored.
            int sequenceDocumentIndex = interval.getSequenceIndex().getContainingDocumentIndex(documentList);
            if(sequenceDocumentIndex == selectedDocIndex) {
                Interval residueInterval = interval.getResidueInterval();
                if(selectedInterval == null) {
                    selectedInterval = residueInterval;
                }
                else {
                    int newMin = Math.min(residueInterval.getMin(), selectedInterval.getMin());
                    int newMax = Math.max(residueInterval.getMaxExclusive(), selectedInterval.getMaxExclusive());
                    selectedInterval = new Interval(newMin, newMax);
                }
            }
        }
        return selectedInterval;
    }

    /**
     * Takes sequence documents and maps each to a reference sequence. Once all of them have been mapped it then works out
     * the region that most reads cover and tallies the found value of the difference in relation to the reference sequence.
     *
     * Optionally merges groups of reads that likely differ only by sequencing errors.
     */
    private static class VariantAnalysis {
        /**
         * Inputs captured by performOperation; analyze reads all of them and they are never
         * reassigned.
         */
        private final EvaluateCrisprResultsOptions options;
        private final AnnotatedPluginDocument referenceDocument;
        private final List<AnnotatedPluginDocument> documents;
        /**
         * Null when nothing was selected on the reference; chooseRegion then throws if the
         * selected-region mode is used.
         */
        private final Interval selectedInterval;

        public VariantAnalysis(EvaluateCrisprResultsOptions options, AnnotatedPluginDocument referenceDocument,
                               List<AnnotatedPluginDocument> documents, Interval selectedInterval) {
            this.options = options;
            this.referenceDocument = referenceDocument;
            this.documents = documents;
            this.selectedInterval = selectedInterval;
        }

        /**
         * Aligns reads back to the reference sequence using blast and then determines a region that is most covered then
         * returns it
         * @param referenceBlast The blast parameters/settings to compare sequences against in a 1:n comparison
         * @param blastSettings The settings to pass to blast
         * @param reads sequences to check
         * @param progressListener The progress listener for the task
         * @param cdsRange Reference sequence region. This is from the annotation or user selected interval
         * @return The range of sequence that is most covered
         * @throws DocumentOperationException if no reads map, the covered region is too short, or the user cancels
         */
        private Interval findCoveredRange(GeneiousBlast referenceBlast, GeneiousBlast.b blastSettings,
                                          List<? extends SequenceDocument> reads, ProgressListener progressListener,
                                          Interval cdsRange) throws DocumentOperationException {
            // referenceLen sizes every per-position array below, so each aligned interval's min
            // and inclusive max must fall inside the reference or the array update throws.
            int referenceLen = referenceBlast.d(0);
            int[] startFrequencies = new int[referenceLen];  // Potential start positions of read (use interval min for their position)
            int[] endFrequencies = new int[referenceLen]; // Potential end positions of read (use interval max for their position)
            int[] readLengthsUsedForChecks = new int[referenceLen + 1];  // Number of reads of each length (capped at the reference length)
            Object frequenciesMutex = new Object();  // We are updating the frequencies in a multi-threaded fashion so we need a lock
            // Counts every read with a blast hit, even one whose aligned interval is null, so such
            // reads raise minCount without adding a start or end.
            AtomicInteger mappedCount = new AtomicInteger();
            // Reads are added from this thread and aligned by worker threads through process;
            // results from different workers meet only in the arrays guarded by frequenciesMutex.
            MultiThreadedProcessingSystem<SequenceDocument> processingSystem = new MultiThreadedProcessingSystem<SequenceDocument>(
                    "CrisprVariants.1",
                    100,
                    10,
                    MultiThreadedTask.getNumberOfProcessorsSlightlyReducedIfLotsOfProcessors()) {
                public void alignRead(SequenceDocument read) throws DocumentOperationException {
                    // Soft-trimmed ends are cut off first so trimmed bases take no part in the
                    // alignment or in the coverage counts.
                    read = SequenceExtractionUtilities.getTruncatedSequenceByHardTrimmingSoftTrimmedRegions(read);
                    SequenceCharSequence readSeq = read.getCharSequence();
                    // Each query works on its own copy of blastSettings, so no settings object is
                    // shared between worker threads.
                    GeneiousBlast.b settingsUsedForThisQuery = new GeneiousBlast.b(blastSettings);
                    GeneiousBlast.c blastHit = referenceBlast.a(
                            readSeq, settingsUsedForThisQuery
                    );
                    // Reads without a hit are dropped and not counted as mapped.
                    if (blastHit == null) {
                        return;
                    }
                    List<CharSequence> alignedSequences = blastHit.a(true, readSeq, referenceBlast.f(blastHit.a), true, true);
                    CharSequence alignedRead = alignedSequences.get(1);
                    Interval alignedInterval = getAlignedInterval(alignedSequences.get(0), alignedRead, blastHit);

                    // Both arrays and the mapped count change together under one lock, so the
                    // tallies stay consistent across threads.
                    synchronized (frequenciesMutex) {
                        if (alignedInterval != null) {
                            startFrequencies[alignedInterval.getMin()]++;
                            endFrequencies[alignedInterval.getMaxInclusive()]++;
                        }
                        mappedCount.incrementAndGet();
                    }
                }

                @Override
                public void process(Object sequenceDocument) throws DocumentOperationException {
                    alignRead((SequenceDocument) sequenceDocument);
                }
            };

            // Every 100 reads the progress is reported and a user cancel throws Canceled; reads
            // are queued as the loop reaches them, so alignment starts before the loop ends.
            for(int i = 0; i < reads.size(); i++) {
                if(i > 0 && i % 100 == 0) {
                    if(progressListener.setProgress(i, reads.size())) {
                        throw new DocumentOperationException.Canceled();
                    }
                    progressListener.setMessage("Step 1: Aligned " + StringUtilities.commaFormat(i) + " of " + StringUtilities.commaFormat(reads.size()) + " reads");
                }
                SequenceDocument read = reads.get(i);
                processingSystem.add(read);
                // Lengths longer than the reference are capped at referenceLen, which is why the
                // length array has referenceLen + 1 slots.
                int readLen = read.getSequenceLength();
                if(readLen > referenceLen) {
                    readLen = referenceLen;
                }
                readLengthsUsedForChecks[readLen]++;
            }

            // Runs on the read lengths before waiting for alignment, so its dialog can appear
            // while workers are still aligning; a cancel there ends the operation.
            checkReadLengths(readLengthsUsedForChecks, reads.size());

            processingSystem.waitForCompletion();

            // Reached only after all workers finish, so the count is final.
            if(mappedCount.get() == 0) {
                throw new DocumentOperationException("No reads mapped to reference sequence. Are you sure you selected the correct data?");
            }

            // READ_COVERAGE_PERCENT of mapped reads with integer division: 1000 mapped reads give
            // 900, 5 give 4, and 1 gives 0, which is raised to 1.
            int minCount = mappedCount.get() * READ_COVERAGE_PERCENT / 100;
            if(minCount < 1) {
                minCount = 1;
            }

            // Walks back from the last reference position summing read ends; rangeEnd becomes the
            // highest position at or after which at least minCount reads end. E.g. with minCount
            // 900 and 30 ends at 199, 880 at 198 and 90 at 150, the sum reaches 910 at 198, so
            // rangeEnd is 198.
            int cumulativeEndCount = 0;
            int rangeEnd = 0;
            for(int i = referenceLen - 1; i >= 0; i--) {
                cumulativeEndCount += endFrequencies[i];
                rangeEnd = i;
                if(cumulativeEndCount >= minCount) {
                    break;
                }
            }

            // Mirror of the end scan: rangeStart becomes the lowest position at or before which at
            // least minCount reads start.
            int cumulativeStartCount = 0;
            int rangeStart = referenceLen;
            for(int i = 0; i < referenceLen; i++) {
                cumulativeStartCount += startFrequencies[i];
                rangeStart = i;
                if(cumulativeStartCount >= minCount) {
                    break;
                }
            }
            // If either scan never reached minCount, rangeEnd finishes at 0 or rangeStart at
            // referenceLen - 1, shrinking this length; a length of 0 or less leaves the overlap
            // details out of the message below.
            int refLenCovered = rangeEnd - rangeStart + 1;
            // Room for a cut site with a full margin on each side: 10 + 1 + 10 = 21 bp.
            int leastReferenceBpCovered = MIN_CUT_SITE_MARGIN + 1 + MIN_CUT_SITE_MARGIN;
            if(refLenCovered < leastReferenceBpCovered) {
                String coverageInfo = refLenCovered > 0 ? "Found overlap of " + refLenCovered + " bp from position " + (rangeStart+1) + " to " + (rangeEnd+1) + " in reference sequence. " : "";
                throw new DocumentOperationException("There is insufficient overlap in the reference sequence where reads align. " +
                        "At least " + EvaluateCrisprResults.READ_COVERAGE_PERCENT + "% of mapped reads must overlap in a region " +
                        "of at least " + leastReferenceBpCovered + " bp around the cut site. " + coverageInfo +
                        "Maybe there are multiple genes in the reference? " +
                        "Or if you have trimmed the data, either considering not trimming the data, or discarding short reads.");
            }
            // Converts the inclusive end to exclusive and clips to cdsRange; clipping can shrink
            // the region below 21 bp even after the check above passed, hence the second check.
            Interval regionToAnalyse = new Interval(rangeStart, rangeEnd + 1).clipToRange(cdsRange.getMin(), cdsRange.getMaxExclusive());
            if(regionToAnalyse.getLength() < leastReferenceBpCovered) {
                throw new DocumentOperationException("There is insufficient overlap in the reference sequence where reads align in common with the CDS annotation." +
                        "Range covered by " + EvaluateCrisprResults.READ_COVERAGE_PERCENT + "% of reads=" + new SequenceAnnotationInterval(regionToAnalyse) +
                        " but CDS range=" + new SequenceAnnotationInterval(cdsRange));
            }
            return regionToAnalyse;
        }

        /**
         * @param readLengthsUsedForChecks counts of reads by length (lengths capped at the reference length)
         * @param readCount the total count of reads that were supplied to check
         * @throws DocumentOperationException.Canceled if the user elects to not run because it appears that the reads are unsuitable
         */
        private void checkReadLengths(int[] readLengthsUsedForChecks, int readCount) throws DocumentOperationException.Canceled {
            //if the shortest read length among most reads is well below the longest read length, the reads were
            //probably trimmed.
            int totalReadsAllowedOutsideRange = (int)(((long)readCount)* (100 - EvaluateCrisprResults.READ_COVERAGE_PERCENT)/100);
            // Up to 10% of reads (100 minus READ_COVERAGE_PERCENT) may be shorter than
            // minReadLengthInRange; the long product keeps readCount times 10 from overflowing an
            // int.
            int totalReads = 0;
            int minReadLengthInRange = 0;
            int maxReadLengthInRange = 0;
            //the minimum length ignores the shortest reads that are allowed to fall outside the range
            for(int i = 0; i < readLengthsUsedForChecks.length; i++) {
                // Updated before the current length's reads are added, so it ends as the largest
                // length L with no more than the allowed count of reads shorter than L. E.g. 100
                // reads with 10 allowed: 5 reads of 50 bp and 95 of 150 bp give 150, while 20 of
                // 50 bp and 80 of 150 bp give 50.
                if(totalReads <= totalReadsAllowedOutsideRange) {
                    minReadLengthInRange = i;
                }
                totalReads += readLengthsUsedForChecks[i];
                if(readLengthsUsedForChecks[i] > 0) {
                    // The longest length present, already capped at the reference length.
                    maxReadLengthInRange = i;
                }
            }

            // Warns when the lower bound is under two thirds of the longest length: 50 < 150 * 2 /
            // 3 = 100 shows the dialog, 150 does not; with no reads the maximum stays 0 and
            // nothing is shown.
            if(minReadLengthInRange < (maxReadLengthInRange * 2)/3) {
                String heading = "Variable length reads detected";
                String message = "<html><b>" + heading + "</b><br><br>It looks like this data may have been trimmed since " + EvaluateCrisprResults.READ_COVERAGE_PERCENT + "% of read lengths range from " + minReadLengthInRange + " to " + maxReadLengthInRange + " bp. " +
                        "Variable read lengths do not work well with this tool because variant finding " +
                        "will be limited to a range covered by " + EvaluateCrisprResults.READ_COVERAGE_PERCENT + "% of reads." +
                        "<br><br>It is best to either not trim data, or discard short reads after trimming.";
                message += "<br><br>Continue anyway?</html>";
                // The dialog can be suppressed for later runs through its don't-show-again key;
                // choosing cancel ends the operation with Canceled.
                if(!Dialogs.showContinueCancelDialogWithDontShowAgain(message, heading, null, Dialogs.DialogIcon.INFORMATION, "EvaluateCrisprResults.ShortReadsDetected")) {
                    throw new DocumentOperationException.Canceled();
                }
            }
        }

        /**
         * Tally shared by mapReads worker threads, updated under a lock on the tally itself; map
         * insertion order follows the order workers finish, and the later steps sort groups by
         * count and key before order matters.
         */
        private static class ReadTally {
            /**
             * Groups of reads whose alignment passed hasOverlapAtEnds on the covered range.
             */
            Map<SequencePair, ReadGroup> groupsByKey = new LinkedHashMap<SequencePair, ReadGroup>();
            /**
             * Groups of reads whose alignment failed hasOverlapAtEnds; analyze keeps one only if
             * hasMatchNearStart and hasMatchNearEnd both accept it.
             */
            Map<SequencePair, ReadGroup> groupsByKeyInBoth = new LinkedHashMap<SequencePair, ReadGroup>();
            /**
             * Reads with any blast hit; alignedReads counts only those that passed
             * hasOverlapAtEnds.
             */
            int totalReads = 0;
            int alignedReads = 0;

            /**
             * Returns a new list, so callers may filter or reorder it without touching the maps;
             * true appends the groups that failed the end check.
             */
            public List<ReadGroup> collectGroups(boolean alignedInBoth) {
                List<ReadGroup> groupList = new ArrayList<ReadGroup>();
                groupList.addAll(groupsByKey.values());
                if(alignedInBoth) {
                    groupList.addAll(groupsByKeyInBoth.values());
                }
                return groupList;
            }
        }

        public AnnotatedPluginDocument analyze(ProgressListener progress) throws DocumentOperationException {
            // Four sub-steps weighted 40/40/10/10: find the covered range, map and tally reads,
            // choose the region, then filter, collapse and build the alignment.
            CompositeProgressListener multiStepProgress = new CompositeProgressListener(progress, new double[]{40.0D, 40.0D, 10.0D, 10.0D});
            NucleotideSequenceDocument referenceSequence = (NucleotideSequenceDocument)this.referenceDocument.getDocument();
            // Holds the coding interval and translation frame used for the stop check, for
            // clipping the covered range and for the frame of the result.
            EvaluateCrisprResultsOptions.CodingRegion settings = this.options.getCodingRegion(referenceSequence);
            // Looked up only in annotation mode; findAnnotationInterval throws unless exactly one
            // visible, single-interval annotation has the chosen name.
            Interval cdsInterval = this.options.isAnnotationRegion() ? findAnnotationInterval(referenceSequence, this.options.getAnnotationName()) : null;
            GeneticCode geneticCode = GeneticCodeOption.getGeneticCode(referenceSequence);
            // Checked before any alignment so the user can cancel before the slow steps.
            checkReferenceStops(referenceSequence, settings, geneticCode);
            String alignmentName = "CRISPR Variants for " + (this.documents.size() == 1 ? ((AnnotatedPluginDocument)this.documents.get(0)).getName() : this.documents.size() + " documents");
            // One reference blast and one settings object serve both alignment passes; each query
            // copies the settings.
            GeneiousBlast referenceBlast = createReferenceBlast(referenceSequence);
            GeneiousBlast.b blastSettings = createBlastSettings(this.options.getReadLabelSize());
            // Reads from every selected list are flattened into one list; its size is the input
            // read count in the summary note.
            List<SequenceDocument> dbSequences = SequenceUtilities.getSequences(this.documents, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
            long startTime = Logs.start();
            // settings.interval is the clip range for the covered region, so the result always
            // lies inside it.
            Interval readCoveredRange = findCoveredRange(referenceBlast, blastSettings, dbSequences, multiStepProgress, settings.interval);
            Logs.duration(startTime, 1000L, "EvaluateCrisprResults.getRangeOfRefSeqCovered");
            multiStepProgress.beginNextSubtask();
            long tallyStart = Logs.start();
            // Reads are aligned a second time here, now tallied into groups and checked against
            // the covered range.
            ReadTally readTally = mapReads(multiStepProgress, referenceBlast, blastSettings, dbSequences, readCoveredRange);
            Logs.duration(tallyStart, 1000L, "EvaluateCrisprResults.mapAndCollateReads");
            multiStepProgress.beginNextSubtask();
            // Region choice sees every group, including those that failed the end check, since the
            // cut-site search only needs the positions of differences.
            Interval regionToInspect = chooseRegion(multiStepProgress, readCoveredRange, readTally.collectGroups(true), cdsInterval);
            multiStepProgress.beginNextSubtask();
            List<ReadGroup> reads = new ArrayList();

            // Groups that passed the end check must still span the whole region, so every kept
            // group has aligned bases across it.
            for (ReadGroup group : readTally.collectGroups(false)) {
                if (this.spansInterval(group, regionToInspect)) {
                    reads.add(group);
                }
            }

            // Groups that failed the end check are kept only if they align well in the stretches
            // between the covered range and each edge of the region.
            for (ReadGroup group : readTally.groupsByKeyInBoth.values()) {
                if (this.hasMatchNearStart(group, readCoveredRange.getMin(), regionToInspect.getMin()) && this.hasMatchNearEnd(group, readCoveredRange.getMaxExclusive(), regionToInspect.getMaxExclusive())) {
                    reads.add(group);
                }
            }

            // With no usable group there is nothing to classify; the message names the region in
            // 1-based coordinates.
            if (reads.isEmpty()) {
                String message = "No reads aligned sufficiently well to the region of interest " + formatInterval(regionToInspect) + ".\n\n" + EvaluateCrisprResultsOptions.getTroubleshootingText(false);
                throw new DocumentOperationException(message);
            } else {
                // Groups are cut to the region and identical trimmed alignments merged, then
                // ordered largest first; mergeSimilarReads depends on that order because a group
                // may only join one with at least five times its reads, which must already have
                // been kept.
                List<ReadGroup> allGroups = collapseVariants(reads, regionToInspect);
                sortByCount(allGroups);
                Object uncollapsedGroups;
                if (this.options.isCollapseReadErrors()) {
                    multiStepProgress.setMessage("Collapsing read errors");
                    // The collapse reports through the first 80% of a nested listener; the
                    // remaining 20% then carries the alignment build, because multiStepProgress is
                    // replaced by the nested listener below.
                    CompositeProgressListener proportionsRelativeToCollapseOnly = new CompositeProgressListener(multiStepProgress, new double[]{80.0, 20.0});
                    List<ReadGroup> groupsAfterCollapse = mergeSimilarReads(allGroups, this.options.getMinimumConfidence(), proportionsRelativeToCollapseOnly, this.options.isMarkAsMerged());
                    proportionsRelativeToCollapseOnly.beginNextSubtask();
                    multiStepProgress.setMessage("");
                    uncollapsedGroups = groupsAfterCollapse;
                    multiStepProgress = proportionsRelativeToCollapseOnly;
                } else {
                    uncollapsedGroups = allGroups;
                }

                multiStepProgress.setMessage("Creating alignment of results");
                // The region counts as truncated on a side when it starts after or ends before the
                // covered range; describeVariant then reports deletions touching that side instead
                // of skipping them.
                boolean trimmedStart = regionToInspect.getMin() > readCoveredRange.getMin();
                boolean trimmedEnd = regionToInspect.getMaxExclusive() < readCoveredRange.getMaxExclusive();
                // Shifts the frame by the region's start modulo 3, since buildAlignment translates
                // text that begins at the region: frame 0 with start 4 gives (0 + 3 - 1) % 3 = 2,
                // frame 1 with start 10 gives 0.
                int frame = (settings.frame + 3 - regionToInspect.getMin() % 3) % 3;
                VariantAnalysis.AnalysisSummary analysisSummary = this.buildAlignment(referenceSequence, geneticCode, frame, (List)uncollapsedGroups, regionToInspect, this.options.getMinimumVariantFrequency(), this.referenceDocument, trimmedStart, trimmedEnd, multiStepProgress);
                AnnotatedPluginDocument result = DocumentUtilities.createAnnotatedPluginDocument(analysisSummary.alignment);
                // The alignment's row count minus the reference row is the number of variants
                // shown above the frequency threshold.
                NoteUtilities.setOperationOutputNote(result, buildSummaryNote(analysisSummary, analysisSummary.alignment.getNumberOfSequences() - 1, dbSequences.size(), ((List)uncollapsedGroups).size(), this.options, allGroups.size(), readTally.totalReads, readTally.alignedReads, readCoveredRange));
                // The document description holds the unchanged percentage followed by the
                // knock-out summary.
                result.setFieldValue(DocumentField.DESCRIPTION_FIELD, describeUnedited(analysisSummary));
                result.setName(this.referenceDocument.getName() + " " + alignmentName);
                return result;
            }
        }

        /**
         * A read group spans a region if its aligned read starts at or before the start of the region and ends at or
         * after the end of the region.
         * @param r the aligned group to check if it spans
         * @param regionToInspect The region to see if r can span
         */
        private boolean spansInterval(ReadGroup r, Interval regionToInspect) {
            // Both gap measures are column indexes in the read row, compared straight against
            // region coordinates; e.g. 5 leading gaps and trailing gaps from column 120 span the
            // region [10,100).
            SequenceCharSequence readCharSeq = SequenceCharSequence.valueOf(r.key.readText);
            return readCharSeq.getLeadingGapsLength() <= regionToInspect.getMin() &&
                    readCharSeq.getTrailingGapsStartIndex() >= regionToInspect.getMaxExclusive();
        }

        /**
         *
         * @param r Group that details the alignment of differences
         * @param min start of the range covered by reads
         * @param max start of the region to inspect
         */
        private boolean hasMatchNearStart(ReadGroup r, int min, int max) {
            // Slides a 10-column window from min up to max and accepts the group at the first
            // window with enough matching columns; gap-gap columns count as matches.
            SequencePair key = r.key;
            int matchWindow = MIN_CUT_SITE_MARGIN;

            for(int i = min; i <= max; ++i) {
                int matchCount = EvaluateCrisprResults.countMatchesInWindow(key.referenceText, key.readText, i, 1, matchWindow);
                // The threshold is 8 of 10 while the window ends at or before max, 9 when it
                // reaches one column past max, and 10 beyond that. E.g. with max 50: i = 40 needs
                // 8, i = 41 needs 9, i = 42 to 50 need 10.
                int allowedWindowMismatches = matchWindow - Math.max(0, MAX_MISMATCHES_NEAR_END - Math.max(0, i + matchWindow - max));
                if(matchCount >= allowedWindowMismatches) {
                    return true;
                }
            }
            return false;
        }


        /**
         * Similar to {@link #hasMatchNearStart}
         * @param r Group that details the alignment of differences
         * @param min end of the range covered by reads
         * @param max end of the region to inspect
         */
        private boolean hasMatchNearEnd(ReadGroup r, int min, int max) {
            // Mirror of hasMatchNearStart: here max is the region end and min the covered end, and
            // the window start i runs from max - 10 up to min - 10.
            SequencePair key = r.key;
            int matchWindow = MIN_CUT_SITE_MARGIN;

            for(int i = max - matchWindow; i <= min - matchWindow; ++i) {
                int matchCount = EvaluateCrisprResults.countMatchesInWindow(key.referenceText, key.readText, i, 1, matchWindow);
                // The threshold is 10 while the window starts two or more columns before max, 9 at
                // max - 1, and 8 once it starts at or after max. E.g. with max 100: i = 90 to 98
                // need 10, i = 99 needs 9, i = 100 onward needs 8.
                int allowedWindowMismatches = matchWindow - Math.max(0, MAX_MISMATCHES_NEAR_END - Math.max(0, max - i));
                if(matchCount >= allowedWindowMismatches) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Chooses the range for which we use to perform variant detection on
         *
         * It chooses the sequence region in a different way depending on the region option chosen in {@link EvaluateCrisprResultsOptions}
         *
         * @param cdsRange range of the reference covered by reads. See {@link #findCoveredRange}
         * @param reads all aligned groups i.e. tallied reads
         * @param defaultRange range of the annotation to analyse, if any
         * @return the computed region of interest
         * @throws DocumentOperationException if inputs to analysis are missing or incorrect
         */
        private Interval chooseRegion(ProgressListener regionToInspectProgress, Interval cdsRange, List<ReadGroup> reads, Interval defaultRange) throws DocumentOperationException {
            // cdsRange here is the read-covered range; selected and annotation regions must lie
            // wholly inside it, and the cut-site region is clipped to it.
            Interval regionToInspect;
            if(this.options.isWholeCoveredRegion()) {
                regionToInspect = cdsRange;
            } else if(this.options.isSelectedRegion()) {
                // Selected-region mode needs a selection on the reference; without one this throws
                // IllegalStateException rather than a user-facing error.
                if(this.selectedInterval == null) {
                    throw new IllegalStateException("No selection");
                }

                if(!cdsRange.contains(this.selectedInterval)) {
                    throw new DocumentOperationException("The selected range (" + formatInterval(this.selectedInterval) + ") is not completely covered by sequence reads. Range covered=" + formatInterval(cdsRange));
                }

                regionToInspect = this.selectedInterval;
            } else if(this.options.isCutSiteRegion()) {
                // With a flank of 30 the small width is 2 * 30 / 6 = 10 and the maximum width 2 *
                // 30 * 3 / 4 = 45; findCutSiteRegion grows its window within those limits, then
                // expandCutSiteRegion widens the result to the flank.
                int margin = this.options.getCutSiteFlankLength();
                regionToInspectProgress.setMessage("Identifying cut site");
                Interval centreRange = findCutSiteRegion(reads, cdsRange, 2 * margin / CUT_SITE_SPLIT_DIVISOR, 2 * margin * CODON_LENGTH / 4, regionToInspectProgress);
                regionToInspectProgress.setMessage("");
                regionToInspect = expandCutSiteRegion(centreRange, margin, cdsRange);
            } else {
                // The remaining mode must be annotation mode with an annotation found by analyze;
                // anything else throws IllegalStateException.
                if(!this.options.isAnnotationRegion()) {
                    throw new IllegalStateException();
                }

                if(defaultRange == null) {
                    throw new IllegalStateException();
                }

                if(!cdsRange.contains(defaultRange)) {
                    throw new DocumentOperationException("The annotated range (" + formatInterval(defaultRange) + ") is not completely covered by sequence reads. Range covered=" + formatInterval(cdsRange));
                }

                regionToInspect = defaultRange;
            }
            return regionToInspect;
        }

        /**
         *
         * @param referenceSequence sequence with CDS annotation. See {@link #findAnnotationsNamed}
         * @param cdsAnnotationName name of CDS. Used to find annotation
         * @return the range covered by the CDS
         * @throws DocumentOperationException if the desired CDS annotation cannot be found, is found more than once or it's discontinuous.
         */
        private static Interval findAnnotationInterval(SequenceDocument referenceSequence, String cdsAnnotationName) throws DocumentOperationException {
            // Requires exactly one match with exactly one interval; none, several, or a
            // multi-interval match each throw with their own message.
            List<SequenceAnnotation> annotations = findAnnotationsNamed(referenceSequence, cdsAnnotationName);
            if(annotations.isEmpty()) {
                throw new DocumentOperationException("Can't find any annotations named '" + cdsAnnotationName + "' on reference sequence");
            }
            if(annotations.size() > 1) {
                throw new DocumentOperationException("Found multiple annotations named '" + cdsAnnotationName + "' on reference sequence");
            }
            SequenceAnnotation annotation = annotations.get(0);
            if(annotation.getNumberOfIntervals() != 1) {
                throw new DocumentOperationException("Annotation named '" + cdsAnnotationName + "' on reference sequence has multiple intervals. Only a single interval annotation is supported");
            }

            return annotation.getInterval().asInterval();
        }

        /**
         *
         * @param referenceSequence sequence to search for annotations
         * @param cdsAnnotationName name of CDS. Used to find annotation
         * @return List of visible annotations on the reference sequence with a matching name. If none exist it returns
         * an empty list.
         */
        private static List<SequenceAnnotation> findAnnotationsNamed(SequenceDocument referenceSequence, String cdsAnnotationName) {
            List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>();

            for (SequenceAnnotation annotation : SequenceUtilities.getSequenceAndTrackAnnotations(referenceSequence)) {
                // Invisible annotations are skipped and names match ignoring case, so 'cds' finds
                // 'CDS'.
                if(!annotation.isInvisible() && annotation.getName().equalsIgnoreCase(cdsAnnotationName)){
                    result.add(annotation);
                }
            }
            return result;
        }


        /**
         * Aligns reads back to their reference sequence in reference to settings in {@link EvaluateCrisprResultsOptions}
         *
         * @param progressListener the progress listener to be updated as sequences are mapped
         * @param referenceBlast blast search prepared for the reference sequence
         * @param blastSettings the settings that should be applied when checking sequences
         * @param readsToMap reads (sequences) that should be treated as candidates to check variants for
         * @param readCoveredRange the region on the reference to check for variants. This region is used when checking other region for coverage.
         *                         See {@link #hasOverlapAtEnds}
         * @return the tally of each read found within the region
         * @throws DocumentOperationException if no reads map to the reference sequence or the user cancels
         */
        private ReadTally mapReads(ProgressListener progressListener, GeneiousBlast referenceBlast, GeneiousBlast.b blastSettings, List<? extends SequenceDocument> readsToMap, Interval readCoveredRange) throws DocumentOperationException {
            // Aligns each read again on worker threads, groups reads whose reference and read rows
            // are identical after upper-casing, and sums their per-base qualities.
            ReadTally readTally = new ReadTally();
            MultiThreadedProcessingSystem<SequenceDocument> processingSystem = new MultiThreadedProcessingSystem<>("CrisprVariants.2",
                    100,
                    10,
                    MultiThreadedTask.getNumberOfProcessorsSlightlyReducedIfLotsOfProcessors()) {
                public void alignRead(SequenceDocument read) throws DocumentOperationException {
                    read = SequenceExtractionUtilities.getTruncatedSequenceByHardTrimmingSoftTrimmedRegions(read);
                    SequenceCharSequence readSeq = read.getCharSequence();
                    GeneiousBlast.b pairWiseSettings = new GeneiousBlast.b(blastSettings);
                    GeneiousBlast.c blastHit = referenceBlast.a(
                            readSeq, pairWiseSettings
                    );
                    if (blastHit == null) {
                        return;
                    }
                    // This alignment passes a different fourth flag from the first pass; row 1
                    // becomes the reference row and row 0 the read row of the key.
                    List<CharSequence> align = blastHit.a(true, readSeq, referenceBlast.f(blastHit.a), false, true);
                    CharSequence refRow = align.get(1);
                    CharSequence readRow = align.get(0);
                    // Computed before taking the lock because it reads only this read's alignment.
                    boolean inRegion = hasOverlapAtEnds(align, readCoveredRange);
                    // Every tally update happens under a lock on readTally, since several workers
                    // add to the same maps.
                    synchronized (readTally) {
                        readTally.totalReads++;
                        if(inRegion) {
                            readTally.alignedReads++;
                        }
                        // SequencePair upper-cases both rows, so reads that differ only in letter
                        // case share a group.
                        SequencePair key = new SequencePair(refRow, readRow);
                        Map<SequencePair, ReadGroup> groupMap = inRegion ? readTally.groupsByKey : readTally.groupsByKeyInBoth;
                        // A group's first read fixes the length of its quality array; addCounts
                        // throws if a later read of the same group brings an array of another
                        // length.
                        groupMap.computeIfAbsent(key, ReadGroup::new).addCounts(VariantAnalysis.extractQualities(read, blastHit.j, new Interval(blastHit.f, blastHit.f + blastHit.f())), 1);
                    }
                }

                @Override
                public void process(Object sequenceDocument) throws DocumentOperationException {
                    alignRead((SequenceDocument) sequenceDocument);
                }
            };

            // Same progress and cancel pattern as the first pass, every 100 reads.
            for(int i = 0; i < readsToMap.size(); i++) {
                if(i > 0 && i % 100 == 0) {
                    if(progressListener.setProgress(i, readsToMap.size())) {
                        throw new DocumentOperationException.Canceled();
                    }
                    progressListener.setMessage("Step 2: Aligned " + StringUtilities.commaFormat(i) + " of " + StringUtilities.commaFormat(readsToMap.size()) + " reads");
                }
                processingSystem.add(readsToMap.get(i));
            }

            processingSystem.waitForCompletion();

            // Effectively a check that totalReads is 0, since every hit adds a group to one of the
            // two maps.
            if(readTally.groupsByKey.isEmpty() && readTally.totalReads == 0) {
                throw new DocumentOperationException("No reads mapped to reference sequence. Are you sure you selected the correct data?");
            }

            return readTally;
        }

        /**
         * Checks for stop-codons in the reference sequence that must not appear if CRISPR variants are to be scored.
         *
         * @param reference the reference sequence
         * @param settings Contains the coordinates (cdsRange) and the reading frame (0,1,2) of the reference sequence
         * @param code the genetic code to determine how bases are translated to codons
         * @throws DocumentOperationException.Canceled if the user chooses not to continue (never thrown when running tests)
         */
        private void checkReferenceStops(NucleotideSequenceDocument reference, EvaluateCrisprResultsOptions.CodingRegion settings, GeneticCode code) throws DocumentOperationException.Canceled {
            // Skip the confirmation dialog when running tests
            if(TestGeneious.isRunningTest()) {
                return;
            }

            // Both ends are floored to a codon boundary: interval [4,20) is checked as [3,18), so
            // a trailing partial codon is left out.
            int start = codonFloor(settings.interval.getMin());
            int end = codonFloor(settings.interval.getMaxExclusive());
            // Translates that span in the coding region's frame; a '*' in the protein means a stop
            // codon.
            if(EvaluateCrisprResults.translationContainsStop(reference.getCharSequence().subSequence(start, end), code, settings.frame)) {
                String message = "Reference sequence contains a stop codon in the selected translation frame (frame " +
                        (settings.frame + 1) + "). This means the knock-out statistics can't be calculated unless the stop codon(s) " +
                        "are outside the region to analyse variants within. Continue anyway?";
                if(!Dialogs.showContinueCancelDialogWithDontShowAgain(message, "Stop codon in reference sequence", null, Dialogs.DialogIcon.WARNING, "EvaluateCrisprResults.StopCodonInReference")) {
                    throw new DocumentOperationException.Canceled();
                }
            }
        }

        /**
         * @param position the position within the sequence
         * @return the index of the start of the codon that contains position
         */
        private static int codonFloor(int position) {
            // Integer division floors to the codon start: 7 gives 6, 9 gives 9.
            return position / CODON_LENGTH * CODON_LENGTH;
        }

        /**
         * Expands the cut site region to cover at least flankLen either side of its centre and a small margin beyond its
         * ends, clipped to cdsRange.
         * @param cutSiteRegion the region around the cut site which most variants align to
         * @param flankLen The length of region around the centre of the cut site to expand to
         * @param cdsRange the sequence under consideration (for which variants are detected)
         * @return the expanded interval
         */
        private static Interval expandCutSiteRegion(Interval cutSiteRegion, int flankLen, Interval cdsRange) {

            int minOrig = cutSiteRegion.getMin();
            int maxOrig = cutSiteRegion.getMaxExclusive();
            // Expands from the centre by flankLen each way, but always at least 5 bases past each
            // original end. E.g. [50,54) with flank 20 has centre 52 and becomes [32,72); a wide
            // [20,90) with flank 20 has centre 55, target [35,75), and becomes [15,95) before
            // clipping to cdsRange.
            int centre = (minOrig + maxOrig)/2;
            int minTarget = centre - flankLen;
            int maxTarget = centre + flankLen;
            int smallMargin = 5;

            int newMin = Math.min(minTarget, minOrig - smallMargin);
            int newMax = Math.max(maxTarget, maxOrig + smallMargin);

            Interval expanded = new Interval(newMin, newMax).clipToRange(cdsRange.getMin(), cdsRange.getMaxExclusive());
            return expanded;
        }

        /**
         *
         * @param reads the set of all grouped reads detailing each difference with the reference sequence along with their total count.
         *              See {@link ReadGroup}.
         * @param range range of the reference covered by reads. See {@link #findCoveredRange}. Variants are only looked
         *              for inside this range, away from its ends.
         * @param cutSiteSmallWidth this should always be less than {@code cutSiteMaxWidth}
         * @param cutSiteMaxWidth this should always be more than {@code cutSiteSmallWidth}
         * @param progress Tracks progress for finishing this step
         * @return The interval is the shared region that contains all variants around the cut site (i.e. it is the shared
         * inner range between all reads)
         * @throws DocumentOperationException if the user cancels
         */
        private static Interval findCutSiteRegion(List<ReadGroup> reads, Interval range, int cutSiteSmallWidth, int cutSiteMaxWidth, ProgressListener progress) throws DocumentOperationException {
            // Keeps differences away from the covered ends by 10 bases, or a tenth of the range if
            // less: a 60 bp range gives a margin of 6 and a search domain of [min + 6, max - 6).
            int margin = Math.min(MIN_CUT_SITE_MARGIN, range.getLength()/10);
            Interval searchDomain = new Interval(range.getMin() + margin, range.getMaxExclusive() - margin);
            Map<SequencePair, Interval> variantIntervalsByKey = new LinkedHashMap<SequencePair, Interval>();
            List<ReadGroup> readGroups = new ArrayList<ReadGroup>();

            CompositeProgressListener findCutSiteProgress = new CompositeProgressListener(progress, 2);
            long startTime = Logs.start();
            // First half of progress: each group's difference span inside the search domain;
            // groups with no difference there are left out of the search.
            for(int i = 0; i < reads.size(); i++) {
                if(findCutSiteProgress.setProgress(i, reads.size())) {
                    throw new DocumentOperationException.Canceled();
                }

                ReadGroup readGroup = reads.get(i);
                Interval variantInterval = findVariantInterval(readGroup.key.referenceText, readGroup.key.readText, searchDomain);
                if(variantInterval != null) {
                    variantIntervalsByKey.put(readGroup.key, variantInterval);
                    readGroups.add(readGroup);
                }
            }
            Logs.duration(startTime, 1000, "EvaluateCrisprResults.findCutSiteRegion.1");
            findCutSiteProgress.beginNextSubtask();

            // Sorted largest first so searchCutSite walks the groups in a fixed order for a given
            // seed.
            sortByCount(readGroups);

            // Sum of readCount over the kept groups, the weight searchCutSite draws from.
            int totalReadCount = readGroups.stream().map(group -> group.readCount).reduce(0, Integer::sum);
            i<Interval> possibleRanges = new i();
            // Seed 0 is tried first; a non-null result means every group's span overlapped, and
            // their intersection is returned straight away.
            Interval hitKnownRange = searchCutSite(searchDomain, variantIntervalsByKey, readGroups, totalReadCount, possibleRanges, 0);

            if(hitKnownRange != null) {
                return hitKnownRange;
            }

            //ranges appear to vary. Run this a lot of times to find the range we converge on
            long startntimes = Logs.start();
            int availableThreads = Math.min(100, MultiThreadedTask.getNumberOfProcessorsSlightlyReducedIfLotsOfProcessors());
            // Otherwise 100 runs with seeds 0 to 99, each intersecting groups in another weighted
            // random order, record where their partial intersections settle.
            int ntimes = 100;
            int startIndex = 0;
            MultiThreadedProcessingSystem<Integer> processingSystem = new MultiThreadedProcessingSystem<Integer>("findCutSite", 5, 1, availableThreads) {
                public void searchWindow(Integer dummy) {
                    // A run that finds a full intersection throws IllegalStateException with the
                    // range in its message instead of returning it.
                    Interval knownRange = searchCutSite(searchDomain, variantIntervalsByKey, readGroups, totalReadCount, possibleRanges, dummy);
                    if(knownRange != null) {
                        throw new IllegalStateException("range=" + knownRange);
                    }
                }

                @Override
                public void process(Object dummy) throws DocumentOperationException {
                    searchWindow((Integer)dummy);
                }
            };
            processingSystem.setThresholdToStartThreads(0);
            for(int i = 0; i < ntimes; i++) {
                if(findCutSiteProgress.setProgress(i, ntimes)) {
                    throw new DocumentOperationException.Canceled();
                }
                processingSystem.add(i + startIndex);
            }
            processingSystem.waitForCompletion();
            Logs.duration(startntimes, 1000, "EvaluateCrisprResults.findCutSiteRegion.2");

            // Recorded ranges are sorted by start, then end, and merged left to right into one
            // growing window.
            List<Interval> sortedCutSiteRanges = possibleRanges.a(Comparator.comparingInt(Interval::getMin).thenComparingInt(Interval::getMaxExclusive));
            Interval windowedResult = null;
            // winnerFrequency is the value possibleRanges gives for the first sorted range, or 0
            // when no range was recorded.
            int winnerFrequency = sortedCutSiteRanges.size() > 0 ? possibleRanges.b(sortedCutSiteRanges.get(0)) : 0;
            for(Interval cutSiteInterval : sortedCutSiteRanges) {
                // A range counts as popular when its value exceeds winnerFrequency divided by
                // MIN_SUPPORT_FACTOR (5), using integer division.
                boolean popular = possibleRanges.b(cutSiteInterval) > winnerFrequency/MIN_SUPPORT_FACTOR;
                Interval mergedWindow = windowedResult != null ? new Interval(Math.min(cutSiteInterval.getMin(), windowedResult.getMin()), Math.max(cutSiteInterval.getMaxExclusive(), windowedResult.getMaxExclusive())) : cutSiteInterval;
                // Merging stops and returns the window so far when an unpopular range would widen
                // it past cutSiteSmallWidth, or any range would widen it past cutSiteMaxWidth; the
                // first range is always taken.
                if(windowedResult != null && !popular && mergedWindow.getLength() > cutSiteSmallWidth) {
                    return windowedResult;
                }
                else if(windowedResult != null && mergedWindow.getLength() > cutSiteMaxWidth) {
                    return windowedResult;
                }
                else {
                    windowedResult = mergedWindow;
                }
            }

            // Null only when no range was recorded.
            return windowedResult;
        }

        /**
         *
         * @param searchRange the range in which variants were looked for; the intersection starts from this range.
         * @param variantIntervalsByKey the variant interval of each group of reads, by reference key (the delta between a read and the reference sequence).
         * @param readGroups the reads grouped by the above mentioned key.
         * @param totalReads the total number of reads in readGroups but computed outside for efficiency.
         * @param allPossibleIntervals container of possible intervals to record in case they need more analysis after. When more than one thread is running this is synchronised.
         * @param startIndex seed for the random order in which groups are intersected
         * @return the mutually shared region that is the intersection of reads, or null if not all of them overlap (the
         *         partial intersection is then recorded in allPossibleIntervals).
         */
        private static Interval searchCutSite(Interval searchRange, Map<SequencePair, Interval> variantIntervalsByKey, List<ReadGroup> readGroups, int totalReads, i<Interval> allPossibleIntervals, int startIndex) {
            // Works on a copy so readGroups keeps its order for the other runs, some of which run
            // at the same time on other threads.
            LinkedList<ReadGroup> availableGroups = new LinkedList(readGroups);
            Interval readCoveredRange = searchRange;
            int remainingReads = totalReads;
            boolean noOverlap = false;
            // A fixed seed makes each run repeatable.
            Random r = new Random(startIndex);

            while(remainingReads > 0) {
                // rand picks a read and the loop below finds its group by subtracting group sizes:
                // with groups of 5, 3 and 2 reads and rand 6, 6 - 5 = 1 stays non-negative and 1 -
                // 3 = -2 selects the second group, so larger groups are picked proportionally more
                // often.
                int rand = r.nextInt(remainingReads); //choose randomly with bias in favour of reads with more frequency
                Iterator<ReadGroup> it = availableGroups.iterator();

                while(it.hasNext()) {
                    ReadGroup group = it.next();
                    rand -= group.readCount;
                    if(rand >= 0) {
                        continue;
                    }

                    remainingReads -= group.readCount;
                    Interval variantInterval = (Interval)variantIntervalsByKey.get(group.key);
                    // A group whose span misses the running intersection marks the run as failed
                    // but is otherwise ignored, so later groups still narrow the range.
                    Interval intersection = readCoveredRange.getIntersectionWithAllowingEmptyIntervals(variantInterval);
                    if(intersection == null) {
                        noOverlap = true;
                    }
                    else {
                        readCoveredRange = intersection;
                    }

                    // The chosen group is removed, so each group is drawn once and remainingReads
                    // falls by exactly its size.
                    it.remove();
                    break;
                }

                // rand still non-negative means no group was selected, which only happens when the
                // group sizes do not add up to remainingReads.
                if(rand >= 0) {
                    throw new IllegalStateException();
                }
            }

            // A failed run records its partial intersection for the windowing in findCutSiteRegion
            // and returns null; only a run where every group overlapped returns the intersection.
            if(remainingReads != 0 || noOverlap) {
                synchronized (allPossibleIntervals) {
                    allPossibleIntervals.a(readCoveredRange);
                }
            }
            else {
                return readCoveredRange;
            }

            return null;
        }

        /*
         * Trims each group's alignment to the given region of the reference and merges groups that become identical.
         */
        private static List<ReadGroup> collapseVariants(List<ReadGroup> reads, Interval group) {
            // Keys are rebuilt from the trimmed rows, so groups whose differences all fall outside
            // the region merge together.
            Map<SequencePair, ReadGroup> newGroups = new LinkedHashMap<SequencePair, ReadGroup>();

            for (ReadGroup readGroup : reads) {
                String readRow = readGroup.key.readText;
                String refRow = readGroup.key.referenceText;
                // Converts the region from ungapped reference positions to columns of this group's
                // reference row.
                Interval refGappedInterval = gappedInterval(refRow, group);
                SequencePair groupedKey = new SequencePair(subsequenceOf(refRow, refGappedInterval), subsequenceOf(readRow, refGappedInterval));
                ReadGroup existingGroup = (ReadGroup)newGroups.computeIfAbsent(groupedKey, ReadGroup::new);
                // The same columns converted to ungapped read positions select the matching slice
                // of per-base qualities, so the merged group's counts line up with its trimmed
                // read.
                Interval readInterval = ungappedInterval(readRow, refGappedInterval);
                // Adds the source group's readCount; addCounts resets cumulativeCount to the new
                // readCount total.
                existingGroup.addCounts(Arrays.copyOfRange(readGroup.counts, readInterval.getFrom(), readInterval.getMaxExclusive()), readGroup.readCount);
            }

            return new ArrayList(newGroups.values());
        }

        private static String describeUnedited(VariantAnalysis.AnalysisSummary analysisSummary) {
            // Share of analyzed reads whose call found no nucleotide change, followed by the
            // knock-out text.
            String percentUnchanged = formatPercentage(analysisSummary.unchangedReads, analysisSummary.analyzedReadCount, 1);
            return percentUnchanged + " no variant. " + describeKnockOut(analysisSummary);
        }

        private static String describeKnockOut(VariantAnalysis.AnalysisSummary analysisSummary) {
            String knockoutStatus;
            // With a stop codon in the reference region the knock-out share is reported as
            // unknown.
            if(analysisSummary.referenceHasStopCodon) {
                knockoutStatus = "Unknown % knock out (due to stop codon in reference sequence)";
            }
            else {
                // Knock-out is frame-shift plus stop-codon reads; buildAlignment counts a read in
                // at most one of these, so the sum never counts a read twice.
                String percentKnockOut = formatPercentage(analysisSummary.frameShiftReads + analysisSummary.stopCodonReads, analysisSummary.analyzedReadCount, 1);
                String percentFrameShifts = formatPercentage(analysisSummary.frameShiftReads, analysisSummary.analyzedReadCount, 1);
                String percentStopCodons = formatPercentage(analysisSummary.stopCodonReads, analysisSummary.analyzedReadCount, 1);
                knockoutStatus = percentKnockOut + " knock out (" + percentFrameShifts + " frame shift, " + percentStopCodons + " in frame stop codon) ";
            }

            return knockoutStatus;
        }

        /*
         * Builds the operation output note summarising the knock-out statistics, read counts and variants found.
         */
        private static String buildSummaryNote(VariantAnalysis.AnalysisSummary analysisSummary, int alignedVariantCount, int inputReadCount, int uncollapsedVariantCount, EvaluateCrisprResultsOptions options, int uniqueCount, int totalReadCount, int alignedReadCount, Interval readCoveredRange) {
            // Every percentage uses analyzedReadCount as denominator; each group is counted in
            // exactly one of unchanged, protein or silent, so those three cover every analyzed
            // read once.
            String knockoutStatus = describeKnockOut(analysisSummary);
            String percentUnchanged = formatPercentage(analysisSummary.unchangedReads, analysisSummary.analyzedReadCount, 1);
            String percentProtein = formatPercentage(analysisSummary.proteinVariantReads, analysisSummary.analyzedReadCount, 1);
            String percentSilent = formatPercentage(analysisSummary.silentVariantReads, analysisSummary.analyzedReadCount, 1);
            String note = percentUnchanged + " no variant. " + percentProtein + " protein variant. " + percentSilent + " silent variant. ";
            String readText = "";
            // The threshold line appears only when a minimum variant frequency is set.
            if(options.getMinimumVariantFrequency() > 0) {
                readText += formatCount(alignedVariantCount, "variant") + " exceeding " + formatPercentage(options.getMinimumVariantFrequency(), 1) + " threshold.\n";
            }

            readText += formatCount(uncollapsedVariantCount, "variant") + " from " + formatCount(alignedReadCount, "read") + ".\n";
            if(options.isCollapseReadErrors()) {
                readText += "Collapsed from " + formatCount(uniqueCount, "unique variant") + " with minimum confidence " + options.getMinimumConfidence() + ".\n";
            }

            // totalReadCount is reads with any hit against all input reads; the next line's
            // analyzedReadCount counts only reads in the final groups.
            readText += formatPercentage(totalReadCount, inputReadCount, 1) + " of reads (" + StringUtilities.commaFormat(totalReadCount) + " of " + StringUtilities.commaFormat(inputReadCount) + ") aligned to reference.\n";
            readText += formatPercentage(analysisSummary.analyzedReadCount, inputReadCount, 1) + " of reads (" + StringUtilities.commaFormat(analysisSummary.analyzedReadCount) + " of " + StringUtilities.commaFormat(inputReadCount) + ") used for variant analysis. " +
                    "Excluded reads didn't align well around the region of interest.\n";
            readText += "Reference sequence range covered: " + formatInterval(readCoveredRange);
            StringBuilder result = new StringBuilder(knockoutStatus + "\n" + note + "\n\n" + readText);
            result.append("\n\n");

            for (String line : analysisSummary.summaryLines) {
                result.append(line).append("\n");
            }

            return result.toString();
        }

        private static String formatInterval(Interval interval) {
            // Converts a 0-based half-open interval to 1-based inclusive text: [10,20) prints as
            // 11 to 20 with an arrow between.
            return interval.getMin() + 1 + " " + UI.Symbols.getLeftToRightArrow() + " " + (interval.getMaxInclusive() + 1);
        }

        private static String formatCount(int value, String singular) {
            return formatCount(value, singular, singular + "s");
        }

        private static String formatCount(int value, String singular, String plural) {
            // Singular only for exactly 1, so 0 and 2 use the plural.
            return StringUtilities.commaFormat(value) + " " + (value == 1 ? singular : plural);
        }

        private static int[] extractQualities(SequenceDocument read, boolean reverseComplemented, Interval readExtractionRange) {
            SequenceDocument doc = read;
            // Reads without qualities get DEFAULT_QUALITY for every base in the range, so groups
            // always carry a quality array of the range's length.
            if(!(read instanceof NucleotideGraph) || !((NucleotideGraph)read).hasSequenceQualities()) {
                int[] qualities = new int[readExtractionRange.getLength()];
                Arrays.fill(qualities, DEFAULT_QUALITY);
                return qualities;
            }

            // When reverseComplemented is set, qualities are taken from the reverse-complemented
            // read, so the range indexes that strand.
            if(reverseComplemented) {
                doc = SequenceExtractionUtilities.reverseComplement(read);
            }

            NucleotideGraph graph = (NucleotideGraph)doc;
            int[] result = new int[readExtractionRange.getLength()];

            for(int i = 0; i < result.length; i++) {
                int pos = i + readExtractionRange.getMin();
                int quality = graph.getSequenceQuality(pos);
                result[i] = quality;
                // Negative qualities are rejected here with the position and sequence named;
                // addCounts would reject them anyway.
                if (quality < 0) {
                    throw new IllegalArgumentException("Got invalid sequence quality " + quality + " at position " + pos +
                            " from sequence " + doc.getName() + " class=" + doc.getClass());
                }
            }

            return result;
        }

        /**
         * Counts non-gap characters before and inside the column range. E.g. row 'A-CGT' with
         * columns [1,4) gives [1,3): column 0 holds one base before, columns 2 and 3 hold two
         * inside.
         */
        private static Interval ungappedInterval(CharSequence withGaps, Interval gappedInterval) {
            int fromPos = 0;
            int i = 0;

            for(; i < gappedInterval.getMin(); ++i) {
                if (withGaps.charAt(i) != '-') {
                    fromPos++;
                }
            }

            int toPos = fromPos;

            for(; i < gappedInterval.getMaxExclusive(); ++i) {
                if (withGaps.charAt(i) != '-') {
                    toPos++;
                }
            }

            return new Interval(fromPos, toPos);
        }

        /**
         * Finds the columns holding the first and last of the given ungapped positions. E.g. row
         * 'AC-GT' with positions [1,3) gives columns [1,4), including the gap between C and G; a
         * position never reached leaves the start at 0 or the end at the row length.
         */
        private static Interval gappedInterval(CharSequence withGaps, Interval ungappedInterval) {
            int ungappedPos = 0;
            int fromPos = 0;
            int toPos = withGaps.length();

            for(int i = 0; i < withGaps.length(); ++i) {
                if (withGaps.charAt(i) != '-') {
                    if(ungappedPos == ungappedInterval.getMin()) {
                        fromPos = i;
                    }

                    if(ungappedPos == ungappedInterval.getMaxExclusive() - 1) {
                        toPos = i + 1;
                    }

                    ++ungappedPos;
                }
            }

            return new Interval(fromPos, toPos);
        }

        private static CharSequence subsequenceOf(CharSequence s, Interval interval) {
            return s.subSequence(interval.getMin(), interval.getMaxExclusive());
        }

        /**
         * Needs at least 8 of 10 agreeing bases in both the first and last 10 columns of the
         * covered range, whose reference coordinates are used directly as column indexes into the
         * alignment rows.
         */
        private boolean hasOverlapAtEnds(List<CharSequence> align, Interval readCoveredRange) {
            int overlapLength = MIN_CUT_SITE_MARGIN;
            int requiredMatches = overlapLength - MAX_MISMATCHES_NEAR_END;
            int leftMatches = this.countAgreeingBases(align, new Interval(readCoveredRange.getMin(), readCoveredRange.getMin() + overlapLength));
            int rightMatches = this.countAgreeingBases(align, new Interval(readCoveredRange.getMaxExclusive() - overlapLength, readCoveredRange.getMaxExclusive()));
            return leftMatches >= requiredMatches && rightMatches >= requiredMatches;
        }

        private int countAgreeingBases(List<CharSequence> align, Interval range) {
            int agreeingBases = 0;

            for(int i = range.getMin(); i < range.getMaxExclusive(); ++i) {
                char aChar = align.get(0).charAt(i);
                char bChar = align.get(1).charAt(i);
                // basesMatch treats two gaps as equal, so gaps are excluded here; only real bases
                // that agree count.
                if (EvaluateCrisprResults.basesMatch(aChar, bChar) && aChar != '-' && bChar != '-') {
                    ++agreeingBases;
                }
            }

            return agreeingBases;
        }

        /*
         * Aligns all reads with to the reference sequence provided
         *
         * @param referenceSequence original document containing reference sequence
         * @param referenceSequenceGeneticCode genetic code contained in reference sequence
         * @param translationFrame The frame
         * @param groups the set of grouped reads/variants that differ with the reference sequence (along with counts)
         * @param analysisRegion the region that was analysed/truncated.
         * @param minReadsPercent any variants present less than {@code minReadsPercent} are excluded
         * @return the aligned sequences with their corresponding (and relevant) annotations and analysis data
         * @throws DocumentOperationException if no variant exceeds the threshold or the user cancels
         */
        public VariantAnalysis.AnalysisSummary buildAlignment(NucleotideSequenceDocument referenceSequence, GeneticCode referenceSequenceGeneticCode, int translationFrame, List<ReadGroup> groups, Interval analysisRegion, double minReadsPercent, AnnotatedPluginDocument referenceDocument, boolean truncatedAtLowEnd, boolean truncatedAtHighEnd, ProgressListener progress) throws DocumentOperationException {
            // firstRefPos is added to positions read from each group's reference row, whose
            // columns start at the region's first base after collapseVariants.
            int firstRefPos = analysisRegion.getMin();
            e expander = new e(referenceSequence.getSequenceLength());
            int totalReads = 0;

            // The sum of cumulativeCount over the given groups is the denominator of every
            // frequency and every summary percentage.
            for (ReadGroup group : groups) {
                totalReads += group.cumulativeCount;
            }

            int alignedDifferenceCount = 0;
            CompositeProgressListener alignRefProgress = new CompositeProgressListener(progress, 2);

            int i;
            ReadGroup readGroup;
            // First pass: only groups at or above minReadsPercent feed expander, and
            // alignedDifferenceCount numbers them in list order; the second pass gives the same
            // groups the same numbers through i.
            for(i = 0; i < groups.size(); ++i) {
                if(alignRefProgress.setProgress(i, groups.size())) {
                    throw new DocumentOperationException.Canceled();
                }

                readGroup = groups.get(i);
                if(!(readGroup.frequencyPercent(totalReads) < minReadsPercent)) {
                    com.nordedex.geneious.common.a.a refAlignment = com.nordedex.geneious.common.a.a.b(readGroup.key.referenceText);

                    for(int j = 0; j < refAlignment.d(); ++j) {
                        expander.a(refAlignment.j(j) + firstRefPos, refAlignment.k(j), alignedDifferenceCount);
                    }

                    ++alignedDifferenceCount;
                }
            }

            alignRefProgress.beginNextSubtask();

            // Fails when every group is below the threshold, e.g. three groups at 0.5% each with a
            // 1% threshold.
            if(alignedDifferenceCount == 0) {
                throw new DocumentOperationException(formatCount(groups.size(), "variant was", "variants were") + " found, but none exceeded the threshold of " + formatPercentage(minReadsPercent, 1));
            }

            DefaultAlignmentDocument alignmentDocument;
            List<SequenceDocument> allSequences = new ArrayList();
            // Row 0 is the reference copy; the contig settings at the end rely on it being first.
            SequenceDocument originalReference = SequenceUtilities.createSequenceCopyEditable(SequenceUtilities.createSequenceCopyAdjustedForGapInsertion(referenceSequence, expander.a(referenceSequence.getCharSequence()).f()));
            allSequences.add(originalReference);
            i = 0;
            // Covers only the analysis region in the shifted frame, unlike checkReferenceStops,
            // which covers the codon-floored coding interval in the original frame.
            boolean referenceHasStopCodon = EvaluateCrisprResults.translationContainsStop(referenceSequence.getCharSequence().subSequence(analysisRegion.getMin(), analysisRegion.getMaxExclusive()), referenceSequenceGeneticCode, translationFrame);
            VariantAnalysis.AnalysisSummary analysisSummary = new VariantAnalysis.AnalysisSummary(totalReads, referenceHasStopCodon);

            for(int j = 0; j < groups.size(); ++j) {
                if(alignRefProgress.setProgress(j, groups.size())) {
                    throw new DocumentOperationException.Canceled();
                }

                readGroup = (ReadGroup)groups.get(j);
                SequencePair key = readGroup.key;
                int readCount = readGroup.cumulativeCount;
                int educatedReadCount = readGroup.readCount;
                // A frame shift is an ungapped length change not divisible by 3: a 30 bp reference
                // against a 28 bp read differs by 2 and shifts, against a 27 bp read it differs by
                // 3 and does not.
                boolean isFrameShift = Math.abs(SequenceUtilities.removeGaps(key.readText).length() - SequenceUtilities.removeGaps(key.referenceText).length()) % 3 != 0;
                boolean isStopCodon = EvaluateCrisprResults.translationContainsStop(SequenceUtilities.removeGaps(key.readText), referenceSequenceGeneticCode, translationFrame);
                boolean isProteinVariant = !EvaluateCrisprResults.translateSequence(SequenceUtilities.removeGaps(key.readText), referenceSequenceGeneticCode, translationFrame).equals(EvaluateCrisprResults.translateSequence(SequenceUtilities.removeGaps(key.referenceText), referenceSequenceGeneticCode, translationFrame));
                // Frame shift takes precedence, so a read is counted in at most one knock-out
                // bucket.
                if(isFrameShift) {
                    analysisSummary.frameShiftReads += readCount;
                } else if(isStopCodon) {
                    analysisSummary.stopCodonReads += readCount;
                }

                VariantCall variantCall = describeVariant(key.referenceText, key.readText, isFrameShift, isStopCodon, isProteinVariant, truncatedAtLowEnd, truncatedAtHighEnd);
                // Every group lands in exactly one of protein variant, unchanged or silent,
                // independently of the knock-out buckets above.
                if(isProteinVariant) {
                    analysisSummary.proteinVariantReads += readCount;
                } else if(variantCall.unchanged) {
                    analysisSummary.unchangedReads += readCount;
                } else {
                    analysisSummary.silentVariantReads += readCount;
                }

                SequenceAnnotation variantAnnotation = variantCall.annotation;
                // Qualifiers and counts are set for every group, but groups below the threshold
                // get no row in the alignment; their reads still count in the summary.
                variantAnnotation.addQualifier("Variant Frequency", formatPercentage(readGroup.frequencyPercent(totalReads), 2));
                variantAnnotation.addQualifier("Variant Raw Frequency", "" + readCount);
                if(readGroup.frequencyPercent(totalReads) < minReadsPercent) {
                    continue;
                }

                com.nordedex.geneious.common.a.a readAlignment = com.nordedex.geneious.common.a.a.b(key.readText);
                com.nordedex.geneious.common.a.a refAlignment = com.nordedex.geneious.common.a.a.b(key.referenceText);
                CharSequence ungappedRead = SequenceUtilities.removeGaps(key.readText);
                SequenceCharSequence alignment = expander.a(firstRefPos, 0, readAlignment, refAlignment.e(firstRefPos), ungappedRead, i++).f();
                // Row name such as '45.00% Frame shift 1 bp deletion (9 reads, including 2 with
                // sequencing errors)'; the extra part appears only when absorbed reads raised
                // cumulativeCount above readCount.
                String name = String.format("%1.2f", readGroup.frequencyPercent(totalReads)) + "% " + variantCall.description + " (" + formatCount(readCount, "read");
                if(educatedReadCount != readCount) {
                    name = name + ", including " + formatCount(readCount - educatedReadCount, "with sequencing errors", "with sequencing errors");
                }

                name = name + ")";
                // Set by mergeSimilarReads when merged groups are marked instead of absorbed.
                if(readGroup.label != null) {
                    name = readGroup.label + name;
                }

                analysisSummary.summaryLines.add(name);
                // The summed per-base qualities become the row's graph, one value per ungapped
                // read base.
                NucleotideGraph graph = DefaultNucleotideGraph.createNucleotideGraph(readGroup.counts, 0, 0);
                DefaultNucleotideGraphSequence uneditedSequence = new DefaultNucleotideGraphSequence(name, "", ungappedRead, null, graph);
                DefaultSequenceDocument gappedSequence = (DefaultSequenceDocument) SequenceUtilities.createSequenceCopyAdjustedForGapInsertion(uneditedSequence, alignment);
                // A no-variant call has an annotation without intervals, so nothing is attached.
                if(variantAnnotation.getNumberOfIntervals() > 0) {
                    SequenceAnnotation gappedAnnotation = adjustAnnotation(new SequenceGapInformation(alignment), variantAnnotation);
                    gappedSequence.addSequenceAnnotation(gappedAnnotation);
                }

                allSequences.add(gappedSequence);
            }

            // The reference at index 0 becomes the contig reference and refers back to the
            // original reference document.
            alignmentDocument = new DefaultAlignmentDocument("", (SequenceDocument[])allSequences.toArray(new SequenceDocument[0]));
            alignmentDocument.setContigReferenceSequenceIndex(0);
            alignmentDocument.setContig(true);
            alignmentDocument.setReferencedDocument(0, referenceDocument);
            analysisSummary.alignment = alignmentDocument;
            return analysisSummary;
        }

        private static SequenceAnnotation adjustAnnotation(SequenceGapInformation gapInfo, SequenceAnnotation annotation) {
            // Copies the annotation without its intervals, then adds each interval mapped into
            // gapped read coordinates.
            SequenceAnnotation updatedAnnotation = annotation.copyWithoutIntervals();
            Iterator intervals = annotation.getIntervals().iterator();

            while(intervals.hasNext()) {
                SequenceAnnotationInterval interval = (SequenceAnnotationInterval)intervals.next();
                updatedAnnotation.addInterval(adjustInterval(gapInfo, interval));
            }

            return updatedAnnotation;
        }

        private static SequenceAnnotationInterval adjustInterval(SequenceGapInformation gapInfo, SequenceAnnotationInterval interval) {
            // Between-base intervals are rebuilt from gapped indexes looked up one base before
            // each end; every other interval uses adjustIntervalForGapInsertion.
            if(interval.isBetweenBases()) {
                int gappedMax = gapInfo.getGappedIndex(interval.getMaximumIndex() - 1) + 1;
                int gappedMin = gapInfo.getGappedIndex(interval.getMinimumIndex() - 1) - 1;
                return new SequenceAnnotationInterval(gappedMax + 1, gappedMin + 1, SequenceAnnotationInterval.Direction.none);
            }
            else {
                return interval.adjustIntervalForGapInsertion(gapInfo);
            }
        }

        /**
         * Totals filled by buildAlignment; analyzedReadCount is the sum of cumulativeCount over
         * all groups and the denominator of every percentage.
         */
        private static class AnalysisSummary {
            DefaultAlignmentDocument alignment;
            int frameShiftReads = 0;
            int stopCodonReads = 0;
            int proteinVariantReads = 0;
            int unchangedReads = 0;
            int silentVariantReads = 0;
            int analyzedReadCount;
            private final boolean referenceHasStopCodon;
            List<String> summaryLines = new ArrayList();

            public AnalysisSummary(int analyzedReadCount, boolean referenceHasStopCodon) {
                this.analyzedReadCount = analyzedReadCount;
                this.referenceHasStopCodon = referenceHasStopCodon;
            }
        }

        private static void sortByCount(List<ReadGroup> allGroups) {
            allGroups.sort((o1, o2) -> {
                // Largest cumulativeCount first; ties compare the key strings, so the order does
                // not depend on the order workers finished.
                int countDiff = o2.cumulativeCount - o1.cumulativeCount;
                if(countDiff == 0) {
                    countDiff = o1.key.compareWith(o2.key);
                }
                return countDiff;
            });
        }

        private List<ReadGroup> mergeSimilarReads(List<ReadGroup> allGroups, int minConfidence, ProgressListener progress, boolean markAsMerged) throws DocumentOperationException.Canceled {
            // Groups arrive largest first; each is compared only with groups already kept, whose
            // cumulativeCount is at least as large.
            List<ReadGroup> collapsedGroups = new ArrayList<ReadGroup>();
            for(int i = 0; i < allGroups.size(); i++) {
                if(progress.setProgress(i, allGroups.size())) {
                    throw new DocumentOperationException.Canceled();
                }
                ReadGroup groupToMerge = allGroups.get(i);
                ReadGroup bestMergeGroup = null;
                // A candidate must score at least minConfidence; starting one below lets the
                // strict comparison accept an exact minConfidence score, and ties keep the
                // earlier, larger candidate.
                int bestMergeScore = minConfidence - 1;
                for(ReadGroup mergeCandidate : collapsedGroups) {
                    int mergeScore = groupToMerge.mergeScore(mergeCandidate, bestMergeScore + 1);
                    if(mergeScore > bestMergeScore) {
                        bestMergeGroup = mergeCandidate;
                        bestMergeScore = mergeScore;
                    }
                }
                if(bestMergeGroup != null) {
                    // Marking keeps the group as its own row, labelled with the target's
                    // cumulativeCount, instead of absorbing it.
                    if(markAsMerged) {
                        collapsedGroups.add(groupToMerge);
                        groupToMerge.label = "Merge with #" + bestMergeGroup.cumulativeCount + " ";
                    }
                    else {
                        // Absorbing drops the group from the result and moves its reads into the
                        // target (see subtractGroup).
                        bestMergeGroup.subtractGroup(groupToMerge);
                    }
                }
                else {
                    collapsedGroups.add(groupToMerge);
                }
            }
            // Re-sorted because absorption can lift a kept group's count above earlier groups.
            sortByCount(collapsedGroups);
            return collapsedGroups;
        }


    }

    private static char normalizeBase(char base) {
        // Upper-cases and treats U as T, so RNA and DNA letters compare equal; gaps pass through
        // unchanged.
        base = Character.toUpperCase(base);
        if(base == 'U') {
            base = 'T';
        }
        return base;
    }

    private static boolean basesMatch(char a, char b) {
        // Two gaps compare equal, so callers that need real bases check for gaps themselves.
        return normalizeBase(a) == normalizeBase(b);
    }

    private static boolean isEitherGap(char a, char b) {
        return a == '-' || b == '-';
    }

    private static Interval findVariantInterval(String referenceRow, String readRow, Interval searchRange) {
        // Finds the reference span of differences that lie inside searchRange, outside the
        // unaligned ends and at least 10 read bases from each read end; returns a half-open range
        // in reference coordinates, or null when no column qualifies.
        int refPos = 0;
        int readPos = 0;
        int rangeStart = referenceRow.length();
        int rangeEnd = -1;
        // Leading and trailing bases that countAlignedBasesFromEnd counts as unaligned, measured
        // on the reference row, are excluded.
        int refLeadingGapLen = countAlignedBasesFromEnd(referenceRow, readRow, 0, 1);
        int readLeadingGapLen = countAlignedBasesFromEnd(referenceRow, readRow, readRow.length() - 1, -1);
        // Ungapped lengths of each row; the reference length minus the trailing unaligned count
        // bounds the last position allowed.
        int refReadLen = referenceRow.length() - CharSequenceUtilities.count('-', referenceRow);
        int readReadLen = readRow.length() - CharSequenceUtilities.count('-', readRow);

        for(int alignPos = 0; alignPos < referenceRow.length(); alignPos++) {
            boolean gap = referenceRow.charAt(alignPos) == '-';
            // refPos and readPos are the ungapped positions before this column; the mismatch test
            // includes gap columns, so insertions and deletions count as differences.
            if(refPos >= refLeadingGapLen &&
                    refPos < refReadLen - readLeadingGapLen &&
                    readPos >= MIN_CUT_SITE_MARGIN &&
                    readPos < readReadLen - MIN_CUT_SITE_MARGIN &&
                    searchRange.contains(refPos) &&
                    !basesMatch(referenceRow.charAt(alignPos), readRow.charAt(alignPos))) {
                if(refPos < rangeStart) {
                    rangeStart = refPos;
                }
                // A reference gap is an insertion before refPos, so it extends the end only to
                // refPos: an insertion at refPos 40 alone gives the empty range [40,40), while a
                // substitution at 40 gives [40,41).
                if(gap) {
                    if(refPos > rangeEnd) {
                        rangeEnd = refPos;
                    }
                }
                else if(refPos + 1 > rangeEnd) {
                    rangeEnd = refPos + 1;
                }
            }
            if(!gap) {
                refPos++;
            }
            if(readRow.charAt(alignPos) != '-') {
                readPos++;
            }
        }
        // rangeEnd stays -1 only when no column qualified.
        if(rangeEnd < 0) {
            return null;
        }
        return new Interval(rangeStart, rangeEnd);
    }

    /**
     * annotation marks the differences on the read, description is the row label text, and
     * unchanged is true when no difference was reported.
     */
    private static class VariantCall {
        SequenceAnnotation annotation;
        String description;
        private final boolean unchanged;

        public VariantCall(SequenceAnnotation annotation, String description, boolean unchanged) {
            this.annotation = annotation;
            this.description = description;
            this.unchanged = unchanged;
        }
    }

    /**
     * This is the function that actually determines the reference vs alignedRead substitutions, inserts and deletions for a
     * given alignment. Gapped alignments of read and reference sequences of equal length must be supplied.
     *
     * It does so by checking each column of the alignment and testing if they match. If they don't then the magnitude
     * of the change is based on the length of the difference (unmatching sequence).
     *
     * Deletions at the very start or end of the alignment are ignored unless the reference was truncated at that end.
     *
     *
     * @param alignedReferenceSequence A sequence aligned with the alignedRead (and ungapped reference)
     * @param alignedReadSequence A sequence aligned with the read (and reference)
     * @param frameShift indicates if there is a frame shift
     * @param stopCodon indicates if there is a stop codon
     * @param proteinChanged indicates if the protein has changed
     * @param truncatedAtLowEnd indicates if the reference sequence was truncated at its start in order to focus alignment on region around the cut site.
     * @param truncatedAtHighEnd @see truncatedAtLowEnd
     * @return VariantCall object. See {@link VariantCall}
     */
    private static VariantCall describeVariant(String alignedReferenceSequence, String alignedReadSequence, boolean frameShift, boolean stopCodon, boolean proteinChanged, boolean truncatedAtLowEnd, boolean truncatedAtHighEnd) {
        // Both rows must have the same alignment length.
        if(alignedReferenceSequence.length() != alignedReadSequence.length()) {
            throw new IllegalArgumentException();
        }

        int regionStart = -1;
        int refRegionStart = -1;
        int refPos = 0;
        List<SequenceAnnotationInterval> regionRanges = new ArrayList<SequenceAnnotationInterval>();
        // lastWasIndel is the kind of the open region, fixed when it opens; lastWasComplexIndel
        // marks a substitution region stretched over matching bases.
        boolean lastWasIndel = false;
        boolean lastWasComplexIndel = false;
        StringBuilder description = new StringBuilder();
        StringBuilder refNucleotides = new StringBuilder();
        StringBuilder readNucleotides = new StringBuilder();


        for(int alignPos = 0; alignPos < alignedReferenceSequence.length(); alignPos++) {
            char refBase = alignedReferenceSequence.charAt(alignPos);
            char readBase = alignedReadSequence.charAt(alignPos);
            boolean isIndel = isEitherGap(refBase, readBase);
            checkColumn:
            {
                // An open region closes at a matching column or when the column's kind (indel or
                // not) differs from the region's; a mismatch of the other kind then opens a new
                // region in the same column.
                if((basesMatch(refBase, readBase) || isIndel != lastWasIndel) && regionStart >= 0) {
                    // a substitution region carries on over matching bases when another substitution follows closely
                    if(!lastWasIndel && !isIndel && alignPos + 1 < alignedReferenceSequence.length()) {
                        char refBaseNext = alignedReferenceSequence.charAt(alignPos + 1);
                        char readBaseNext = alignedReadSequence.charAt(alignPos + 1);
                        boolean isIndelNext = isEitherGap(refBaseNext, readBaseNext);
                        if(!isIndelNext) {
                            if(!basesMatch(refBaseNext, readBaseNext)) {
                                lastWasComplexIndel = true;
                                break checkColumn;
                            }
                            if(alignPos + 2 < alignedReferenceSequence.length()) {
                                char refBaseNextplus2 = alignedReferenceSequence.charAt(alignPos + 2);
                                char readBaseNextplus2 = alignedReadSequence.charAt(alignPos + 2);
                                boolean isIndelNextplus2 = isEitherGap(refBaseNextplus2, readBaseNextplus2);
                                if(!isIndelNextplus2 && !basesMatch(refBaseNextplus2, readBaseNextplus2)) {
                                    lastWasComplexIndel = true;
                                    break checkColumn;
                                }
                            }
                        }
                    }
                    appendVariantSegment(description, alignedReferenceSequence, alignedReadSequence, regionStart, alignPos, lastWasComplexIndel, regionRanges, refRegionStart, refPos, refNucleotides, readNucleotides, truncatedAtLowEnd, truncatedAtHighEnd);
                    lastWasComplexIndel = false;
                    regionStart = -1;
                }

                // Opening records the region start both as a column and as refPos.
                if(!basesMatch(refBase, readBase) && regionStart < 0) {
                    regionStart = alignPos;
                    refRegionStart = refPos;
                    lastWasIndel = isIndel;
                }
            }
            // refPos advances on non-gap read characters, so refRegionStart and refPos count
            // ungapped read bases, matching the read row the annotation is attached to.
            refPos += alignedReadSequence.charAt(alignPos) != '-' ? 1 : 0;
        }

        // A region still open after the last column runs to the end of the rows.
        if(regionStart >= 0) {
            appendVariantSegment(description, alignedReferenceSequence, alignedReadSequence, regionStart, alignedReferenceSequence.length(), lastWasComplexIndel, regionRanges, refRegionStart, refPos, refNucleotides, readNucleotides, truncatedAtLowEnd, truncatedAtHighEnd);
        }

        // Also empty when the only differences were end deletions skipped by appendVariantSegment.
        boolean noVariant = description.length() == 0;
        String desc;
        String variant;
        if(noVariant) {
            desc = NO_NUCLEOTIDE_VARIANT;
            variant = NO_NUCLEOTIDE_VARIANT;
        }
        else {
            // Effect priority: frame shift, then stop codon, then protein change, else silent; the
            // label is prefixed to the segment text, e.g. 'Frame shift 1 bp deletion'.
            if(frameShift) {
                variant = FRAME_SHIFT;
            }
            else if(stopCodon) {
                variant = IN_FRAME_STOP_CODON;
            }
            else if(proteinChanged) {
                variant = IN_FRAME_PROTEIN_VARIANT;
            }
            else {
                variant = IN_FRAME_SILENT_VARIANT;
            }
            desc = variant + " " + description;
        }
        SequenceAnnotation annotation = new SequenceAnnotation(desc, "variant", regionRanges.toArray(new SequenceAnnotationInterval[0]));
        annotation.addQualifier("Reference Nucleotide(s)", refNucleotides.toString());
        annotation.addQualifier("Variant Nucleotide(s)", readNucleotides.toString());
        annotation.addQualifier("Variant Effect", variant);
        return new VariantCall(annotation, desc, noVariant);
    }


    private static boolean translationContainsStop(CharSequence seq, GeneticCode code, int translationFrame) {
        // A '*' in the translation marks a stop codon.
        String dna = translateSequence(seq, code, translationFrame);
        return dna.contains("*");
    }

    private static String translateSequence(CharSequence seq, GeneticCode code, int translationFrame) {
        // Sequences shorter than one codon translate to an empty string, so they never count as
        // containing a stop and any two of them compare equal.
        if(seq.length() < 3) {
            return "";
        }


        // The extraction range is 1-based and inclusive, covering the whole sequence, translated
        // in the given frame.
        SequenceExtractionUtilities.ExtractionOptions options = new SequenceExtractionUtilities.ExtractionOptions(1, seq.length());
        options.setTranslation(code, translationFrame, false, false);
        SequenceDocument translated = SequenceExtractionUtilities.extract(new DefaultNucleotideSequence("a", seq), options);
        return translated.getCharSequence().toString();
    }

    private static void appendVariantSegment(StringBuilder description, String alignedReferenceSequence, String alignedReadSequence, int regionStart, int alignPos, boolean complexIndel, List<SequenceAnnotationInterval> regionRanges, int refRegionStart, int refPos, StringBuilder refNucleotides, StringBuilder readNucleotides, boolean truncatedAtLowEnd, boolean truncatedAtHighEnd) {
        // Region text with gaps removed; equal lengths mean substitution, an empty side means
        // insertion or deletion.
        String refRegion = alignedReferenceSequence.substring(regionStart, alignPos).replace("-", "");
        String readRegion = alignedReadSequence.substring(regionStart, alignPos).replace("-", "");
        String mutationDescription;
        if(refRegion.length() == readRegion.length()) {
            mutationDescription = refRegion.length() + " bp substitution";
            if(complexIndel) {
                mutationDescription += " region";
            }
        }
        else if(refRegion.length() == 0) {
            mutationDescription = readRegion.length() + " bp insertion";
        }
        else if(readRegion.length() == 0) {
            mutationDescription = refRegion.length() + " bp deletion";
            // A deletion touching the first or last column is skipped unless the region was
            // truncated on that side; it then adds no text, nucleotides or interval.
            if(regionStart == 0 && !truncatedAtLowEnd) {
                return;
            }
            if(alignPos == alignedReferenceSequence.length() && !truncatedAtHighEnd) {
                return;
            }
        }
        else {
            // A region with bases on both sides but unequal lengths, such as reference 'A' against
            // read 'CC', throws IllegalStateException.
            throw new IllegalStateException("shouldn't find indel and substitution combo: " + refRegion + " vs " + alignedReferenceSequence);
        }
        if(description.length() > 0) {
            description.append(", ");
        }
        description.append(mutationDescription);
        refNucleotides.append(refRegion);
        readNucleotides.append(readRegion);
        // 1-based interval from refRegionStart + 1 to refPos: a 3 bp insertion after 40 read bases
        // gives 41 to 43, a deletion at the same place gives 41 to 40.
        regionRanges.add(new SequenceAnnotationInterval(refRegionStart + 1, refPos, SequenceAnnotationInterval.Direction.none));
    }


    /**
     * Reads sharing one aligned key; counts holds per-base quality sums, readCount the group's own
     * reads, and cumulativeCount those plus reads absorbed through subtractGroup.
     */
    private static class ReadGroup {
        int[] counts;
        int readCount;
        int cumulativeCount;
        final SequencePair key;
        String label;

        /**
         *
         * @param key Key object for a read that details the mismatches with the reference sequence.
         */
        public ReadGroup(SequencePair key) {
            this.key = key;
        }

        /**
         *
         * @param countsEachPosition per-position quality values to add to this group
         * @param readCount the number of reads to add to this group
         */
        public void addCounts(int[] countsEachPosition, int readCount) {
            // Sets cumulativeCount to the new readCount, wiping earlier absorptions, so every
            // addCounts call must come before subtractGroup.
            this.cumulativeCount = this.readCount += readCount;

            for (int count : countsEachPosition) {
                if (count < 0) {
                    throw new IllegalArgumentException();
                }
            }

            if(this.counts == null) {
                // The first call copies the array, so later sums never change the caller's array.
                this.counts = Arrays.copyOf(countsEachPosition, countsEachPosition.length);
            }
            else {
                if (countsEachPosition.length != this.counts.length) {
                    throw new IllegalArgumentException();
                }

                for(int i = 0; i < countsEachPosition.length; i++) {
                    this.counts[i] += countsEachPosition[i];
                }
            }
        }

        public double frequencyPercent(int totalReads) {
            // Percentage share from cumulativeCount: 9 of 20 reads gives 45.0.
            return 100.0D * this.cumulativeCount / totalReads;
        }

        private static int toPhred(double p) {
            // Phred score truncated to an int: 0.001 gives 30, 0.02 gives 16.
            return (int) (-10 * Math.log10(p));
        }

        private static double fromPhred(double q) {
            // Inverse of toPhred without truncation: 20 gives 0.01.
            return Math.pow(10, -q/10);
        }

        public int mergeScore(ReadGroup other, int minScore) {
            // The other group needs at least five times this group's reads: 4 reads need a partner
            // with 20 or more.
            if (other.readCount < this.readCount * MIN_SUPPORT_FACTOR) {
                return Integer.MIN_VALUE;
            }

            if (!other.key.referenceText.equals(this.key.referenceText)) {
                return Integer.MIN_VALUE;
            }

            // Rows of different length cannot be compared column by column.
            if (other.key.readText.length() != this.key.readText.length()) {
                return Integer.MIN_VALUE;
            }

            int position = 0;
            int errorCount = 0;
            double pNoError = 1;

            for(int i = 0; i < this.key.readText.length(); ++i) {
                char thisRead = this.key.readText.charAt(i);
                char otherRead = other.key.readText.charAt(i);

                if (!basesMatch(thisRead, otherRead)) {
                    // A gap against a base is never treated as a sequencing error.
                    if (thisRead == '-' || otherRead == '-') {
                        return Integer.MIN_VALUE;
                    }

                    // position counts ungapped bases of this row; since any gap against a base has
                    // already returned, it indexes the same base in other.counts.
                    int thisErrorRate = this.counts[position];
                    int otherErrorRate = other.counts[position];
                    // The other group's summed quality at that base must also be at least five
                    // times this group's.
                    if (otherErrorRate < thisErrorRate * MIN_SUPPORT_FACTOR) {
                        return Integer.MIN_VALUE;
                    }

                    ++errorCount;
                    // Multiplies in the error chance of this group's mean quality at the base: a
                    // quality sum of 600 over 20 reads is 30, giving 0.001.
                    pNoError *= fromPhred((double)thisErrorRate / this.cumulativeCount);
                }

                if (thisRead != '-') {
                    ++position;
                }
            }

            int length = position;
            int total = other.cumulativeCount + this.cumulativeCount;
            // Number of ways to place errorCount differences among length bases, e.g. 2 among 100
            // gives 4950.
            long numSequences = LongMath.binomial(length, errorCount);
            double pLess = numSequences * m.a(pNoError, total, this.cumulativeCount, total);
            double pMore = 1.0D / numSequences * m.a(pNoError, total, 0, this.cumulativeCount - 1);
            // Returns a negative score when pLess is below 0.5, a positive one when pMore is, and
            // 0 otherwise; e.g. pMore of 0.01 scores 20.
            if (pLess < 0.5D) {
                return -toPhred(pLess);
            } else if(pMore < 0.5D) {
                return toPhred(pMore);
            }

            return 0;
        }

        public void subtractGroup(ReadGroup group) {
            // Removes the absorbed group's qualities from these sums and adds its reads to
            // cumulativeCount, leaving readCount as this group's own reads; the absorbed group's
            // array must be at least as long as this one's.
            for(int i = 0; i < this.counts.length; i++) {
                this.counts[i] -= group.counts[i];
            }
            this.cumulativeCount += group.cumulativeCount;
        }
    }

    private static class SequencePair {
        String referenceText;
        String readText;

        public SequencePair(CharSequence refRow, CharSequence readRow) {
            // Upper-cases both rows, so equality and hashing ignore letter case.
            this.referenceText = refRow.toString().toUpperCase();
            this.readText = readRow.toString().toUpperCase();
        }

        @Override
        public boolean equals(Object o) {
            if(this == o) {
                return true;
            } else if(o != null && this.getClass() == o.getClass()) {
                SequencePair that = (SequencePair)o;
                return this.referenceText.equals(that.referenceText) && this.readText.equals(that.readText);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            // Hashes the same two strings that equals compares, so keys group correctly in the
            // hash maps.
            return Objects.hash(new Object[]{this.referenceText, this.readText});
        }

        @Override
        public String toString() {
            return this.referenceText + "<=>" + this.readText;
        }

        public int compareWith(SequencePair other) {
            // Compares the combined reference and read text, giving sortByCount a fixed tie-break.
            return this.toString().compareTo(other.toString());
        }
    }

    /**
     *
     * @param reference reference (header) sequence
     * @return a blast search prepared for mapping sequences to the reference. See {@link GeneiousBlast}
     */
    private static GeneiousBlast createReferenceBlast(NucleotideSequenceDocument reference) throws DocumentOperationException {
        // The reference text is added and the instance prepared once; it is then queried from
        // every worker thread in both alignment passes.
        GeneiousBlast blast = new GeneiousBlast(E.a(BLAST_WORD_SIZE, 4), new NucleotideScores(5, -4), 1);
        blast.b(reference.getCharSequence());
        blast.a(ProgressListener.EMPTY);
        return blast;
    }

    /**
     *
     * @param readLabelSize value passed on to the blast settings
     * @return Blast settings to map each read against the reference sequence. See {@link GeneiousBlast}
     */
    private static GeneiousBlast.b createBlastSettings(int readLabelSize) {
        // Each query copies these settings before use (see alignRead).
        GeneiousBlast.b blastParameters = new GeneiousBlast.b();
        blastParameters.i(true);
        blastParameters.e(80);
        blastParameters.h(80);
        blastParameters.f(readLabelSize);
        return blastParameters;
    }

    /**
     * Attempts to find a single document that is a nucleotide sequence (if there are none then null is returned)
     * @param selectedDocs All documents passed as the input to {@link #performOperation}
     * @return a single document that is a nucleotide sequence or null if no such document is found.
     * @throws DocumentOperationException if there is more than one nucleotide sequence in selectedDocs.
     */
    private AnnotatedPluginDocument findNucleotideDocument(AnnotatedPluginDocument[] selectedDocs) throws DocumentOperationException {
        // More than one standalone nucleotide sequence is ambiguous and rejected; none gives null,
        // leaving the reference to the options.
        List<AnnotatedPluginDocument> nucleotides = Arrays.stream(selectedDocs).filter(doc -> NucleotideSequenceDocument.class.isAssignableFrom(doc.getDocumentClass())).collect(Collectors.toList());
        if(nucleotides.size() > 1) {
            throwNotNucleotideSelection();
        }
        return nucleotides.size() == 1 ? nucleotides.get(0) : null;
    }

    private static String formatPercentage(int numerator, int denominator, int decimalPlaces) {
        // Computed in double: 25 of 200 gives 12.5; a denominator of 0 gives NaN or infinity
        // rather than an exception.
        double percent = 100.0D * numerator / denominator;
        return formatPercentage(percent, decimalPlaces);
    }

    private static String formatPercentage(double percent, int decimalPlaces) {
        return StringUtilities.formatPercentage(percent, decimalPlaces);
    }

    private static Interval getAlignedInterval(CharSequence refRow, CharSequence readRow, GeneiousBlast.c blastHit) {
        // Both rows must have equal length; this is checked only when assertions are enabled.
        assert refRow.length() == readRow.length();
        // Counts unaligned bases at each end, measured on the non-gap characters of the readRow
        // argument.
        int refIntervalStart = countAlignedBasesFromEnd(readRow, refRow, 0, 1);
        int refIntervalEnd = countAlignedBasesFromEnd(readRow, refRow, refRow.length() - 1, -1);
        int refLen = blastHit.g();
        // Null when the unaligned ends cover the whole hit length, leaving nothing aligned;
        // otherwise both counts are trimmed off the hit's range.
        if(refIntervalStart + refIntervalEnd >= refLen) {
            return null;
        } else {
            return new Interval(blastHit.g + refIntervalStart, blastHit.g + refLen - refIntervalEnd);
        }
    }

    /**
     *
     * @param refRow the region aligned with the reference sequence
     * @param readRow the aligned read in reference to refRow
     * @param start the alignment index to start traversing from
     * @param direction 1 if traversing from the start or -1 if traversing from the end
     * @return the number of bases from the start or end (aka beginning and end of the alignment) that didn't match the
     *         reference sequence. Note: these do not include gaps.
     */
    private static int countAlignedBasesFromEnd(CharSequence refRow, CharSequence readRow, int start, int direction) {
        // Walks inward with windows of 10, 9, down to 1 column, counting non-gap refRow characters
        // stepped over while a window fails, and returns once a 1-column window matches. E.g.
        // three mismatching columns then matches: the 4-column window fails at 0, the 3-column at
        // 1 and the 1-column at 2, so 3 is returned.
        int refLenUncovered = 0;
        int overlapMax = MIN_CUT_SITE_MARGIN;

        for(int overlapLen = overlapMax; overlapLen >= 1; --overlapLen) {

            // Required matches are MAX_MISMATCHES_NEAR_END (2) for the 10-column window, else (len
            // + 1) / 2: 5 for 9, 2 for 3, 1 for 1.
            int requiredMatches = overlapLen == overlapMax ? MAX_MISMATCHES_NEAR_END : (overlapLen + 1)/2;
            int i = start;

            while(i >= 0 && i < refRow.length()) {
                int matches = countMatchesInWindow(refRow, readRow, i, direction, overlapLen);
                if(matches < requiredMatches) {
                    if(refRow.charAt(i) != '-') {
                        ++refLenUncovered;
                    }
                    i += direction;
                }
                else {
                    if(overlapLen == 1) {
                        return refLenUncovered;
                    }

                    // Each smaller window resumes where the larger one passed.
                    start = i;
                    break;
                }
            }
        }

        // Reached only when no column from start onward matches, not even a gap-gap column.
        throw new IllegalStateException();
    }

    private static int countMatchesInWindow(CharSequence refRow, CharSequence readRow, int start, int direction, int len) {
        int matches = 0;

        // Forward windows cover [start, start + len), backward ones (start - len, start], both
        // clipped to the rows; gap-gap columns count as matches.
        for(int j = start; j >= 0 && j > start - len && j < readRow.length() && j < start + len; j += direction) {
            if (basesMatch(readRow.charAt(j), refRow.charAt(j))) {
                ++matches;
            }
        }

        return matches;
    }

    /**
     * Used by chooseRegion: the small cut-site width is 2 * flank / 6.
     */
    public static final int CUT_SITE_SPLIT_DIVISOR = 6;
    /**
     * Share of mapped reads that must cover the analysed range, and share of reads whose length
     * checkReadLengths tests.
     */
    public static int READ_COVERAGE_PERCENT = 90;
    /**
     * Five-fold support ratio used by mergeScore and by the cut-site windowing.
     */
    public static final int MIN_SUPPORT_FACTOR = 5;
    public static final int CODON_LENGTH = 3;
    public static final int NUCLEOTIDE_ALPHABET_SIZE = 4;
}
