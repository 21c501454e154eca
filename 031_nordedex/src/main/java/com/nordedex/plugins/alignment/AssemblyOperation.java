/*
 * Builds nucleotide contigs from any mix of sequences and existing alignments. Each input is
 * flattened into one indexed list of ungapped sequences, and a collector keeps track of which
 * alignment each index currently belongs to. Candidate pairs from all-pairs scoring are handled in
 * order: two free sequences get a pairwise alignment, a free sequence is profile-aligned onto a
 * contig, or two contigs are merged. A result is kept only if the two sequences meet the overlap
 * and identity thresholds, and rejected pairings are remembered so they are not tried again. The
 * user is then warned about unplaced sequences, and the contigs are returned, either built against
 * a reference or collected.
 */
package com.nordedex.plugins.alignment;

import com.nordedex.blast.AllPairsBlast;
import com.nordedex.blast.PairScore;
import com.nordedex.components.Dialogs;
import com.nordedex.geneious.common.AlignmentOptions;
import com.nordedex.geneious.common.SequenceAlignmentUtilities;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.GuiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.align.NeedlemanWunschLinearSpaceAffine;
import jebl.evolution.align.scores.NucleotideScores;
import jebl.evolution.sequences.Utils;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class AssemblyOperation extends DocumentOperation {
    public GeneiousActionOptions getActionOptions() {
        return new NordedexActionOptions("Assembly", "Assemble a contig from sequences", GuiUtils.getIcons("assembly16.png", "assembly24.png"),
                null, GeneiousActionOptions.MenuLocation.Tools, true, true, null, true, 0.23);
    }

    public String getHelp() {
        return "";
    }


    /**
     * Three possible ways of selecting documents:
     * at least one sequence together with at least one alignment,
     * at least two sequences, or at least two alignments.
     *
     * @return selection signatures
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(
                        new DocumentSelectionSignature.DocumentSelectionSignatureAtom[] {
                                new DocumentSelectionSignature.DocumentSelectionSignatureAtom(NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE),
                                new DocumentSelectionSignature.DocumentSelectionSignatureAtom(SequenceAlignmentDocument.class, 1, Integer.MAX_VALUE)
                        }),
                new DocumentSelectionSignature(NucleotideSequenceDocument.class, 2, Integer.MAX_VALUE),
                new DocumentSelectionSignature(SequenceAlignmentDocument.class, 2, Integer.MAX_VALUE),
        };

    }

    /**
     * @param inputs any number of nucleotide sequences and/or alignments
     */
    public List performOperation(final AnnotatedPluginDocument[] inputs, final ProgressListener callback,
                                 final Options options) throws DocumentOperationException {
        final AssemblyOptions foo = ((AssemblyOptions)options);
        final SequenceDocument reference = foo.getReferenceSequence();
        int referenceIndex = -1;
        final int overlap = foo.getMinimumOverlap();
        final int pctid = foo.getMinimumOverlapIdentity();
        final float indel = foo.getGapPenalty();
        final float mismatch = foo.getMismatchCost();
        final float match = foo.getMatchScore();
        // nucDocs, referenceDocs and nucSources grow in step, so one index names the same sequence
        // in all three and in the collector. nucDocs holds what is aligned (possibly trimmed).
        // referenceDocs holds the untrimmed sequence, used for names in the warning. nucSources
        // holds the source document, or null.
        final List<SequenceDocument> nucDocs = new ArrayList<SequenceDocument>();
        final List<SequenceDocument> referenceDocs = new ArrayList<SequenceDocument>();
        final List<AnnotatedPluginDocument> nucSources = new ArrayList<AnnotatedPluginDocument>();
        // Maps each nucDocs index to the alignment that index is currently part of; a null lookup
        // means the sequence is still unplaced.
        final ContigCollector collector = new ContigCollector();
        //trim the sequences
        final boolean trimQuality = foo.isTrimByQuality();
        // Trimming runs when either quality trimming or end trimming is requested.
        final boolean trim = trimQuality || foo.isTrimEnds();
        final List<AnnotatedPluginDocument> aligns = new ArrayList<AnnotatedPluginDocument>();
        // Counts input documents rather than sequences, so an alignment of ten sequences counts
        // once; it sizes the progress subtasks below.
        int count = 0;
        for(final AnnotatedPluginDocument adoc : inputs) {
            final PluginDocument doc = adoc.getDocument();
            if(doc instanceof SequenceDocument) {
                SequenceDocument seq = (NucleotideSequenceDocument) doc;
                referenceDocs.add(seq);
                // only trim if we're given instructions on how to
                boolean didTrim = false;
                // The reference is compared by identity and never trimmed, so the later indexOf
                // lookup still finds it in nucDocs.
                if(trim && seq != reference) {
                    final SequenceDocument comSeq = AssemblyUtilities.removeLowQualityRegions(trimQuality, adoc, foo.getTrimOptions());
                    // A null result leaves the untrimmed sequence in place.
                    if(comSeq != null) {
                        seq = comSeq;
                        didTrim = true;
                    }

                }
                nucDocs.add((SequenceDocument)seq);
                aligns.add(DocumentUtilities.createAnnotatedPluginDocument(
                        new DefaultAlignmentDocument(new SequenceDocument[]{(SequenceDocument)seq}, "", null, "temp")));
                // A trimmed sequence no longer matches its annotated source, so its source slot is
                // null.
                nucSources.add(didTrim ? null : adoc);
                count++;
            }
            else {
                DefaultAlignmentDocument align;
                if(doc instanceof DefaultAlignmentDocument) {
                    align = (DefaultAlignmentDocument)doc;
                    aligns.add(adoc);
                }
                else {
                    // Other alignment types are copied into a DefaultAlignmentDocument so the
                    // collector and the profile aligner always work with that one type.
                    align = new DefaultAlignmentDocument((SequenceAlignmentDocument)doc);
                    aligns.add(DocumentUtilities.createAnnotatedPluginDocument(align));

                }
                // problems with contigs of amino acid sequences
                if (align.getSequence(0) instanceof AminoAcidSequenceDocument) {
                    throw new DocumentOperationException("Assembly can only be performed on nucleotide sequences.\n" +
                            "The selected documents contain one or more amino acid sequences.");
                }
                // remove any gaps
                for (SequenceDocument sdoc : align.getSequences()) {
                    if(!(sdoc instanceof NucleotideSequenceDocument)) {
                        throw new DocumentOperationException("An alignment or contig contains amino acid sequence. Please select nucleotide sequences.");
                    }

                    if(sdoc.getSequenceString().contains("-")) {
                        // Gaps are removed so the member can be scored and realigned like any
                        // plain sequence.
                        sdoc = SequenceExtractionUtilities.removeGaps(sdoc);
                    }
                    nucDocs.add((SequenceDocument)sdoc);
                    referenceDocs.add((SequenceDocument)sdoc);
                    nucSources.add(null);

                    // Every member index points at the same existing alignment, so pairs inside it
                    // are later skipped as already joined.
                    collector.addAlignment(nucDocs.size() - 1, align, false);
                }
                count++;
            }
        }
        SequenceAlignmentUtilities.checkAlignments(aligns);



        if(reference != null) {
            // indexOf yields -1 if the reference is not among the inputs, and that -1 is what gets
            // passed on to pair scoring.
            referenceIndex = nucDocs.indexOf(reference);
        }
        // Forcing count to at least 2 keeps the division below from being by zero; one input gives
        // a single subtask of 1.0.
        if(count <= 1) {
            count = 2;
        }
        // The work is split into count - 1 equal subtasks, one for each join that could combine
        // the inputs; with 5 inputs there are 4 subtasks of 0.25.
        final double docFraction = 1.0/(count - 1);
        double[] subfractions = new double[count - 1];
        for(int i = 0; i < subfractions.length; i++) {
            subfractions[i] = docFraction;
        }
        ProgressListener callback2 = new CompositeProgressListener(callback, subfractions);
        CompositeProgressListener subcallback = (CompositeProgressListener)callback2;
        subcallback.setMessage("Determining pairwise distances");
        // The percentage is converted to a fraction, so 80 becomes 0.8; pairs are processed in the
        // order this list returns them.
        final List<PairScore> toAlign = AllPairsBlast.scorePairs(nucDocs, 10, new NucleotideScores(match, mismatch), overlap, (pctid/(double)100), referenceIndex);

        subcallback.setMessage("Assembling");
        NucleotideScores ns = new NucleotideScores("Assembly", match, mismatch);
        // The same penalty is used for gap opening and extension, in the pairwise aligner here and
        // in the profile options below.
        NeedlemanWunschLinearSpaceAffine nwa = new NeedlemanWunschLinearSpaceAffine(ns, indel, indel, true);
        AlignmentOptions options2 = new AlignmentOptions(SequenceDocument.Alphabet.NUCLEOTIDE, false, "Assembly", true, false, true);
        options2.setScores(ns);
        // Free end gaps let contigs overhang one another without being charged for the unaligned
        // ends.
        options2.setValue("alignmentType", "globalFreeEndGaps");
        options2.setValue("gapOpenPenalty", indel);
        options2.setValue("gapExtensionPenalty", indel);
        // Records pairings whose merge failed the overlap test: both directions for two contigs,
        // or orphan to contig. Checking it skips repeated profile alignments.
        Map<PluginDocument, PluginDocument> accounted = new HashMap<PluginDocument, PluginDocument>();
        for(final PairScore pair : toAlign) {
            DefaultAlignmentDocument align1 = null;
            DefaultAlignmentDocument align2 = null;
            //should handled sequences that have already been placed in an alignment
            if(reference == null) {
                align1 = collector.getAlignment(pair.firstIndex);
                align2 = collector.getAlignment(pair.secondIndex);
            }
            SequenceDocument s1 = nucDocs.get(pair.firstIndex);
            SequenceDocument s2 = nucDocs.get(pair.secondIndex);
            if(align1 != null && align2 != null) {
                if (reference != null) throw new RuntimeException("Aligning two contigs in reference mode");
                // Both sequences are already in the same contig, so nothing is left to join.
                if(align2 == align1) continue;
                if(accounted.get(align1) == align2) {
                    continue;
                }
                boolean alternativeScoresHigher = AssemblyUtilities.isNewSequenceInExactlyOne(align1, align2, s1, s2);
                // reverse is the exclusive-or of the pair's orientation and the alternative check:
                // reversed true with alternative true gives false.
                boolean reverse = (pair.reversed && !alternativeScoresHigher) || (!pair.reversed && alternativeScoresHigher);

                //the two alignments to merge; the smaller one is reverse complemented if needed
                SequenceAlignmentDocument alignCopyA = align1;
                SequenceAlignmentDocument alignCopyB = align2;

                if(reverse) {
                    // The alignment with fewer rows is the one reverse complemented; on a tie
                    // align1 is flipped.
                    if(align1.getNumberOfSequences() > align2.getNumberOfSequences()) {
                        alignCopyB = AssemblyUtilities.reverseComplementAlignment(align2);
                    }
                    else {
                        alignCopyA = AssemblyUtilities.reverseComplementAlignment(align1);
                    }

                }

                //here the merging occurs
                DefaultAlignmentDocument alignment = AlignmentImplementation.alignProfiles(alignCopyA,
                        alignCopyB, callback2, options2, "Contig Step");

                // A null merge ends the whole operation with null instead of a list of contigs.
                if(alignment == null) return null;




                SequenceDocument seq1 = null;
                SequenceDocument seq2 = null;
                // s1 and s2 are found in the merged alignment by their ungapped, uppercased
                // strings, read forward or reverse complemented. The gapped row is kept so overlap
                // is measured in alignment columns.
                String str1 = s1.getSequenceString().toUpperCase();
                String str2 = s2.getSequenceString().toUpperCase();

                String seqcom1 = null;
                String seqcom2 = null;

                for(PluginDocument pdoc : alignment.getSequences()) {
                    SequenceDocument sdoc = (SequenceDocument)pdoc;
                    final String resp = sdoc.getSequenceString().replaceAll("-", "").toUpperCase();
                    String ans = Utils.reverseComplementWithGaps(resp);
                    // The seqcom1 guard takes the first match as s1. If both sequences are
                    // identical, the next matching row becomes s2.
                    if(seqcom1 == null && (resp.equals(str1) || ans.equals(str1))) {
                        seq1 = sdoc;
                        seqcom1 = seq1.getSequenceString();
                        continue;
                    }
                    if(resp.equals(str2) || ans.equals(str2)) {
                        seq2 = sdoc;
                        seqcom2 = seq2.getSequenceString();
                    }
                }
                if(!AssemblyUtilities.meetsOverlapCriteria(seqcom1, seqcom2, overlap, pctid)) {
                    callback2 = ProgressListener.EMPTY;
                    accounted.put(align1, align2); accounted.put(align2, align1);
                }
                else {
                    // Both old alignments are redirected to the merged one, so every member of
                    // either now maps to the new contig.
                    collector.replaceAlignment(align1, alignment);
                    collector.replaceAlignment(align2, alignment);
                    callback2 = subcallback;
                }



            }
            else if(align1 == null && align2 == null) {
                // In reference mode only pairs containing the reference are aligned, so each read
                // is placed directly against the reference.
                if(reference != null && pair.firstIndex != referenceIndex && pair.secondIndex != referenceIndex) continue;
                // The second sequence is reverse complemented when scoring found the pair in
                // opposite orientations.
                nwa.doAlignment(s1.getSequenceString(), pair.reversed ?
                        Utils.reverseComplementWithGaps(s2.getSequenceString()) : s2.getSequenceString(), callback2);

                //we fetch the string arrays {sequence-1, sequence-2}
                String[] alignedPair = nwa.getMatch();

                if(subcallback.isCanceled()) return null;
                if(!AssemblyUtilities.meetsOverlapCriteria(alignedPair[0], alignedPair[1], overlap, pctid)) {
                    callback2 = ProgressListener.EMPTY;
                    continue;
                }
                callback2 = subcallback;
                // The sources come from nucSources, so trimmed or alignment-derived sequences
                // carry a null source.
                DefaultAlignmentDocument alignment = new DefaultAlignmentDocument(
                        new SequenceDocument[]{s1, s2},
                        new AnnotatedPluginDocument[]{nucSources.get(pair.firstIndex), nucSources.get(pair.secondIndex)},
                        alignedPair, "Open -20, Extend -20, Matrix 5/-9", null, "Contig Step");
                // Both indices now map to this new two-row contig.
                collector.addAlignment(pair.firstIndex, alignment, true);
                collector.addAlignment(pair.secondIndex, alignment, true);
            }
            else {
                if(reference != null) throw new RuntimeException("Aligning contig to sequence in reference mode");
                // Whichever side has no alignment is the orphan: if align1 is set, the orphan is
                // the second sequence, and otherwise the first.
                int seqIndex = pair.secondIndex;
                DefaultAlignmentDocument align = align1;
                if(align2 != null) {
                    align = align2;
                    seqIndex = pair.firstIndex;
                }

                final SequenceDocument orphan = nucDocs.get(seqIndex);
                // This orphan already failed against this same contig, so the profile alignment is
                // not repeated.
                if(accounted.get(orphan) == align) {
                    continue;
                }


                boolean alternativeScoresHigher = AssemblyUtilities.isNewSequenceInExactlyOne(align1, align2, s1, s2);
                boolean reverse = (pair.reversed && !alternativeScoresHigher) || (!pair.reversed && alternativeScoresHigher);

                // The orphan is wrapped as a one-row alignment, reverse complemented when needed,
                // so it can be profile-aligned onto the contig.
                DefaultAlignmentDocument orphanAlign = new DefaultAlignmentDocument(
                        new SequenceDocument[]{orphan},
                        new AnnotatedPluginDocument[]{nucSources.get(seqIndex)}, new String[]{
                                reverse ?
                                Utils.reverseComplementWithGaps(orphan.getSequenceString()) :
                                        orphan.getSequenceString()}, "Open -20, Extend -20, Matrix 5/-9", null, "Contig Step");

                DefaultAlignmentDocument alignment = AlignmentImplementation.alignProfiles(align,
                        orphanAlign, callback2, options2, "Contig Step");


                if(alignment == null) return null;

                SequenceDocument seq1 = null;
                SequenceDocument seq2 = null;
                String str1 = s1.getSequenceString().toUpperCase();
                String str2 = s2.getSequenceString().toUpperCase();

                String seqcom1 = null;
                String seqcom2 = null;

                for(PluginDocument pdoc : alignment.getSequences()) {
                    SequenceDocument sdoc = (SequenceDocument)pdoc;
                    final String resp = sdoc.getSequenceString().replaceAll("-", "").toUpperCase();
                    String ans = Utils.reverseComplementWithGaps(resp);
                    if(seqcom1 == null && (resp.equals(str1) || ans.equals(str1))) {
                        seq1 = sdoc;
                        seqcom1 = seq1.getSequenceString();
                        continue;
                    }
                    if(resp.equals(str2) || ans.equals(str2)) {
                        seq2 = sdoc;
                        seqcom2 = seq2.getSequenceString();
                    }
                }
                if(!AssemblyUtilities.meetsOverlapCriteria(seqcom1, seqcom2, overlap, pctid)) {
                    callback2 = ProgressListener.EMPTY;
                    accounted.put(orphan, align);
                }
                else {
                        // The contig's members are moved to the merged alignment and the orphan's
                        // index is added to it.
                        collector.replaceAlignment(align, alignment);
                    collector.addAlignment(seqIndex, alignment, true);
                    callback2 = subcallback;
                }
            }

            //check for cancellation
           if(subcallback.isCanceled()) return null;
           // A subtask advances only after an accepted join, while callback2 is still the
           // composite listener.
           if(subcallback.hasNextSubtask() && subcallback == callback2) subcallback.beginNextSubtask();

        }
        // A true result means the user cancelled the warning dialog, so no contigs are returned.
        if(warnUnincludedSequences(collector, referenceDocs)) {
            return null;
        }
        if (reference != null) {
            return collector.buildContigFromReference(referenceIndex, reference);
        } else {
            return collector.collectContigs();
        }
        
    }

    /**
     * Counts indices the collector never placed and lists their names from the untrimmed list. It
     * returns true only when some, but not all, sequences are unplaced, the run is not scripted,
     * and the user cancels the dialog; if nothing was placed, no warning is shown.
     */
    private boolean warnUnincludedSequences(ContigCollector collector, List<SequenceDocument> seqDocs) {
        StringBuilder sequencesList = new StringBuilder();
        int sequencesNotIncluded = 0;
        for (int i = 0; i < seqDocs.size(); i++) {
            DefaultAlignmentDocument alignment = collector.getAlignment(i);
            if(alignment == null) {
                sequencesNotIncluded++;
                sequencesList.append(seqDocs.get(i).getName()).append("\n");
            }
            }

        if (sequencesNotIncluded == seqDocs.size()) {
            return false;
        }

        if (sequencesNotIncluded > 0) {
            if (PrivateApiUtilities.isRunningFromScript()) {
                return false;
            }
            String wereWas = (sequencesNotIncluded > 1) ? " sequences were " : " sequence was ";
            return !Dialogs.showOkCancelDialog(sequencesNotIncluded + wereWas + " not included in the generated contigs:\n\n" +
                    sequencesList, "Some Sequences Not Included", 1);
        }

        return false;
    }

    public Options getOptions(AnnotatedPluginDocument[] selection) throws DocumentOperationException {
        // A single selected document gets no options.
        if(selection.length == 1) return null;
        return new AssemblyOptions(selection);
    }
}
