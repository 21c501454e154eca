/*
 * Registers each reference sequence in the SAM header's sequence dictionary and can also write it
 * as a FASTA file in the export file's directory.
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

class SequenceExporter {
    private final BamExportOptions options;
    private final SAMFileHeader header;
    private final File file;
    private final ConsensusReference.ReferenceSelection referenceSelection;

    SequenceExporter(BamExportOptions options, ConsensusReference.ReferenceSelection referenceSelection, SAMFileHeader header, File file) {
        this.referenceSelection = referenceSelection;
        this.options = options;
        this.header = header;
        this.file = file;
    }

    /**
     * Adds a reference sequence to the header's sequence dictionary.  If options.isExportReferenceDocuments() is enabled,
     * then it is exported to a FASTA file as well.
     * @param sequence the reference sequence.
     * @throws IOException if the FASTA export fails or a sequence with the same name has already been added.
     */
    void addSequence(SequenceDocument sequence) throws IOException {
        String name = sequence.getName();
        if(options.isExportReferenceDocuments()) {
            // With a single alignment, the FASTA takes the export file's base name; otherwise it
            // takes the reference name made legal as a file name with "_".
            writeFasta(file, sequence, referenceSelection.getAlignmentCount() == 1 ? FileUtilities.getFileNameWithoutExtension(file) : FileUtilities.getLegalFileName(name, "_"));
        }
        // The check runs after the FASTA is written, so a duplicate name still writes its FASTA
        // file before the IOException is raised.
        if(header.getSequenceDictionary().getSequence(name) != null) {
            throw new IOException("<html><b>Cannot export multiple contigs with the same name: " + name + ".</b><br><br>Use 'Batch Export' under Export in the File menu instead.</html>");
        }
        // The dictionary length is the ungapped length, so gap characters in the reference do not
        // count.
        header.addSequence(new SAMSequenceRecord(name, sequence.getCharSequence().getUngappedLength()));
    }

    private static void writeFasta(File file, SequenceDocument referenceSequence, String referenceFileName) throws IOException {
        // The file goes next to the export file, with ".fasta" appended, and FileWriter replaces
        // any existing file of that name.
        FileWriter fileWriter = new FileWriter(new File(file.getParentFile(), referenceFileName + ".fasta"));
        SafePrintWriter out = new SafePrintWriter(fileWriter);
        try {
            CharSequence charSequence = SequenceUtilities.removeGaps(referenceSequence.getCharSequence());
            // The header line uses the name with spaces turned into underscores, and the gap-free
            // sequence follows on a single line.
            out.print(">" + referenceSequence.getName().replace(' ', '_'));
            out.print("\n");
            out.print(charSequence.toString());
            out.print("\n");
            out.close();
            // On a normal exit out is null by the time the finally block runs, so attemptClose
            // receives null instead of the closed writer; after an exception it still receives the
            // open writer.
            out = null;
        } finally {
            GeneralUtilities.attemptClose(out);
        }
    }
}
