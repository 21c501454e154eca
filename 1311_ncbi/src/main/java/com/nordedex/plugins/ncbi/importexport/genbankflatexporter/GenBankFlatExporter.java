/*
 * GenBankFlatExporter writes the selected sequences, sequence lists or a single alignment to a
 * GenBank flat file, one record per sequence. export opens the file and hands the work to
 * writeDocuments, which sends each document to a writer for its kind. Each writer builds a
 * GenBankRecord through GenBankRecordBuilder, wraps it in a CommentTextParser, and passes it to
 * writeRecord, which prints the record sections in a fixed order. Progress is split over documents
 * by sequence count and then over the sequences inside each document.
 */
package com.nordedex.plugins.ncbi.importexport.genbankflatexporter;

import com.nordedex.geneious.common.privateapi.p;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.ncbi.importexport.GenBankExportOptions;
import com.nordedex.plugins.ncbi.importexport.SequenceDocumentUtilities;
import com.nordedex.plugins.ncbi.importexport.helpers.GenBankRecord;
import com.nordedex.plugins.ncbi.importexport.helpers.GenBankRecordBuilder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;
import jebl.util.SafePrintWriter;

/**
 * Plugin for exporting annotated documents to GenBank format.
 */
public class GenBankFlatExporter extends DocumentFileExporter{

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documents) {
        return GenBankExportOptions.createOptions(documents);
    }

    /**
     * A no-argument overload that gives the default export options without any documents.
     */
    public Options getOptions() {
        return GenBankExportOptions.createDefaultOptions();
    }

    @Override
    public String getFileTypeDescription() {
        return "GenBank sequences (flat file)";
    }

    @Override
    public String getDefaultExtension() {
        return ".gb";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Three accepted selections: sequences of either kind, protein sequences, or exactly one
        // alignment document.
        return new DocumentSelectionSignature[] {
            DocumentSelectionSignature.forNucleotideAndProteinSequences(1, Integer.MAX_VALUE, 0, Integer.MAX_VALUE, false),
            DocumentSelectionSignature.forProteinSequences(1, Integer.MAX_VALUE),
            new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1)
        };
    }

    /**
     * Export the selected documents
     *
     * @param file located to export to
     * @param annotatedPluginDocuments documents to export
     * @param progressListener in case the user wants to cancel, or to display the progress
     * @param options Options for this plugin
     * @throws IOException if the file can't be written to
     */
    public void export(File file,
                       AnnotatedPluginDocument[] annotatedPluginDocuments,
                       ProgressListener progressListener,
                       Options options) throws IOException{
        // A GenBankDocumentException is reported rather than rethrown, so export returns normally
        // and any records written before the failure stay in the file, which try-with-resources
        // closes.
        try(SafePrintWriter out = new SafePrintWriter(new FileWriter(file))) {
            writeDocuments(annotatedPluginDocuments, options, out, progressListener);
        } catch (GenBankDocumentException e) {
            String message = "Failed to export document for the following reason: " + e.getMessage();

            // When p.m() returns true the message goes to the log; otherwise an information dialog
            // is shown.
            if(p.m()) {
                Logs.info(message);
            } else {
                Dialogs.showMessageDialog(message, "Failed to Export Document", null, Dialogs.DialogIcon.INFORMATION);
            }
        } catch (OutOfMemoryError e) {
            // Running out of memory is turned into an IOException so the caller handles it like
            // any other write failure.
            throw new IOException("out of memory");
        }
    }

    /**
     * Each document begins its own subtask, so the composite listener scales its progress by the
     * weight from getProgressWeights.
     */
    private static void writeDocuments(AnnotatedPluginDocument[] annotatedPluginDocuments, Options options, SafePrintWriter out, ProgressListener progressListener) throws GenBankDocumentException, IOException {
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, getProgressWeights(annotatedPluginDocuments));

        for (AnnotatedPluginDocument annotatedPluginDocument : annotatedPluginDocuments) {
            compositeProgress.beginSubtask();
            PluginDocument document = annotatedPluginDocument.getDocumentOrThrow(IOException.class);
            if (DocumentType.isSequence(document)) {
                writeSequence(options, annotatedPluginDocument, out, compositeProgress, (SequenceDocument) document);
            } else if (DocumentType.isAlignment(document)) {
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) document;
                // Unlike the sequence and list paths, this casts options without a null check.
                writeAlignment(annotatedPluginDocument, alignment, (GenBankExportOptions) options, out, compositeProgress);
            } else {
                // The assertion only runs when assertions are enabled; otherwise any remaining
                // type is treated as a sequence list and cast there.
                assert DocumentType.isSequenceList(document);
                writeSequenceList(annotatedPluginDocument, options, out, compositeProgress);
            }
        }
        progressListener.setProgress(1);
    }

    /**
     * A single sequence weighs 1, and any other document weighs its nucleotide count plus its
     * protein count. A sequence plus a list of 4 nucleotides and 2 proteins gives [1, 6]. A
     * missing or non-integer count field counts as 0.
     */
    public static double[] getProgressWeights(AnnotatedPluginDocument... documents) {
        double[] progressWeightsTemp = new double[documents.length];
        for (int i = 0; i < documents.length; i++) {
            AnnotatedPluginDocument document = documents[i];
            if(DocumentType.isSequence(document)) {
                progressWeightsTemp[i] = 1;
            } else {
                progressWeightsTemp[i] = getIntField(document, DocumentField.NUCLEOTIDE_SEQUENCE_COUNT.getCode())
                        + getIntField(document, DocumentField.PROTEIN_SEQUENCE_COUNT.getCode());
            }
        }
        return progressWeightsTemp;
    }

    private static int getIntField(AnnotatedPluginDocument doc, String id) {
        Object val = doc.getFieldValue(id);
        if(val instanceof Integer) {
            return (Integer)val;
        }
        return 0;
    }

    private static void writeAlignment(AnnotatedPluginDocument annotatedPluginDocument, SequenceAlignmentDocument alignment, GenBankExportOptions options, SafePrintWriter out, ProgressListener progressListener) throws GenBankDocumentException, IOException {
        int numSequences = alignment.getSequences().size();

        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, numSequences);
        // The alphabet of the first row is used when resolving the reference for every row.
        SequenceDocument.Alphabet alphabet = SequenceUtilities.getAlphabet(alignment.getSequence(0));
        for (int i = 0; i < numSequences; i++) {
            compositeProgress.beginSubtask();
            // Use the referenced sequence document where available
            final GenBankRecord record = GenBankRecordBuilder.buildRecord(options, SequenceDocumentUtilities.getSequenceOrReferenced(alignment, alphabet, i), annotatedPluginDocument, i, SequenceDocumentUtilities.getReferencedDocument(alignment, i));
            // Alignment rows always include their residues, whatever the isWriteSequence option
            // says.
            writeRecord(compositeProgress, out, new CommentTextParser(record), true);
        }

        // The notice is shown once per alignment, after all its rows are written, and the
        // non-modal dialog does not block the export.
        showGapWarning();
    }

    private static void showGapWarning() {
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Exporting Alignment as Sequences", null, Dialogs.DialogIcon.INFORMATION);
        dialogOptions.setModal(false);
        if(p.m()) {
            Logs.info("Gaps will be stripped from sequences");
        } else {
            Dialogs.showDialog(dialogOptions, "<html><b>Gaps will be stripped from sequences.</b><br><br>Genbank format does not support aligned sequences. The alignment document you have selected will be exported in Genbank format, but all gaps will be stripped.</html>");
        }
    }

    private static void writeSequenceList(AnnotatedPluginDocument annotatedPluginDocument, Options options, SafePrintWriter out, ProgressListener progressListener) throws GenBankDocumentException, IOException {
        SequenceListDocument sequenceList = (SequenceListDocument) annotatedPluginDocument.getDocumentOrThrow(IOException.class);
        List<? extends SequenceDocument> nucleotideSequences = sequenceList.getNucleotideSequences();
        List<? extends SequenceDocument> aminoAcidSequences = sequenceList.getAminoAcidSequences();

        // Nucleotide sequences come first, then amino acid sequences, all in one run of indices.
        // With 3 nucleotides and 2 proteins, index 3 picks the first protein, and that combined
        // index is passed to buildRecord.
        int totalNumber = nucleotideSequences.size() + aminoAcidSequences.size();
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, totalNumber);

        GenBankExportOptions genBankExportOptions = (GenBankExportOptions) options;

        for (int i = 0; i < totalNumber; i++) {
            compositeProgress.beginSubtask();
            final GenBankRecord record = GenBankRecordBuilder.buildRecord(
                    genBankExportOptions,
                    i < nucleotideSequences.size() ? nucleotideSequences.get(i) : aminoAcidSequences.get(i - nucleotideSequences.size()),
                    annotatedPluginDocument,
                    i,
                    null
            );

            // With null options, residues are written by default.
            writeRecord(compositeProgress, out, new CommentTextParser(record), genBankExportOptions == null || genBankExportOptions.isWriteSequence());
        }
    }

    private static void writeSequence(Options options, AnnotatedPluginDocument annotatedPluginDocument, SafePrintWriter out, CompositeProgressListener compositeProgress, SequenceDocument sequence) throws IOException, GenBankDocumentException {
        GenBankExportOptions genBankExportOptions = (GenBankExportOptions) options;

        // An index of -1 and no linked document mark a standalone sequence rather than a row of a
        // container.
        final GenBankRecord record = GenBankRecordBuilder.buildRecord(genBankExportOptions, sequence, annotatedPluginDocument, -1, null);
        writeRecord(compositeProgress, out, new CommentTextParser(record), genBankExportOptions == null || genBankExportOptions.isWriteSequence());
    }

    /**
     * The sections are printed in a fixed order: locus, source, accession, then definition,
     * location and source description when each is non-empty, features, reference and comment
     * table, then residues when asked, translation and acknowledgement. Some sections use print
     * rather than println, so their text has to supply its own line endings. Progress rises in
     * tenths from 0 to 1.
     */
    public static void writeRecord(ProgressListener progressListener, SafePrintWriter outputPrinter, final CommentTextParser parser, boolean writeSequence) throws GenBankDocumentException, IOException {

        final String definition;
        final String sourceDescription;
        final String acknowledgementString;
        final String location;

        progressListener.setProgress(0);
        outputPrinter.println(parser.getLocus());
        progressListener.setProgress(.1);
        outputPrinter.println(parser.getSource());
        progressListener.setProgress(.2);
        outputPrinter.println(parser.getAccession());
        progressListener.setProgress(.3);
        definition = parser.getDefinition();
        if (!definition.isEmpty()) {
            outputPrinter.println(definition);
        }
        location = parser.getLocation();
        if (!location.isEmpty()) {
            outputPrinter.println(location);
        }
        sourceDescription = parser.getSourceDescription();
        if (!sourceDescription.isEmpty()) {
            outputPrinter.println(sourceDescription);
        }
        progressListener.setProgress(.4);
        outputPrinter.println(parser.getFeatureHeader());
        outputPrinter.print(parser.getSourceQualifiers());
        progressListener.setProgress(.5);
        outputPrinter.println(parser.getFeatureQualifiers());
        progressListener.setProgress(.6);
        outputPrinter.print(parser.getReference());
        outputPrinter.print(parser.getCommentTable());
        progressListener.setProgress(.7);
        if (writeSequence) {
            outputPrinter.println(parser.getSequenceHeader());
            progressListener.setProgress(.8);
            outputPrinter.print(parser.getResidues());
            progressListener.setProgress(.9);
            outputPrinter.print(parser.getOrigin());
        }
        outputPrinter.print(parser.getTranslatedSequence());
        acknowledgementString = parser.getAcknowledgement();
        outputPrinter.print(acknowledgementString);
        // write end marker
        outputPrinter.println("//");
        // Flushing after each record puts all completed records in the file before the next record
        // is built.
        outputPrinter.flush();
        progressListener.setProgress(1.00);
    }
}
