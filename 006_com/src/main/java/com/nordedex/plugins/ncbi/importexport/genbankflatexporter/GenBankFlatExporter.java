/*
 * Exports selected sequences, one alignment or one sequence list as GenBank flat-file text. export
 * checks the license through sixNetOnly, opens the file and hands off to writeDocuments.
 * writeDocuments uses a DocumentExportReporter to pick the alignment, sequence-list or collection
 * path. Each path turns every sequence into an AbstractFlatRecordWriter and passes it to
 * writeRecord, which prints the record's lines in a fixed order and ends it with "//". Progress is
 * split into one subtask per sequence through a CompositeProgressListener.
 */
package com.nordedex.plugins.ncbi.importexport.genbankflatexporter;

import com.nordedex.geneious.common.Maps;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.ncbi.AbstractGenbankDocument;
import com.nordedex.plugins.ncbi.NucleotideGeneDocument;
import com.nordedex.plugins.ncbi.importexport.AnnotationConverter;
import com.nordedex.plugins.ncbi.importexport.DocumentExportReporter;
import com.nordedex.plugins.ncbi.importexport.DocumentPair;
import com.nordedex.plugins.ncbi.importexport.GenBankExportOptions;
import com.nordedex.plugins.ncbi.importexport.GenbankDocumentUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class GenBankFlatExporter extends DocumentFileExporter{

    /**
     * Returns null, meaning no options, when AnnotationConverter rejects the documents with
     * IllegalArgumentException. Otherwise options are offered only under the license check, and
     * only when export would lose information or some documents are full contigs; e.g. a lossless
     * selection with no full-contig documents gets null.
     */
    public Options getOptions(AnnotatedPluginDocument[] documents) {
        boolean exportWithoutLoss;
        try {
            exportWithoutLoss = AnnotationConverter.canExportWithoutLoss(documents);
        } catch (IllegalArgumentException e) {
            return null;
        }
            return sixNetOnly() && (!exportWithoutLoss || GenBankExportOptions.fullContigDocumentCount(documents) != 0) ?
                    new GenBankExportOptions(documents) : null;
    }

    protected boolean sixNetOnly(){
        return License.isProVersion();
    }


    public String getFileTypeDescription() {
        return "GenBank Flat File Format";
    }

    public String getDefaultExtension() {
        return ".gb";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts any number of sequences, or exactly one alignment, or exactly one sequence list.
        return new DocumentSelectionSignature[]{
            new DocumentSelectionSignature(SequenceDocument.class, 1, Integer.MAX_VALUE),
                new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1,1),
                new DocumentSelectionSignature(SequenceListDocument.class, 1,1)
        };
    }

    public  void export(File file, AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener,
                                 Options options) throws IOException {
        // Without the license nothing is written and the file is never opened, because the writer
        // is created only after this check.
        if(!sixNetOnly()) {
            showProOnlyDialog();
            return;
        }
        PrintWriter printWriter = new PrintWriter(new FileWriter(file));
        try {
            writeDocuments(annotatedDocuments, options, printWriter, progressListener);
        } catch(GenBankDocumentException gbx) {
            Dialogs.showMessageDialog("Failed to export document for the following reason: " + gbx.getMessage(),"Failed to Export Document");
            return;
        } finally {
            GeneralUtilities.attemptClose(printWriter);
        }
    }

    private static void writeDocuments(AnnotatedPluginDocument[] annotatedDocuments, Options options,
                                       PrintWriter writer, ProgressListener listener) throws GenBankDocumentException, IOException {
     // The reporter decides which of the three paths applies. An empty report writes nothing, but
     // progress is still completed and the report is still shown.
     DocumentExportReporter report =   new DocumentExportReporter(annotatedDocuments, listener);
        if(!report.isEmpty()) {
            if(report.isAlignment()) {
                writeExportItem(report.getAlignment(), options, writer, listener);
            } else if(report.isSequenceList()) {
                // The sequence-list path reads from annotatedDocuments[0], relying on the
                // selection signature that allows exactly one list.
                writeSequenceListDocument(annotatedDocuments, options, writer, listener);
            } else {
                writeExportCollection(report, options, writer, listener);
            }
        }
        listener.setProgress(1);
        report.showExportReport();
    }

    private static void showProOnlyDialog() {
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY,
                "Exporter not available", null, Dialogs.DialogIcon.INFORMATION);
        dialogOptions.setModal(false);

        Dialogs.showDialog(dialogOptions, "The GenBank flat exporter is available in Geneious Pro only");

    }

    private static void writeExportItem(DocumentPair exportSource, Options options, PrintWriter writer,
                                 ProgressListener listener) throws GenBankDocumentException, IOException {


        // Writes one record per alignment row. Each row's URN key combines the alignment document,
        // the row index and the document that row references.
        SequenceAlignmentDocument alignment = exportSource.getAlignment();
        int size = alignment.getSequences().size();
        CompositeProgressListener compositeListener = new CompositeProgressListener(listener, size);

        for(int i = 0; i < size; i++) {
            compositeListener.beginSubtask();

            AnnotatedPluginDocument annotatedDoc = alignment.getReferencedDocument(i);
            SequenceDocument sequence = alignment.getSequence(i);
            String externalUrn = GenbankDocumentUtils.buildUrnKey(exportSource.getAnnotatedDocument(), i, annotatedDoc);

            // Null options mean a non-strict export without contigs; otherwise the options are
            // read as GenBankExportOptions.
            boolean exactRecord = options != null && ((GenBankExportOptions) options).isStrict();
            writeRecordEntry(exactRecord,options != null && ((GenBankExportOptions) options).useContig(),compositeListener, writer, createRecord(sequence, externalUrn, annotatedDoc, exactRecord));
        }
        // The gap warning is shown once, after all rows are written, as a non-modal dialog.
        showGapWarning();
    }

    private static void showGapWarning() {
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY,
                "Exporting Alignment as Sequences");
        dialogOptions.setModal(false);
        Dialogs.showDialog(dialogOptions,"Gaps will be stripped from sequences");
    }

    /**
     * GenBank-sourced sequences go through createGenbankRecord. Any other sequence is written from
     * its own data by DocumentFlatRecordWriter, which also receives the referenced original
     * document; this is null for list entries.
     */
    private static AbstractFlatRecordWriter createRecord(   SequenceDocument sequenceDocument, String urnKey,
                                    AnnotatedPluginDocument original, boolean useXmlForImport) throws IOException {
        if(isGenbankSource(sequenceDocument)) {
            return createGenbankRecord((AbstractGenbankDocument) sequenceDocument, urnKey, useXmlForImport);
        } else {
            return new DocumentFlatRecordWriter(sequenceDocument, original, urnKey);
        }
    }

    private static void writeRecordEntry(boolean safeToReimport, boolean exportContig,  CompositeProgressListener compositeListener,
                                    PrintWriter writer, AbstractFlatRecordWriter recordWriter) throws GenBankDocumentException {
        writeRecord(compositeListener, writer, recordWriter, safeToReimport, exportContig);
    }

    private static void writeSequenceListDocument(AnnotatedPluginDocument[] annotatedDocuments, Options options,
                                               PrintWriter writer, ProgressListener listener) throws GenBankDocumentException, IOException {

        SequenceListDocument slDoc = (SequenceListDocument) annotatedDocuments[0].getDocumentOrThrow(IOException.class);

        List<NucleotideSequenceDocument> nucSequences = slDoc.getNucleotideSequences();
        List<AminoAcidSequenceDocument> aaSequences   = slDoc.getAminoAcidSequences();

        // The subtask count is the nucleotide total plus the amino acid total, giving one subtask
        // per record.
        int sequenceCount = nucSequences.size() + aaSequences.size();
        CompositeProgressListener compositeListener = new CompositeProgressListener(listener, sequenceCount);

        List sequences = Maps.list(new List[]{nucSequences, aaSequences});

        for (int i = 0; i < sequences.size(); i++) {
            SequenceDocument doc = (SequenceDocument) sequences.get(i);

            compositeListener.beginSubtask();

            // Index i is the position in the list built by Maps.list, and it is used with the list
            // document to build each record's URN key. No referenced document exists here, so null
            // is passed.
            String externalUrn = GenbankDocumentUtils.buildUrnKey(annotatedDocuments[0], i, null);
            boolean exactRecord = options != null && ((GenBankExportOptions) options).isStrict();
            writeRecordEntry(exactRecord,options != null && ((GenBankExportOptions) options).useContig(),compositeListener, writer, createRecord(doc, externalUrn, null, exactRecord));
        }
    }

    private static void writeExportCollection(DocumentExportReporter report, Options options, PrintWriter writer,
                                              ProgressListener listener) throws GenBankDocumentException, IOException {
        CompositeProgressListener progress = new CompositeProgressListener(listener, report.getDocumentCount());

        for(DocumentPair docPair:report.getExportableDocuments()) {
            progress.beginSubtask();
            AnnotatedPluginDocument document = docPair.getAnnotatedDocument();
            // Collection records are keyed by the document's URN with a fixed prefix, rather than
            // by buildUrnKey.
            String externalUrn = "geneious|" + document.getURN();
            boolean exactRecord = options != null && ((GenBankExportOptions) options).isStrict();
            writeRecordEntry(exactRecord,options != null && ((GenBankExportOptions) options).useContig(),progress, writer, createListRecord(docPair.getSequence(), externalUrn, document, exactRecord));
        }
    }



    private static AbstractFlatRecordWriter createListRecord(SequenceDocument doc, String urnKey,
                                                    AnnotatedPluginDocument document, boolean exactRecord) throws IOException {
        // Unlike createRecord, this turns non-GenBank sequences into a PluginDocumentRecord. That
        // record is built from the annotated document, so its accession and modified-date fields
        // are available.
        if(isGenbankSource(doc)) {
            return createGenbankRecord((AbstractGenbankDocument) doc, urnKey, exactRecord);
        } else {
            return new PluginDocumentRecord(document, urnKey);
        }
    }

    private static boolean isGenbankSource(SequenceDocument doc) {
        // NucleotideGeneDocument is excluded, so gene documents are exported like any non-GenBank
        // sequence.
        return doc instanceof AbstractGenbankDocument && !(doc instanceof NucleotideGeneDocument);
    }


    /**
     * If GenbankDocumentUtils judges the document safe to reimport under the requested strictness,
     * the record is written straight from its stored GBSeq record. Otherwise AbstractGenbankRecord
     * combines document fields, the sequence and that record.
     */
    public static AbstractFlatRecordWriter createGenbankRecord(AbstractGenbankDocument doc, String urnKey, boolean isExactFormat) {
        return GenbankDocumentUtils.isSafeToReimport(doc, isExactFormat) ?
                new XmlFlatRecordWriter(doc.getGbseq(),doc.getXmlType(), SequenceUtilities.getSequenceType(doc)) :
                   new AbstractGenbankRecord(doc, urnKey);
    }




    /**
     * Writes one complete record. The line order is LOCUS, DEFINITION, ACCESSION, VERSION,
     * KEYWORDS, SOURCE, optional references and comment, features, then either ORIGIN with the
     * bases or the CONTIG line, and finally "//". Progress moves from 0 to 1 in steps of about
     * 0.1, so each record fills its own subtask.
     */
    public static void writeRecord(ProgressListener listener, PrintWriter writer, AbstractFlatRecordWriter recordWriter,
                                   boolean exactRecord, boolean exportContig) throws GenBankDocumentException {

        listener.setProgress(0.0);

        writer.println(recordWriter.getLocusLine());
        listener.setProgress(0.1);

        writer.println(recordWriter.getDefinitionLine());
        listener.setProgress(0.2);

        writer.println(recordWriter.getAccessionLine());
        listener.setProgress(0.3);

        writer.println(recordWriter.getVersionLine());
        listener.setProgress(0.4);

        writer.println(recordWriter.getKeywordsLine());
        listener.setProgress(0.5);

        writer.println(recordWriter.getSourceLine());
        listener.setProgress(0.6);

        String references = recordWriter.getReferencesLine();
        // Writers return null when they have no references or comment, and those sections are then
        // left out.
        if (references != null) {
            writer.println(references);
        }

        String comment = recordWriter.getCommentLine();
        if (comment != null) {
            writer.println(comment);
        }
        listener.setProgress(0.7);

        // exactRecord selects strict feature formatting.
        writer.println(recordWriter.getFeatureTable(exactRecord));
        listener.setProgress(0.8);

        // ORIGIN with the sequence and CONTIG are exclusive: the two tests are opposites, so a
        // record gets exactly one of them.
        if(!isContigRecord(exportContig, recordWriter)) {
            writer.println(recordWriter.getOriginLine());
            listener.setProgress(0.9);
            writer.println(recordWriter.getSequenceLines());
        }
        if(isContigRecord(exportContig, recordWriter)) {
            writer.println(recordWriter.getContigLine());
        }
        writer.println("//");
        // Flushing after each record pushes it to the file before the next record begins.
        writer.flush();
        listener.setProgress(1.0);
    }

    /**
     * A record is a contig record when it carries a contig summary, or when its circular flag is
     * set and contigs were requested. PluginDocumentRecord returns false for both, so its
     * getContigLine is never reached from writeRecord.
     */
    private static boolean isContigRecord(boolean exportContig, AbstractFlatRecordWriter recordWriter) {
        return recordWriter.hasContig() || (recordWriter.isCircular() && exportContig);
    }
}
