package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import jebl.util.ProgressListener;

/**
 * What an {@link Assembler} assembles: libraries of reads, and the reference sequences to map them to (none
 * for a de novo assembly).
 */
public class AssemblerInput {

    /**
     * The file format reads are written in for an assembler.
     */
    public enum ReadFormat {
        FASTA,
        FASTQ,
        /** FASTQ if every read has qualities, otherwise FASTA. */
        FASTQ_IF_QUALITIES
    }

    /**
     * What is known about the input before it is assembled, for choosing the assembler's options.
     */
    public static class Properties {
        private final int numberOfReferenceSequences;
        private final boolean pairedReads;

        public Properties(int numberOfReferenceSequences, boolean pairedReads) {
            this.numberOfReferenceSequences = numberOfReferenceSequences;
            this.pairedReads = pairedReads;
        }

        public int getNumberOfReferenceSequences() {
            return numberOfReferenceSequences;
        }

        /**
         * @return whether some of the reads come in pairs
         */
        public boolean hasPairedReads() {
            return pairedReads;
        }
    }

    /**
     * A set of reads sequenced together. Paired reads are listed mate after mate.
     */
    public static class Library {
        private final List<NucleotideSequenceDocument> reads;
        private final boolean paired;

        public Library(List<? extends NucleotideSequenceDocument> reads, boolean paired) {
            this.reads = Collections.unmodifiableList(new ArrayList<NucleotideSequenceDocument>(reads));
            this.paired = paired;
        }

        public List<NucleotideSequenceDocument> getReads() {
            return reads;
        }

        public boolean isPaired() {
            return paired;
        }

        /**
         * Writes the reads to files named from the prefix: "prefix.fastq" (or .fasta), or for paired reads
         * written to separate files "prefix1.fastq" and "prefix2.fastq" with the first and second mates.
         *
         * @param gzip       whether to compress the files (adding ".gz" to their names)
         * @param singleFile whether paired reads stay in one file, mate after mate
         * @return the files written
         * @throws DocumentOperationException if FASTQ is asked for but a read has no qualities, or a file cannot be written
         */
        public List<File> asFastqOrFastaFiles(File prefix, boolean gzip, boolean singleFile, ReadFormat format, ProgressListener progress) throws DocumentOperationException {
            boolean fastq = format == ReadFormat.FASTQ || (format == ReadFormat.FASTQ_IF_QUALITIES && allHaveQualities());
            String extension = (fastq ? ".fastq" : ".fasta") + (gzip ? ".gz" : "");
            List<File> files = new ArrayList<File>();
            try {
                if (paired && !singleFile) {
                    File first = new File(prefix.getPath() + "1" + extension);
                    File second = new File(prefix.getPath() + "2" + extension);
                    writeReads(first, 0, 2, fastq, gzip, progress);
                    writeReads(second, 1, 2, fastq, gzip, progress);
                    files.add(first);
                    files.add(second);
                } else {
                    File file = new File(prefix.getPath() + extension);
                    writeReads(file, 0, 1, fastq, gzip, progress);
                    files.add(file);
                }
            } catch (IOException e) {
                throw new DocumentOperationException("Could not write the reads to " + prefix.getParent() + ": " + e.getMessage(), e);
            }
            return files;
        }

        private boolean allHaveQualities() {
            for (NucleotideSequenceDocument read : reads) {
                if (!(read instanceof NucleotideGraphSequenceDocument) || !((NucleotideGraphSequenceDocument) read).hasSequenceQualities()) {
                    return false;
                }
            }
            return true;
        }

        private void writeReads(File file, int first, int step, boolean fastq, boolean gzip, ProgressListener progress) throws IOException, DocumentOperationException {
            OutputStream out = new FileOutputStream(file);
            if (gzip) {
                out = new GZIPOutputStream(out);
            }
            Writer writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.US_ASCII));
            try {
                for (int i = first; i < reads.size(); i += step) {
                    if (progress.isCanceled()) {
                        throw new DocumentOperationException.Canceled();
                    }
                    progress.setProgress((double) i / reads.size());
                    NucleotideSequenceDocument read = reads.get(i);
                    String residues = read.getSequenceString();
                    if (fastq) {
                        writer.write("@" + read.getName() + "\n" + residues + "\n+\n" + qualities((NucleotideGraphSequenceDocument) read) + "\n");
                    } else {
                        writer.write(">" + read.getName() + "\n" + residues + "\n");
                    }
                }
            } finally {
                writer.close();
            }
        }

        private static String qualities(NucleotideGraphSequenceDocument read) throws DocumentOperationException {
            if (!read.hasSequenceQualities()) {
                throw new DocumentOperationException(read.getName() + " has no qualities, so it cannot be written as FASTQ");
            }
            StringBuilder qualities = new StringBuilder(read.getSequenceLength());
            for (int i = 0; i < read.getSequenceLength(); i++) {
                // Phred quality in the Sanger encoding: offset 33, at most 93
                qualities.append((char) (33 + Math.max(0, Math.min(93, read.getSequenceQuality(i)))));
            }
            return qualities.toString();
        }
    }

    private final List<Library> libraries;
    private final List<AnnotatedPluginDocument> referenceSequences;

    /**
     * @param referenceSequences the nucleotide sequence documents to map to; empty for a de novo assembly
     */
    public AssemblerInput(List<Library> libraries, List<AnnotatedPluginDocument> referenceSequences) {
        this.libraries = Collections.unmodifiableList(new ArrayList<Library>(libraries));
        this.referenceSequences = Collections.unmodifiableList(new ArrayList<AnnotatedPluginDocument>(referenceSequences));
    }

    public List<Library> getLibraries() {
        return libraries;
    }

    /**
     * @return one library holding the reads of all libraries; it is paired only if all of them are
     */
    public Library getMergedLibraries(ProgressListener progress) {
        List<NucleotideSequenceDocument> reads = new ArrayList<NucleotideSequenceDocument>();
        boolean paired = !libraries.isEmpty();
        for (Library library : libraries) {
            reads.addAll(library.getReads());
            paired &= library.isPaired();
        }
        progress.setProgress(1.0);
        return new Library(reads, paired);
    }

    public int getNumberOfReferenceSequences() {
        return referenceSequences.size();
    }

    /**
     * @throws DocumentOperationException if the reference sequence cannot be loaded or is not a nucleotide sequence
     */
    public NucleotideSequenceDocument getReferenceSequence(int index, ProgressListener progress) throws DocumentOperationException {
        PluginDocument document = referenceSequences.get(index).getDocument();
        progress.setProgress(1.0);
        if (!(document instanceof NucleotideSequenceDocument)) {
            throw new DocumentOperationException(referenceSequences.get(index).getName() + " is not a nucleotide sequence");
        }
        return (NucleotideSequenceDocument) document;
    }

    /**
     * @return the document of the reference sequence, to link the assembled contig to
     */
    public AnnotatedPluginDocument getReferenceSequenceReference(int index) {
        return referenceSequences.get(index);
    }
}
