package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.PairedReads;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;
import org.virion.jam.util.SimpleListener;

/**
 * The input given to an assembler, and helpers for counting the sequences a document holds.
 */
public class AssemblerInput {

    private final List<AnnotatedPluginDocument> readDocuments;
    private final List<AnnotatedPluginDocument> referenceSequences;

    /**
     * @param readDocuments      the documents holding the reads: nucleotide sequences or sequence lists (whose
     *                           paired reads are given together with their mates)
     * @param referenceSequences the nucleotide sequences to map the reads to; empty for de novo assembly
     */
    public AssemblerInput(List<AnnotatedPluginDocument> readDocuments, List<AnnotatedPluginDocument> referenceSequences) {
        this.readDocuments = new ArrayList<AnnotatedPluginDocument>(readDocuments);
        this.referenceSequences = new ArrayList<AnnotatedPluginDocument>(referenceSequences);
    }

    /**
     * @return every input document: the read documents followed by the reference sequence documents
     */
    public List<AnnotatedPluginDocument> getAnnotatedPluginDocuments() {
        List<AnnotatedPluginDocument> all = new ArrayList<AnnotatedPluginDocument>(readDocuments);
        all.addAll(referenceSequences);
        return all;
    }

    /**
     * @return the name of the sample the reads come from: the name of the first read document, or null if there is none
     */
    public String getSampleName() {
        return readDocuments.isEmpty() ? null : readDocuments.get(0).getName();
    }

    /**
     * @return the number of read sequences (mates counted separately)
     */
    public long getNumberOfReadSequences() {
        long count = 0;
        for (AnnotatedPluginDocument document : readDocuments) {
            count += getNumberOfNucleotideSequences(document);
        }
        return count;
    }

    /**
     * @return the reads, each with its mate if it has one
     */
    public Reads getReads() throws DocumentOperationException {
        List<Read> reads = new ArrayList<Read>();
        for (AnnotatedPluginDocument document : readDocuments) {
            PluginDocumentHolder holder = new PluginDocumentHolder(document);
            if (holder.sequences.size() == 1 && !(holder.document instanceof SequenceListDocument)) {
                reads.add(new Read(holder.sequences.get(0), null));
                continue;
            }
            PairedReads pairs = holder.document instanceof PairedReads ? (PairedReads) holder.document : null;
            for (int i = 0; i < holder.sequences.size(); i++) {
                int mate = pairs == null ? -1 : pairs.getMateIndex(i);
                if (mate >= 0 && mate < i) {
                    continue; // given with its mate
                }
                reads.add(new Read(holder.sequences.get(i), mate >= 0 ? holder.sequences.get(mate) : null));
            }
        }
        return new Reads(reads);
    }

    /** The sequences of one input document. */
    private static class PluginDocumentHolder {
        final Object document;
        final List<NucleotideSequenceDocument> sequences;

        PluginDocumentHolder(AnnotatedPluginDocument annotatedDocument) throws DocumentOperationException {
            document = annotatedDocument.getDocument();
            if (document instanceof SequenceListDocument) {
                sequences = ((SequenceListDocument) document).getNucleotideSequences();
            } else if (document instanceof NucleotideSequenceDocument) {
                sequences = Collections.singletonList((NucleotideSequenceDocument) document);
            } else {
                throw new DocumentOperationException(annotatedDocument.getName() + " does not hold nucleotide sequences");
            }
        }
    }

    /**
     * @return the number of reference sequences
     */
    public int getNumberOfReferenceSequences() {
        return referenceSequences.size();
    }

    /**
     * @param index counting from 0, below {@link #getNumberOfReferenceSequences()}
     */
    public SequenceDocument getReferenceSequence(int index, ProgressListener progressListener) throws DocumentOperationException {
        return (SequenceDocument) referenceSequences.get(index).getDocument();
    }

    /**
     * @return a reference to the document of the reference sequence at index, for the contig made on it
     */
    public SequenceAlignmentDocument.ReferencedSequence getReferenceSequenceReference(int index) {
        return new SequenceAlignmentDocument.ReferencedSequence(referenceSequences.get(index), -1);
    }

    /**
     * @return a summary of this input, for choosing options before the assembly
     */
    public Properties getProperties() throws DocumentOperationException {
        Properties properties = new Properties();
        for (AnnotatedPluginDocument reference : referenceSequences) {
            properties.referenceSequencesLength += ((SequenceDocument) reference.getDocument()).getSequenceLength();
        }
        properties.numberOfReferenceSequences = referenceSequences.size();
        Reads reads = getReads();
        while (reads.hasNext()) {
            Read read = reads.getNextReadPair();
            properties.addRead(read.read);
            if (read.mate != null) {
                properties.addRead(read.mate);
                properties.numberOfPairedSequences += 2;
            }
        }
        if (properties.minimumSequenceLength == Integer.MAX_VALUE) {
            properties.minimumSequenceLength = 0;
        }
        return properties;
    }

    /**
     * A summary of the input of an assembly: sizes of the reads and reference sequences.
     */
    /**
     * One reference sequence: a nucleotide sequence document, or one sequence of a sequence list or alignment.
     */
    public static class ReferenceSequence {
        private final AnnotatedPluginDocument sourceDocument;
        private final int indexOfSequenceInDocument;

        /**
         * @param indexOfSequenceInDocument the index of the sequence within the document, or -1 when the document
         *                                  is itself the sequence
         */
        public ReferenceSequence(AnnotatedPluginDocument sourceDocument, int indexOfSequenceInDocument) {
            this.sourceDocument = sourceDocument;
            this.indexOfSequenceInDocument = indexOfSequenceInDocument;
        }

        public AnnotatedPluginDocument getSourceAnnotatedPluginDocument() {
            return sourceDocument;
        }

        public int getIndexOfSequenceInDocument() {
            return indexOfSequenceInDocument;
        }
    }

    public static class Properties {
        private int numberOfReferenceSequences;
        private long referenceSequencesLength;
        private int maximumSequenceLength;
        private int minimumSequenceLength = Integer.MAX_VALUE;
        private long numberOfPairedSequences;
        private final List<SimpleListener> listeners = new ArrayList<SimpleListener>();

        private void addRead(NucleotideSequenceDocument read) {
            maximumSequenceLength = Math.max(maximumSequenceLength, read.getSequenceLength());
            minimumSequenceLength = Math.min(minimumSequenceLength, read.getSequenceLength());
        }

        public int getNumberOfReferenceSequences() {
            return numberOfReferenceSequences;
        }

        /** @return the total length of the reference sequences */
        public long getReferenceSequencesLength() {
            return referenceSequencesLength;
        }

        /** @return the length of the longest read */
        public int getMaximumSequenceLength() {
            return maximumSequenceLength;
        }

        /** @return the length of the shortest read; 0 when there are none */
        public int getMinimumSequenceLength() {
            return minimumSequenceLength;
        }

        /** @return the number of reads that have a mate */
        public long getNumberOfPairedSequences() {
            return numberOfPairedSequences;
        }

        /**
         * @param listener told when the properties change, i.e. when the user changes the input of the assembly
         */
        public void addChangeListener(SimpleListener listener) {
            listeners.add(listener);
        }
    }

    /**
     * The reads of an input, one read with its mate (if any) at a time.
     */
    public static class Reads {
        private final List<Read> reads;
        private int next;

        private Reads(List<Read> reads) {
            this.reads = reads;
        }

        public boolean hasNext() {
            return next < reads.size();
        }

        public Read getNextReadPair() {
            return reads.get(next++);
        }
    }

    /**
     * A read and its mate, if it has one.
     */
    public static class Read {
        private final NucleotideSequenceDocument read;
        private final NucleotideSequenceDocument mate;

        private Read(NucleotideSequenceDocument read, NucleotideSequenceDocument mate) {
            this.read = read;
            this.mate = mate;
        }

        /** @return the read as sequenced */
        public NucleotideSequenceDocument getReadNormalized() {
            return read;
        }

        /**
         * @return the mate reverse complemented, so that it reads in the direction of the read; null if the read
         * has no mate
         */
        public NucleotideSequenceDocument getMateNormalizedReversed() {
            return mate == null ? null : (NucleotideSequenceDocument) SequenceExtractionUtilities.reverseComplement(mate);
        }
    }


    /**
     * The number of nucleotide sequences in the document: 1 for a single nucleotide sequence,
     * otherwise the document's nucleotide sequence count field when it has one, else counted from
     * the loaded sequence list or nucleotide alignment; 0 for other documents.
     */
    public static long getNumberOfNucleotideSequences(AnnotatedPluginDocument document) {
        Class<?> documentClass = document.getDocumentClass();
        if (NucleotideSequenceDocument.class.isAssignableFrom(documentClass)) {
            return 1;
        }
        Object count = document.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
        if (count instanceof Number) {
            return ((Number) count).longValue();
        }
        if (SequenceListDocument.class.isAssignableFrom(documentClass)) {
            return ((SequenceListDocument) document.getDocumentOrCrash()).getNucleotideSequences().size();
        }
        if (SequenceAlignmentDocument.class.isAssignableFrom(documentClass)) {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) document.getDocumentOrCrash();
            if (alignment.getNumberOfSequences() > 0 && alignment.getSequence(0) instanceof NucleotideSequenceDocument) {
                return alignment.getNumberOfSequences();
            }
        }
        return 0;
    }
}
