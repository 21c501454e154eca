/*
 * Splits one paired-read sequence list into three sibling files: first mates, second mates and
 * reads without a mate. Output is FASTQ through FastqExporter or a minimal FASTA, each optionally
 * gzip-compressed. export derives the three file names from the chosen name and opens all three
 * writers before reading anything. It then walks the list once by index and writes each pair when
 * it reaches the lower index of the two. If an IOException occurs, all three files are deleted.
 * Otherwise the unpaired file is kept only if a read was written to it.
 */
package com.nordedex.plugins.fileimportexport.fastqExporter;

import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.PairedReads;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import jebl.util.ProgressListener;
import jebl.util.SafePrintWriter;

/**
 * Exports paired reads as forward and reverse files, plus a file of unpaired reads.
 */
class FastqPairedExporter extends DocumentFileExporter
{
    private final boolean compressed;
    private final boolean fasta;
    /**
     * Fixed in the constructor from the two flags. It serves both as the default extension and as
     * the suffix stripped from the chosen file name.
     */
    private final String extension;


    public FastqPairedExporter(boolean compressed, boolean fasta) {
        this.compressed = compressed;
        this.fasta = fasta;
        if(fasta) {
            extension = compressed ? ".fasta.gz" : ".fasta";
        } else {
            extension = compressed ? ".fastq.gz" : ".fastq";
        }
    }

    public String getFileTypeDescription() {
        if(fasta) {
            return compressed ? "FASTA Paired Files Forward/Reverse Compressed" : "FASTA Paired Files Forward/Reverse)";
        } else {
            return compressed ? "FastQ Paired Files Forward/Reverse Compressed (Sanger scores)" : "FastQ Paired Files Forward/Reverse (Sanger scores)";
        }
    }

    public String getDefaultExtension()
    {
        return extension;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Exactly one sequence list may be selected, which is why export reads only documents[0].
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(SequenceListDocument.class, 1, 1)
        };
    }

    public void export(File file, PluginDocument[] documents, ProgressListener progress, Options options) throws IOException {
        SequenceListDocument document = (SequenceListDocument)documents[0];

        // The selection signature only requires a SequenceListDocument, so pairing is checked here
        // at run time.
        if (!(document instanceof PairedReads)) {
            throw new IOException("These sequences aren't paired reads");
        }

        String basename = file.getName();
        String ext = "";
        // The match ignores case, but the cut keeps the original case. For compressed FASTQ,
        // "Reads.FASTQ.GZ" gives basename "Reads", so the outputs become Reads1.FASTQ.GZ-style
        // names using ext ".fastq.gz". ".fq" and ".fa" are recognised in every mode. With no
        // match, ext stays empty and "reads" becomes reads1, reads2 and readsUnpaired.
        if (basename.toLowerCase().endsWith(extension)) {
            ext = extension;
            basename = basename.substring(0, basename.length() - ext.length()); }
        else if (basename.toLowerCase().endsWith(".fq")) {
            ext = ".fq";
            basename = basename.substring(0, basename.length() - ext.length()); }
        else if (basename.toLowerCase().endsWith(".fa")) {
            ext = ".fa";
            basename = basename.substring(0, basename.length() - ext.length()); }

        // All three files go in the chosen file's directory, with "1", "2" or "Unpaired" inserted
        // before the extension.
        File leftFile = new File(file.getParent(), basename+"1"+ext);
        File rightFile = new File(file.getParent(), basename+"2"+ext);
        File unpairedFile = new File(file.getParent(), basename+"Unpaired"+ext);
        // Opening the streams creates or truncates all three files before any validation. This is
        // why both the failure path and the empty-unpaired case must delete files.
        OutputStream leftOut = new BufferedOutputStream(new FileOutputStream(leftFile));
        OutputStream rightOut = new BufferedOutputStream(new FileOutputStream(rightFile));
        OutputStream unpairedOut = new BufferedOutputStream(new FileOutputStream(unpairedFile));
        SafePrintWriter leftWriter = compressed ? new SafePrintWriter(new GZIPOutputStream(leftOut)) : new SafePrintWriter(leftOut);
        SafePrintWriter rightWriter = compressed ? new SafePrintWriter(new GZIPOutputStream(rightOut)) : new SafePrintWriter(rightOut);
        SafePrintWriter unpairedWriter = compressed ? new SafePrintWriter(new GZIPOutputStream(unpairedOut)) : new SafePrintWriter(unpairedOut);

        PairedReads pairedReads = (PairedReads)document;
        boolean hasUnpaired = false;
        boolean hasPaired = false;
        try {
            // Rejects early only when a manager exists and reports no mates. With a null manager,
            // the hasPaired check after the loop catches the same case.
            if (pairedReads.getImmutablePairedReadManager() != null &&
                pairedReads.getImmutablePairedReadManager().getNumberOfSequencesWithMates() == 0) {
                throw new IOException("There are no paired sequences in that document");
            }

            progress.setMessage("Exporting to "+(fasta ? "fasta" : "fastq")+" paired format");
            List<NucleotideSequenceDocument> sequences = document.getNucleotideSequences();
            int num = sequences.size();
            for (int i=0; i<num; i++) {
                NucleotideSequenceDocument seq = sequences.get(i);
                // Progress is reported every 1000 sequences, at i = 0, 1000, 2000 and so on. A
                // true return from setProgress aborts through the IOException path, so all three
                // files are removed.
                if (i % 1000 == 0) {
                    if (progress.setProgress(i, num)) throw new IOException("Cancelled");
                    progress.setMessage(String.format("Exported %,d of %,d", i, num));
                }

                // A negative mate index marks a read without a mate, which goes only to the
                // unpaired file.
                int mateIndex = pairedReads.getMateIndex(i);
                if (mateIndex < 0) {
                    writeDocument(unpairedWriter, seq);
                    hasUnpaired = true;
                    continue;
                }

                hasPaired = true;
                // A read listed as its own mate would land in both files, so the export fails
                // instead.
                if (mateIndex == i) throw new IOException("Sequence is its own mate!");

                // if we've already done this one, skip
                if (mateIndex < i) continue;

                // reverse complement reads whose expected mate distance is negative
                if (pairedReads.getMateExpectedDistance(i) < 0) {
                    seq = (NucleotideSequenceDocument)SequenceExtractionUtilities.reverseComplement(seq);
                }
                // The mate is flipped independently according to its own expected distance, so
                // either, both or neither read may be reverse-complemented.
                NucleotideSequenceDocument mateSeq = sequences.get(mateIndex);
                if (pairedReads.getMateExpectedDistance(mateIndex) < 0) {
                    mateSeq = (NucleotideSequenceDocument)SequenceExtractionUtilities.reverseComplement(mateSeq);
                }

                // put the "/1" read in the first file and the "/2" read in the second
                String name1 = seq.getName();
                String name2 = mateSeq.getName();
                // The reads are swapped only when the names are unambiguous. If the lower-index
                // read is "r7/2" and its mate "r7/1", then r7/1 goes to the first file. Names
                // containing both markers, or neither, keep list order, with the lower index
                // first.
                if (name1.contains("/2") && !name1.contains("/1") && name2.contains("/1") && !name2.contains("/2")) {
                    NucleotideSequenceDocument t = seq;
                    seq = mateSeq;
                    mateSeq = t;
                }

                writeDocument(leftWriter, seq);
                writeDocument(rightWriter, mateSeq);
            }
            // hasPaired becomes true as soon as any read has a non-negative mate index. Failing
            // here also discards any unpaired reads already written, because the catch deletes
            // every file.
            if (!hasPaired) {
                throw new IOException("There are no paired sequences in that document");
            }
        } catch (IOException ex) {

            // Writers are closed before deletion so each file handle is released. The finally
            // block closes them again afterwards.
            leftWriter.close();
            rightWriter.close();
            unpairedWriter.close();

            leftFile.delete();
            rightFile.delete();
            unpairedFile.delete();
            throw ex;
        } finally {
            leftWriter.close();
            rightWriter.close();
            unpairedWriter.close();
            // This runs after success and failure alike. It removes the unpaired file when every
            // read had a mate, so no empty file is left.
            if (!hasUnpaired) {
                unpairedFile.delete();
            }
        }
    }

    /**
     * In FASTA mode a trailing " (reversed)" is removed from the name and spaces become
     * underscores. For example, "read 5 (reversed)" becomes the header ">read_5", followed by the
     * whole sequence on one line. FASTQ records are delegated with no progress reporting.
     */
    private void writeDocument(SafePrintWriter writer, NucleotideSequenceDocument document) throws IOException {
        if (fasta) {
            String name = document.getName();
            if (name.endsWith(" (reversed)")) {
                name = name.substring(0, name.length() - " (reversed)".length());
            }
            name = name.replace(' ', '_');
            writer.print(">"+name+"\n");
            writer.print(document.getSequenceString());
            writer.print("\n");
        } else {
            FastqExporter.writeDocument(writer, document, ProgressListener.EMPTY, true);
        }
    }

    @Override
    public String getUniqueId() {
        // Four ids, one for each combination of format and compression, matching the four
        // instances registered by the plugin.
        if(fasta) {
            return compressed ? "fastaPairedExporterCompressed" : "fastaPairedExporter";
        }
        return compressed ? "fastqPairedExporterCompressed" : "fastqPairedExporter";
    }
}
