/*
 * Rebuilds a selected alignment or sequence list as a document produced by
 * SequenceListOnDisk.Builder. A ContigSource hides the two input kinds. performOperation asks the
 * source for the alphabet, reference index, mate pairs and sequences, feeds them into the builder,
 * and then hands the builder back to the source to produce an output document of the matching
 * kind. Progress is split into two subtasks, adding sequences and building the document, and the
 * duration of each stage is logged.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.PairedReads;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.Collections;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class CreateContigOnDiskOperation extends DocumentOperation {
    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Convert contig/sequence list to on disk version (dev only)", "Converts an old-style in memory contig to a new style on disk one").setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence);
    }

    @Override
    public String getHelp() {
        return "";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more nucleotide alignments, or exactly one sequence list.
        return new DocumentSelectionSignature[] {
                DocumentSelectionSignature.forNucleotideAlignment(1, Integer.MAX_VALUE),
                new DocumentSelectionSignature(SequenceListDocument.class, 1, 1)
        };
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, 2);

        // Only the first selected document is converted, even when several alignments are
        // selected.
        AnnotatedPluginDocument annDoc = annotatedDocuments[0];
        // Alignments get an AlignmentSource and everything else a SequenceListSource, whose
        // constructor throws for mixed alphabets.
        ContigSource source = DocumentType.isAlignment(annDoc) ? new AlignmentSource((SequenceAlignmentDocument)annDoc.getDocument()) : new SequenceListSource((SequenceListDocument)annDoc.getDocument());
        SequenceListOnDisk.Builder contigBuilder = new SequenceListOnDisk.Builder(
                false,
                source.isNucleotide() ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN,
                source.isAlignment());
        int refIndex = source.getContigReferenceIndex();
        long start = Logs.start();
        long start2 = Logs.start();
        PairedReads pairedReads;
        if(source.isAlignment()) {
            SequenceAlignmentDocument alignment = ((SequenceAlignmentDocument)annDoc.getDocument());
            int circularLength = alignment.getCircularLength();
            // A circular length is copied only when positive, so linear alignments leave the
            // builder's default in place.
            if(circularLength > 0) {
                contigBuilder.setCircularAlignmentLength(circularLength);
            }
        }
        // The reference sequence is added before any other. The loop below skips its index so it
        // is not added twice. A sequence list reports -1, so nothing is added here.
        if(refIndex >= 0) {
            contigBuilder.addAlignmentReferenceSequence(source.getSequence(refIndex), ProgressListener.EMPTY);
        }
        Logs.duration(start2, 0L, "addAlignmentReferenceSequence");
        start2 = Logs.start();
        for(int i=0; i<source.getSequenceCount(); i++) {
            // Progress is updated only once every 1000 sequences rather than on every iteration.
            if(i % 1000 == 0) {
                progress.setProgressOrThrow(i, source.getSequenceCount());
            }
            if(refIndex == i) {
                continue;
            }
            SequenceDocument sequence = source.getSequence(i);
            // A mate index of -1 means no mate, either because the sequence is unpaired or because
            // the source has no PairedReads.
            int mateIndex = (pairedReads = source.getPairedReads()) == null ? -1 : pairedReads.getMateIndex(i);
            if(mateIndex >= 0) {
                // Each pair is added once, when the loop reaches the lower index. At the higher
                // index the mate index is lower than i, so neither branch runs. Both mates'
                // expected distances go to the builder together.
                if(mateIndex >= i) {
                    contigBuilder.addSequenceWithMate(sequence, source.getSequence(mateIndex), pairedReads.getMateExpectedDistance(i), pairedReads.getMateExpectedDistance(mateIndex), ProgressListener.EMPTY);
                }
            } else {
                contigBuilder.addSequence(sequence, ProgressListener.EMPTY);
            }
        }
        Logs.duration(start2, 0L, "add sequences");

        // The second subtask covers turning the builder into the output document.
        progress.beginNextSubtask();

        PluginDocument contig = source.toDocument(contigBuilder, progress);
        long start3 = Logs.start();
        AnnotatedPluginDocument annotatedPluginDocument = DocumentUtilities.createAnnotatedPluginDocument(contig);
        Logs.duration(start3, 0L, "createAnnotatedPluginDocument");

        Logs.duration(start, 0L, "completeCreateContigOnDisk");

        return Collections.singletonList(annotatedPluginDocument);
    }

    /**
     * Gives sequential access to the input's sequences and metadata, then produces the output
     * document from the filled builder.
     */
    private interface ContigSource {
        public int getSequenceCount();
        public SequenceDocument getSequence(int i);
        public int getContigReferenceIndex();
        public PairedReads getPairedReads();
        public PluginDocument toDocument(SequenceListOnDisk.Builder builder, ProgressListener progress) throws DocumentOperationException;
        public boolean isNucleotide();
        public boolean isAlignment();
    }

    private static class AlignmentSource implements ContigSource {
        private SequenceAlignmentDocument alignment;

        AlignmentSource(SequenceAlignmentDocument alignment) {
            this.alignment = alignment;
        }

        public int getSequenceCount() {
            return alignment.getNumberOfSequences();
        }

        public SequenceDocument getSequence(int i) {
            // Each aligned sequence is handed to the builder as a copy made by createSequenceCopy.
            return SequenceUtilities.createSequenceCopy(alignment.getSequence(i));
        }

        public int getContigReferenceIndex() {
            return alignment.getContigReferenceSequenceIndex();
        }

        public PairedReads getPairedReads() {
            // The alignment document itself serves as the PairedReads source.
            return alignment;
        }

        /**
         * Builds an alignment document that keeps the source's contig flag and adds " (on disk)"
         * to its name.
         */
        public PluginDocument toDocument(SequenceListOnDisk.Builder contigBuilder, ProgressListener progress) throws DocumentOperationException {
            long start = Logs.start();
            DefaultAlignmentDocument arlignemntDocument = contigBuilder.toAlignmentDocument(progress);
            Logs.duration(start, 0L, "toAlignmentDocument");
            arlignemntDocument.setContig(alignment.isContig());
            arlignemntDocument.setName(alignment.getName() + " (on disk)");
            return arlignemntDocument;
        }

        public boolean isAlignment() {
            return true;
        }

        public boolean isNucleotide() {
            // The alphabet is decided by the first sequence alone.
            return alignment.getSequence(0) instanceof NucleotideSequenceDocument;
        }
    }

    private static class SequenceListSource implements ContigSource {
        private SequenceListDocument sequenceList;
        private final boolean nucleotide;
        private final List<? extends SequenceDocument> sequences;

        /**
         * Chooses the alphabet from which sequence lists are non-empty. A list with no nucleotide
         * sequences is treated as protein, even when it is empty. A list with both kinds throws.
         */
        SequenceListSource(SequenceListDocument sequenceList) throws DocumentOperationException {
            this.sequenceList = sequenceList;
            List<NucleotideSequenceDocument> nucleotideSequences = sequenceList.getNucleotideSequences();
            List<AminoAcidSequenceDocument> aminoAcidSequences = sequenceList.getAminoAcidSequences();

            if(nucleotideSequences.isEmpty()) {
                nucleotide = false;
                sequences = aminoAcidSequences;
            } else if (aminoAcidSequences.isEmpty()) {
                nucleotide = true;
                sequences = nucleotideSequences;
            } else {
                throw new DocumentOperationException("This operation doesn't work on a sequence list with both nucleotide and amino acid sequences");
            }
        }

        public int getSequenceCount() {
            return sequences.size();
        }

        public SequenceDocument getSequence(int i) {
            return sequences.get(i);
        }

        public int getContigReferenceIndex() {
            // Sequence lists have no reference sequence, so -1 stops one from being added.
            return -1;
        }

        public PairedReads getPairedReads() {
            // Mate information is offered only for nucleotide lists that also implement
            // PairedReads. Every other case returns null and is added as unpaired.
            if(nucleotide && sequenceList instanceof PairedReads) {
                return (PairedReads)sequenceList;
            }
            return null;
        }

        public PluginDocument toDocument(SequenceListOnDisk.Builder contigBuilder, ProgressListener progress) throws DocumentOperationException {
            DefaultSequenceListDocument listDoc = contigBuilder.toSequenceListDocument(progress);
            // The output list keeps the input list's name unchanged.
            listDoc.setName(((PluginDocument)sequenceList).getName());
            return listDoc;
        }

        public boolean isAlignment() {
            return false;
        }

        public boolean isNucleotide() {
            return nucleotide;
        }
    }
}
