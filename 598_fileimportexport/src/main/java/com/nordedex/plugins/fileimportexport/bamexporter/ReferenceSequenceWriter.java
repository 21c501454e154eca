/*
 * Registers each reference sequence in the SAM header's sequence dictionary under its name and
 * ungapped length, and, when the options ask for it, also writes the sequence as a FASTA file in
 * the output file's directory. Names must be unique within the dictionary.
 */
package com.nordedex.plugins.fileimportexport.bamexporter;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import jebl.util.SafePrintWriter;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMSequenceRecord;

class ReferenceSequenceWriter {

    private final BamExportOptions options;
    private final SAMFileHeader header;
    private final File outputFile;
    private final AlignmentDataSet.AlignmentDataSetSource sequenceData;

    ReferenceSequenceWriter(BamExportOptions options, AlignmentDataSet.AlignmentDataSetSource sequenceData, SAMFileHeader header, File outputFile) {
        this.sequenceData = sequenceData;
        this.options = options;
        this.header = header;
        this.outputFile = outputFile;
    }

    /**
     * Optionally writes the reference as a FASTA file next to the output file and adds it to the header's
     * sequence dictionary.
     */
    void writeSequence(SequenceDocument doc) throws IOException {
        String name = doc.getName();
        if (options.exportReferenceDocuments()) {
            // With a single sequence, the FASTA takes the output file's name without its
            // extension; otherwise it takes a legal file name built from the sequence name with
            // "_".
            writeFasta(outputFile, doc, sequenceData.getSequenceCount() == 1 ? FileUtilities.getFileNameWithoutExtension(outputFile) : FileUtilities.getLegalFileName(name, "_"));
        }
        // The dictionary is looked up by name, so a second sequence with the same name is
        // rejected.
        if (header.getSequenceDictionary().getSequence(name) != null) {
            throw new IOException("<html><b>Cannot export multiple contigs with the same name: " + name + ".</b><br><br>" + "Use 'Batch Export' under Export in the File menu instead.</html>");
        }
        // Ungapped length, consistent with the FASTA, which also has its gaps removed.
        header.addSequence(new SAMSequenceRecord(name, doc.getCharSequence().getUngappedLength()));
    }

    private static void writeFasta(File location, SequenceDocument reference, String fileName) throws IOException {
       // Placed in the same directory as the output file, with a ".fasta" suffix.
       File fastaFile = new File(location.getParentFile(), fileName+".fasta");
       FileWriter writer = new FileWriter(fastaFile);
       SafePrintWriter printWriter = new SafePrintWriter(writer);
       try {
           CharSequence charSequence = SequenceUtilities.removeGaps(reference.getCharSequence());
           // Spaces become underscores in the header line, so "my ref" becomes ">my_ref".
           printWriter.print(">"+reference.getName().replace(' ', '_'));
           printWriter.print("\n");
           printWriter.print(charSequence.toString());
           printWriter.print("\n");
           printWriter.close();
           // Nulled after a successful close so that the finally block only closes the writer when
           // an exception skipped this point.
           printWriter = null;
       } finally{
           GeneralUtilities.attemptClose(printWriter);
       }
    }
}
