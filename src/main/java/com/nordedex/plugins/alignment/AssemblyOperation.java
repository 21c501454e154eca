/*
 * Assembles selected nucleotide sequences and existing alignments into contigs, one group of
 * documents at a time. For each group, performOperation has TrimmedSequenceGetter flatten the
 * documents into one sequence list, with a trimmed-end record per sequence and a ContigCollector
 * seeded with the rows of any input alignments. It then calls assemble, which ranks candidate
 * pairs with an all-pairs BLAST and merges sequences and contigs greedily, pair by pair. A merge
 * is kept only if the two sequences' overlap passes the length and identity limits. Finished
 * contigs are copied into a results folder, or returned when that fails, and a report is saved,
 * shown or skipped. Cancelling at any check returns null.
 */
package com.nordedex.plugins.alignment;

import com.nordedex.blast.AllPairsBlast;
import com.nordedex.blast.PairScore;
import com.nordedex.geneious.common.AlignmentOptions;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.SequenceAlignmentUtilities;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.FileUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.align.NeedlemanWunschLinearSpaceAffine;
import jebl.evolution.align.scores.NucleotideScores;
import jebl.evolution.sequences.Utils;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Document operation whose options object is always an AssemblyOptions, which performOperation
 * casts back.
 */
class AssemblyOperation extends DocumentOperation {

    static final String MIN_OVERLAP = "minOverlap";
    static final String OVERLAP_IDENTITY = "overlapIdentity";
    static final String GAP_PENALTY = "gapPenalty";
    static final String TRIM_OPTIONS = "trimOptions";
    static final String MISMATCH_SCORE = "mismatchScore";
    static final String MATCH_SCORE = "matchScore";
    static final String REFERENCE = "referenceSequenceName";

    /**
     * The ordering weights 0.23 and 0.12 place the action in the popup menu, the main toolbar and
     * the Tools menu, and setProOnly(true) limits it to pro use.
     */
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Assembly...", "Assemble a contig from sequences " +
                "or contigs", IconUtilities.getIcons("assembly16.png", "assembly24.png")).setInPopupMenu(true, 0.23)
                .setInMainToolbar(true, 0.23).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.12).setProOnly(true);
    }

    /**
     * Describes the same three selection shapes that getSelectionSignatures accepts.
     */
    public String getHelp() {
        return "<html>Select two or more sequence documents to assemble them.<br>Select any mixture of " +
                "contig and/or sequence documents to assemble together.<br>Select two or more " +
                "sequences and a reference sequence to assemble to the reference.</html>";
    }

    /**
     * Three accepted shapes: at least one nucleotide sequence together with at least one
     * alignment, two or more sequences, or two or more alignments. A single document on its own
     * never matches.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(new DocumentSelectionSignature.DocumentSelectionSignatureAtom[]{
                        new DocumentSelectionSignature.DocumentSelectionSignatureAtom(NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE),
                        new DocumentSelectionSignature.DocumentSelectionSignatureAtom(SequenceAlignmentDocument.class, 1, Integer.MAX_VALUE),
                    }
                ),
                new DocumentSelectionSignature(NucleotideSequenceDocument.class, 2, Integer.MAX_VALUE),
                new DocumentSelectionSignature(SequenceAlignmentDocument.class, 2, Integer.MAX_VALUE),
        };
    }

    /**
     * Each group from the options is assembled on its own, with its own sequence list, collector
     * and refId. Per-group results are kept by identifier so the report and selection logic can
     * see every group.
     */
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents, final ProgressListener progressListener, Options options) throws DocumentOperationException {
        final AssemblyOptions assemblyOptions = (AssemblyOptions) options;
        String resultsFolderBaseName = assemblyOptions.getResultsFolderBaseName();
        // The folder is resolved once, before the loop, and every group shares it. It is null when
        // no source folder was found, and then contigs are returned instead of stored.
        final WritableDatabaseService resultsFolder = getResultsSubFolder(documents, resultsFolderBaseName);
        SequenceDocument referenceSequence = assemblyOptions.getReferenceSequence();

        // A refId of -1 means no reference; it is passed to the BLAST step unchanged in that case.
        int refId = -1;
        int minOverlap = assemblyOptions.getMinOverlap();
        final int overlapIdentity = assemblyOptions.getMinIdentity();
        float gapPenalty = assemblyOptions.getGapPenalty();
        float mismatchScore = assemblyOptions.getMismatchScore();
        float matchScore = assemblyOptions.getMatchScore();

        final List<AnnotatedPluginDocument> documentsToReturn = new ArrayList<AnnotatedPluginDocument>();

        Map<String, List<AnnotatedPluginDocument>> groupedDocuments = assemblyOptions.getGroupedDocuments();
        Map<String, List<AnnotatedPluginDocument>> assembledContigs = new HashMap<String, List<AnnotatedPluginDocument>>();
        Map<String, List<AnnotatedPluginDocument>> unassembledDocs = new HashMap<String, List<AnnotatedPluginDocument>>();

        // The listener has one equal slot per group, and the loop hands each slot to assemble as
        // its parent.
        CompositeProgressListener groupProgress = new CompositeProgressListener(progressListener, groupedDocuments.size());
        for (Map.Entry<String, List<AnnotatedPluginDocument>> mapping : groupedDocuments.entrySet()) {
            // Cancelling returns null rather than the contigs finished so far.
            if (progressListener.isCanceled()) {
                return null;
            }
            List<AnnotatedPluginDocument> group = mapping.getValue();
            String identifier = mapping.getKey();

            // A named subtask is only started when there are several groups, so a single group
            // reports without a group label.
            if(groupedDocuments.size() > 1) {
                groupProgress.beginSubtask("Assembling for \"" + identifier + "\"");
            }

            TrimmedSequenceGetter trimmedSequenceGetter = new TrimmedSequenceGetter(assemblyOptions, referenceSequence, group);
            trimmedSequenceGetter.invoke();
            if (referenceSequence != null){
                // The index of the rebuilt reference copy in the getter's sequence list, or -1 if
                // indexOf finds none.
                refId = trimmedSequenceGetter.getRefId();
            }
            SequenceAlignmentUtilities.checkForDuplicateNamesAndDocuments(trimmedSequenceGetter.getCheckForDuplicates());
            // Runs the getter again, which rebuilds every list, map and collector from the group,
            // so the values read below come from this second run.
            trimmedSequenceGetter.invoke();
            List<SequenceDocument> sequences = trimmedSequenceGetter.getSequences();
            int unalignedCount = trimmedSequenceGetter.getUnalignedCount();
            ContigCollector contigs = trimmedSequenceGetter.getContigs();
            Map<String, TrimmedSequence> trimmedSequences = trimmedSequenceGetter.getTrimmedSequences();

            // The count has one unit per kept document, so a whole alignment counts as 1. Values 0
            // or 1 are raised to 2, so assemble gets at least one subtask of weight 1.0 instead of
            // dividing by zero.
            if(unalignedCount <= 1) {
                unalignedCount = 2;
            }
            // A true result means assemble was cancelled or a profile alignment returned null. The
            // rest of this group is then skipped and it adds no entry to either result map.
            if(assemble(referenceSequence, refId, minOverlap, overlapIdentity, gapPenalty, mismatchScore, matchScore, groupProgress, sequences, contigs, unalignedCount)) {
                continue;
            }

            List<AnnotatedPluginDocument> docsNotAssembledForThisGroup = getDocsNotAssembled(contigs, group, referenceSequence);
            unassembledDocs.put(identifier, docsNotAssembledForThisGroup);

            List<AnnotatedPluginDocument> contigsForGroup;
            // In reference mode the collector builds the alignment against the reference;
            // otherwise each distinct contig is turned into a result document.
            if(referenceSequence != null) { //Reference alignment
                contigsForGroup = contigs.getReferenceAlignment(refId, referenceSequence, trimmedSequences);
            }
            else {
                contigsForGroup = contigs.getUniqueContigs(trimmedSequences);
                contigs.getReportOnContigs();
            }

            // Every contig of the group gets the group identifier as its name, so several contigs
            // from one group share that name.
            if (identifier != null) {
                for (AnnotatedPluginDocument annotatedPluginDocument : contigsForGroup) {
                    annotatedPluginDocument.setName(identifier);
                }
            }
            List<AnnotatedPluginDocument> resultingContigs = new ArrayList<AnnotatedPluginDocument>();
            for (AnnotatedPluginDocument contig : contigsForGroup) {
                boolean documentAddedToResultsFolder = false;
                // Each contig is copied into the results folder when possible. If there is no
                // folder or the copy throws, the original is returned to the caller instead.
                if (resultsFolder != null) {
                    try {
                        resultingContigs.add(resultsFolder.addDocumentCopy(contig, ProgressListener.EMPTY));
                        documentAddedToResultsFolder = true;
                    } catch (DatabaseServiceException e) {
                        //could not add the document to the folder
                    }
                }
                if (!documentAddedToResultsFolder) {
                    documentsToReturn.add(contig);
                    resultingContigs.add(contig);
                }
            }
            // The stored list holds folder copies or originals, whichever was produced; the report
            // and the selection code use these.
            assembledContigs.put(identifier, resultingContigs);
        }
        if (progressListener.isCanceled()) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        if (resultsFolderBaseName != null && !documentsToReturn.isEmpty()) {
            builder.append("Some of the resulting assemblies could not be added to seperate subfolders.  Instead they will be added to the folder that the unassembled sequences came from.\n\n");
        }

        // True also when every group was skipped, because the map is then empty. No report is made
        // in that case.
        if (completelyEmpty(assembledContigs)) {
            progressListener.setProgress(1.0);
            Dialogs.showMessageDialog("No Contigs found", "Assembly Results", null, Dialogs.DialogIcon.INFORMATION);
        } else {
            // The report covers all groups, including their unassembled documents.
            AssemblyReportDocument report = new AssemblyReportDocument("Assembly Report", groupedDocuments, assembledContigs, unassembledDocs);

            addOrDisplayReport(assemblyOptions, resultsFolder, documentsToReturn, assembledContigs, report);

            // Selection is only done when every result went into the folder, so nothing comes back
            // through the return value.
            if (TestGeneious.isRunningApplication() && documentsToReturn.isEmpty()) {
                selectAppropriateDocuments(assemblyOptions, assembledContigs, report);
            }
        }
        return documentsToReturn;
    }

    /**
     * If the run produced exactly one contig and every fragment was assembled, only that contig is
     * selected. Otherwise, when no report is saved, all contigs are selected. When a report is
     * saved, nothing is selected here; addOrDisplayReport may already have selected the report.
     */
    private void selectAppropriateDocuments(AssemblyOptions assemblyOptions, Map<String, List<AnnotatedPluginDocument>> assembledContigs, AssemblyReportDocument report) {
        AnnotatedPluginDocument onlyDocOrNull = getObviousResultOrNull(assembledContigs);

        if (onlyDocOrNull != null && report.allFragmentsAssembled()) {
            DocumentUtilities.selectDocument(onlyDocOrNull.getURN());
        }
        else if (!assemblyOptions.saveReport()) {
            List<URN> urns = new ArrayList<URN>();
            for (List<AnnotatedPluginDocument> contigs : assembledContigs.values()) {
                for (AnnotatedPluginDocument contig : contigs) {
                    urns.add(contig.getURN());
                }
            }
            DocumentUtilities.selectDocuments(urns);
        }
    }

    /**
     * True for an empty map and for a map whose lists are all empty.
     */
    private boolean completelyEmpty(Map<String, List<AnnotatedPluginDocument>> assembledContigs) {
        for (List<AnnotatedPluginDocument> docs : assembledContigs.values()) {
            if (!docs.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns a document only for one group holding one contig. For example, two groups with one
     * contig each give null.
     */
    private AnnotatedPluginDocument getObviousResultOrNull(Map<String, List<AnnotatedPluginDocument>> assembledContigs) {
        if (assembledContigs.size() == 1) {
            List<AnnotatedPluginDocument> results = assembledContigs.values().iterator().next();
            if (results.size() == 1) {
                return results.get(0);
            }
        }
        return null;
    }

    /**
     * When the report is saved it is wrapped as a document and copied into the folder. It is
     * selected unless there is one group and all fragments were assembled. If the copy fails it is
     * returned with the contigs instead. When the report is not saved, it is only shown in a
     * non-modal dialog when the result is not a single complete contig, and never when running
     * from a script.
     */
    private void addOrDisplayReport(AssemblyOptions assemblyOptions, WritableDatabaseService resultsFolder, List<AnnotatedPluginDocument> documentsToReturn, Map<String, List<AnnotatedPluginDocument>> assembledContigs, AssemblyReportDocument report) {
        if (assemblyOptions.saveReport()) {
            AnnotatedPluginDocument annotatedReport = DocumentUtilities.createAnnotatedPluginDocument(report);
            boolean reportAdded = false;
            if (resultsFolder != null) {
                try {
                    annotatedReport = resultsFolder.addDocumentCopy(annotatedReport, ProgressListener.EMPTY);
                    reportAdded = true;
                    if(assembledContigs.size() != 1 || !report.allFragmentsAssembled()) {
                        DocumentUtilities.selectDocument(annotatedReport.getURN());
                    }
                } catch (DatabaseServiceException e) {
                    //could not add the document to the folder
                }
            }
            if (!reportAdded) {
                documentsToReturn.add(annotatedReport);
            }
        } else if (getObviousResultOrNull(assembledContigs) == null
                || !report.allFragmentsAssembled()) {
            if (TestGeneious.isRunningApplication() && !PrivateApiUtilities.isRunningFromScript()) {
                Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Assembly Report", null);
                dialogOptions.setModal(false);
                Dialogs.showDialog(dialogOptions, AssemblyReportDocumentViewerFactory.createComponentToDisplayReport(report));
            }
        }
    }

    /**
     * Walks the BLAST pairs in list order and handles three cases: two existing contigs, two loose
     * sequences, or one contig and one loose sequence. A merge only counts when
     * alignmentMeetsRequirements accepts the two pair members' aligned rows. Returns true on
     * cancel or a null profile result, and false once every pair has been handled.
     */
    private boolean assemble(SequenceDocument referenceSequence, int refId, int minOverlap,
                             int overlapIdentity, float gapPenalty, float mismatchScore,
                             float matchScore, CompositeProgressListener groupProgress,
                             List<SequenceDocument> sequences, ContigCollector contigs,
                             int unalignedCount) throws DocumentOperationException {
        // Each accepted merge joins two separate pieces into one, so n documents need at most n-1
        // merges. Progress is split into n-1 equal subtasks; for example, n = 5 gives four
        // subtasks of 0.25.
        double progressIncrement = 1.0 / (unalignedCount - 1);
        double[] subtasks = new double[unalignedCount-1];
        for (int i = 0; i < subtasks.length; i++) {
            subtasks[i] = progressIncrement;
        }
        // progress is switched to EMPTY after a rejected alignment and back to the composite after
        // an accepted one. Only runs that lead to a merge then report into the current subtask.
        ProgressListener progress = new CompositeProgressListener(groupProgress, subtasks);
        CompositeProgressListener compositeProgress = (CompositeProgressListener)progress;
        compositeProgress.setMessage("Determining pairwise distances");
        int wordSize = 10;
        // Checked before the BLAST step so a memory shortage becomes a readable
        // DocumentOperationException.
        if(!AllPairsBlast.isThereEnoughMemoryToDoAllPairsBlast(wordSize)) {
            throw new DocumentOperationException("<html>Your computer does not have enough free memory to perform Assembly." +
                    "<br><br>" + ErrorUtilities.OUT_OF_MEMORY_SUGGESTION + "</html>");
        }

        // Pairs below minOverlap or the identity fraction are dropped here. The percentage is
        // divided by 100, so 80 becomes 0.8. Merges are attempted in the order of this list.
        List<PairScore> pairs = AllPairsBlast.allPairsBlast(sequences, wordSize, new NucleotideScores(matchScore, mismatchScore), minOverlap, overlapIdentity/100d, refId, compositeProgress);
        if (compositeProgress.isCanceled()) return true;
        compositeProgress.setMessage("Assembling");
        NucleotideScores matrix = new NucleotideScores("Assembly", matchScore, mismatchScore);
        // The same penalty is used for gap opening and extension, so gap cost grows linearly with
        // gap length. The profile options below use that penalty and global alignment with free
        // end gaps.
        NeedlemanWunschLinearSpaceAffine aligner = new NeedlemanWunschLinearSpaceAffine(matrix, gapPenalty, gapPenalty, true);
        AlignmentOptions profileOptions = new AlignmentOptions(SequenceDocument.Alphabet.NUCLEOTIDE, false, "Assembly", true, false, true);
        profileOptions.setOverrideScores(matrix);
        profileOptions.setValue("alignmentType", "globalFreeEndGaps");
        profileOptions.setValue("gapOpenPenalty", gapPenalty);
        profileOptions.setValue("gapExtensionPenalty", gapPenalty);
        // This settings text is stored on every contig this call creates.
        String alignmentOptionsString = "Match: "+matchScore+", Mismatch: "+mismatchScore+", Gap cost: "+gapPenalty;
        // Maps a document to the last partner it failed to merge with. Only one partner is kept
        // per key, so a later rejection replaces an earlier one.
        Map<PluginDocument, PluginDocument> rejectedAlignments = new HashMap<PluginDocument, PluginDocument>();
        for (PairScore pair : pairs) {
            DefaultAlignmentDocument contig1 = null;
            DefaultAlignmentDocument contig2 = null;
            // Contigs are only looked up without a reference, so in reference mode every pair goes
            // through the sequence-to-sequence branch.
            if(referenceSequence == null) {
                contig1 = contigs.getContig(pair.id1);
                contig2 = contigs.getContig(pair.id2);
            }
            SequenceDocument seq1 = sequences.get(pair.id1);
            SequenceDocument seq2 = sequences.get(pair.id2);
            if(contig1 != null && contig2 != null) {
                if(referenceSequence != null) {
                    throw new RuntimeException("Aligning two contigs in reference mode");
                }
                // Both sequences are already in the same contig, so there is nothing to merge.
                if(contig2 == contig1) continue;
                PluginDocument rejected = rejectedAlignments.get(contig1);
                if(rejected == contig2) continue;
                boolean alreadyReversed = AssemblyUtilities.isReversed(contig1, contig2, seq1, seq2);
                // isReverse is true when exactly one of the two flags is set. A reverse BLAST hit
                // on contigs that are already in opposite orientation needs no flip.
                boolean isReverse = (pair.isReverse && !alreadyReversed) || (!pair.isReverse && alreadyReversed);
                SequenceAlignmentDocument contigA = contig1;
                SequenceAlignmentDocument contigB = contig2;
                if(isReverse) {
                    // The contig with fewer rows is reverse-complemented; on a tie contig1 is
                    // flipped.
                    if(contig1.getNumberOfSequences() > contig2.getNumberOfSequences()) {
                        contigB = AssemblyUtilities.reverseComplementAlignment(contig2);
                    }
                    else {
                        contigA = AssemblyUtilities.reverseComplementAlignment(contig1);
                    }
                }
                DefaultAlignmentDocument newContig = AlignmentImplementation.alignTwoAlignmentsViaProfile(contigA, contigB, progress, profileOptions, "Contig Step");
                // A null result from the profile alignment is handled like a cancel.
                if(newContig == null) return true;
                newContig.setAlignmentOptions(alignmentOptionsString);
                // check that overlap is legit.
                CharSequence alignedSeq1 = null;
                CharSequence alignedSeq2 = null;
                // The merged contig's rows are matched back to seq1 and seq2 ignoring gaps and
                // case, on either strand. The first match goes to seq1, so if the two sequences
                // are identical, the later row goes to seq2.
                CharSequence sequence1 = CharSequenceUtilities.asUpperCase(seq1.getCharSequence());
                CharSequence sequence2 = CharSequenceUtilities.asUpperCase(seq2.getCharSequence());
                for(SequenceDocument s : newContig.getSequences()) {
                    CharSequence ungapped = CharSequenceUtilities.asUpperCase(SequenceUtilities.removeGaps(s.getCharSequence()));
                    CharSequence ungappedReverse = SequenceUtilities.reverseComplement(ungapped);
                    if(alignedSeq1 == null && (CharSequenceUtilities.equals(ungapped, sequence1) || CharSequenceUtilities.equals(ungappedReverse, sequence1))) {
                        alignedSeq1 = s.getSequenceString();
                    }
                    else if(CharSequenceUtilities.equals(ungapped, sequence2) || CharSequenceUtilities.equals(ungappedReverse, sequence2)) {
                        alignedSeq2 = s.getSequenceString();
                    }
                }
                // Only the rows of the two pair members are checked, not the rest of the contig.
                if(AssemblyUtilities.alignmentMeetsRequirements(alignedSeq1, alignedSeq2, minOverlap, overlapIdentity)) {
                    // Both old contigs are replaced by the merged one, so every index that pointed
                    // to either now points to newContig.
                    contigs.replaceContig(contig1, newContig);
                    contigs.replaceContig(contig2, newContig);
                    progress = compositeProgress;
                }
                else {
                    // if this alignment fails then no point trying it ever again.
                    progress = ProgressListener.EMPTY;
                    // Recorded in both directions so the pair is skipped whichever contig comes
                    // first in a later pair.
                    rejectedAlignments.put(contig1, contig2);
                    rejectedAlignments.put(contig2, contig1);
                }
            }
            else if(contig1 == null && contig2 == null) {
                // if reference sequence mode only allow 1-1 ness if the selected ones include the reference
                if(referenceSequence != null && pair.id1 != refId && pair.id2 != refId) {
                    continue;
                }
                String seqA = seq1.getSequenceString();
                // A reverse hit means seq2 is reverse-complemented before alignment, so the contig
                // stores that strand's string.
                String seqB = pair.isReverse ? Utils.reverseComplementWithGaps(seq2.getSequenceString()) : seq2.getSequenceString();
                aligner.doAlignment(seqA, seqB, progress);
                String[] results = aligner.getMatch();
                if(compositeProgress.isCanceled()) {
                    return true;
                }
                if(AssemblyUtilities.alignmentMeetsRequirements(results[0], results[1], minOverlap, overlapIdentity)) {
                    // The contig keeps both sequence documents but stores the aligned strings from
                    // the aligner as its rows.
                    DefaultAlignmentDocument newContig = new DefaultAlignmentDocument(new SequenceDocument[]{seq1, seq2}, new AnnotatedPluginDocument[]{null, null}, results, alignmentOptionsString, null, "Contig Step");
                    // Both indices are registered to the same new contig.
                    contigs.addContig(pair.id1, newContig, true);
                    contigs.addContig(pair.id2, newContig, true);
                    progress = compositeProgress;
                }
                else {
                    progress = ProgressListener.EMPTY;
                    // don't put into rejected alignments because these aren't in the contig collector
                }
            }
            else {
                if(referenceSequence != null) {
                    throw new RuntimeException("Aligning contig to sequence in reference mode");
                }
                // Works out which side is the loose sequence and which is the contig, whichever
                // order BLAST gave.
                int unalignedId = pair.id2;
                DefaultAlignmentDocument contig = contig1;
                if(contig2 != null) {
                    contig = contig2;
                    unalignedId = pair.id1;
                }
                SequenceDocument seq = sequences.get(unalignedId);
                PluginDocument rejected = rejectedAlignments.get(seq);
                // Skips a sequence that already failed against this same contig.
                if(rejected == contig) continue;
                boolean alreadyReversed = AssemblyUtilities.isReversed(contig1, contig2, seq1, seq2);
                boolean isReverse = (pair.isReverse && !alreadyReversed) || (!pair.isReverse && alreadyReversed);
                // The loose sequence is wrapped as a one-row alignment, flipped if needed, so it
                // can go through the same profile alignment as a contig.
                contig2 = new DefaultAlignmentDocument(
                        new SequenceDocument[]{seq},
                        new AnnotatedPluginDocument[]{null},
                        new String[]{isReverse ? Utils.reverseComplementWithGaps(seq.getSequenceString()) : seq.getSequenceString()},
                        alignmentOptionsString, null, "Contig Step");
                DefaultAlignmentDocument newContig = AlignmentImplementation.alignTwoAlignmentsViaProfile(contig, contig2, progress, profileOptions, "Contig Step");
                if(newContig == null) return true;
                newContig.setAlignmentOptions(alignmentOptionsString);
                // check that overlap is legit.
                String alignedSeq1 = null;
                String alignedSeq2 = null;
                // Upper-cased so the case-insensitive row matching below compares like with like.
                String seqString1 = seq1.getSequenceString().toUpperCase();
                String seqString2 = seq2.getSequenceString().toUpperCase();
                for(SequenceDocument s : newContig.getSequences()) {
                    String ungapped = s.getSequenceString().replaceAll("-", "").toUpperCase();
                    String ungappedReverse = Utils.reverseComplementWithGaps(ungapped);
                    if(alignedSeq1 == null && (ungapped.equals(seqString1) || ungappedReverse.equals(seqString1))) {
                        alignedSeq1 = s.getSequenceString();
                    }
                    else if(ungapped.equals(seqString2) || ungappedReverse.equals(seqString2)) {
                        alignedSeq2 = s.getSequenceString();
                    }
                }
                // The existing contig's indices move to the merged contig, and the loose
                // sequence's index is added to it.
                if(AssemblyUtilities.alignmentMeetsRequirements(alignedSeq1, alignedSeq2, minOverlap, overlapIdentity)) {
                    contigs.replaceContig(contig, newContig);
                    contigs.addContig(unalignedId, newContig, true);
                    progress = compositeProgress;
                }
                else {
                    // if this alignment fails then no point trying it ever again.
                    progress = ProgressListener.EMPTY;
                    rejectedAlignments.put(seq, contig);
                }
            }

            if(compositeProgress.isCanceled()) {
                return true;
            }
            else if(compositeProgress.hasNextSubtask() && compositeProgress == progress) {
                compositeProgress.beginNextSubtask();
            }

        }
        return false;
    }

    /**
     * The source folder is the location of the first selected document, taken from the first local
     * database that reports one; lookup errors are ignored. Without a base name that folder is
     * returned. Otherwise a child folder with a legal name is created. If there is no source
     * folder or creation fails, the source folder, possibly null, is returned.
     */
    private WritableDatabaseService getResultsSubFolder(AnnotatedPluginDocument[] unassembledSequences, String resultsFolderBaseName) {
        WritableDatabaseService folderContainingSourceSequences = null;
        for (WritableDatabaseService database : PrivateApiUtilities.getLocalDatabaseServices()) {
            try {
                if (folderContainingSourceSequences == null) {
                    folderContainingSourceSequences = database.getDocumentLocation(unassembledSequences[0].getURN());
                }
            } catch (DatabaseServiceException ignore) {
            }

        }
        if (resultsFolderBaseName == null) {
            return folderContainingSourceSequences;
        }
        try {
            if (folderContainingSourceSequences == null) {
                return folderContainingSourceSequences;
            }
            return folderContainingSourceSequences.createChildFolder(FileUtils.getLegalSubFolderName(resultsFolderBaseName, folderContainingSourceSequences));
        } catch (DatabaseServiceException e) {
            //could not create the folder.  add to same folder as unassembled seqs
            return folderContainingSourceSequences;
        }
    }

    /**
     * Walks the group in the same order invoke used, moving the index by the number of sequences
     * each document added. For example, a sequence, a 3-row alignment and a sequence start at
     * indices 0, 1 and 4. A document counts as unassembled when its first index has no contig, and
     * the reference itself is never counted.
     */
    private List<AnnotatedPluginDocument> getDocsNotAssembled(ContigCollector contigs, List<AnnotatedPluginDocument> annotatedDocs, SequenceDocument referenceSequence) throws DocumentOperationException {
        List<AnnotatedPluginDocument> docsNotAssembled = new ArrayList<AnnotatedPluginDocument>();
        int sequencesIndex = 0;
        for (AnnotatedPluginDocument annotatedDoc : annotatedDocs) {
            if (contigs.getContig(sequencesIndex) == null && !(referenceSequence != null && annotatedDoc.getDocument().equals(referenceSequence))) {
                docsNotAssembled.add(annotatedDoc);
            }
            sequencesIndex += getNumberOfSequences(annotatedDoc);
        }

        return docsNotAssembled;
    }

    private int getNumberOfSequences(AnnotatedPluginDocument annotatedDoc) throws DocumentOperationException {
        PluginDocument pluginDoc = annotatedDoc.getDocument();
        int numSequencesForAnnoDoc;
        // An alignment contributes one sequence per row; anything else contributes one.
        if (pluginDoc instanceof SequenceAlignmentDocument) {
            numSequencesForAnnoDoc = ((SequenceAlignmentDocument) pluginDoc).getNumberOfSequences();
        } else {
            numSequencesForAnnoDoc = 1;
        }
        return numSequencesForAnnoDoc;
    }

    /**
     * The options are built from the current selection and later come back to performOperation.
     */
    public Options getOptions(AnnotatedPluginDocument... selectedDocuments) throws DocumentOperationException {
        return new AssemblyOptions(selectedDocuments);
    }

    /**
     * Turns a group of documents into the inputs assemble needs. Every call to invoke discards the
     * previous results and rebuilds them from the group.
     */
    private static class TrimmedSequenceGetter {
        private AssemblyOptions assemblyOptions;
        private SequenceDocument referenceSequence;
        /**
         * Kept so that a repeated invoke still recognises the reference by identity, because
         * invoke swaps referenceSequence for its rebuilt copy.
         */
        private SequenceDocument originalReferenceSequence;
        private List<AnnotatedPluginDocument> group;
        private List<SequenceDocument> sequences;
        private Map<String, TrimmedSequence> trimmedSequences;
        private ContigCollector contigs;
        private List<AnnotatedPluginDocument> checkForDuplicates;
        private int unalignedCount;

        public TrimmedSequenceGetter(AssemblyOptions assemblyOptions, SequenceDocument referenceSequence, List<AnnotatedPluginDocument> group) {
            this.assemblyOptions = assemblyOptions;
            this.referenceSequence = referenceSequence;
            originalReferenceSequence = referenceSequence;
            this.group = group;
        }

        public int getRefId() {
            // Looks up the rebuilt reference copy; without a reference this returns -1 only if no
            // list element equals null.
            return sequences.indexOf(referenceSequence);
        }

        public List<SequenceDocument> getSequences() {
            return sequences;
        }

        public Map<String, TrimmedSequence> getTrimmedSequences() {
            return trimmedSequences;
        }

        public ContigCollector getContigs() {
            return contigs;
        }

        public List<AnnotatedPluginDocument> getCheckForDuplicates() {
            return checkForDuplicates;
        }

        public int getUnalignedCount() {
            return unalignedCount;
        }

        private boolean shouldReattachTrimmedEnds(AssemblyOptions assemblyOptions) {
            TrimOptionsForAssembly trimOptions = assemblyOptions.getTrimOptions();
            // Trimmed ends are reattached by default when there are no trim options.
            return trimOptions == null || trimOptions.shouldReattachTrimmedEnds();
        }

        public void invoke() throws DocumentOperationException {
            sequences = new ArrayList<SequenceDocument>();
            trimmedSequences = new HashMap<String, TrimmedSequence>();
            contigs = new ContigCollector(shouldReattachTrimmedEnds(assemblyOptions));
            checkForDuplicates = new ArrayList<AnnotatedPluginDocument>();
            unalignedCount = 0;
            for (AnnotatedPluginDocument annotatedDocument : group) {
                PluginDocument doc = annotatedDocument.getDocument();
                if (doc instanceof NucleotideSequenceDocument) {
                    SequenceDocument seq = (NucleotideSequenceDocument) doc;
                    // Compared by reference identity with the reference document given at
                    // construction.
                    boolean isReference = seq == this.originalReferenceSequence;
                    TrimmedSequence trimSeq = AssemblyUtilities.trimSequence(annotatedDocument, assemblyOptions.getTrimOptions(), isReference);
                    // A sequence with no untrimmed result is left out and does not raise
                    // unalignedCount.
                    if (trimSeq.getUntrimmed() == null) continue;
                    // Each rebuilt sequence is named by the count of documents kept so far, and
                    // that name keys trimmedSequences. For example, a sequence, an alignment and a
                    // sequence give the names "0" and "2".
                    seq = new DefaultNucleotideSequence(unalignedCount+"", "", trimSeq.getUntrimmed(), new Date());
                    sequences.add(seq);
                    if (isReference) {
                        this.referenceSequence = seq;
                    }
                    trimmedSequences.put(seq.getName(), trimSeq);
                    // Wrapped in a temporary one-row alignment so the duplicate check can treat it
                    // like the other documents.
                    checkForDuplicates.add(DocumentUtilities.createAnnotatedPluginDocument(new DefaultAlignmentDocument(new SequenceDocument[]{seq}, "", null, "temp")));
                    unalignedCount++;
                } else {
                    DefaultAlignmentDocument existingContig;
                    // A DefaultAlignmentDocument is used as is; any other alignment is copied into
                    // one first.
                    if (doc instanceof DefaultAlignmentDocument) {
                        existingContig = (DefaultAlignmentDocument) doc;
                        checkForDuplicates.add(annotatedDocument);
                    } else {
                        existingContig = new DefaultAlignmentDocument((SequenceAlignmentDocument) doc);
                        checkForDuplicates.add(DocumentUtilities.createAnnotatedPluginDocument(existingContig));
                    }
                    // The first row is checked for amino acids before the loop, and the loop then
                    // rejects any non-nucleotide row.
                    if(existingContig.getSequence(0) instanceof AminoAcidSequenceDocument) {
                        throw new DocumentOperationException("Assembly can only be performed on nucleotide sequences.\nThe selected documents contain one or more amino acid sequences.");
                    }
                    for (int i = 0; i < existingContig.getNumberOfSequences(); i++) {
                        SequenceDocument sequenceDocument = existingContig.getSequence(i);
                        if (!(sequenceDocument instanceof NucleotideSequenceDocument)) {
                            throw new DocumentOperationException("An alignment or contig contains amino acid sequence. Please select nucleotide sequences.");
                        }
                        // Gaps are removed so the BLAST and alignment steps only see bases.
                        if (CharSequenceUtilities.contains(sequenceDocument.getCharSequence(), '-')) {
                            sequenceDocument = SequenceExtractionUtilities.removeGaps(sequenceDocument);
                        }
                        sequences.add(sequenceDocument);
                        AnnotatedPluginDocument referencedDocument = existingContig.getReferencedDocument(i);
                        String sequenceName = sequenceDocument.getName();
                        if (referencedDocument != null) {
                            sequenceName = referencedDocument.getName();
                        }
                        trimmedSequences.put(sequenceName, new TrimmedSequence("", "", sequenceDocument.getSequenceString(), referencedDocument, Collections.emptyList(), Collections.emptyList()));
                        // Each row's index in the flat list is mapped to the existing contig, so
                        // assemble treats that row as already part of a contig.
                        contigs.addContig(sequences.size()-1, existingContig, false);
                    }
                    // A whole alignment counts as one document towards the progress subtasks.
                    unalignedCount++;
                }
            }
        }
    }
}
