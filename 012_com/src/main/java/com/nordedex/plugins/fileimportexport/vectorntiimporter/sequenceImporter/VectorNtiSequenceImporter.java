/*
 * Imports Vector NTI GenBank-style sequence files in two passes over the same file. readSequences
 * parses the file with GenBankFileReader and collects the sequence documents. importDocuments then
 * opens the file again through one NotesReader. For each sequence in turn, a SequenceNotesImporter
 * adds notes and annotations before the result goes to the caller's callback. Progress is split
 * evenly between the two passes.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.sequenceImporter;

import com.nordedex.fileimportexport.FormatDetector;
import com.nordedex.fileimportexport.NotesReader;
import com.nordedex.fileimportexport.Utilities;
import com.nordedex.fileimportexport.genbank.GenBankFileReader;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class VectorNtiSequenceImporter extends DocumentFileImporter {
    @Override
    public String[] getPermissibleExtensions() {
        return new String[] {".gb", ".gp", ".gbwithparts"};
    }

    @Override
    public String getFileTypeDescription() {
        return "Vector NTI sequence";
    }

    public String getUniqueId() {
        return "vntiGb";
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String s) {
        // Acceptance depends only on FormatDetector classifying the file as a Vector NTI sequence,
        // whatever its extension.
        return isVectorNtiFile(file) ? AutoDetectStatus.ACCEPT_FILE : AutoDetectStatus.REJECT_FILE;
    }

    private boolean isVectorNtiFile(File file) {
        return FormatDetector.detectFormat(file) == Utilities.GenBankLikeFormat.VECTOR_NTI_SEQUENCE;
    }

    @Override
    public void importDocuments(File file, final ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        // Two subtasks weighted 0.5 each are begun in turn: reading sequences first, then notes.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 0.5, 0.5);

        compositeProgressListener.beginSubtask("Importing sequence");
        List<SequenceDocument> documents = readSequences(file, compositeProgressListener);

        compositeProgressListener.beginSubtask("Importing notes and annotations");
        final FileReader notesFileReader = new FileReader(file);
        // The one NotesReader is shared by the SequenceNotesImporter of every document. Each
        // importer is also given that document's sequence length.
        NotesReader notesImporter = new NotesReader(notesFileReader);
        try {
            for(int i = 0, size = documents.size(); i < size; i++) {
                SequenceDocument document = documents.get(i);
                SequenceNotesImporter noteImporter = new SequenceNotesImporter(notesImporter, document.getSequenceLength());
                callback.addDocument(noteImporter.addNotes(document));
            }
        } finally {
            // Closed in finally so the file handle is released even when adding notes or the
            // callback throws.
            notesFileReader.close();
        }
    }

    private static List<SequenceDocument> readSequences(File file, ProgressListener progressListener) throws DocumentImportException {
        final List<PluginDocument> documents = new ArrayList<PluginDocument>();
        // Documents are gathered in this local callback instead of the caller's, so notes can be
        // added before anything reaches the caller. Both addDocument methods return null.
        GenBankFileReader.readFile(file, new ImportCallback() {
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                documents.add(document);
                return null;
            }

            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
                // An annotated document whose getDocumentOrNull gives null is skipped.
                PluginDocument pluginDocument = document.getDocumentOrNull();
                if(pluginDocument == null) {
                    return null;
                }
                return addDocument(pluginDocument);
            }
        }, progressListener, null, -1, true);

        // A file that yields no documents fails here rather than importing nothing.
        if(documents.isEmpty()) {
            throw new DocumentImportException("No document imported from file");
        }
        try {
            // Lists.transform returns a view, so each element is cast to SequenceDocument when it
            // is read from the list.
            return Lists.transform(documents, new Function<PluginDocument, SequenceDocument>() {
                public SequenceDocument apply(PluginDocument from) {
                    return (SequenceDocument) from;
                }
            });
        }
        catch(ClassCastException e) {
            if(documents.size() == 1) {
                throw new DocumentImportException("Document was not a sequence");
            }
            throw new DocumentImportException("Not all documents were sequences");
        }
    }
}
