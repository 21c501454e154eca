/*
 * Converts the first selected document, either an alignment or a sequence list, into an on-disk
 * document of the same kind. A private ContigSource adapter hides the difference between the two
 * inputs. performOperation reads from the adapter and feeds a SequenceListOnDisk.Builder: circular
 * length first, then the reference sequence, then the remaining sequences, with mate pairs added
 * together. The adapter then builds the finished document from the builder. Progress is split into
 * two halves, one for adding sequences and one for building the document, and each stage's time is
 * logged through Profiler.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.common.profiling.Profiler;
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
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.Collections;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class CreateContigOnDiskOperation extends DocumentOperation{
    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Convert contig/sequence list to on disk version (dev only)",
                "Converts an old-style in memory contig to a new style on disk one").setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence);
    }

    @Override
    public String getHelp() {
        return "";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more nucleotide alignments, or exactly one sequence list of any alphabet,
        // but performOperation converts only documents[0].
        return new DocumentSelectionSignature[] {
                DocumentSelectionSignature.forNucleotideAlignment(1, Integer.MAX_VALUE),
                new DocumentSelectionSignature(SequenceListDocument.class, 1, 1)
        };
    }

    /**
     * Adapts an alignment so that its sequences, contig reference and mate pairing reach the
     * builder, and produces an alignment document.
     */
    private static class AlignmentContigSource implements ContigSource {

        private SequenceAlignmentDocument alignment;
        AlignmentContigSource(SequenceAlignmentDocument alignment) {
            this.alignment = alignment;
        }

        @Override
        public int getSequenceCount() {
            return alignment.getNumberOfSequences();
        }

        @Override
        public SequenceDocument getSequence(int i) {
            // Each call returns a fresh copy of the row, so repeated calls for the same index give
            // separate objects.
            return SequenceUtilities.createSequenceCopy(alignment.getSequence(i));
        }

        @Override
        public int getContigReferenceIndex() {
            return alignment.getContigReferenceSequenceIndex();
        }

        @Override
        public PairedReads getPairedReads() {
            // The alignment itself supplies the mate indices and expected distances.
            return alignment;
        }

        @Override
        public PluginDocument createDocument(SequenceListOnDisk.Builder builder, ProgressListener listener) throws DocumentOperationException {
            long start = Profiler.start();
            DefaultAlignmentDocument doc = builder.toAlignmentDocument(listener);
            Profiler.logElapsed(start, 0, "toAlignmentDocument");
            // The builder's document does not carry over the contig flag or the name, so both are
            // copied from the source. For example, "Contig 1" becomes "Contig 1 (on disk)".
            doc.setContig(alignment.isContig());
            doc.setName(alignment.getName() + " (on disk)");
            return doc;
        }

        @Override
        public boolean isAlignment() {
            return true;
        }

        @Override
        public boolean isNucleotide() {
            // The alphabet is judged from the first row only.
            return alignment.getSequence(0) instanceof NucleotideSequenceDocument;
        }
    }

    /**
     * Adapts a sequence list that holds a single alphabet. It has no contig reference and produces
     * a plain sequence-list document.
     */
    private static class SequenceListContigSource implements ContigSource {

        private SequenceListDocument sequenceList;
        private final List<? extends SequenceDocument> sequences;
        private final boolean nucleotide;

        SequenceListContigSource(SequenceListDocument sequenceList) throws DocumentOperationException {
            this.sequenceList = sequenceList;
            List<NucleotideSequenceDocument> ns = sequenceList.getNucleotideSequences();
            List<AminoAcidSequenceDocument> as = sequenceList.getAminoAcidSequences();

            // If the list has no nucleotide sequences it is treated as protein, even when both
            // lists are empty; then zero sequences are added. If the list holds both alphabets, no
            // alphabet can be chosen for the builder, so the constructor throws.
            if(ns.isEmpty()) {
                nucleotide = false;
                sequences = as;
            } else if (as.isEmpty()) {
                nucleotide = true;
                sequences = ns;
            } else {
                throw new DocumentOperationException("This operation doesn't work on a sequence list with both nucleotide and amino acid sequences");
            }
        }

        @Override
        public int getSequenceCount() {
            return sequences.size();
        }

        @Override
        public SequenceDocument getSequence(int i) {
            return sequences.get(i);
        }

        @Override
        public int getContigReferenceIndex() {
            // -1 means there is no reference, so the builder gets no reference sequence and the
            // loop in performOperation skips no index.
            return -1;
        }

        @Override
        public PairedReads getPairedReads() {
            // Pairing is used only for nucleotide lists that implement PairedReads; otherwise null
            // is returned and every sequence is added singly.
            if(nucleotide && sequenceList instanceof PairedReads) {
                return (PairedReads)sequenceList;
            }
            return null;
        }


        @Override
        public PluginDocument createDocument(SequenceListOnDisk.Builder builder, ProgressListener listener) throws DocumentOperationException {
            DefaultSequenceListDocument doc = builder.toSequenceListDocument(listener);
            // The list is cast to PluginDocument to read its name, so the output keeps the input's
            // name unchanged.
            doc.setName(((PluginDocument)sequenceList).getName());
            return doc;
        }

        @Override
        public boolean isAlignment() {
            return false;
        }

        @Override
        public boolean isNucleotide() {
            return nucleotide;
        }
    }



    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents, ProgressListener progress, Options options)
            throws DocumentOperationException {
        // Two equal subtasks: adding sequences to the builder, then creating the document in
        // createDocument.
        CompositeProgressListener composite = new CompositeProgressListener(progress, 2);

        AnnotatedPluginDocument apd = documents[0];
        ContigSource contigSource = DocumentType.isAlignment(apd)
                                    ? new AlignmentContigSource((SequenceAlignmentDocument)apd.getDocument())
                                    : new SequenceListContigSource((SequenceListDocument)apd.getDocument());
        SequenceListOnDisk.Builder builder = new SequenceListOnDisk.Builder(false, contigSource.isNucleotide() ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN, contigSource.isAlignment());
        int reference = contigSource.getContigReferenceIndex();

        long completeStart = Profiler.start();

        long alignmentRefereneStart = Profiler.start();
        if(contigSource.isAlignment()) {
            // A circular length is set on the builder only when it is positive; zero or a negative
            // value leaves the alignment linear.
            int circularLength = ((SequenceAlignmentDocument)apd.getDocument()).getCircularLength();
            if(circularLength > 0) {
                builder.setCircularAlignmentLength(circularLength);
            }
        }
        // The reference goes in through its own call before any other sequence, and the loop below
        // skips its index so it is not added twice.
        if(reference >= 0) {
            builder.addAlignmentReferenceSequence(contigSource.getSequence(reference), ProgressListener.EMPTY);
        }

        Profiler.logElapsed(alignmentRefereneStart, 0, "addAlignmentReferenceSequence");

        long addSequenceStart = Profiler.start();
        for(int i = 0; i < contigSource.getSequenceCount(); i++) {
            // Progress is checked every 1000 sequences, at i = 0, 1000, 2000 and so on; a true
            // result from setProgress means cancel, which ends the operation with Canceled.
            if(i % 1000 == 0 && composite.setProgress(i, contigSource.getSequenceCount())) {
                throw new DocumentOperationException.Canceled();
            }
            if(reference == i) {
                continue;
            }

            SequenceDocument seq = contigSource.getSequence(i);
            PairedReads paired = contigSource.getPairedReads();

            // A negative mate index, or no pairing data at all, sends the sequence down the
            // single-read path.
            int mateIndex = paired == null ? -1 : paired.getMateIndex(i);
            if(mateIndex >= 0) {
                // Each mate pair is added once, when the first of the two is reached
                if(mateIndex >= i) {
                    // Example: if reads 4 and 5 are mates, at i = 4 the mate index 5 is at least
                    // 4, so both are added together with their own expected distances in matching
                    // order; at i = 5 the mate index 4 is below 5, so nothing is added.
                    builder.addSequenceWithMate(seq, contigSource.getSequence(mateIndex), paired.getMateExpectedDistance(i), paired.getMateExpectedDistance(mateIndex), ProgressListener.EMPTY);
                }
            } else {
                builder.addSequence(seq, ProgressListener.EMPTY);
            }



        }

        Profiler.logElapsed(addSequenceStart, 0, "add sequences");

        // Moves progress reporting to the second half before the builder turns its contents into a
        // document.
        composite.beginNextSubtask();



            // The adapter decides whether the builder's contents become an alignment or a sequence
            // list, and sets the name.
            PluginDocument doc = contigSource.createDocument(builder, composite);




        long docAnnotate = Profiler.start();
        // The new document is wrapped and returned as the only result of the operation.
        AnnotatedPluginDocument result = DocumentUtilities.createAnnotatedPluginDocument(doc);
        Profiler.logElapsed(docAnnotate, 0, "createAnnotatedPluginDocument");

        Profiler.logElapsed(completeStart, 0, "completeCreateContigOnDisk");

        return Collections.singletonList(result);
    }

    /**
     * performOperation relies on this contract: a reference index of -1 means no reference, and a
     * null PairedReads means every sequence is added on its own.
     */
    private static interface ContigSource {
        int getSequenceCount();

        SequenceDocument getSequence(int i);

        int getContigReferenceIndex();

        PairedReads getPairedReads();

        PluginDocument createDocument(SequenceListOnDisk.Builder builder, ProgressListener listener) throws DocumentOperationException;

        boolean isNucleotide();

        boolean isAlignment();
    }
}
