/*
 * Writes GFF text for the selected documents: two header lines, then the sequences if the options
 * ask for them, then one line per annotation feature. collectSequences first flattens documents
 * and sequence lists into an insertion-ordered map keyed by unique names, asking the user once
 * before renaming duplicates. Depending on the options, each sequence then goes into its own FASTA
 * file beside the output, into ## comment blocks in the GFF, or nowhere. Circular sequences also
 * get a region line carrying the Is_circular attribute that GffAnnotationAccumulator looks for on
 * import.
 */
package com.nordedex.plugins.gff;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.io.FastaExporter;
import jebl.evolution.sequences.BasicSequence;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.taxa.Taxon;

public class GffExportWriter {

    /**
     * Set the first time legalSequenceName changes a name, so the warning dialog appears at most
     * once per writer instance; the default factory in GFFFileExporter makes a new writer for each
     * export.
     */
    private boolean illegalNameWarned = false;

    private static Map<String, SequenceDocument> collectSequences(AnnotatedPluginDocument[] docs) throws IOException {
        // LinkedHashMap keeps selection order, so sequences and features are written in the order
        // the documents were selected.
        Map<String, SequenceDocument> sequences = new LinkedHashMap<String, SequenceDocument>();
        boolean renamed = false;
        for(AnnotatedPluginDocument apd : docs) {
            // Sequence lists contribute every nucleotide member and then every amino acid member,
            // each under its own name; other documents are cast to SequenceDocument and use the
            // document name.
            if(DocumentType.isSequenceList(apd)) {
                SequenceListDocument listDoc = (SequenceListDocument) apd.getDocumentOrThrow(IOException.class);
                for(NucleotideSequenceDocument doc : listDoc.getNucleotideSequences()) {
                    // renamed is carried across all calls, so the duplicate-name dialog is shown
                    // at most once per export.
                    renamed |= addUniqueSequence(sequences, (SequenceDocument) doc, doc.getName(), renamed);
                }
                for(AminoAcidSequenceDocument doc : listDoc.getAminoAcidSequences()) {
                    renamed |= addUniqueSequence(sequences, (SequenceDocument) doc, doc.getName(), renamed);
                }
            } else {
                SequenceDocument doc = (SequenceDocument) apd.getDocumentOrThrow(IOException.class);
                renamed |= addUniqueSequence(sequences, doc, apd.getName(), renamed);
            }
        }
        return sequences;
    }

    private static boolean addUniqueSequence(Map<String, SequenceDocument> docs, SequenceDocument doc, String name, boolean renamed) throws IOException {
        String newName = name;
        // If "seq" and "seq 2" are already taken, the loop tries "seq 2" and then stores the
        // sequence under "seq 3"; declining the dialog aborts the export with an IOException.
        if(docs.keySet().contains(name)) {
            if(!renamed) {
                if(Dialogs.showYesNoDialog("<html>Your data contains sequences with duplicate names.  To export, they will be renamed.<br><br>Would you like to continue?</html>", "Duplicate names", null, Dialogs.DialogIcon.QUESTION)) {
                    renamed = true;
                } else {
                    throw new IOException("Could not export your sequences");
                }
            }
            for(int i = 2; i < Integer.MAX_VALUE; i++) {
                newName = name + " " + i;
                if(!docs.keySet().contains(newName)) {
                    break;
                }
            }
            if(docs.keySet().contains(newName)) {
                throw new IOException("Could not rename sequences: too many sequences with the same name!");
            }
        }
        docs.put(newName, doc);
        return renamed;
    }

    /*package*/ void writeGff(File file, PrintWriter writer, AnnotatedPluginDocument[] annotatedDocuments, GffExportOptions options) throws IOException {
        writer.println("##gff-version 2");
        writer.println("##source-version "+ com.nordedex.geneious.common.f.h()+" "+ com.nordedex.geneious.common.f.a());

        Map<String, SequenceDocument> sequenceDocumentWithUniqueNames = collectSequences(annotatedDocuments);

        // FASTA files are written next to the GFF file, one per sequence, before any sequence
        // blocks or features.
        if(options.getSequenceExportOption() == GffExportOptions.inFastaFileOption) {
            for(SequenceDocument doc : sequenceDocumentWithUniqueNames.values()) {
                writeFastaFile(file, doc);
            }
        }
        if(options.getSequenceExportOption() == GffExportOptions.inGffFileOption) {
            writeSequences(writer, sequenceDocumentWithUniqueNames);
        }

        for(Map.Entry<String, SequenceDocument> mapEntry : sequenceDocumentWithUniqueNames.entrySet()) {
            SequenceDocument seq = mapEntry.getValue();
            // A circular sequence gets a region line spanning its full length ahead of its
            // features; a 5000-residue circular pX gives the tab-separated fields pX, Geneious,
            // region, 1, 5000, ., +, 0, Is_circular=true.
            if(seq.isCircular()) {
                String sequenceName = legalSequenceName(seq.getName());
                writer.println(sequenceName+"\tGeneious\tregion\t1\t"+seq.getSequenceLength()+"\t.\t+\t0\tIs_circular=true");
            }
            // Feature lines name the sequence by its legalized unique map key, the same name used
            // in the sequence blocks.
            List<GffFeatureLine> gffLines = GffFeatureLine.toFeatureLines(seq.getSequenceAnnotations(), legalSequenceName(mapEntry.getKey()), options.isStrict());
            for(GffFeatureLine line : gffLines) {
                writer.println(line.toLine(options.isStrict()));
            }
        }
    }

    private void writeSequences(PrintWriter writer, Map<String, SequenceDocument> sequenceDocuments) {
        for(Map.Entry<String, SequenceDocument> entry : sequenceDocuments.entrySet()) {
            //All the sequence type lines are written before any of the sequences.

            String seqName = legalSequenceName(entry.getKey());
            // A sequence that is neither nucleotide nor amino acid stops the export with an
            // IllegalArgumentException.
            if(NucleotideSequenceDocument.class.isAssignableFrom(entry.getValue().getClass())) {
                writer.println("##Type DNA "+seqName);
            } else if(AminoAcidSequenceDocument.class.isAssignableFrom(entry.getValue().getClass())) {
                writer.println("##Type Protein "+seqName);
            } else {
                throw new IllegalArgumentException("Your sequence is neither Nucleotide or Amino Acid!");
            }
        }

        for(Map.Entry<String, SequenceDocument> entry : sequenceDocuments.entrySet()) {
            SequenceDocument doc = entry.getValue();
            String type;
            if(doc instanceof AminoAcidSequenceDocument) {
                type = "Protein";
            } else if(doc instanceof NucleotideSequenceDocument) {
                SequenceCharSequence sequence = doc.getCharSequence();
                // Nucleotide blocks are labelled RNA or DNA by
                // SequenceUtilities.isPredominantlyRna, with 10000 passed as its second argument.
                if(SequenceUtilities.isPredominantlyRna(sequence, 10000)) {
                    type = "RNA";
                } else {
                    type = "DNA";
                }
            } else {
                throw new RuntimeException("The document is not nucleotide or amino acid!");
            }
            String seqName = legalSequenceName(entry.getKey());
            writer.println("##"+type+" "+seqName);
            SequenceCharSequence charSequence = doc.getCharSequence();
            // Residues go out 40 per line, each prefixed with ##: a 100-residue sequence gives
            // lines of 40, 40 and 20 between the header and the end line, and an empty sequence
            // gives only those two lines.
            int lineLength = 40;
            for(int i = 0; i < charSequence.length();) {
                int end = Math.min(i+lineLength, charSequence.length());
                SequenceCharSequence subLine = charSequence.subSequence(i, end);
                writer.println("##"+subLine);
                i += lineLength;
            }
            writer.println("##end-"+type);
        }
    }

    private static void writeFastaFile(File originalFile, SequenceDocument doc) throws IOException {
        // The FASTA file takes the document name made file-legal with underscores, then made a
        // legal GFF name, plus ".fasta", in the GFF file's directory.
        FileWriter writer = new FileWriter(new File(originalFile.getParentFile(), GffFeatureLine.toLegalGffName(FileUtilities.getLegalFileName(doc.getName(), "_"), false)+".fasta"));
        try {
            BasicSequence sequence = new BasicSequence(SequenceType.NUCLEOTIDE, Taxon.getTaxon(doc.getName()), doc.getCharSequence());
            FastaExporter fastaExporter = new FastaExporter(writer);
            fastaExporter.exportSequences(Collections.singletonList(((jebl.evolution.sequences.Sequence)sequence)));
        } finally {
            // attemptClose runs even if the export throws, so the file handle is released.
            GeneralUtilities.attemptClose(writer);
        }
    }

    /**
     * Returns the name made legal under GFF3 name requirements, warning the user once if a name had to be changed.
     * @param name the desired name
     * @return the name made legal under GFF3 name requirements.
     */
    protected String legalSequenceName(String name) {
        String ret = GffFeatureLine.toLegalGffName(name, false);
        // Any change to a name triggers the dialog once; the changed name is returned and used
        // either way.
        if(!ret.equals(name) && !illegalNameWarned) {
            Dialogs.showMessageDialog("One or more of these sequences is not a legal GFF3 sequence name.  " +
                    "Illegal characters will be removed from these names and any leading digits removed",
                    "Illegal Sequence Name");
            illegalNameWarned = true;
        }
        return ret;
    }
}
