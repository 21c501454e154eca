/*
 * Exports one selected sequence list or alignment as paired-read files: a first-read file, a
 * second-read file and an unpaired file, written as FASTQ or FASTA and optionally gzip-compressed.
 * export derives the three file names from the chosen file and walks the sequences. It uses the
 * PairedReads mate index to send each read to one of three MultiThreadedProcessingSystem queues,
 * each owning one writer. Every queue writes through writeSequence, which formats FASTA records
 * itself and hands FASTQ records to FastqExporter.a. export waits for all three queues before
 * closing the writers, deletes files whose kind was never written, and removes all three files
 * when an IOException escapes.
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
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import jebl.util.ProgressListener;
import jebl.util.SafePrintWriter;

/**
 * One instance per combination of the two final flags; the flags fix the extension, description,
 * selection signatures and unique id.
 */
class FastqPairedExporter extends DocumentFileExporter{
    private final boolean compressed;
    private final boolean fastaInstead;
    private final String extension;


    /**
     * For example, compressed=true with fastaInstead=false gives ".fastq.gz", and both false gives
     * ".fastq".
     */
    public FastqPairedExporter(boolean compressed, boolean fastaInstead){
        this.compressed = compressed;
        this.fastaInstead = fastaInstead;
        if(fastaInstead) {
            this.extension = compressed ? ".fasta.gz" : ".fasta";
        }else {
            this.extension = (compressed ? ".fastq.gz" : ".fastq");
        }
    }

    @Override
    public String getFileTypeDescription() {
        if(fastaInstead) {
            return compressed ? "FASTA Paired Files Forward/Reverse Compressed" : "FASTA Paired Files Forward/Reverse)";
        }
        return compressed ? "FastQ Paired Files Forward/Reverse Compressed (Sanger scores)" : "FastQ Paired Files Forward/Reverse (Sanger scores)";
    }

    @Override
    public String getDefaultExtension() {
        return extension;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Alignments are accepted only for FASTQ output; the FASTA variant offers just the
        // sequence-list signature.
        List<DocumentSelectionSignature> sigs = new ArrayList<DocumentSelectionSignature>();
        sigs.add(new DocumentSelectionSignature(SequenceListDocument.class, 1, 1));
        if(!fastaInstead) {
            sigs.add(new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1));
        }
        return sigs.toArray(new DocumentSelectionSignature[sigs.size()]);
    }

    @Override
    public void export(File file, PluginDocument[] pluginDocuments, ProgressListener progressListener, Options options) throws IOException {
        // Only the first document is used as the source, except in the SequenceDocument branch,
        // which collects every selected document.
        PluginDocument doc = pluginDocuments[0];
        List<? extends SequenceDocument> sequences;
        int referenceSequenceIndex = -1;
        boolean isAlignment = false;
        if(doc instanceof SequenceAlignmentDocument) {
            SequenceAlignmentDocument sequenceAlignment = (SequenceAlignmentDocument)doc;
            sequences = sequenceAlignment.getSequences();
            // Only the first sequence is checked, so amino-acid detection relies on the alignment
            // not mixing sequence types.
            if (sequences.get(0) instanceof AminoAcidSequenceDocument) throw new IOException("Fastq format is for nucleotide sequences only");
            // Stored so the loop can skip the contig reference; it stays -1 for non-alignments,
            // which matches no loop index.
            referenceSequenceIndex = sequenceAlignment.getContigReferenceSequenceIndex();
            isAlignment = true;
        }else if(doc instanceof SequenceDocument) {
            List<SequenceDocument> docs = new ArrayList<SequenceDocument>();
            for(PluginDocument pluginDoc : pluginDocuments) {
                docs.add((SequenceDocument)pluginDoc);
            }
            sequences = docs;
        }else{
            // Any document that is neither an alignment nor a single sequence is assumed to be a
            // SequenceListDocument.
            SequenceListDocument sequenceList = (SequenceListDocument)doc;
            sequences = sequenceList.getNucleotideSequences();
            // Fails only when there are no nucleotide sequences but some amino-acid ones; a mixed
            // list exports just its nucleotide sequences.
            if(sequences.isEmpty() && !sequenceList.getAminoAcidSequences().isEmpty()) throw new IOException("Fastq format is for nucleotide sequences only");
        }

        // Strips a recognised suffix so the pair number goes before it. For example,
        // "reads.fastq.gz" with compressed FASTQ gives reads1.fastq.gz, reads2.fastq.gz and
        // readsUnpaired.fastq.gz. An unrecognised name such as "reads.txt" keeps its whole name,
        // giving "reads.txt1".
        String fileBase = file.getName();
        String fileExtension = "";
        if(fileBase.toLowerCase().endsWith(extension)) {
            fileExtension = extension;
            fileBase = fileBase.substring(0, fileBase.length()-fileExtension.length());
        }else if(fileBase.toLowerCase().endsWith(".fq")) {
            fileExtension = ".fq";
            fileBase = fileBase.substring(0, fileBase.length()-fileExtension.length());
        }else if(fileBase.toLowerCase().endsWith(".fa")) {
            fileExtension = ".fa";
            fileBase = fileBase.substring(0, fileBase.length()-fileExtension.length());
        }
        File reads1File = new File(file.getParent(), fileBase+"1"+fileExtension);
        File reads2File = new File(file.getParent(), fileBase+"2"+fileExtension);
        File unpaired = new File(file.getParent(), fileBase+"Unpaired"+fileExtension);
        // All three files are created before any sequence is written, which is why every error
        // path deletes all of them.
        BufferedOutputStream reads1Out = new BufferedOutputStream(new FileOutputStream(reads1File));
        BufferedOutputStream reads2Out = new BufferedOutputStream(new FileOutputStream(reads2File));
        BufferedOutputStream unpairedOut = new BufferedOutputStream(new FileOutputStream(unpaired));
        SafePrintWriter writer1 = compressed ? new SafePrintWriter(new GZIPOutputStream(reads1Out)) : new SafePrintWriter(reads1Out);
        SafePrintWriter writer2 = compressed ? new SafePrintWriter(new GZIPOutputStream(reads2Out)) : new SafePrintWriter(reads2Out);
        SafePrintWriter writer3 = compressed ? new SafePrintWriter(new GZIPOutputStream(unpairedOut)) : new SafePrintWriter(unpairedOut);

        // Both FastqExporter flags are read once here and passed unchanged to every writer queue.
        boolean onlyFrontTrimming = FastqExporter.a();

        boolean nameByTile = FastqExporter.b();

        // Each writer gets its own processing system, so each output file is fed from a single
        // queue.
        MultiThreadedProcessingSystem<SequenceDocument> system1 = createWriterSystem("fastqWriter1", writer1, onlyFrontTrimming, nameByTile);
        MultiThreadedProcessingSystem<SequenceDocument> system2 = createWriterSystem("fastqWriter2", writer2, onlyFrontTrimming, nameByTile);
        MultiThreadedProcessingSystem<SequenceDocument> system3 = createWriterSystem("fastqWriter3", writer3, onlyFrontTrimming, nameByTile);

        // Without PairedReads every read gets mate index -1 and goes to the unpaired file.
        PairedReads pairedReads = doc instanceof PairedReads ? (PairedReads)doc : null;
        boolean wroteUnpaired = false;
        boolean wrotePaired = false;
        try {
            progressListener.setMessage("Exporting to "+(fastaInstead ? "fasta" : "fastq")+" paired format");
            int numSeqs = sequences.size();
            try {
                for(int i=0; i<numSeqs; i++) {
                    if (i != referenceSequenceIndex){
                        SequenceDocument sequence = sequences.get(i);
                        if(isAlignment) {
                            // Alignment rows carry gap characters, which are removed before
                            // export.
                            sequence = SequenceExtractionUtilities.removeGaps(sequence);
                        }

                        // Progress is reported every 1000 indices; a true return from setProgress
                        // means the user cancelled, and the thrown IOException triggers the
                        // cleanup below.
                        if(i%1000==0) {
                            if (progressListener.setProgress(i, numSeqs)) throw new IOException("Cancelled");
                            progressListener.setMessage(String.format("Exported %,d of %,d", i,numSeqs));
                        }

                        int mateIndex = pairedReads != null ? pairedReads.getMateIndex(i) : -1;
                        if (mateIndex < 0) { // Unpaired
                            system3.add(sequence);
                            wroteUnpaired = true;
                        } else {
                            wrotePaired = true;
                            // A read listed as its own mate cannot be split across two files, so
                            // the whole export is aborted.
                            if (mateIndex == i) {
                                throw new IOException("Sequence is its own mate!");
                            }
                            // Each pair is written once, when its lower index is reached. For
                            // example, with mates 4 and 5, i=4 writes both reads, and at i=5 the
                            // mate index 4 is below i, so nothing is written.
                            if (mateIndex >= i) {  // Otherwise we've already exported it as first read in the pair
                                // A negative expected distance is taken to mean the read is stored
                                // in the opposite orientation, so it is reverse-complemented
                                // before writing; each mate is checked separately.
                                if (pairedReads.getMateExpectedDistance(i) < 0) {
                                    sequence = SequenceExtractionUtilities.reverseComplement(sequence);
                                }
                                SequenceDocument mate = sequences.get(mateIndex);
                                if(isAlignment) {
                                    mate = SequenceExtractionUtilities.removeGaps(mate);
                                }

                                if (pairedReads.getMateExpectedDistance(mateIndex) < 0) {
                                    mate = SequenceExtractionUtilities.reverseComplement(mate);
                                }

                                String n1 = sequence.getName();
                                String n2 = mate.getName();
                                // If the names are tagged the other way round, for example
                                // sequence "r/2" and mate "r/1", the two are swapped so the "/1"
                                // read lands in the first file.
                                if (n1.contains("/2") && !n1.contains("/1") && n2.contains("/1") && !n2.contains("/2")) {
                                    PluginDocument t = sequence;
                                    sequence = mate;
                                    mate = (SequenceDocument) t;
                                }

                                system1.add(sequence);
                                system2.add(mate);
                            }
                        }
                    }
                }
                // All queued records must be drained before the writers are closed, otherwise
                // pending records would be lost.
                system1.waitForCompletion();
                system2.waitForCompletion();
                system3.waitForCompletion();

                writer1.close();
                // Each writer is nulled once closed, so the error path below is handed null for
                // writers that were already closed.
                writer1 = null;
                writer2.close();
                writer2 = null;
                writer3.close();
                writer3 = null;

                // The output files were created up front, so files for a kind of read that never
                // occurred are deleted here.
                if (!wroteUnpaired) {
                    unpaired.delete();
                }
                if (!wrotePaired) {
                    reads1File.delete();
                    reads2File.delete();
                }
            }catch(DocumentOperationException e) {
                throw new IOException(e);
            }

        }catch(IOException e) {
            GeneralUtilities.attemptClose(writer1);
            GeneralUtilities.attemptClose(writer2);
            GeneralUtilities.attemptClose(writer3);
            reads1File.delete();
            reads2File.delete();
            unpaired.delete();
            throw e;
        }
    }

    /**
     * Builds a processing system that writes each queued sequence to the given writer. IOException
     * is wrapped in DocumentOperationException because that is what processDocument may throw.
     */
    private MultiThreadedProcessingSystem<SequenceDocument> createWriterSystem(String name, final SafePrintWriter writer, final boolean onlyFrontTrimming, final boolean nameByTile) {
        return new MultiThreadedProcessingSystem<SequenceDocument>(name, 10, 1000, 1) {
            public void processDocument(SequenceDocument sequence) throws DocumentOperationException {
                try {
                    writeSequence(writer, sequence, onlyFrontTrimming, nameByTile);
                }catch(IOException e) {
                    throw new DocumentOperationException(e);
                }
            }

            @Override
            public void process(Object object) throws DocumentOperationException {
                processDocument((SequenceDocument)object);
            }
        };
    }

    private void writeSequence(SafePrintWriter writer, SequenceDocument sequence, boolean onlyFrontTrimming, boolean nameByTile) throws IOException {
        // The FASTA header drops a trailing " (reversed)" and replaces spaces with underscores;
        // for example, "read 7 (reversed)" becomes ">read_7".
        if(fastaInstead) {
            String fileBase = sequence.getName();
            if(fileBase.endsWith(" (reversed)")) {
                fileBase = fileBase.substring(0, fileBase.length()-(" (reversed)".length()));
            }
            String readName = fileBase.replace(' ', '_');
            writer.print(">"+readName+"\n");
            writer.print(sequence.getSequenceString());
            writer.print("\n");
        }else {
            // FASTQ needs quality data, so the sequence is cast to NucleotideSequenceDocument and
            // written by FastqExporter with a fixed true argument and the two shared flags.
            FastqExporter.a(writer, (NucleotideSequenceDocument) sequence, ProgressListener.EMPTY, true, onlyFrontTrimming, nameByTile);
        }
    }

    /**
     * Gives each of the four flag combinations a distinct id.
     */
    public String getUniqueId() {
        if(fastaInstead) {
            return compressed ? "fastaPairedExporterCompressed" : "fastaPairedExporter";
        }else {
            return compressed ? "fastqPairedExporterCompressed" : "fastqPairedExporter";
        }
    }
}
