/*
 * A source option that obtains missing sequences by importing files, either files preset with
 * setSelectedFiles or files the user picks in a chooser opened on the given directory. Each file
 * is imported through a OneDocumentStoringCallback wrapped around the context's own callback. That
 * wrapper rejects non-sequence documents, passes the rest on, and remembers whether exactly one
 * document arrived. When a file yields a single document, the document may be renamed to one of
 * the missing names and the rename recorded in the context. The import fails if no file yields any
 * document.
 */
package com.nordedex.fileimportexport.annotationimporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities;
import com.nordedex.utilities.FileChooserUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class FileSourceOptionValue extends SourceOptionValue {
    private final File directory;
    /**
     * Null until setSelectedFiles is called; while it is null, importSequences asks the user to
     * choose the files.
     */
    private File[] selectedFiles;
    /**
     * When true, a single sequence imported from a file takes the missing name that matches the
     * file's name.
     */
    private boolean nameFromFile;

    FileSourceOptionValue(File directory, String name) {
        // A non-null name means a single sequence is wanted, which selects the singular label and
        // a description naming that sequence.
        super("FROM_FILE", name != null ? "Get the sequence from a file"
                : "Get the sequences from a file or files",
                name != null ? "You can choose any file that Geneious can read as long as it contains a "
                + "sequence with the name '" + name + "'." : "You can choose any files that Geneious can read"
                + " as long as they contains sequences with the names we are looking for");
        this.directory = directory;
    }

    private static File[] selectFiles(File directory, Collection<String> names, String s, boolean multipleSequencesAllowed) throws DocumentImportException {
        String selectFilePrompt = buildSelectionPrompt(names, s);

        final FileChooserUtilities.Selection selector = FileChooserUtilities.showFileChooser(Collections.emptyList(),
                -1,
                multipleSequencesAllowed,
                true,
                FileChooserUtilities.FileSelectionType.FILES_ONLY,
                selectFilePrompt,
                "Import",
                directory.toString());

        // A null selection is treated as the user cancelling and ends the import with Canceled.
        if(selector == null) {
            throw new DocumentImportException.Canceled();
        }

        return selector.getFiles();
    }

    private static String buildSelectionPrompt(Collection<String> names, String s) {
        int numSequences = names.size();
        // With more than one name the prompt states the count; otherwise it names the single
        // sequence, so names must hold at least one entry.
        if (numSequences > 1) {
            return "Select file(s) containing " + numSequences + " " + s + "s";
        } else {
            return "Select file containing " + s + " "+names.iterator().next();
        }
    }

    @Override
    String importSequences(ImportContext importContext, ProgressListener progressListener) throws DocumentImportException, IOException {
        // Preset files skip the chooser; otherwise the user is prompted with the context's missing
        // names.
        File[] filesToImport = selectedFiles != null ? selectedFiles : selectFiles(directory, importContext.getMissingNames(), "sequences", true);
        int count = filesToImport.length;
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, count);
        boolean foundSequences = false;
        for (File file : filesToImport) {
            compositeProgressListener.beginSubtask();
            OneDocumentStoringCallback importCallback = importFile(nameFromFile, importContext, compositeProgressListener, file);
            // The flag accumulates across files, so a single file that yields a document is enough
            // for success.
            foundSequences |= importCallback.hasDocument();
        }
        if(!foundSequences) {
            throw new DocumentImportException("No documents were imported!");
        }
        // Describes the source for the success message, for example "file a.fasta" for one file or
        // "3 files" for three.
        return count == 1 ? "file " +filesToImport[0].getName() : ""+count+" files";
    }

    static OneDocumentStoringCallback importFile(boolean nameFromFile, ImportContext importContext, CompositeProgressListener progressListener, File file) throws IOException, DocumentImportException {
        // The context callback is created with both flags false, and the wrapper tracks which
        // documents pass through it.
        OneDocumentStoringCallback importCallback = new OneDocumentStoringCallback(importContext.createImportCallback(false, false));
        // A copy of the missing names is taken before the import runs, so renaming is matched
        // against the names that were missing at that point.
        List<String> names = new ArrayList<String>(importContext.getMissingNames());
        ImportUtilities.importDocuments(file, importCallback, ImportUtilities.ActionWhenInvalid.ReplaceInvalidBases, progressListener);
        AnnotatedPluginDocument newDocument = importCallback.getSingleDocument();
        // no single document to rename when the file held none or several
        if(newDocument == null) {
            return importCallback;
        }
        String originalName = newDocument.getName();
        // With nameFromFile set, a single sequence is renamed from the file name, and
        // findMatchingName throws if no missing name fits. A single sequence list skips that
        // branch. Otherwise a document whose name is not among the missing names is renamed only
        // when exactly one name is missing: a file holding "contig1" while only "geneA" is missing
        // becomes "geneA".
        if(nameFromFile && DocumentType.isSequence(newDocument)) {
            newDocument.setName(findMatchingName(names, file));
            importContext.recordRename(originalName, newDocument);
        } else if(!names.contains(originalName) && names.size() == 1) {
            newDocument.setName(names.get(0));
            importContext.recordRename(originalName, newDocument);
        }
        return importCallback;
    }

    /**
     * Tries the file name without its extension first, then compares the file name with each
     * missing name as rewritten by getLegalFileName using "_" as the replacement.
     */
    private static String findMatchingName(List<String> names, File file) {
        String fileName = FileUtilities.getFileNameWithoutExtension(file);
        if(names.contains(fileName)) {
            return fileName;
        }
        for (String name : names) {
            if(FileUtilities.getLegalFileName(name, "_").equals(fileName)) {
                return name;
            }
        }
        throw new IllegalArgumentException("No missing sequence name matches "+fileName);
    }

    /**
     * Wraps another callback, accepting and forwarding only sequence documents while remembering
     * the first document and whether more followed.
     */
    protected static class OneDocumentStoringCallback extends DocumentFileImporter.ImportCallback {
        private final DocumentFileImporter.ImportCallback delegate;

        OneDocumentStoringCallback(DocumentFileImporter.ImportCallback delegate) {
            this.delegate = delegate;
        }

        private boolean hasMultipleDocuments = false;
        private AnnotatedPluginDocument firstDocument = null;

        public AnnotatedPluginDocument addDocument(PluginDocument document) {
            addDocument(DocumentUtilities.createAnnotatedPluginDocument(document));
            return null;
        }

        public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
            // A non-sequence document aborts the import through an unchecked wrapper around a
            // DocumentImportException, because addDocument cannot throw the checked exception.
            if(!isSequenceSelection(Collections.singletonList(document))) {
                throw new RuntimeException(new DocumentImportException("You need to select a file containing one or more sequences.  You selected a file of the wrong type!"));
            }
            if(firstDocument == null) {
                firstDocument = document;
            } else {
                hasMultipleDocuments = true;
            }
            // Every accepted document reaches the delegate, including those after the first.
            delegate.addDocument(document);
            return null;
        }

        AnnotatedPluginDocument getSingleDocument() {
            // Returns null both when nothing arrived and when two or more documents did, so
            // callers rename only a file's sole document.
            return hasMultipleDocuments ? null : firstDocument;
        }

        boolean hasDocument() {
            return firstDocument != null;
        }
    }

    /**
     * Presetting the files also fixes how importFile names the sequences they contain.
     */
    void setSelectedFiles(File[] files, boolean nameFromFile) {
        this.selectedFiles = files;
        this.nameFromFile = nameFromFile;
    }
}
