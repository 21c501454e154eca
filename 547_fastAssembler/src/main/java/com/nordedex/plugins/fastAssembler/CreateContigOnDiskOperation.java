/*
 * Converts the first selected document, an alignment or a sequence list, into a document stored on
 * disk. A private SequenceSource interface hides the difference between the two inputs: it exposes
 * the sequences, an optional reference index, optional mate pairing, circularity and the final
 * conversion step. performOperation feeds the reference first, then every other sequence (mates
 * together), into a SequenceListOnDisk.Builder, then asks the source to build the finished
 * document. Progress is split into two subtasks: adding sequences, then conversion. Timing calls
 * record how long each stage takes.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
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

import java.util.Collections;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import unnamed.Timing;

public class CreateContigOnDiskOperation extends DocumentOperation {

    /**
     * Adapts an alignment: it reports the alignment's reference index and pairing, and always
     * marks itself circular, which makes the builder take its circular settings.
     */
    private static class AlignmentSource implements SequenceSource {
        private SequenceAlignmentDocument alignment;

        AlignmentSource(SequenceAlignmentDocument alignmentToConvert) {
            this.alignment = alignmentToConvert;
        }

        @Override
        public int getSequenceCount() {
            return this.alignment.getNumberOfSequences();
        }

        @Override
        public SequenceDocument getSequence(int i) {
            return this.alignment.getSequence(i);
        }

        @Override
        public int getReferenceIndex() {
            return this.alignment.getContigReferenceSequenceIndex();
        }

        @Override
        public PairedReads asPairedReads() {
            return this.alignment;
        }

        @Override
        public PluginDocument toOnDiskDocument(SequenceListOnDisk.Builder builder, ProgressListener progress) throws DocumentOperationException {
            long start = Timing.start();
            // The converted copy keeps the contig flag and gets " (on disk)" appended to the
            // original name.
            DefaultAlignmentDocument converted = builder.toAlignmentDocument(progress);
            Timing.stop(start, 0, "toAlignmentDocument");
            converted.setContig(this.alignment.isContig());
            converted.setName(this.alignment.getName() + " (on disk)");
            return converted;
        }

        @Override
        public boolean isCircular() {
            // Returning true here also makes performOperation read the alignment's circular
            // length.
            return true;
        }
    }

    /**
     * Adapts a sequence list: there is no reference (-1), and mate pairing is available only when
     * the list itself implements PairedReads.
     */
    private static class SequenceListSource implements SequenceSource {
        private final List<? extends SequenceDocument> sequences;
        private SequenceListDocument sequenceList;

        SequenceListSource(SequenceListDocument sequenceListToConvert) throws DocumentOperationException {
            this.sequenceList = sequenceListToConvert;
            List nucleotideSequences = sequenceListToConvert.getNucleotideSequences();
            List aminoAcidSequences = sequenceListToConvert.getAminoAcidSequences();
            // A list with no nucleotide sequences uses its amino acid list, which may itself be
            // empty; a list holding both kinds is rejected.
            if (nucleotideSequences.isEmpty()) {
                this.sequences = aminoAcidSequences;
                return;
            }
            if (!aminoAcidSequences.isEmpty()) {
                throw new DocumentOperationException("This operation doesn't work on a sequence list with both nucleotide and amino acid sequences");
            }
            this.sequences = nucleotideSequences;
        }

        @Override
        public int getSequenceCount() {
            return this.sequences.size();
        }

        @Override
        public SequenceDocument getSequence(int i) {
            return this.sequences.get(i);
        }

        @Override
        public int getReferenceIndex() {
            return -1;
        }

        @Override
        public PairedReads asPairedReads() {
            if (this.sequenceList instanceof PairedReads) {
                return (PairedReads) this.sequenceList;
            }
            return null;
        }

        @Override
        public PluginDocument toOnDiskDocument(SequenceListOnDisk.Builder builder, ProgressListener progress) throws DocumentOperationException {
            // The on-disk list takes the source list's name unchanged.
            DefaultSequenceListDocument converted = builder.toSequenceListDocument(progress);
            converted.setName(((PluginDocument) this.sequenceList).getName());
            return converted;
        }

        @Override
        public boolean isCircular() {
            return false;
        }
    }

    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Convert contig/sequence list to on disk version (dev only)", "Converts an old-style in memory contig to a new style on disk one").setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence);
    }

    public String getHelp() {
        return "";
    }

    /**
     * Accepts either one or more nucleotide alignments, or exactly one sequence list; only the
     * first selected document is converted either way.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{DocumentSelectionSignature.forNucleotideAlignment(1, Integer.MAX_VALUE), new DocumentSelectionSignature(SequenceListDocument.class, 1, 1)};
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progress, Options options) throws DocumentOperationException {
        // Two subtasks: the first tracks sequences added, the second the builder's conversion.
        CompositeProgressListener composite = new CompositeProgressListener(progress, 2);
        AnnotatedPluginDocument annotatedDocument = annotatedDocuments[0];
        SequenceSource source = DocumentType.isAlignment(annotatedDocument) ? new AlignmentSource((SequenceAlignmentDocument) annotatedDocument.getDocument()) : new SequenceListSource((SequenceListDocument) annotatedDocument.getDocument());
        SequenceListOnDisk.Builder builder = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, source.isCircular());
        int sequenceIndex = source.getReferenceIndex();
        long start = Timing.start();
        long startComplete = Timing.start();
        if (source.isCircular()) {
            // This cast relies on isCircular being true only for the alignment source. A length of
            // 0 or less leaves the builder's circular length unset.
            int circularLength = ((SequenceAlignmentDocument) annotatedDocument.getDocument()).getCircularLength();
            if (circularLength > 0) {
                builder.setCircularAlignmentLength(circularLength);
            }
        }
        // A negative index means no reference; otherwise the reference is added before all other
        // sequences.
        if (sequenceIndex >= 0) {
            builder.addAlignmentReferenceSequence(source.getSequence(sequenceIndex), ProgressListener.EMPTY);
        }
        Timing.stop(startComplete, 0, "addAlignmentReferenceSequence");
        long startAdding = Timing.start();
        for (int i = 0; i < source.getSequenceCount(); i++) {
            // Progress is reported, and cancellation checked, only every 1000 sequences (i = 0,
            // 1000, 2000 …); a cancel throws Canceled.
            if (i % 1000 == 0 && composite.setProgress(i, source.getSequenceCount())) {
                throw new DocumentOperationException.Canceled();
            }
            // Skips the reference, which was already added above.
            if (sequenceIndex != i) {
                SequenceDocument seq = source.getSequence(i);
                PairedReads pairedReads = source.asPairedReads();
                // A mate index of -1, or no pairing information at all, adds the sequence on its
                // own.
                int index = pairedReads == null ? -1 : pairedReads.getMateIndex(i);
                if (index >= 0) {
                    // Each mate pair is added once, when the first of the two is reached
                    if (index >= i) {
                        // Each mate's own expected distance is passed alongside its sequence.
                        builder.addSequenceWithMate(seq, source.getSequence(index), pairedReads.getMateExpectedDistance(i), pairedReads.getMateExpectedDistance(index), ProgressListener.EMPTY);
                    }
                } else {
                    builder.addSequence(seq, ProgressListener.EMPTY);
                }
            }
        }
        Timing.stop(startAdding, 0, "add sequences");
        composite.beginNextSubtask();
        // Conversion reports to the second subtask, and the result is wrapped as the single
        // returned document.
        PluginDocument onDiskDocument = source.toOnDiskDocument(builder, composite);
        long annotatedTime = Timing.start();
        AnnotatedPluginDocument annotatedOnDiskDocument = DocumentUtilities.createAnnotatedPluginDocument(onDiskDocument);
        Timing.stop(annotatedTime, 0, "createAnnotatedPluginDocument");
        Timing.stop(start, 0, "completeCreateContigOnDisk");
        return Collections.singletonList(annotatedOnDiskDocument);
    }

    private interface SequenceSource {
        int getSequenceCount();

        SequenceDocument getSequence(int i);

        int getReferenceIndex();

        PairedReads asPairedReads();

        PluginDocument toOnDiskDocument(SequenceListOnDisk.Builder builder, ProgressListener progressListener) throws DocumentOperationException;

        boolean isCircular();
    }
}
