/*
 * Wraps another import callback so that each document passing through gets an import note built
 * from the source file, with an empty list, before being forwarded to the delegate. Plain
 * PluginDocuments are first wrapped as annotated documents, so both overloads take the same path.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.fileimportexport.ImportNoteUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

import java.io.File;
import java.util.Collections;

public class NoteAddingCallback extends DocumentFileImporter.ImportCallback {
    private final DocumentFileImporter.ImportCallback delegate;
    private final File file;

    NoteAddingCallback(DocumentFileImporter.ImportCallback delegate, File file) {
        this.delegate = delegate;
        this.file = file;
    }

    @Override
    public AnnotatedPluginDocument addDocument(PluginDocument doc) {
        // Converting first and then calling the annotated overload means the note is added in one
        // place only.
        return addDocument(DocumentUtilities.createAnnotatedPluginDocument(doc));
    }

    @Override
    public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument annotatedPluginDocument) {
        ImportNoteUtilities.addNote(annotatedPluginDocument, ImportNoteUtilities.createImportNote(file, Collections.emptyList()));
        return delegate.addDocument(annotatedPluginDocument);
    }
}
