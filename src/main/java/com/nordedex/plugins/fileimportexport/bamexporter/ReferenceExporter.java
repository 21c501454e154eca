/*
 * Records the reference of each alignment in the shared SAM header and can also save it as a FASTA
 * file next to the output. BamExporter calls addDocument for every selected document, but only
 * alignments are handled. Their reference comes from BamExportOptions.getSanitizedReference, and
 * the return value tells the caller whether a reference was added.
 */
package com.nordedex.plugins.fileimportexport.bamexporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;

import jebl.evolution.io.FastaExporter;
import jebl.evolution.sequences.BasicSequence;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.taxa.Taxon;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMSequenceRecord;

class ReferenceExporter {
    private final BamExportOptions exportOptions;
    private final SAMFileHeader sequenceHeader;
    private final File outputFile;

    ReferenceExporter(BamExportOptions exportOptions, SAMFileHeader sequenceHeader, File outputFile) {
        this.exportOptions = exportOptions;
        this.sequenceHeader = sequenceHeader;
        this.outputFile = outputFile;
    }

    boolean addDocument(AnnotatedPluginDocument document) throws IOException {
        if(DocumentType.isAlignment(document)) {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)document.getDocumentOrThrow(IOException.class);
            SequenceDocument referenceSequence = exportOptions.getSanitizedReference(alignment);

            String referenceName = referenceSequence.getName();
            if(exportOptions.isExportReferenceDocuments()) {
                String fastaFilename;
                // With one alignment, the FASTA file takes the output file's name without its
                // extension; with several, each file is named after its reference, turned into a
                // legal file name.
                if(exportOptions.getAlignmentCount() == 1) {
                    fastaFilename = FileUtilities.getFileNameWithoutExtension(outputFile);
                }
                else {
                    fastaFilename = FileUtilities.getLegalFileName(referenceName, "_");
                }
                writeFasta(outputFile, referenceSequence, fastaFilename);
            }
            // Reference names must be unique in the header's sequence dictionary; a second
            // alignment with the same reference name stops the export with an HTML-formatted
            // message.
            if(sequenceHeader.getSequenceDictionary().getSequence(referenceName) != null) {
                throw new IOException("<html><b>Cannot export multiple contigs with the same name: " + referenceName + ".</b><br><br>" +
                        "Use 'Batch Export' under Export in the File menu instead.</html>");
            }
            // Each accepted alignment adds one dictionary entry, in document order.
            sequenceHeader.addSequence(new SAMSequenceRecord(referenceName, referenceSequence.getSequenceLength()));
            return true;
        }
        return false;
    }

    /**
     * Writes the sequence with its gaps removed, using the document name as the FASTA header, to
     * baseName plus ".fasta" in outputFile's directory. Any file with that name is overwritten,
     * and the writer is closed even on failure.
     */
    private static void writeFasta(File outputFile, SequenceDocument sequenceDocument, String baseName) throws IOException {
        FileWriter writer = new FileWriter(new File(outputFile.getParentFile(), baseName + ".fasta"));
        try {
            BasicSequence sequence = new BasicSequence(SequenceType.NUCLEOTIDE, Taxon.getTaxon(sequenceDocument.getName()), SequenceUtilities.removeGaps(sequenceDocument.getCharSequence()));
            FastaExporter fastaExporter = new FastaExporter(writer);
            fastaExporter.exportSequences(Collections.singletonList(sequence));
        } finally {
            GeneralUtilities.attemptClose(writer);
        }
    }
}
