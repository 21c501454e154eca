/*
 * Extracts every nucleotide and amino acid sequence from the selected sequence lists into separate
 * documents. It either hands them back through the operation callback or copies them into a
 * subfolder database. getOptions offers the subfolder choice only when the first document lives in
 * a writable database, and without options the callback path is used. performOperation counts the
 * sequences, asks for confirmation above 10000, then runs each list through extractSequences,
 * which wraps each sequence and passes it to the chosen DocumentSink; the sink's finish is called
 * once after all documents are added.
 */
package com.nordedex.plugins.groupSequences;

import com.nordedex.geneious.common.E;
import com.nordedex.geneious.common.L;
import com.nordedex.geneious.common.privateapi.p;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.util.ArrayList;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Splits up a sequence list, adding separate sequences documents to the sequence database
 *
 */
public class SplitSequenceListDocumentOperation extends DocumentOperation {
    @Override
    public GeneiousActionOptions getActionOptions() {
        // Listed in the Sequence main menu and in the popup menu, but not offered to workflows.
        return new GeneiousActionOptions("Extract Sequences from List...", "Extracts all of the sequences from a sequence list, creating separate sequence documents for each",
                IconUtilities.getIcons("extract16.png", "extract24.png", "extract32.png", "extract48.png", "extract64.png")).setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.453).setInPopupMenu(true).setAvailableToWorkflows(false);
    }

    @Override
    public String getHelp() {
        return "Select one or more sequence list documents to extract all sequences from them";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more sequence list documents, with Integer.MAX_VALUE as the only upper
        // bound.
        return new DocumentSelectionSignature[] {new DocumentSelectionSignature(SequenceListDocument.class, 1, Integer.MAX_VALUE)};
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        // Returning null gives no options, which performOperation reads as no subfolder; only the
        // first document's database is checked.
        if (!(documents[0].getDatabase() instanceof WritableDatabaseService)) {
            return null;
        }
        Options options = new Options(SplitSequenceListDocumentOperation.class);
        options.beginAlignHorizontally(null, false);
        Options.BooleanOption extractToSubfolder = options.addBooleanOption("extractToSubfolder", "Extract to a new subfolder called", false);
        Options.StringOption subfolderName = options.addStringOption("subfolderName", "", "Sequences");
        subfolderName.setFillHorizontalSpace(true);
        // The default folder name follows a single selected document, so list "Reads" gives "Reads
        // Sequences"; several documents share the plain name "Sequences".
        if(documents.length == 1) {
            subfolderName.setValue(documents[0].getName() + " Sequences");
        }
        else {
            subfolderName.setValue("Sequences");
        }
        // The name field is registered as a dependent of the checkbox, and both sit on one row
        // between the begin and end align calls.
        extractToSubfolder.addDependent(subfolderName, true);
        options.endAlignHorizontally();
        return options;
    }

    private static class CallbackDocumentSink implements DocumentSink {
        private OperationCallback callback;

        CallbackDocumentSink(OperationCallback callback) {
            this.callback = callback;
        }

        @Override
        public void addDocument(AnnotatedPluginDocument document, ProgressListener progress) throws DocumentOperationException {
            // Hands each document to the callback with false as its second argument; finish has
            // nothing left to do.
            callback.addDocument(document, false, progress);
        }

        @Override
        public void finish() { }
    }

    private static class SubfolderDocumentSink implements DocumentSink {
        private final WritableDatabaseService database;
        private final List<URN> copiedUrns = new ArrayList<URN>();

        SubfolderDocumentSink(AnnotatedPluginDocument document, Options options) {
            // The target database is whatever E.a returns for the first document and the subfolder
            // name, so all lists extract into that one database.
            this.database = E.a(document, (String)options.getValue("subfolderName"));
        }

        @Override
        public void addDocument(AnnotatedPluginDocument document, ProgressListener progress) throws DocumentOperationException {
            try {
                // Stores a copy and remembers its URN; a database failure aborts the run with a
                // DocumentOperationException, and copies made before it are left in place.
                AnnotatedPluginDocument sequenceDocument = database.addDocumentCopy(document, progress);
                copiedUrns.add(sequenceDocument.getURN());
            } catch (DatabaseServiceException e) {
                throw new DocumentOperationException("Failed to extract sequences.", e);
            }
        }

        @Override
        public void finish() {
            // Selects all copies made so far, so it must run after the last addDocument.
            DocumentUtilities.selectDocuments(copiedUrns);
        }
    }

    @Override
    public void performOperation(AnnotatedPluginDocument[] documents, ProgressListener progress, Options options, SequenceSelection selection, OperationCallback callback) throws DocumentOperationException {
        // Null options, as returned for a non-writable database, count as no subfolder.
        boolean extractToSubfolder = options == null ? false : (Boolean)options.getValue("extractToSubfolder");
        DocumentSink documentSink = extractToSubfolder ? new SubfolderDocumentSink(documents[0], options) : new CallbackDocumentSink(callback);
        // Counts both alphabets across all lists up front, so the warning and the progress total
        // cover the whole run.
        int numSequences = 0;
        for (AnnotatedPluginDocument doc : documents) {
            SequenceListDocument sld = (SequenceListDocument)doc.getDocument();
            numSequences += sld.getNucleotideSequences().size();
            numSequences += sld.getAminoAcidSequences().size();
        }

        // Above 10000 sequences the user must confirm; declining throws Canceled before any
        // document is created.
        if(numSequences > 10000 && !Dialogs.showYesNoDialog("<p><B>Extracting this many sequences to stand-alone sequences is likely to cause performance " +
                "problems.</b></p><p>Ideally you should be able to do what you want without extracting them to stand-alone " +
                "sequences. If you can't, " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON + " and let us know what functionality you require.</p><p>" +
                "Do you want to continue?</p>", "Extracting Many Sequences", null, Dialogs.DialogIcon.WARNING)) {
            throw new DocumentOperationException.Canceled();
        }

        // One subtask per sequence, doubled when copying into a subfolder, so 300 sequences give
        // 600 subtasks there and 300 otherwise.
        CompositeProgressListener allProgress = new CompositeProgressListener(progress, numSequences * (extractToSubfolder ? 2 : 1));
        for (AnnotatedPluginDocument doc : documents) {
            SequenceListDocument sld = (SequenceListDocument)doc.getDocument();
            // Each list's nucleotide sequences go first, then its amino acid sequences.
            extractSequences(doc, sld.getNucleotideSequences(), documentSink, allProgress);
            extractSequences(doc, sld.getAminoAcidSequences(), documentSink, allProgress);
        }

        // Only reached when every sequence was added; a cancel or failure skips it, and subfolder
        // copies are then not selected.
        documentSink.finish();
    }

    private interface DocumentSink {
        void addDocument(AnnotatedPluginDocument document, ProgressListener progress) throws DocumentOperationException;
        void finish();
    }

    /**
     * Shares one composite listener across all lists, starting a subtask per sequence and checking
     * for cancel before any work on that sequence.
     */
    private static void extractSequences(AnnotatedPluginDocument doc, List<? extends SequenceDocument> sequences, DocumentSink documentSink, CompositeProgressListener progress) throws DocumentOperationException {
        for (SequenceDocument s : sequences) {
            progress.beginSubtask();
            if(progress.isCanceled()) throw new DocumentOperationException.Canceled();
            // Sequences for which p.a is false are replaced by the result of L.a before being
            // wrapped into a new document.
            if (!p.a(s)) {
                s = L.a(s);
            }
            AnnotatedPluginDocument annotatedDoc = DocumentUtilities.createAnnotatedPluginDocument(s);
            // L.a receives the source list document and the new wrapper before the wrapper reaches
            // the sink.
            L.a(doc, annotatedDoc);
            documentSink.addDocument(annotatedDoc, progress);
        }
    }
}
