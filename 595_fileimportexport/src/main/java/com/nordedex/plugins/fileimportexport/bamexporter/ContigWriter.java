/*
 * Registers each contig in the SAM header's sequence dictionary and, when reference export is
 * enabled, first writes it to its own FASTA file in the output file's directory.
 */
package com.nordedex.plugins.fileimportexport.bamexporter;

import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMSequenceRecord;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import jebl.util.SafePrintWriter;

class ContigWriter {

    private final BamExportOptions options;
    private final SAMFileHeader header;
    private final File outputFile;
    private final ConsensusReference.ConsensusSelection contigSelection;

    ContigWriter(BamExportOptions options, ConsensusReference.ConsensusSelection contigSelection, SAMFileHeader header, File outputFile) {
        this.contigSelection = contigSelection;
        this.options = options;
        this.header = header;
        this.outputFile = outputFile;
    }

    void addContig(DocumentNameProvider contig) throws IOException {
        // With a single alignment, the FASTA takes the output file's base name; otherwise it takes
        // the contig's safe name.
        if(options.isExportReferenceDocuments())
            writeFasta(outputFile, contig, contigSelection.getAlignmentCount() == 1 ? FileUtilities.getFileNameWithoutExtension(outputFile) : contig.getSafeName());
        // Duplicate names are rejected because the dictionary is looked up by name; the FASTA file
        // has already been written when this check fails.
        if(header.getSequenceDictionary().getSequence(contig.getSafeName()) != null)
        {
            throw new IOException("<html><b>Cannot export multiple contigs with the same name: " + contig.getSafeName() + ".</b>" +
                    "<br><br>Use 'Batch Export' under Export in the File menu instead.</html>");
        }
        // The length recorded is the ungapped length, and each call appends, so the order of
        // addContig calls sets the reference indices that records point to.
        SAMSequenceRecord seq = new SAMSequenceRecord(contig.getSafeName(), contig.getDocument().getCharSequence().getUngappedLength());
        header.addSequence(seq);
    }

    private static void writeFasta(File outputFile, DocumentNameProvider contig, String referenceFileName) throws IOException {
        FileWriter writer = new FileWriter(new File(outputFile.getParentFile(), referenceFileName + ".fasta"));
        SafePrintWriter pw = new SafePrintWriter(writer);
        try {
            CharSequence seq = SequenceUtilities.removeGaps(contig.getDocument().getCharSequence());
            pw.print(">" + contig.getSafeName());
            pw.print("\n");
            pw.print(seq.toString());
            pw.print("\n");
            // Closing and clearing the writer on success leaves nothing for the finally block;
            // after an exception, the finally block closes it instead.
            pw.close();
            pw = null;
        } finally {
            GeneralUtilities.attemptClose(pw);
        }
    }
}
