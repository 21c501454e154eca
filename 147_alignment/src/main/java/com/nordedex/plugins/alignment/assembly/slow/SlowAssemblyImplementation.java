/*
 * Assembles a group of sequences, some of which may already be contigs, into larger contigs by
 * greedy pairwise merging. doAssembly records in a ContigCollector which group positions already
 * hold an alignment. assemble then takes the scored pairs from an all-pairs BLAST search and walks
 * them in the order returned, merging read with read, read with contig, or contig with contig. It
 * keeps a merge only when the two paired reads pass the overlap and identity thresholds. The
 * collector is the shared state: it maps each group position to its current contig, and doAssembly
 * reads it afterwards to pick out the finished contigs and the documents left unassembled.
 */
package com.nordedex.plugins.alignment.assembly.slow;

import com.nordedex.blast.AllPairsBlast;
import com.nordedex.blast.PairScore;
import com.nordedex.geneious.common.AlignmentOptions;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.alignment.AlignmentImplementation;
import com.nordedex.plugins.alignment.assembly.AssemblyOperation;
import com.nordedex.plugins.alignment.assembly.AssemblyOptions;
import com.nordedex.plugins.alignment.assembly.AssemblyUtilities;
import com.nordedex.plugins.alignment.assembly.DocumentBackedDocumentEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.align.NeedlemanWunschLinearSpaceAffine;
import jebl.evolution.align.scores.NucleotideScores;
import jebl.evolution.sequences.Utils;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Does all the bits and pieces that are needed to run an assembly.
 */
public class SlowAssemblyImplementation {

    /**
     * Option keys spelled the same as the names SlowAssemblyOptions registers.
     */
    static final String MIN_OVERLAP = "minOverlap";
    static final String OVERLAP_IDENTITY = "overlapIdentity";
    static final String GAP_PENALTY = "gapPenalty";
    static final String MISMATCH_SCORE = "mismatchScore";
    static final String MATCH_SCORE = "matchScore";

    /**
     * Perform an assembly using the Slow Assembly algorithm (pairwise-distances)
     *
     * @param sequences The sequences to assemble. May contain Contigs (as DefaultAlignmentDocument or SequenceAlignmentDocument)
     * @param groupProgress The progress indicator to track the assembly progress
     * @return The results of the assembly
     */
    public static AssemblyOperation.AssemblyResult doAssembly(AssemblyOptions assemblyOptions, SequenceDocument referenceSequence, int refId, List<SequenceDocument> sequences,
                                                              CompositeProgressListener groupProgress, List<DocumentBackedDocumentEntry> group) throws DocumentOperationException {
        // Only alignments that are not sequence documents are registered as existing contigs,
        // flagged as old. seqIndex advances for every entry so the keys stay equal to positions in
        // group. assemble looks contigs up by the same ids it uses to index sequences, so this
        // numbering must match the order of sequences.
        ContigCollector contigs = new ContigCollector();
        int seqIndex = 0;
        for (DocumentBackedDocumentEntry entry : group) {
            PluginDocument pluginDoc = entry.getDocument().getDocumentOrNull();
            if (pluginDoc instanceof SequenceAlignmentDocument && !(pluginDoc instanceof SequenceDocument)) {
                contigs.addContig(seqIndex++, (SequenceAlignmentDocument) pluginDoc, false);
            } else {
                seqIndex++;
            }
        }

        AssemblyOperation.AssemblyResult assemblyResult = new AssemblyOperation.AssemblyResult();

        // do actual assembly
        if (assemble(referenceSequence, refId, assemblyOptions, groupProgress, sequences, contigs, group.size() > 2 ? group.size() - 1 : 2)) {
            assemblyResult.contigs = Collections.emptyList();
            assemblyResult.unassembledDocs = new ArrayList<DocumentBackedDocumentEntry>(group); // all documents not assembled as there was no assembly
        } else {

            assemblyResult.unassembledDocs = getDocsNotAssembled(contigs, group, referenceSequence);

            // With a reference, the per-read pairwise alignments against it are merged into one
            // alignment. Otherwise each distinct contig that was built or grew during the run is
            // returned.
            if (referenceSequence != null) {
                assemblyResult.contigs = contigs.getReferenceAlignment(refId, referenceSequence);
            } else {
                assemblyResult.contigs = contigs.getUniqueContigs();
            }
        }
        return assemblyResult;
    }

    /**
     * Returns true when the run is abandoned (cancelled, or a profile alignment returned null) and
     * false after every pair has been tried. contigs is updated in place as merges are accepted.
     */
    private static boolean assemble(SequenceDocument referenceSequence, int refId, AssemblyOptions assemblyOptions, CompositeProgressListener groupProgress, List<SequenceDocument> sequences, ContigCollector contigs, int unalignedCount) throws DocumentOperationException {
        int minOverlap = assemblyOptions.getMinOverlap();
        int overlapIdentity = assemblyOptions.getMinIdentity();
        float gapPenalty = assemblyOptions.getGapPenalty();
        float mismatchScore = assemblyOptions.getMismatchScore();
        float matchScore = assemblyOptions.getMatchScore();

        // One equal-weight subtask per expected accepted merge; for example, unalignedCount 4
        // gives three subtasks of 1/3 each.
        double progressIncrement = 1.0 / (unalignedCount - 1);
        double[] subtasks = new double[unalignedCount - 1];
        for (int i = 0; i < subtasks.length; i++) {
            subtasks[i] = progressIncrement;
        }

        ProgressListener progress = new CompositeProgressListener(groupProgress, subtasks);
        // progress starts as the same object as compositeProgress. After a rejected merge it is
        // swapped to EMPTY, and the identity check at the end of the loop uses this to advance
        // subtasks only after accepted merges.
        final CompositeProgressListener compositeProgress = (CompositeProgressListener) progress;

        compositeProgress.setMessage("Determining pairwise distances");

        int wordSize = 10;

        // Memory is checked for the fixed word size of 10 before the search starts, and a
        // shortfall is reported as a DocumentOperationException.
        if (!AllPairsBlast.isThereEnoughMemoryToDoAllPairsBlast(wordSize)) {
            throw new DocumentOperationException(
                    "<html>Your computer does not have enough free memory to perform Assembly.<br><br>"
                            + ErrorUtilities.OUT_OF_MEMORY_SUGGESTION + "</html>"
            );
        }

        // Identity is a whole percent in the options but is passed to the search as a fraction, so
        // 80 becomes 0.8. The alignmentMeetsRequirements checks below take the raw percent.
        List<PairScore> pairs = AllPairsBlast.allPairsBlast(sequences, wordSize, new NucleotideScores(matchScore, mismatchScore), minOverlap, overlapIdentity / 100.0, refId, compositeProgress);

        if (compositeProgress.isCanceled()) {
            return true;
        }

        compositeProgress.setMessage("Assembling");

        NucleotideScores matrix = new NucleotideScores("Assembly", matchScore, mismatchScore);
        // The same penalty is used for opening and extending a gap, so gaps cost linearly. This
        // aligner handles read-to-read pairs, while contig merges go through profileOptions below
        // with the same scores.
        NeedlemanWunschLinearSpaceAffine aligner = new NeedlemanWunschLinearSpaceAffine(matrix, gapPenalty, gapPenalty, true);

        AlignmentOptions profileOptions = new AlignmentOptions(SequenceDocument.Alphabet.NUCLEOTIDE, false, "Assembly", true, false, true);
        profileOptions.setOverrideScores(matrix);
        profileOptions.setValue("alignmentType", "globalFreeEndGaps");
        profileOptions.setValue("gapOpenPenalty", gapPenalty);
        profileOptions.setValue("gapExtensionPenalty", gapPenalty);

        String alignmentOptionsString = "Match: " + matchScore + ", Mismatch: " + mismatchScore + ", Gap cost: " + gapPenalty;
        // Remembers merges that failed the thresholds, so the same contig pair, or the same read
        // and contig, is not aligned again when another BLAST pair links them. Each key holds only
        // its latest rejected partner.
        Map<PluginDocument, PluginDocument> rejectedAlignments = new HashMap<PluginDocument, PluginDocument>();
        for (PairScore pair : pairs) {
            SequenceAlignmentDocument contig1 = null;
            SequenceAlignmentDocument contig2 = null;
            // In reference mode contigs are never looked up, so every pair takes the read-to-read
            // branch.
            if (referenceSequence == null) {
                contig1 = contigs.getContig(pair.id1);
                contig2 = contigs.getContig(pair.id2);
            }
            SequenceDocument seq1 = sequences.get(pair.id1);
            SequenceDocument seq2 = sequences.get(pair.id2);

            if (contig1 != null && contig2 != null) { // Both are contigs.
                if (referenceSequence != null) {
                    throw new RuntimeException("Aligning two contigs in reference mode");
                }
                // both sequences are already in the same contig
                if (contig2 == contig1) {
                    continue; // ignore it
                }
                PluginDocument rejected = rejectedAlignments.get(contig1);
                if (rejected == contig2) {
                    continue;
                }

                boolean alreadyReversed = AssemblyUtilities.isReversed(contig1, contig2, seq1, seq2);
                // Acts as an exclusive-or: the merge needs reversing when BLAST reported a reverse
                // hit and the contigs are not already in opposite orientation, or a forward hit
                // and they are.
                boolean isReverse = (pair.isReverse && !alreadyReversed) || (!pair.isReverse && alreadyReversed);

                SequenceAlignmentDocument contigA = contig1;
                SequenceAlignmentDocument contigB = contig2;
                // Reverse-complements the contig with fewer rows, or contig1 when the counts tie.
                // For example, 5 rows against 3 reverses contig2.
                if (isReverse) {
                    if (contig1.getNumberOfSequences() > contig2.getNumberOfSequences()) {
                        contigB = AssemblyUtilities.reverseComplementAlignment(contig2);
                    } else {
                        contigA = AssemblyUtilities.reverseComplementAlignment(contig1);
                    }
                }
                DefaultAlignmentDocument newContig = AlignmentImplementation.alignTwoAlignmentsViaProfile(contigA, contigB, progress, profileOptions, "Contig Step");
                // A null result is treated like cancellation and ends the whole assembly.
                if (newContig == null) {
                    return true;
                }
                newContig.setAlignmentOptions(alignmentOptionsString);

                CharSequence alignedSeq1 = null;
                CharSequence alignedSeq2 = null;
                CharSequence sequence1 = CharSequenceUtilities.asUpperCase(seq1.getCharSequence());
                CharSequence sequence2 = CharSequenceUtilities.asUpperCase(seq2.getCharSequence());

                // Finds the gapped rows of seq1 and seq2 in the merged alignment by comparing each
                // row, with gaps removed and in either orientation, to the uppercase residues. The
                // first match goes to seq1, so if both reads have identical residues the next
                // matching row goes to seq2.
                for (SequenceDocument s : newContig.getSequences()) {
                    CharSequence ungapped = CharSequenceUtilities.asUpperCase(SequenceUtilities.removeGaps(s.getCharSequence()));
                    CharSequence ungappedReverse = SequenceUtilities.reverseComplement(ungapped);
                    if (alignedSeq1 == null && (CharSequenceUtilities.equals(ungapped, sequence1) || CharSequenceUtilities.equals(ungappedReverse, sequence1))) {
                        alignedSeq1 = s.getSequenceString();
                    } else if (CharSequenceUtilities.equals(ungapped, sequence2) || CharSequenceUtilities.equals(ungappedReverse, sequence2)) {
                        alignedSeq2 = s.getSequenceString();
                    }
                }

                // Only the two reads BLAST paired are checked for overlap and identity, not the
                // whole merged contig. On success, every position that pointed at either old
                // contig now points to the merged one.
                if (AssemblyUtilities.alignmentMeetsRequirements(alignedSeq1, alignedSeq2, minOverlap, overlapIdentity)) {
                    contigs.replaceContig(contig1, newContig);
                    contigs.replaceContig(contig2, newContig);
                    progress = compositeProgress;
                } else {
                    // can ignore the results as they don't meet our minimum requirements.  Put in a do nothing progress listener
                    // so we don't permenantly add to the progress
                    progress = ProgressListener.EMPTY;
                    // Recorded both ways because a later pair may name the two contigs in either
                    // order.
                    rejectedAlignments.put(contig1, contig2);
                    rejectedAlignments.put(contig2, contig1);
                }
            } else if (contig1 == null && contig2 == null) { // neither are contigs
                if (referenceSequence != null && pair.id1 != refId && pair.id2 != refId) { // in reference mode we want an alignment to the reference, so align with one of the pair should be the reference, otherwise skip it.
                    continue;
                }

                String seqA = seq1.getSequenceString();
                String seqB = seq2.getSequenceString();

                // Normally seq2 is reversed. Without a reference, a "-noReverse" tag in seq2's
                // name or a "-doReverse" tag in seq1's name reverses seq1 instead.
                if (pair.isReverse) {
                    if (referenceSequence == null && (seq2.getName().contains("-noReverse") || seq1.getName().contains("-doReverse"))) {
                        seqA = Utils.reverseComplementWithGaps(seqA);
                    } else {
                        seqB = Utils.reverseComplementWithGaps(seqB);
                    }
                }

                aligner.doAlignment(seqA, seqB, progress);
                String[] results = aligner.getMatch();
                // Cancellation is checked before the alignment result is used.
                if (compositeProgress.isCanceled()) {
                    return true;
                }

                if (AssemblyUtilities.alignmentMeetsRequirements(results[0], results[1], minOverlap, overlapIdentity)) {
                    // The new contig keeps the pair order, so row 0 is seq1 and row 1 is seq2;
                    // getReferenceAlignment reads row 0 as the reference row. Both ids are
                    // registered as belonging to a new contig.
                    DefaultAlignmentDocument newContig = new DefaultAlignmentDocument(new SequenceDocument[]{seq1, seq2},
                            new AnnotatedPluginDocument[]{null, null},
                            results,
                            alignmentOptionsString,
                            null, "Contig Step"
                    );
                    contigs.addContig(pair.id1, newContig, true);
                    contigs.addContig(pair.id2, newContig, true);
                    progress = compositeProgress;
                } else {
                    // can ignore the results as they don't meet our minimum requirements.  Put in a do nothing progress listener
                    // so we don't permenantly add to the progress
                    progress = ProgressListener.EMPTY;
                }
            } else { // one is contig
                if (referenceSequence != null) {
                    throw new RuntimeException("Aligning contig to sequence in reference mode");
                }

                // Takes whichever side is the contig and treats the other id as the lone read.
                int unalignedId = pair.id2;
                SequenceAlignmentDocument contig = contig1;
                if (contig2 != null) {
                    contig = contig2;
                    unalignedId = pair.id1;
                }
                SequenceDocument seq = sequences.get(unalignedId);

                PluginDocument rejected = rejectedAlignments.get(seq);
                if (rejected == contig) {
                    continue;
                }

                // This runs before contig2 is overwritten below, because isReversed needs the
                // original pair, one of which is null.
                boolean alreadyReversed = AssemblyUtilities.isReversed(contig1, contig2, seq1, seq2);
                boolean isReverse = (pair.isReverse && !alreadyReversed) || (!pair.isReverse && alreadyReversed);

                // The lone read, reverse-complemented when needed, is wrapped as a one-row
                // alignment so it can be profile-aligned to the contig.
                contig2 = new DefaultAlignmentDocument(new SequenceDocument[]{seq},
                        new AnnotatedPluginDocument[]{null},
                        new String[]{(isReverse ? Utils.reverseComplementWithGaps(seq.getSequenceString()) : seq.getSequenceString())},
                        alignmentOptionsString,
                        null,
                        "Contig Step"
                );

                DefaultAlignmentDocument newContig = AlignmentImplementation.alignTwoAlignmentsViaProfile(contig, contig2, progress, profileOptions, "Contig Step");
                if (newContig == null) {
                    return true;
                }
                newContig.setAlignmentOptions(alignmentOptionsString);

                String alignedSeq1 = null;
                String alignedSeq2 = null;
                String seqString1 = seq1.getSequenceString().toUpperCase();
                String seqString2 = seq2.getSequenceString().toUpperCase();

                // Same row matching as in the contig-to-contig branch, done on Strings with '-'
                // stripped by replaceAll.
                for (SequenceDocument s : newContig.getSequences()) {
                    String ungapped = s.getSequenceString().replaceAll("-", "").toUpperCase();
                    String ungappedReverse = Utils.reverseComplementWithGaps(ungapped);
                    if (alignedSeq1 == null && (ungapped.equals(seqString1) || ungappedReverse.equals(seqString1))) {
                        alignedSeq1 = s.getSequenceString();
                    } else if (ungapped.equals(seqString2) || ungappedReverse.equals(seqString2)) {
                        alignedSeq2 = s.getSequenceString();
                    }
                }

                // On success, the contig's positions move to the merged alignment and the read's
                // position is added as a new entry.
                if (AssemblyUtilities.alignmentMeetsRequirements(alignedSeq1, alignedSeq2, minOverlap, overlapIdentity)) {
                    contigs.replaceContig(contig, newContig);
                    contigs.addContig(unalignedId, newContig, true);
                    progress = compositeProgress;
                } else {
                    // can ignore the results as they don't meet our minimum requirements.  Put in a do nothing progress listener
                    // so we don't permanently add to the progress
                    progress = ProgressListener.EMPTY;
                    // Keyed by the read, so this read is not tried against this contig again.
                    rejectedAlignments.put(seq, contig);
                }
            }
            if (compositeProgress.isCanceled()) {
                return true;
            }
            // Subtasks advance only when progress is compositeProgress, which happens after an
            // accepted merge or before any alignment. Pairs skipped with continue never reach this
            // point.
            if (compositeProgress.hasNextSubtask() && compositeProgress == progress) {
                compositeProgress.beginNextSubtask();
            }
        }
        return false;
    }

    /**
     * Walks entries in the same positional order as the collector keys. Any position with no
     * contig is unassembled, except the reference sequence itself. Input contigs count as
     * assembled because doAssembly registered them.
     */
    private static List<DocumentBackedDocumentEntry> getDocsNotAssembled(ContigCollector contigs, List<DocumentBackedDocumentEntry> entries, SequenceDocument referenceSequence) throws DocumentOperationException {
        List<DocumentBackedDocumentEntry> docsNotAssembled = new ArrayList<DocumentBackedDocumentEntry>();
        int sequencesIndex = 0;
        for (DocumentBackedDocumentEntry entry : entries) {
            if (contigs.getContig(sequencesIndex) == null) {
                if (referenceSequence == null || !entry.getSequence().equals(referenceSequence)) {
                    docsNotAssembled.add(entry);
                }
            }
            sequencesIndex++;
        }
        return docsNotAssembled;
    }
}
