package com.nordedex.plugins.gff;

import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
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
import jebl.evolution.taxa.Taxon;
import jebl.util.SafePrintWriter;

/**
 * Code containing logic for Annotation based export to GFF3.
 */
public class GffExporter {

    private boolean illegalNameWarned = false;

    /**
     * Get a mapping of each sequence document name to the corresponding SequenceDocument that it represents.
     * @param documents the documents for which any sequence documents should be added
     * @return a mapping of each sequence document name to the corresponding SequenceDocument
     * @throws IOException if retrieving the SequenceDocument objects fails.
     */
    protected static Map<String, SequenceDocument> collectSequences(AnnotatedPluginDocument[] documents)throws IOException{
        Map<String, SequenceDocument> sequenceDocsByName = new LinkedHashMap<String, SequenceDocument>();
        // A later sequence with the same name replaces an earlier one while keeping the earlier
        // insertion position.
        for(AnnotatedPluginDocument document : documents){
            if(DocumentType.isSequenceList(document)){
                SequenceListDocument seqList = (SequenceListDocument)document.getDocumentOrThrow(IOException.class);
                for(SequenceDocument seq : seqList.getNucleotideSequences()){
                    sequenceDocsByName.put(seq.getName(), seq);
                }
                for(SequenceDocument seq : seqList.getAminoAcidSequences()){
                    sequenceDocsByName.put(seq.getName(), seq);
                }
            }
            else{
                sequenceDocsByName.put(document.getName(), (SequenceDocument)document.getDocumentOrThrow(IOException.class));
            }
        }
        return sequenceDocsByName;
    }

    void writeGff(File file, SafePrintWriter writer, AnnotatedPluginDocument[] documents, GffExportOptions options) throws IOException, DocumentImportException {
        checkDuplicateNames(documents, options);
        writer.println("##gff-version 3");
        writer.println("##source-version " + ApplicationInfo.getName() + " " + ApplicationInfo.getVersion());
        Map<String, SequenceDocument> allSequences = collectSequences(documents);

        for(Map.Entry<String, SequenceDocument> nameAndSequenceDoc : allSequences.entrySet()){
            SequenceDocument seqDoc = nameAndSequenceDoc.getValue();
            String geneiousSequenceName = nameAndSequenceDoc.getKey();

            // spaces become underscores when the FASTA goes to a separate file
            String gffName = options.getFastaOption() == GffExportOptions.FASTA_SEPARATE_FILE ? toGffSeqName(geneiousSequenceName.replace(" ", "_")) : toGffSeqName(geneiousSequenceName);
            //information about the sequence length should always go in here
            writer.println("##sequence-region\t" + gffName + "\t" + 1 + "\t" + seqDoc.getSequenceLength());
            if(seqDoc.isCircular()){
                String geneiousRegionName = toGffSeqName(seqDoc.getName());
                // Circular sequences get a whole-length region feature carrying Is_circular=true,
                // since GFF3 lines have no other place for circularity.
                String circularFeatureStr = geneiousRegionName + "\tGeneious\tregion\t" + 1 + "\t" + seqDoc.getSequenceLength() + "\t" + "." + "\t" + "+" + "\t" + "0" + "\t" + "Is_circular=true";
                writer.println(circularFeatureStr);
            }
            for(GFFFeature feature : GFFFeature.fromAnnotations(SequenceUtilities.getSequenceAndTrackAnnotations(seqDoc), gffName, options.getFeatureSetting())){
                writer.println(feature.toGffLine(options.getFeatureSetting()));
            }
        }
        // Sequences made only of '?' are dropped before FASTA output only; their GFF lines above
        // are already written.
        removeEmptySequences(allSequences);
        Map<String, SequenceDocument> nucleotide = filterByAlphabet(allSequences, SequenceDocument.Alphabet.NUCLEOTIDE);
        Map<String, SequenceDocument> protein = filterByAlphabet(allSequences, SequenceDocument.Alphabet.PROTEIN);
        if (nucleotide.isEmpty() && protein.isEmpty()) {
            //No actual sequences to write Fasta for.
            return;
        }

        if(options.getFastaOption() == GffExportOptions.FASTA_SEPARATE_FILE) {
            // Nucleotide and protein sequences go to separate FASTA files only when both kinds
            // exist; otherwise one file named after the GFF file holds everything.
            if(nucleotide.isEmpty() || protein.isEmpty()) {
                writeFasta(file, allSequences, FileUtilities.getFileNameWithoutExtension(file) + ".fasta");
            } else {
                writeFasta(file, nucleotide, FileUtilities.getFileNameWithoutExtension(file) + "_nucleotide.fasta");
                writeFasta(file, protein, FileUtilities.getFileNameWithoutExtension(file) + "_protein.fasta");
            }
        } else if(options.getFastaOption() == GffExportOptions.FASTA_EMBEDDED) {
            writeFastaSection(writer, allSequences);
        }


    }

    /**
     * Remove any {@link SequenceDocument}s  in the {@code allSequences} {@link Map} that only contain unknown bases
     * (i.e. all bases are '?')
     *
     * @param allSequences the map of sequences sequences to filter
     */
    protected static void removeEmptySequences(Map<String, SequenceDocument> allSequences) {
        // Removal iterates over a copy because removing from the map while iterating its own entry
        // set would fail.
        Map<String, SequenceDocument> copy = new HashMap<String, SequenceDocument>(allSequences);
        for (Map.Entry<String, SequenceDocument> stringSequenceDocumentEntry : copy.entrySet()) {
            if(!hasNonUnknownBases(stringSequenceDocumentEntry.getValue())) {
                allSequences.remove(stringSequenceDocumentEntry.getKey());
            }
        }
    }

    /**
     * Answers true if the specified {@code sequenceDocument} contains any base other than '?'.
     *
     * @param sequenceDocument the document to check.
     * @return true iff {@code sequenceDocument} has any non-? bases
     */
    private static boolean hasNonUnknownBases(SequenceDocument sequenceDocument) {
        SequenceCharSequence sequence = sequenceDocument.getCharSequence();
        for (int i = 0; i < sequence.length(); i++) {
            if(sequence.charAt(i) != '?') {
                return true;
            }
        }
        return false;
    }

    /**
     * Write sequences to a FASTA file
     *
     * @param gffFile                       the GFF3 file that we are writing. Used to determine where to put the FASTA file
     * @param sequences                     map of Geneious sequence names to their SequenceDocuments to write.
     * @param fastaFileName                 the filename for the FASTA file. This will be created in the same directory as {@code gffFile}
     * @throws IOException if the FASTA file cannot be created
     */
    private void writeFasta(File gffFile, Map<String, SequenceDocument> sequences, String fastaFileName) throws IOException {

        // The FASTA file is created next to the GFF file and opened before the duplicate check, so
        // a duplicate still leaves an empty file behind.
        Writer writer = new FileWriter(new File(gffFile.getParentFile(), fastaFileName));
        FastaExporter exporter = new FastaExporter(writer);
        try {
            // Check for duplicates in fasta names
            Set<String> nameSet = new HashSet<String>();
            for (String name : sequences.keySet()) {
                // Names are compared after replacing spaces with underscores, matching how they
                // appear as FASTA headers; "a b" and "a_b" collide.
                if(!nameSet.add(name.replace(" ", "_"))) {
                    throw new IOException("<html>Could not export the selected set of documents. Exporting their sequences in FASTA would result in duplicate FASTA sequences.</html>");
                }
            }
            for(Map.Entry<String, SequenceDocument> entry : sequences.entrySet()){
                exporter.exportSequences(Collections.singletonList(
                        new BasicSequence(
                                SequenceUtilities.getSequenceType(entry.getValue()),
                                Taxon.getTaxon(entry.getKey()),
                                entry.getValue().getCharSequence())));
            }
            // Nulling the writer after a successful close makes the finally block a no-op; on
            // failure it closes the writer without masking the original exception.
            writer.close();
            writer = null;
        } finally {
            GeneralUtilities.attemptClose(writer);
        }
    }

    private static Map<String, SequenceDocument> filterByAlphabet(Map<String, SequenceDocument> sequenceDocumentMap, SequenceDocument.Alphabet alphabet) {
        Map<String, SequenceDocument> filtered = new HashMap<String, SequenceDocument>();
        for (Map.Entry<String, SequenceDocument> stringSequenceDocumentEntry : sequenceDocumentMap.entrySet()) {
            if(SequenceUtilities.getAlphabet(stringSequenceDocumentEntry.getValue()) == alphabet) {
                filtered.put(stringSequenceDocumentEntry.getKey(), stringSequenceDocumentEntry.getValue());
            }
        }
        return filtered;
    }

    /**
     * write the sequences in FASTA format as the last part of a GFF3 document.
     *
     * @param writer a writer open for writing on the GFF3 file
     * @param allSequences map of Geneious sequence names to their SequenceDocuments to write
     * @throws IOException if writing fails
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentImportException if a sequence name cannot be converted
     */
    private void writeFastaSection(SafePrintWriter writer, Map<String, SequenceDocument> allSequences) throws IOException, DocumentImportException {
        if(!allSequences.entrySet().isEmpty()){
            writer.println("##FASTA");
        }
        for(Map.Entry<String, SequenceDocument> entry : allSequences.entrySet()){
            SequenceDocument seqDoc = entry.getValue();
            String name = toGffSeqName(entry.getKey());
            writer.println(">" + name);
            SequenceCharSequence charSequence = seqDoc.getCharSequence();
            final int writeAtATime = 40;
            // Sequence lines are written 40 characters at a time in upper case; a 100 base
            // sequence gives lines of 40, 40 and 20.
            for(int i = 0; i < charSequence.length(); i += writeAtATime){
                writer.println(charSequence.subSequence(i, Math.min(i + writeAtATime, charSequence.length())).toString().toUpperCase());
            }
        }
    }

    protected String toGffSeqName(String name) throws UnsupportedEncodingException, DocumentImportException {
        String gffName = GFFFeature.convertName(name, false);
        // If converting the GFF name back does not give the original, characters were lost; the
        // user is warned once per exporter, not once per sequence.
        if (!GFFFeature.convertName(gffName, null).equals(name) && !illegalNameWarned) {
            Dialogs.showMessageDialog("One or more of these sequences does not contain a legal GFF3 sequence name.  Illegal characters will be removed from these names", "Illegal Sequence Name");
            illegalNameWarned = true;
        }
        return gffName;
    }

    /**
     * Duplicate document names are rejected up front because names key the sequence map and would
     * otherwise silently overwrite each other.
     */
    private void checkDuplicateNames(AnnotatedPluginDocument[] documents, Options options) throws IOException {
        Set<String> set = new HashSet<String>();
        for (AnnotatedPluginDocument document : documents) {
            String name = document.getName();
            String aligningTipMessage = "<br><br>TIP: You can use <em>Edit &gt; Batch Rename</em> to automatically rename duplicates on any number of sequences.";
            // With a separate FASTA file, names that differ only by spaces versus underscores also
            // count as duplicates.
            if (((GffExportOptions) options).getFastaOption() == GffExportOptions.FASTA_SEPARATE_FILE) {
                name = name.replace(" ", "_");
                if (!set.add(name)) {
                    throw new IOException("<html><b>Cannot export due to duplicate sequence names.</b><br><br>" +
                                          "You will need to rename your sequences if you wish to export them in FASTA format." + aligningTipMessage + "</html>");
                }
            } else {
                if (!set.add(name)) {
                    throw new IOException("<html><b>Cannot export due to duplicate sequence names.</b><br><br>" +
                                          "More than one document has the name \"" + name + "\". " +
                                          "You will need to rename your sequences if you wish to export them in GFF format." +
                                          aligningTipMessage + "</html>");
                }
            }
        }
    }
}
