package com.nordedex.plugins.gff;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import jebl.evolution.io.FastaExporter;
import jebl.evolution.sequences.BasicSequence;
import jebl.evolution.sequences.Sequence;
import jebl.evolution.taxa.Taxon;
import jebl.util.SafePrintWriter;

/**
 * The actual exporter logic that exports Geneious documents as GFF3 files.
 * <p/>
 * Sequence data is either written to separate FASTA files next to the GFF file, or embedded
 * in the GFF file as ## comment blocks. Circular sequences get an extra region feature
 * spanning the whole sequence with Is_circular=true.
 */
public class GffWriter {

    private boolean illegalNameWarned = false;

    /**
     * Build up a map of sequences. Useful for gff file so we can write the FASTA file for the FASTA format.
     * The Map key is the name of the AnnotatedPluginDocument and the map value is the sequence doc.
     */
    private static Map<String, SequenceDocument> collectSequences(final AnnotatedPluginDocument[] annotatedDocuments) throws IOException {
        // A LinkedHashMap keeps the document order for the output. A later sequence with the same
        // name replaces an earlier one.
        Map<String, SequenceDocument> sequenceNamesToDocuments = new LinkedHashMap<String, SequenceDocument>();
        for (AnnotatedPluginDocument annotatedDoc : annotatedDocuments) {
            if (DocumentType.isSequenceList(annotatedDoc)) {
                SequenceListDocument document = (SequenceListDocument) annotatedDoc.getDocumentOrThrow(IOException.class);
                for (SequenceDocument sequence : document.getNucleotideSequences()) {
                    sequenceNamesToDocuments.put(sequence.getName(), sequence);
                }
                for (SequenceDocument sequence : document.getAminoAcidSequences()) {
                    sequenceNamesToDocuments.put(sequence.getName(), sequence);
                }
            } else {
                sequenceNamesToDocuments.put(annotatedDoc.getName(), (SequenceDocument) annotatedDoc.getDocumentOrThrow(IOException.class));
            }
        }
        return sequenceNamesToDocuments;
    }

    /**
     * Writes a GFF file for the given documents.
     * @param psw The writer to which the GFF output is written
     * @throws IOException
     */
    void writeDocuments(File file, SafePrintWriter psw, final AnnotatedPluginDocument[] annotatedDocuments, GffExportOptions options) throws IOException {
        checkDuplicateNames(annotatedDocuments, options);
        psw.println("##gff-version 3");
        // After the header comes the source version.
        psw.println("##source-version " + com.nordedex.geneious.common.f.h() + " " + com.nordedex.geneious.common.f.a());

        Map<String, SequenceDocument> sequenceNamesToDocuments = collectSequences(annotatedDocuments);

        // In FASTA format, the sequences go into files next to the GFF file and only the features
        // go into the GFF itself.
        if(options.getFormat() == GffExportOptions.FASTA_FORMAT) {
            Map<String, SequenceDocument> nionTaxons = filterByAlphabet(sequenceNamesToDocuments, SequenceDocument.Alphabet.NUCLEOTIDE);
            Map<String, SequenceDocument> aminoAcidTaxons = filterByAlphabet(sequenceNamesToDocuments, SequenceDocument.Alphabet.PROTEIN);

            // Separate nucleotide and protein files are written only when both kinds are present.
            // Otherwise all sequences go into one file.
            if (!nionTaxons.isEmpty() && !aminoAcidTaxons.isEmpty()) {
                writeFastaFile(file, nionTaxons, FileUtilities.getFileNameWithoutExtension(file)+"_nucleotide.fasta");
                writeFastaFile(file, aminoAcidTaxons, FileUtilities.getFileNameWithoutExtension(file)+"_protein.fasta");
            }
            else {
                writeFastaFile(file, sequenceNamesToDocuments, FileUtilities.getFileNameWithoutExtension(file)+".fasta");
            }
        }
        else if(options.getFormat() == GffExportOptions.EMBEDDED_FORMAT) {
            writeSequenceBlocks(psw, sequenceNamesToDocuments);
        }
        // write out a region representing the whole sequence if it is circular, so that we can mark as circular.
        for(Map.Entry<String, SequenceDocument> sequenceDocumentEntry : sequenceNamesToDocuments.entrySet()) {
            SequenceDocument sequenceDocument = sequenceDocumentEntry.getValue();

            // GFF3 has no flag for circular sequences, so a region with Is_circular=true marks
            // them.
            if(sequenceDocument.isCircular()) {
                String seqName = sanitizeName(sequenceDocument.getName());
                // a region feature spanning the whole sequence
                psw.println(seqName + "\t" + "Geneious" + "\t" + "region" + "\t" +
                        1 + "\t" + sequenceDocument.getSequenceLength() + "\t" +
                        "." + "\t" + "+" + "\t" + "0" + "\t" + "Is_circular" + "=true");
            }
            boolean preferProductQualifier = options.getFeatureOptions();
            // finally write out the actual feature data
            String seqName = options.getFormat() == GffExportOptions.FASTA_FORMAT ?
                    sanitizeName(sequenceDocumentEntry.getKey().replace(" ", "_")) :
                    sanitizeName(sequenceDocumentEntry.getKey());
            for(FeatureRecord feature : FeatureRecord.fromSequence(SequenceUtilities.getSequenceAndTrackAnnotations(sequenceDocument), seqName, preferProductQualifier)) {
                psw.println(feature.format(preferProductQualifier));
            }
        }
    }
    private void writeFastaFile(File file, Map<String, SequenceDocument> nionTaxons, String fastaFileName) throws IOException {
        Writer writer = new FileWriter(new File(file.getParentFile(), fastaFileName));
        FastaExporter fastaExporter = new FastaExporter(writer);
        try {
            Set<String> takenNames = new HashSet<String>();
            for(String documentName : nionTaxons.keySet()) {
                // Names that differ only by spaces versus underscores would collide once the
                // spaces are replaced, so they are rejected.
                if(!takenNames.add(documentName.replace(" ", "_"))) {
                    throw new IOException("<html>Could not export the selected set of documents. Exporting their sequences in FASTA would result in duplicate FASTA sequences.</html>");
                }
            }
            for (Map.Entry<String, SequenceDocument> entry : nionTaxons.entrySet()) {
                fastaExporter.exportSequences(Collections.<Sequence>singletonList(new BasicSequence(SequenceUtilities.getSequenceType(entry.getValue()), Taxon.getTaxon(entry.getKey()), entry.getValue().getCharSequence())));
            }
            // The writer is set to null after a normal close, so attemptClose only acts after a
            // failure.
            writer.close();
            writer = null;
        } finally  {
            GeneralUtilities.attemptClose(writer);
        }
    }

    private static Map<String, SequenceDocument> filterByAlphabet( Map<String, SequenceDocument> sequenceNamesToDocuments, final SequenceDocument.Alphabet alphabet){
        // The HashMap does not keep the input order, so the FASTA files list sequences in no fixed
        // order.
        Map<String, SequenceDocument> filtered = new HashMap<String, SequenceDocument>();
        for (Map.Entry<String, SequenceDocument> entry : sequenceNamesToDocuments.entrySet()) {
            if (SequenceUtilities.getAlphabet(entry.getValue()) == alphabet) {
                filtered.put(entry.getKey(), entry.getValue());
            }
        }
        return filtered;
    }

    /**
     * Write nucleotide and amino acid sequences embedded in the GFF file as ## blocks.
     */
    private void writeSequenceBlocks(SafePrintWriter psw, Map<String, SequenceDocument>  taxons) throws IOException {
        // First declare the type of each sequence.
        for (Map.Entry<String, SequenceDocument> entry : taxons.entrySet()) {
            String seqId = sanitizeName(entry.getKey());
            // Every sequence is declared with ##Type before any data block is written.
            if (NucleotideSequenceDocument.class.isAssignableFrom(entry.getValue().getClass())) {
                psw.println("##Type DNA " + seqId);
            } else if (AminoAcidSequenceDocument.class.isAssignableFrom(entry.getValue().getClass())) {
                psw.println("##Type Protein " + seqId);
            } else {
                // This would happen if we got someting other than Amino Acid or Nucleotide (shouldn't occur)
                throw new IllegalArgumentException("Your sequence is neither Nucleotide or Amino Acid!");
            }
        }

        // We write the sequence as ##RNA <name> OR ##DNA <name> OR ##Protein <name>, followed by ##end-<type>
        for (Map.Entry<String, SequenceDocument> entry : taxons.entrySet()) {
            String sequenceType;
            SequenceDocument nab = entry.getValue();
            if (nab instanceof AminoAcidSequenceDocument) {
                sequenceType = "Protein";
            } else if (nab instanceof NucleotideSequenceDocument) {
                // decide between RNA and DNA from a sample of the sequence
                if (SequenceUtilities.isPredominantlyRna(nab.getCharSequence(), 10000)) {
                    sequenceType = "RNA";
                } else {
                    sequenceType = "DNA";
                }
            } else {
                throw new RuntimeException("The document is not nucleotide or amino acid!");
            }
            String seqName = sanitizeName(entry.getKey());

            psw.println("##" + sequenceType + " " + seqName);
            // We print out chunks of sequence with length 40 and prefix "##" before the line.
            SequenceCharSequence seq = nab.getCharSequence();
            // Each output line holds 40 residues, and the last line may be shorter. For example,
            // 95 residues give lines of 40, 40 and 15.
            for (int i = 0; i < seq.length(); i += 40) {
                psw.println("##" + seq.subSequence(i, Math.min(i + 40, seq.length())));
            }
            psw.println("##end-" + sequenceType);
        }
    }

    /**
     * Encodes the name as a legal GFF3 sequence name, warning the user once if the name had to be changed.
     * @param name
     * @return the encoded name
     */
    protected String sanitizeName(String name) throws UnsupportedEncodingException {
        String legal = FeatureRecord.encodeName(name, false);
        // The warning is shown only once per writer, however many names change.
        if(!FeatureRecord.decodeName(legal).equals(name) && !illegalNameWarned) {
            Dialogs.showMessageDialog(
                    "One or more of these sequences does not contain a legal GFF3 sequence name.  " +
                            "Illegal characters will be removed from these names",
                    "Illegal Sequence Name");
            illegalNameWarned = true;
        }
        return legal;
    }

    /**
     * Checks to see if there are any duplicate document names
     * @param allDocuments the documents to check
     */
    private void checkDuplicateNames(final AnnotatedPluginDocument[] allDocuments, Options options) throws IOException {
        Set<String> nameSet = new HashSet<String>();
        for (AnnotatedPluginDocument doc : allDocuments) {
            String name = doc.getName();
            String tag = "<br><br>TIP: You can use <em>Edit &gt; Batch Rename</em> to automatically rename duplicates on any number of sequences.";
            // In FASTA format, spaces are replaced before the comparison, so "a b" and "a_b" count
            // as duplicates.
            if(((GffExportOptions)options).getFormat() == GffExportOptions.FASTA_FORMAT) {
                if (!nameSet.add(name.replace(" ", "_"))) {
                    throw new IOException(
                            "<html><b>" +
                                    "Cannot export due to duplicate sequence names.</b><br><br>" +
                                    "You will need to rename your sequences if you wish to export them in FASTA format." +
                                    tag + "</html>");
                }
            } else {
                if (!nameSet.add(name)) {
                    throw new IOException("<html><b>Cannot export due to duplicate sequence names.</b><br><br>More than one document has the name \"" + name+"\". " +
                            "You will need to rename your sequences " +
                            "if you wish to export them in GFF format."+tag+"</html>");
                }
            }
        }
    }
}
