/*
 * Writes the selected sequence documents into one GFF version 2 file in three passes: a header
 * with a type line for each document, then each document's residues as comment lines, then one
 * feature line for each annotation. Export goes ahead only when License reports a pro version.
 * Otherwise a dialog is shown and nothing is written. GFFFeature formats each document's name and
 * turns its annotations into feature lines. That same formatted name links a document's type,
 * sequence and feature lines.
 */
package com.nordedex.plugins.gff;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * GFF Exporter.  This feature is only available in PRO version
 *
 */


public class GFFFileExporter extends DocumentFileExporter {


    public String getFileTypeDescription() {
        return "Sanger GFF Files";
    }

    public String getDefaultExtension() {
        return "gff";
    }

    /**
     * Accepts any selection of one or more sequence documents, with no practical upper limit.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(SequenceDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    /**
     * Shows a dialog saying that this feature requires the pro version
     */
    private void showProRequiredDialog() {
        // Made non-modal so this informational notice does not block the rest of the application.
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Exporter not available", null, Dialogs.DialogIcon.INFORMATION);
        options.setModal(false);
        Dialogs.showDialog(options, "GFF export requires the pro version of Geneious.  Visit <A href=\"http://www.vendor.example\">http://www.vendor.example</a> " +
                "to find out how to purchase Geneious Pro.");
    }

    public void export(File file, AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws IOException {
        // Returns before the writer is created, so without the pro version the target file is
        // never opened or truncated.
        if (!License.isProVersion()) {
            showProRequiredDialog();
            return;
        }
        // FileWriter replaces any existing content of the target file.
        PrintWriter writer = new PrintWriter(new FileWriter(file));
        writer.println("##gff-version 2");
        writer.println("##source-version " + Program.compactName() + " " + Program.version());
        // First pass declares every sequence's type before any sequence data, using only the
        // document class.
        for (int i = 0, annotatedDocumentsLength = annotatedDocuments.length; i < annotatedDocumentsLength; i++) {
            String formattedName = GFFFeature.formatName(annotatedDocuments[i].getName());
            // Nucleotide documents are always labelled DNA here, even when the second pass labels
            // the same sequence RNA.
            if(NucleotideSequenceDocument.class.isAssignableFrom(annotatedDocuments[i].getDocumentClass()))
                writer.println("##Type DNA " + formattedName);
            else if(AminoAcidSequenceDocument.class.isAssignableFrom(annotatedDocuments[i].getDocumentClass()))
                writer.println("##Type Protein " + formattedName);
            else
                assert false : "Your sequence is neither Nucleotide or Amino Acid!";
        }
        for (int i = 0, annotatedDocumentsLength = annotatedDocuments.length; i < annotatedDocumentsLength; i++) {
            // Second pass loads each document, and a load failure is raised as IOException, which
            // ends the export.
            SequenceDocument document = (SequenceDocument) annotatedDocuments[i].getDocumentOrThrow(IOException.class);
            String sequenceType;
            if(document instanceof AminoAcidSequenceDocument) {
                sequenceType = "Protein";
            } else if(document instanceof NucleotideSequenceDocument) {
                // SequenceUtilities decides whether the residues are mostly RNA, and the chosen
                // label is used for both the start and end markers.
                if(SequenceUtilities.isPredominantlyRna(document.getCharSequence(), 10000)) {
                    sequenceType = "RNA";
                }
                else {
                    sequenceType =  "DNA";
                }
            } else {
                throw new RuntimeException("The document is not nucleotide or amino acid!");

            }
            String formattedName = GFFFeature.formatName(annotatedDocuments[i].getName());
            writer.println("##"+sequenceType+" " + formattedName);
            SequenceCharSequence sequence = document.getCharSequence();
            // Residues are written 40 per line. For example, 100 residues give lines for 0–39,
            // 40–79 and 80–99, where Math.min clips the last line. An empty sequence writes only
            // the start and end markers.
            int inc = 40;
            for (int ii = 0; ii < sequence.length(); ii += inc) {
                writer.println("##"+sequence.subSequence(ii, Math.min(ii + inc, sequence.length())));
            }
            writer.println("##end-"+sequenceType);
        }
        // Third pass reloads each document and writes its annotations, so all feature lines follow
        // all sequence blocks.
        for (int i = 0, annotatedDocumentsLength = annotatedDocuments.length; i < annotatedDocumentsLength; i++) {
            final List<SequenceAnnotation> sequenceAnnotations = ((SequenceDocument) annotatedDocuments[i].getDocumentOrThrow(IOException.class)).getSequenceAnnotations();
            // fromAnnotations yields untyped elements, hence the cast to GFFFeature below.
            for (Object featureObject : GFFFeature.fromAnnotations(sequenceAnnotations, GFFFeature.formatName(annotatedDocuments[i].getName()))) {
                GFFFeature feature = (GFFFeature)featureObject;
                writer.println(feature.toString());
            }
        }
        // Closing flushes the buffered lines to disk and releases the file.
        writer.close();
    }
}
