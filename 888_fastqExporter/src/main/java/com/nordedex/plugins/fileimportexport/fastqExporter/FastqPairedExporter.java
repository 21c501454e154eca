/*
 * Splits one sequence list or one alignment into paired-read files: the forward read of each pair
 * goes to a file ending in 1, its mate to a file ending in 2, and reads without a mate to an
 * Unpaired file, written as FASTQ or, in the FASTA variant, as plain FASTA records. Export gathers
 * the sequences, derives the three file names from the chosen file, then walks the sequences once
 * and queues each one on one of three writer systems, each bound to its own writer. It waits for
 * all three before closing the writers and deleting outputs that received nothing; any IOException
 * deletes all three files.
 */
package com.nordedex.plugins.fileimportexport.fastqExporter;

import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.PairedReads;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.MultiThreadedProcessingSystem;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import jebl.util.ProgressListener;
import jebl.util.SafePrintWriter;

class FastqPairedExporter extends DocumentFileExporter{
    private final boolean isCompressed;
    /**
     * When set, records are written as FASTA with name and bases only, and alignments are not
     * offered as input.
     */
    private final boolean isFastaInstead;
    /**
     * Fixed at construction from both flags, e.g. compressed FASTA gives ".fasta.gz"; export
     * strips it from the chosen file name before adding the 1, 2 and Unpaired suffixes.
     */
    private final String extension;

    public FastqPairedExporter(boolean isCompressed, boolean isFastaInstead) {
        super();
        this.isCompressed = isCompressed;
        this.isFastaInstead = isFastaInstead;
        if (isFastaInstead) {
            this.extension = isCompressed ? ".fasta.gz" : ".fasta";
        } else {
            this.extension = isCompressed ? ".fastq.gz" : ".fastq";
        }
    }

    public String getFileTypeDescription() {
        if (isFastaInstead) {
            return isCompressed ? "FASTA Paired Files Forward/Reverse Compressed" : "FASTA Paired Files Forward/Reverse)";
        } else {
            return isCompressed ? "FastQ Paired Files Forward/Reverse Compressed (Sanger scores)" : "FastQ Paired Files Forward/Reverse (Sanger scores)";
        }
    }

    public String getDefaultExtension() {
        return extension;
    }

    /**
     * Each signature accepts exactly one document; FASTQ output accepts either a sequence list or
     * an alignment, FASTA output only a sequence list.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        List<DocumentSelectionSignature> signatures = new ArrayList<DocumentSelectionSignature>();

        signatures.add(new DocumentSelectionSignature(SequenceListDocument.class, 1, 1));
        if (!isFastaInstead) {
            signatures.add(new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1));
        }
        return signatures.toArray(new DocumentSelectionSignature[signatures.size()]);
    }

    @Override
    public Options getProgrammaticOptions() {
        return new FastqExporterOptions();
    }

    public void export(File file, PluginDocument[] wrappedDocuments, ProgressListener progressListener, Options options) throws IOException {
        PluginDocument wrappedDocument = wrappedDocuments[0];
        List<? extends SequenceDocument> sequences;
        // gaps are only removed from sequences taken out of an alignment
        boolean unalignedExport = false;
        // -1 matches no loop index, so nothing is skipped unless an alignment supplies its contig
        // reference index.
        int referenceIndex = -1;

        // Alignments are checked first; only their first sequence is inspected for amino acids,
        // and the contig reference sequence is left out of the output.
        if(wrappedDocument instanceof SequenceAlignmentDocument) {
            SequenceAlignmentDocument asAlignment = (SequenceAlignmentDocument) wrappedDocument;
            sequences = asAlignment.getSequences();

            SequenceDocument first = sequences.get(0);
            if(first instanceof AminoAcidSequenceDocument) {
                throw new IOException("Fastq format is for nucleotide sequences only");
            }
            referenceIndex = asAlignment.getContigReferenceSequenceIndex();
            unalignedExport = true;
        }
        else if(wrappedDocument instanceof SequenceDocument) {
            // Every selected document is cast to SequenceDocument here, not just the first one.
            List<SequenceDocument> wrappedDocsList = new ArrayList<SequenceDocument>();
            for(PluginDocument doc : wrappedDocuments) {
                wrappedDocsList.add((SequenceDocument)doc);
            }
            sequences = wrappedDocsList;
        }
        else {
            // Any other document is taken to be a sequence list; only its nucleotide sequences are
            // exported, and the error is raised only when it has none but does hold amino acid
            // sequences.
            SequenceListDocument asSequenceList = ((SequenceListDocument) wrappedDocument);
            sequences = asSequenceList.getNucleotideSequences();
            if (sequences.isEmpty() && !asSequenceList.getAminoAcidSequences().isEmpty()) {
                throw new IOException("Fastq format is for nucleotide sequences only");
            }
        }

        // A recognised extension is matched case-insensitively and replaced by its lower-case form
        // while the stem keeps its case: "Reads.FASTQ" in the plain FASTQ variant gives
        // "Reads1.fastq", "Reads2.fastq" and "ReadsUnpaired.fastq". A name with no recognised
        // extension, such as "reads.txt", is kept whole and gets none, giving "reads.txt1".
        String fileName = file.getName();
        String ext = "";
        if(fileName.toLowerCase().endsWith(extension)) {
            ext = extension;
            fileName = fileName.substring(0, fileName.length() - ext.length());
        }
        else if(fileName.toLowerCase().endsWith(".fq")) {
            ext = ".fq";
            fileName = fileName.substring(0, fileName.length() - ext.length());
        }
        else if(fileName.toLowerCase().endsWith(".fa")) {
            ext = ".fa";
            fileName = fileName.substring(0, fileName.length() - ext.length());
        }
        
        File forwardFile = new File(file.getParent(), fileName+"1"+ext);
        File reverseFile = new File(file.getParent(), fileName+"2"+ext);
        File unpairedFile = new File(file.getParent(), fileName+"Unpaired"+ext);

        // All three files are created up front, even though some may later be deleted as empty.
        OutputStream forwardStream = new BufferedOutputStream(new FileOutputStream(forwardFile));
        OutputStream reverseStream = new BufferedOutputStream(new FileOutputStream(reverseFile));
        OutputStream unPairedStream = new BufferedOutputStream(new FileOutputStream(unpairedFile));

        SafePrintWriter forwardWriter = isCompressed ? new SafePrintWriter(new GZIPOutputStream(forwardStream)) : new SafePrintWriter(forwardStream);
        SafePrintWriter reverseWriter = isCompressed ? new SafePrintWriter(new GZIPOutputStream(reverseStream)) : new SafePrintWriter(reverseStream);
        SafePrintWriter unPairedWriter = isCompressed ? new SafePrintWriter(new GZIPOutputStream(unPairedStream)) : new SafePrintWriter(unPairedStream);

        boolean replaceSpaces = FastqExporterOptions.shouldReplaceSpaces(options);
        boolean replaceDotNumberSuffixForPairedReads = FastqExporter.shouldReplaceDotNumberSuffix();

        // Each output gets its own processing system bound to its own writer, so the loop below
        // only queues documents and the writing happens inside those systems.
        final MultiThreadedProcessingSystem<SequenceDocument> forwardWriterSystem = createWriterSystem("fastqWriter1", forwardWriter, replaceSpaces, replaceDotNumberSuffixForPairedReads);

        final MultiThreadedProcessingSystem<SequenceDocument> reverseWriterSystem = createWriterSystem("fastqWriter2", reverseWriter, replaceSpaces, replaceDotNumberSuffixForPairedReads);
        final MultiThreadedProcessingSystem<SequenceDocument> unPairedWriterSystem = createWriterSystem("fastqWriter3", unPairedWriter, replaceSpaces, replaceDotNumberSuffixForPairedReads);

        PairedReads pairedReads = null;
        // Only documents implementing PairedReads carry mate information; without it every
        // sequence keeps mateIndex -1 and lands in the Unpaired file.
        if (wrappedDocument instanceof PairedReads) {
            pairedReads = (PairedReads)wrappedDocument;
        }
        boolean foundUnpaired = false;
        boolean foundPaired = false;

        try {
            progressListener.setMessage("Exporting to "+(isFastaInstead ? "fasta" : "fastq")+" paired format");
            int numSequences = sequences.size();
            try {
                for(int i=0;i<numSequences;i++) {
                    if(i == referenceIndex) {
                        continue;
                    }
                    SequenceDocument sequence = sequences.get(i);

                    // Gaps are removed before the sequence is queued or paired, so alignment
                    // padding does not reach the output.
                    if(unalignedExport) {
                        sequence = SequenceExtractionUtilities.removeGaps(sequence);
                    }

                    // Progress and cancellation are checked only at every 1000th index (0, 1000,
                    // 2000, ...); a cancel becomes an IOException, which deletes all three files
                    // in the outer catch.
                    if(i % 1000 == 0) {
                        if(progressListener.setProgress(i, numSequences)) {
                            throw new IOException("Cancelled");
                        }
                        progressListener.setMessage(String.format("Exported %,d of %,d", i, numSequences));
                    }

                    int mateIndex = -1;
                    if(pairedReads != null) {
                        mateIndex = pairedReads.getMateIndex(i);
                    }

                    if(mateIndex < 0) {
                        // unpaired, stick in the unpaired file
                        foundUnpaired = true;
                        unPairedWriterSystem.add(sequence);
                        continue;
                    }

                    foundPaired = true;

                    if(mateIndex == i) {
                        throw new IOException("Sequence is its own mate!");
                    }
                    // Each pair is written once, when the loop reaches the lower of the two
                    // indices: with mates at 4 and 9, both reads are queued at i = 4 and index 9
                    // is skipped here. pairedReads is non-null from here on, because without it
                    // mateIndex would still be -1.
                    if(mateIndex < i) {
                        continue;
                    }

                    // A negative expected distance makes the read be reverse-complemented before
                    // writing; the mate is tested separately against its own distance.
                    if(pairedReads.getMateExpectedDistance(i) < 0) {
                        sequence = SequenceExtractionUtilities.reverseComplement(sequence);
                    }

                    SequenceDocument mate = sequences.get(mateIndex);

                    if(unalignedExport) {
                        mate = SequenceExtractionUtilities.removeGaps(mate);
                    }
                    int mateDistance = pairedReads.getMateExpectedDistance(mateIndex);

                    if(mateDistance < 0) {
                        mate = SequenceExtractionUtilities.reverseComplement(mate);
                    }

                    String forwardName = sequence.getName();
                    String reverseName = mate.getName();

                    // When the names mark the lower-index read as "/2" and its mate as "/1", e.g.
                    // "r7/2" and "r7/1", the two are swapped so the "/1" read goes to the forward
                    // file; names carrying both markers or neither keep index order.
                    if(forwardName.contains("/2") && !forwardName.contains("/1") && reverseName.contains("/1") && !reverseName.contains("/2")){
                        // swap
                        SequenceDocument temp = sequence;
                        sequence = mate;
                        mate = temp;
                    }

                    // The forward and reverse systems each receive one member of the pair at the
                    // same step of the loop.
                    forwardWriterSystem.add(sequence);
                    reverseWriterSystem.add(mate);
                }
                // All three systems are waited on before any writer is closed, so every queued
                // record is written while its writer is still open.
                forwardWriterSystem.waitForCompletion();
                reverseWriterSystem.waitForCompletion();
                unPairedWriterSystem.waitForCompletion();

                forwardWriter.close();
                // Each writer is nulled once closed, so if a later step throws, the catch below
                // passes null to attemptClose rather than the already closed writer.
                forwardWriter = null;
                reverseWriter.close();
                reverseWriter = null;
                unPairedWriter.close();
                unPairedWriter = null;
                // Files that received no record are removed: no unpaired reads removes the
                // Unpaired file, and no pairs removes both the 1 and 2 files.
                if(!foundUnpaired) {
                    unpairedFile.delete();
                }
                if(!foundPaired) {
                    forwardFile.delete();
                    reverseFile.delete();
                }

            }
            catch(DocumentOperationException e) {
                // Failures from the writer systems arrive as DocumentOperationException;
                // rewrapping them as IOException sends them into the outer catch, so they trigger
                // the same cleanup.
                throw new IOException(e);
            }
        }
        catch(IOException e) {
            // Any failure or cancellation closes the writers still open and deletes all three
            // outputs, including any already complete, before rethrowing.
            GeneralUtilities.attemptClose(forwardWriter);
            GeneralUtilities.attemptClose(reverseWriter);
            GeneralUtilities.attemptClose(unPairedWriter);
            forwardFile.delete();
            reverseFile.delete();
            unpairedFile.delete();
            throw e;
        }
    }

    /**
     * Builds a processing system whose process step writes one document to the given writer,
     * turning an IOException into the DocumentOperationException that the overridden methods are
     * allowed to throw.
     */
    private MultiThreadedProcessingSystem<SequenceDocument> createWriterSystem(String name, final SafePrintWriter writer, final boolean replaceSpaces, final boolean replaceDotNumberSuffixForPairedReads) {
        return new MultiThreadedProcessingSystem<SequenceDocument>(name, 10, 1000, 1) {
            public void write(SequenceDocument doc) throws DocumentOperationException {
                try {
                    writeDocument(writer, doc, replaceSpaces, replaceDotNumberSuffixForPairedReads);
                }
                catch(IOException e) {
                    throw new DocumentOperationException(e);
                }
            }

            public void process(SequenceDocument input) throws DocumentOperationException {
                write(input);
            }
        };
    }

    /**
     * FASTA records are a ">" name line followed by the bases on a single line; FASTQ records go
     * through FastqExporter.writeSequence with gap skipping on and no progress reporting.
     */
    private void writeDocument(SafePrintWriter writer, SequenceDocument sequenceDocument, boolean replaceSpacesWithUnderscores, boolean replaceDotNumberSuffixForPairedReads) throws IOException {
        if(isFastaInstead) {
            String name = sequenceDocument.getName();
            // The trailing " (reversed)" is stripped before spaces are replaced, so "read 5
            // (reversed)" becomes "read_5" when replacement is on.
            if(name.endsWith(" (reversed)")) {
                name = name.substring(0, name.length() - " (reversed)".length());
            }
            if (replaceSpacesWithUnderscores) {
                name = name.replace(' ', '_');
            }
            writer.print(">"+ name +"\n");
            writer.print(sequenceDocument.getSequenceString());
            writer.print("\n");
        }
        else {
            FastqExporter.writeSequence(writer, (NucleotideSequenceDocument)sequenceDocument, ProgressListener.EMPTY, true, replaceSpacesWithUnderscores, replaceDotNumberSuffixForPairedReads);
        }
    }

    /**
     * Four distinct ids, one for each combination of compression and FASTA versus FASTQ output.
     */
    public String getUniqueId() {
        if(isFastaInstead) {
            return isCompressed ? "fastaPairedExporterCompressed" : "fastaPairedExporter";
        }
        else {
            return isCompressed ? "fastqPairedExporterCompressed" : "fastqPairedExporter";
        }
    }
}
