/*
 * Splits one paired-reads sequence list into FASTQ files named after the chosen file: one for
 * forward mates, one for reverse mates and one for reads without a mate. Each pair is written
 * once, when the loop reaches its lower index, so entry k of the forward file matches entry k of
 * the reverse file. A read whose expected distance is negative is reverse complemented first, and
 * /1 and /2 tags in the names decide which mate goes forward. On any IOException all three files
 * are deleted; on success the unpaired file is kept only if something was written to it.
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

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import jebl.util.ProgressListener;

class FastqPairedExporter extends DocumentFileExporter {

    public String getFileTypeDescription() {
        return "FastQ Paired Files Forward/Reverse (Sanger)";
    }

    public String getDefaultExtension() {
        return ".fastq";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(SequenceListDocument.class, 1, 1)
        };
    }


    @Override
    public void export(File file, PluginDocument[] documents, ProgressListener progress, Options options) throws IOException {
        SequenceListDocument doc = (SequenceListDocument)documents[0];
        if(!(doc instanceof PairedReads)) {
            throw new IOException("These sequences aren't paired reads");
        }
        // The chosen file is used only as a name prefix and is never written itself. For example,
        // reads.fastq gives reads1.fastq, reads2.fastq and readsUnpaired.fastq. A name like
        // reads.txt, which matches neither extension, gives reads.txt1 with no extension.
        String fwdRevPrefix = file.getName();
        String extn = "";
        if(fwdRevPrefix.toLowerCase().endsWith(".fastq")) {
            extn = ".fastq";
            fwdRevPrefix = fwdRevPrefix.substring(0, fwdRevPrefix.length()-extn.length());
        } else if(fwdRevPrefix.toLowerCase().endsWith(".fq")) {
            extn = ".fq";
            fwdRevPrefix = fwdRevPrefix.substring(0, fwdRevPrefix.length()-extn.length());
        }
        File fwdFile = new File(file.getParent(), fwdRevPrefix+"1"+extn);
        File revFile = new File(file.getParent(), fwdRevPrefix+"2"+extn);
        File unpairedFile = new File(file.getParent(), fwdRevPrefix+"Unpaired"+extn);


        PrintWriter fwdFileWritter = new PrintWriter(new BufferedWriter(new FileWriter(fwdFile)));
        PrintWriter revFileWritter = new PrintWriter(new BufferedWriter(new FileWriter(revFile)));
        PrintWriter unpairedFileWritter = new PrintWriter(new BufferedWriter(new FileWriter(unpairedFile)));

        PairedReads pairedReads = (PairedReads)doc;

        boolean hasUnpaired = false;
        boolean hasPaired = false;

        try {
            // Fails early when a mate manager reports no mates. A null manager falls through to
            // the hasPaired check after the loop.
            if(pairedReads.getImmutablePairedReadManager() != null  &&
                    pairedReads.getImmutablePairedReadManager().getNumberOfSequencesWithMates() == 0) {
                throw new IOException("There are no paired sequences in that document");
            }

            progress.setMessage("Exporting to fastq paired format");

            List<NucleotideSequenceDocument> docs = doc.getNucleotideSequences();
            int size = docs.size();
            for(int i=0; i< size; i++) {
                NucleotideSequenceDocument currDoc = docs.get(i);
                // Progress is reported only at i = 0, 1000, 2000 and so on. A true return from
                // setProgress means the export was cancelled, and throwing makes the catch delete
                // the files.
                if(i%1000 == 0) {
                    if(progress.setProgress(i, size)) {
                        throw new IOException("Cancelled");
                    }
                    progress.setMessage(String.format("Exported %,d of %,d", i, size));
                }
                int mateIndex = pairedReads.getMateIndex(i);
                if(mateIndex < 0) {
                    FastqExporter.writeFastq(unpairedFileWritter, currDoc, ProgressListener.EMPTY, true);
                    hasUnpaired = true;
                } else {
                    hasPaired = true;
                    if(mateIndex == i) {
                        throw new IOException("Sequence is its own mate!");
                    }
                    // The pair was already written when the loop was at mateIndex, so writing it
                    // again would duplicate it and misalign the two files.
                    if(mateIndex < i) {
                        //already processed
                        continue;
                    }
                    // Each mate is turned round according to its own expected distance, so one,
                    // both or neither may be reverse complemented.
                    if(pairedReads.getMateExpectedDistance(i) < 0) {
                        currDoc = (NucleotideSequenceDocument)SequenceExtractionUtilities.reverseComplement(currDoc);
                    }

                    NucleotideSequenceDocument mateDocument = docs.get(mateIndex);
                    if(pairedReads.getMateExpectedDistance(mateIndex) < 0) {
                        mateDocument = (NucleotideSequenceDocument)SequenceExtractionUtilities.reverseComplement(mateDocument);
                    }

                    String name1 = currDoc.getName();
                    String name2 = mateDocument.getName();

                    // Swaps only when the names clearly mark reversed roles, for example read7/2
                    // with mate read7/1, so that the /1 read goes to the forward file. Names with
                    // neither tag keep index order.
                    if(name1.contains("/2") && !name1.contains("/1") && name2.contains("/1") && !name2.contains("/2")) {
                        //they are in the wrong order
                        NucleotideSequenceDocument temp = currDoc;
                        currDoc = mateDocument;
                        mateDocument = temp;
                    }

                    FastqExporter.writeFastq(fwdFileWritter, currDoc, ProgressListener.EMPTY, true);
                    FastqExporter.writeFastq(revFileWritter, mateDocument, ProgressListener.EMPTY, true);


                }
            }
            if(!hasPaired) {
                throw new IOException("There are no paired sequences in that document");
            }
        } catch (IOException ioe) {
            fwdFileWritter.close();
            revFileWritter.close();
            unpairedFileWritter.close();
            fwdFile.delete();
            revFile.delete();
            unpairedFile.delete();
            throw ioe;
        } finally {
            fwdFileWritter.close();
            revFileWritter.close();
            unpairedFileWritter.close();
            // This also runs after the catch, where the repeated closes have no effect. An
            // unpaired file that received no reads is removed here.
            if(!hasUnpaired) {
                unpairedFile.delete();
            }
        }
    }


    @Override
    public String getUniqueId() {
        return "fastqPairedExporter";
    }

}
