/*
 * Exports the selected sequences, alignments and sequence lists as GenBank flat-file records into
 * one file. export opens the writer, and exportDocuments dispatches each document by type. A
 * sequence becomes one record, while an alignment or a list becomes one record per member
 * sequence. Each record is built from a DocumentInfo wrapped in an ExportRecord and is written
 * section by section by writeRecordWithFlag. Progress is split across documents using weights that
 * reflect how many records each document will produce. A GenBankDocumentException stops the export
 * and is reported through the headless log or a dialog instead of being thrown.
 */
package com.nordedex.plugins.ncbi.importexport.genbankflatexporter;

import com.nordedex.geneious.common.logging.HeadlessLog;
import com.nordedex.geneious.common.privateapi.RuntimeMode;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.ncbi.importexport.GenBankExportOptions;
import com.nordedex.plugins.ncbi.importexport.documentinfo.DocumentInfoFactory;
import com.nordedex.plugins.ncbi.importexport.AlignmentSequenceSplitter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;
import jebl.util.SafePrintWriter;

public class GenBankFlatExporter extends DocumentFileExporter {
    @Override
    public Options getOptions(AnnotatedPluginDocument[] documentsToExport) {
        // Options are built from the documents being exported; the option-less overload below
        // falls back to defaults.
        return GenBankExportOptions.forDocuments(documentsToExport);
    }

    @Override
    public Options getOptions() {
        return GenBankExportOptions.createDefault();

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
        // Three accepted selections: any number of nucleotide or protein sequences, protein
        // sequences alone, or exactly one alignment.
        return new DocumentSelectionSignature[]{
                DocumentSelectionSignature.forNucleotideAndProteinSequences(1, Integer.MAX_VALUE, 0, Integer.MAX_VALUE, false),
                DocumentSelectionSignature.forProteinSequences(1, Integer.MAX_VALUE),
                new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1)
        };
    }

    public void export(File file, AnnotatedPluginDocument[] annotatedPluginDocuments, ProgressListener progress, Options options) throws
            IOException {
        SafePrintWriter writer = new SafePrintWriter(new FileWriter(file));
        try {
            exportDocuments(annotatedPluginDocuments, options, writer, progress);
            // After a successful close the writer is set to null, leaving the finally block with
            // nothing to close; on every exception path it still holds the open writer and
            // attemptClose releases it.
            writer.close();
            writer = null;
        } catch (GenBankDocumentException e) {
            // The exception is reported but not rethrown, so export returns normally and any
            // records already flushed stay in the file.
            String message = "Failed to export document for the following reason: " + e.getMessage();
            if (RuntimeMode.isHeadless()) {
                HeadlessLog.log(message);
            } else {
                Dialogs.showMessageDialog(message, "Failed to Export Document", null, Dialogs.DialogIcon.INFORMATION);
            }
        } catch (OutOfMemoryError e) {
            // OutOfMemoryError is turned into an IOException so it reaches callers through the
            // declared exception.
            throw new IOException("out of memory");
        } finally {
            GeneralUtilities.attemptClose(writer);
        }
    }

    private static void exportDocuments(AnnotatedPluginDocument[] annotatedPluginDocuments, Options options, SafePrintWriter writer, ProgressListener progress) throws
            GenBankDocumentException, IOException {
        // One subtask per document, sized by getProgressWeights, so each beginSubtask in the loop
        // moves to that document's share.
        CompositeProgressListener progressListener = new CompositeProgressListener(progress, getProgressWeights(annotatedPluginDocuments));
        for (AnnotatedPluginDocument annotatedDoc : annotatedPluginDocuments) {
            progressListener.beginSubtask();
            PluginDocument doc = annotatedDoc.getDocumentOrThrow(IOException.class);
            if (DocumentType.isSequence(doc)) {
                exportSequence(options, annotatedDoc, writer, progressListener, (SequenceDocument)doc);
            } else if (DocumentType.isAlignment(doc)) {
                exportAlignment(annotatedDoc, (SequenceAlignmentDocument)doc, options, writer, progressListener);
            } else {
                // Anything that is neither a sequence nor an alignment is assumed to be a sequence
                // list.
                assert DocumentType.isSequenceList(doc);
                exportSequenceList(annotatedDoc, options, writer, progressListener);
            }
        }
        // The top-level listener is set to complete once every document has been written.
        progress.setProgress(1.0);
    }

    public static double[] getProgressWeights(AnnotatedPluginDocument... annotatedPluginDocuments) {
        double[] weights = new double[annotatedPluginDocuments.length];
        for (int i = 0; i < annotatedPluginDocuments.length; i++) {
            AnnotatedPluginDocument document = annotatedPluginDocuments[i];
            if (DocumentType.isSequence(document)) {
                weights[i] = 1;
            } else {
                // Non-sequence documents are weighted by their stored nucleotide plus protein
                // sequence counts. For example, an alignment holding 3 sequences exported together
                // with one plain sequence gives weights [3, 1], so the alignment takes three
                // quarters of the bar. If both counts are missing the weight is 0.
                weights[i] = getIntField(document, DocumentField.NUCLEOTIDE_SEQUENCE_COUNT.getCode()) + getIntField(document,  DocumentField.PROTEIN_SEQUENCE_COUNT.getCode());
            }
        }
        return weights;
    }

    private static int getIntField(AnnotatedPluginDocument doc, String fieldCode) {
        Object value = doc.getFieldValue(fieldCode);
        // A missing or non-Integer field value counts as 0.
        return value instanceof Integer ? (Integer)value : 0;
    }

    private static void exportAlignment(AnnotatedPluginDocument annotatedDoc, SequenceAlignmentDocument alignment, Options options, SafePrintWriter writer, ProgressListener progress) throws
            GenBankDocumentException, IOException {
        int numSequences = alignment.getSequences().size();
        CompositeProgressListener progressListener = new CompositeProgressListener(progress, numSequences);
        // The alphabet is read from the first row and applied to every extracted row.
        SequenceDocument.Alphabet alphabet = SequenceUtilities.getAlphabet(alignment.getSequence(0));
        for(int docIndex = 0; docIndex < numSequences; docIndex++) {
            progressListener.beginSubtask();
            SequenceDocument doc = AlignmentSequenceSplitter.extractSequence(alignment, alphabet, docIndex);
            AnnotatedPluginDocument sourceDoc = AlignmentSequenceSplitter.getReferencedDocument(alignment, docIndex);
            // Each row is extracted as a standalone sequence and passed with its row index and
            // referenced source document; alignment rows always include features.
            writeRecord(progressListener, writer, new ExportRecord(DocumentInfoFactory.createInfo((GenBankExportOptions)options, doc, annotatedDoc, docIndex, sourceDoc)));
        }
        // The gap warning is shown once, after all rows have been written.
        warnGapsStripped();
    }

    private static void warnGapsStripped() {
        Dialogs.DialogOptions dialog = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Exporting Alignment as Sequences", null, Dialogs.DialogIcon.INFORMATION);
        // The dialog is non-modal, so showing it does not block the export.
        dialog.setModal(false);
        if (RuntimeMode.isHeadless()) {
            HeadlessLog.log("Gaps will be stripped from sequences");
        } else {
            Dialogs.showDialog(dialog,
                "<html><b>Gaps will be stripped from sequences.</b><br><br>" +
                "Genbank format does not support aligned sequences. The alignment document you have selected" +
                " will be exported in Genbank format, but all gaps will be stripped.</html>");
        }
    }

    private static void exportSequenceList(AnnotatedPluginDocument annotatedDoc, Options options, SafePrintWriter writer, ProgressListener progress) throws GenBankDocumentException, IOException {
        SequenceListDocument doc = (SequenceListDocument) annotatedDoc.getDocumentOrThrow(IOException.class);
        List<NucleotideSequenceDocument> nucleotideSequences = doc.getNucleotideSequences();
        List<AminoAcidSequenceDocument> aminoAcidSequences = doc.getAminoAcidSequences();
        int totalSize = nucleotideSequences.size() + aminoAcidSequences.size();
        CompositeProgressListener progressListener = new CompositeProgressListener(progress, totalSize);
        GenBankExportOptions gbOptions = (GenBankExportOptions) options;
        for (int docIndex = 0; docIndex < totalSize; docIndex++){
            progressListener.beginSubtask();
            // Nucleotide sequences come first and amino-acid sequences follow under one running
            // index. For example, with 2 nucleotide and 3 amino-acid sequences, indices 0 and 1
            // are nucleotides, and indices 2 to 4 map to amino-acid positions 0 to 2.
            SequenceDocument sequenceDoc = docIndex < nucleotideSequences.size() ? nucleotideSequences.get(docIndex) : aminoAcidSequences.get(docIndex - nucleotideSequences.size());
            // Features are written when options are null or when features are enabled in them.
            writeRecordWithFlag(progressListener, writer, new ExportRecord(DocumentInfoFactory.createInfo(gbOptions, sequenceDoc, annotatedDoc, docIndex, null)), gbOptions == null || gbOptions.isIncludeFeatures());
        }
    }

    private static void exportSequence(Options options, AnnotatedPluginDocument annotatedDoc, SafePrintWriter writer, CompositeProgressListener progressListener, SequenceDocument doc) throws IOException, GenBankDocumentException {
        GenBankExportOptions gbOptions = (GenBankExportOptions) options;
        // Index -1 and a null source document mark a stand-alone sequence rather than a member of
        // an alignment or list.
        writeRecordWithFlag(progressListener, writer, new ExportRecord(DocumentInfoFactory.createInfo(gbOptions, doc, annotatedDoc, -1, null)), gbOptions == null || gbOptions.isIncludeFeatures());
    }
    private static void writeRecord(ProgressListener progress, SafePrintWriter writer, ExportRecord exportRecord) throws GenBankDocumentException, IOException {
        // Always includes the features section.
        writeRecordWithFlag(progress, writer, exportRecord, true);
    }


    public static void writeRecordWithFlag(ProgressListener progress, SafePrintWriter writer, ExportRecord exportRecord,boolean isIncludeFeatures) throws GenBankDocumentException, IOException {
        progress.setProgress(0);
        // Sections are written in GenBank order, from LOCUS through the sequence data, and
        // progress advances in tenths along the way.
        writer.println(exportRecord.getLocusLine());
        progress.setProgress(0.1);
        writer.println(exportRecord.getDefinitionLine());
        progress.setProgress(0.2);
        writer.println(exportRecord.getAccessionLine());
        progress.setProgress(0.3);
        // The VERSION, DBLINK and SEGMENT lines are optional and are omitted when their text is
        // empty.
        String current = exportRecord.getVersionLine();
        if (!current.isEmpty()) {
            writer.println(current);
        }
        current = exportRecord.getDbLinkLine();
        if (!current.isEmpty()) {
            writer.println(current);
        }
        current = exportRecord.getSegmentLine();
        if (!current.isEmpty()) {
            writer.println(current);
        }
        progress.setProgress(0.4);
        writer.println(exportRecord.getKeywordsLine());
        // These sections are written with print, so any line endings come from the returned
        // strings themselves.
        writer.print(exportRecord.getSourceLines());
        progress.setProgress(0.5);
        writer.println(exportRecord.getOrganismLines());
        progress.setProgress(0.6);
        writer.print(exportRecord.getReferenceLines());
        writer.print(exportRecord.getCommentLines());
        progress.setProgress(0.7);
        // When features are off, the feature header, the source feature and all other features are
        // left out together.
        if(isIncludeFeatures){
            writer.println(exportRecord.getFeaturesHeader());
            progress.setProgress(0.8);
            writer.print(exportRecord.getSourceFeatureLines());
            progress.setProgress(0.9);
            writer.print(exportRecord.getFeatureLines());
        }

        writer.print(exportRecord.getOriginLine());
        writer.print(exportRecord.getSequenceLines());
        // "//" ends the record; flushing after each record pushes the completed record to the file
        // before the next one starts.
        writer.println("//");
        writer.flush();
        progress.setProgress(1);
    }
}
