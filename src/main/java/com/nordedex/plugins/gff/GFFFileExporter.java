/*
 * Exports the selected sequences and their annotations to a GFF version 2 text file. The selection
 * is either one or more sequence documents or a single sequence list, and getSequenceDocuments
 * turns either one into a single list. export then walks that list three times. It writes one type
 * header per sequence, then a block of embedded residues for each, and finally the feature lines
 * built from each sequence's annotations. Without the pro licence it shows a notice and writes
 * nothing.
 */
package com.nordedex.plugins.gff;

import com.nordedex.geneious.common.Maps;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * GFF file exporter.  Exports sequences and their annotations to GFF
 * format.
 */
public class GFFFileExporter extends DocumentFileExporter {
    public String getFileTypeDescription() {
        return "Sanger GFF Files";
    }

    public String getDefaultExtension() {
        return ".gff";
    }

    public String getUniqueId() {
        return "gff";
    }

    /**
     * Two alternative selections are accepted: any number of sequence documents (at least one), or
     * exactly one sequence list.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(SequenceDocument.class, 1, Integer.MAX_VALUE),
                new DocumentSelectionSignature(SequenceListDocument.class, 1, 1),
        };
    }

    /**
     * The dialog is non-modal, so this returns at once and export ends without touching the file.
     */
    private static void showProVersionDialog() {
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY,
                "Exporter not available", null, Dialogs.DialogIcon.INFORMATION);
        dialogOptions.setModal(false);
        Dialogs.showDialog(dialogOptions, "GFF export requires the pro version of Geneious.  Visit <A href=\"http://www.vendor.example\">http://www.vendor.example</a> to find out how to purchase Geneious Pro.");
    }
    private static List<? extends SequenceDocument> getSequenceDocuments(AnnotatedPluginDocument[] documents) throws IOException {
        // The list signature allows exactly one document, so checking only the first document is
        // enough to tell the two selection kinds apart.
        if(SequenceListDocument.class.isAssignableFrom(documents[0].getDocumentClass())) {
            SequenceListDocument list = (SequenceListDocument)documents[0].getDocumentOrThrow(IOException.class);
            return Maps.list(list.getNucleotideSequences(), list.getAminoAcidSequences());
        }
        List<SequenceDocument> sequences = new ArrayList<SequenceDocument>();
        for(AnnotatedPluginDocument doc : documents) {
            // The cast relies on the sequence signature, which admits only SequenceDocument
            // selections.
            sequences.add((SequenceDocument)doc.getDocumentOrThrow(IOException.class));
        }
        return sequences;

    }
    public void export(File file, AnnotatedPluginDocument[] plugin_docs, ProgressListener progressListener,
            Options options) throws IOException {
        // The licence check comes before the writer is created, so a non-pro run never creates or
        // truncates the target file.
        if(!License.isProVersion()) {
            showProVersionDialog();
            return;
        }
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(new FileWriter(file));
            writer.println("##gff-version 2");
            writer.println("##source-version " + Program.compactName() + " " + Program.version());
            List<? extends SequenceDocument> documents = getSequenceDocuments(plugin_docs);
            // First pass: one ##Type line per sequence. Every pass cleans the name with
            // toValidQualifierName, so the same name links the header, the residue block and the
            // feature lines.
            for( SequenceDocument seq : documents) {
                String seqName = GffFeature.toValidQualifierName( seq.getName() );
                if( NucleotideSequenceDocument.class.isAssignableFrom( seq.getClass() ) ) {
                    writer.println( "##Type DNA " + seqName  );
                } else if ( AminoAcidSequenceDocument.class.isAssignableFrom( seq.getClass() ) ) {
                    writer.println( "##Type Protein " + seqName );
                } else {
                    // Lines already written stay in the file, because the finally block still
                    // closes the writer.
                    throw new IllegalArgumentException( "Your sequence is neither Nucleotide or Amino Acid!" );
                }
            }
            for( SequenceDocument document : documents ) {
                String seqType;
                if (document instanceof AminoAcidSequenceDocument) {
                    seqType = "Protein";
                } else if (document instanceof NucleotideSequenceDocument) {
                    // The amino acid check comes first. Any other nucleotide sequence is labelled
                    // RNA or DNA by SequenceUtilities.isPredominantlyRna.
                    seqType = SequenceUtilities.isPredominantlyRna(document.getCharSequence(), 10000) ? "RNA" : "DNA";
                } else {
                    throw new RuntimeException("The document is not nucleotide or amino acid!");
                }
                String seqName = GffFeature.toValidQualifierName( document.getName() );
                writer.println( "##" + seqType + " " + seqName );
                final SequenceCharSequence sequenceString = document.getCharSequence();
                // Residues go out in rows of 40, each prefixed with ##. A 95-residue sequence
                // gives rows 0–40, 40–80 and 80–95, the last holding 15 characters. An empty
                // sequence writes only its start and end lines.
                for (int i=0; i < sequenceString.length(); i+=40) {
                    int end = Math.min(i+40, sequenceString.length());
                    writer.println("##" + sequenceString.subSequence(i, end));
                }
                writer.println("##end-" + seqType);
            }
            for( SequenceDocument seq : documents ) {
                // Third pass: feature lines come after all residue blocks, with the cleaned
                // sequence name passed in for each feature.
                for( GffFeature feature : GffFeature.fromAnnotations(seq.getSequenceAnnotations(), GffFeature.toValidQualifierName(seq.getName()))) {
                    writer.println( feature.toString() );
                }
            }
        } finally {
            // Runs on success and on failure. writer is still null here if opening the file threw.
            GeneralUtilities.attemptClose(writer);
        }
    }
}
