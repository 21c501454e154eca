/*
 * Reads the input file through an AnnotationFileImporter and hands the nucleotide sequences it
 * yields to a Callback. Nothing happens when the ReferenceCollector holds no references. run picks
 * one of two handlers: when canImportDirectly is true, an anonymous handler gathers every sequence
 * into one list and delivers it in a single call after importing ends; otherwise
 * PendingNamesCollector forwards each sequence as soon as it is converted. Both handlers start a
 * pending-name list from the collector's reference names, strike names off as documents arrive or
 * are removed, and expose what remains through getPendingNames. Every callback call made here
 * passes allDone as false.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.fileimportexport.annotationimporter.AnnotationFileImporter;
import com.nordedex.fileimportexport.annotationimporter.ImportedDocumentHandler;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Imports the reference sequences from a file and passes them to a {@link Callback}.
 */
public class AlignmentImportTask {

    private final AnnotationFileImporter importer;
    /**
     * Supplies the reference names that seed each pending-name list and decides which import mode
     * run uses.
     */
    private ReferenceCollector records;
    private final File inputFile;
    private final Callback callback;
    private final ProgressListener progress;
    private final List<File> extraFiles;

    AlignmentImportTask(AnnotationFileImporter importer, ReferenceCollector records, File inputFile, Callback callback, ProgressListener importProgress, List<File> extraFiles) {
        this.importer = importer;
        this.records = records;
        this.inputFile = inputFile;
        this.callback = callback;
        this.progress = importProgress;
        this.extraFiles = extraFiles;
    }

    void run() throws DocumentImportException, IOException {
        // With no references there are no names to wait for, so the importer is not invoked at
        // all.
        if(records.getReferences().isEmpty()) {
            return;
        }

        if(records.canImportDirectly()) {
            final List<SequenceDocument> sequences = new ArrayList<SequenceDocument>();
            // Copied into a mutable list because names are removed from it as documents are seen;
            // the collector's own key set is left untouched.
            final ArrayList<String> pendingNames = new ArrayList<String>(records.getReferences().keySet());
            importWith(new ImportedDocumentHandler() {
                @Override
                protected void processDocument(AnnotatedPluginDocument document, boolean addToNode, boolean finishedAll) throws DocumentImportException {
                    try {
                        // Each imported document is converted to nucleotide sequences and
                        // buffered; nothing reaches the callback until importFiles returns.
                        sequences.addAll(SequenceUtilities.getSequences(new AnnotatedPluginDocument[] {document}, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY));
                    } catch (DocumentOperationException e) {
                        throw new DocumentImportException(e.getMessage(), e);
                    }
                }

                @Override
                public List<String> getPendingNames() {
                    return pendingNames;
                }

                @Override
                protected void onStart() {
                    // Names of sequences already buffered are dropped here, so they no longer
                    // appear in getPendingNames.
                    for (SequenceDocument document : sequences) {
                        pendingNames.remove(document.getName());
                    }
                }

                @Override
                public void removeDocument(String requestId, AnnotatedPluginDocument toRemove) throws DocumentImportException {
                    pendingNames.remove(toRemove.getName());
                }
            });
            // An import that produced no sequences skips the callback entirely rather than sending
            // an empty list.
            if(!sequences.isEmpty()) {
                callback.accept(sequences, false);
            }
        }else{
            // In this mode sequences are streamed one at a time instead of being buffered.
            importWith(new PendingNamesCollector());
        }

    }


    private void importWith(ImportedDocumentHandler annotationImporter) throws IOException, DocumentImportException {
        // The single input file is passed with extraFiles; the handler receives the resulting
        // documents and the shared progress listener tracks the work.
        importer.importFiles(Collections.singletonList(inputFile), extraFiles, annotationImporter, progress);
    }

    /**
     * The callback that will consume the sequences once they are read.
     */
    public interface Callback {
        /**
         * Accepts a batch of sequences to import.
         *
         * @param sequences the sequences to import
         */
        void accept(List<SequenceDocument> sequences, boolean allDone) throws DocumentImportException, IOException;
    }

    /**
     * Streaming handler: every converted sequence is sent to the callback as its own one-element
     * list, and its name is struck from the pending list first.
     */
    private class PendingNamesCollector extends ImportedDocumentHandler {
        private final List<String> pendingNames = new ArrayList<String>(records.getReferences().keySet());

        @Override
        protected void processDocument(AnnotatedPluginDocument document, boolean addToNode, boolean finishedAll) throws DocumentImportException {
            try {
                List<? extends SequenceDocument> sequence = SequenceUtilities.getSequences(new AnnotatedPluginDocument[]{document}, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
                for(SequenceDocument sequenceDocument : sequence) {
                    pendingNames.remove(sequenceDocument.getName());
                    // The list is wrapped in a new ArrayList so the callback receives a modifiable
                    // list rather than the fixed singleton. An IOException from the callback is
                    // rethrown as a DocumentImportException that keeps the cause.
                    callback.accept(new ArrayList<SequenceDocument>(Collections.singletonList(sequenceDocument)), false);
                }
            } catch (IOException e) {
                throw new DocumentImportException(e.getMessage(), e);
            } catch (DocumentOperationException e) {
                throw new DocumentImportException(e.getMessage(), e);
            }

        }

        @Override
        public void removeDocument(String requestId, AnnotatedPluginDocument pendingDocument) throws DocumentImportException {
            pendingNames.remove(pendingDocument.getName());
        }

        @Override
        public List<String> getPendingNames() {
            return pendingNames;
        }

        @Override
        protected void onStart() {
        }
    }

}
