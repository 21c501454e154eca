/*
 * Collects the files of a multi-file import and turns the sequences imported from them into a list
 * through the SequenceListBuilder base. importFiles records the source file and file list and
 * derives a default list name, then importSequences runs the base list creation and clears the
 * recorded files once a result comes back. Progress is split across two listeners:
 * createProgressListener scales per-file import progress into the first share of the bar, the
 * listener made in importSequences fills the rest, and the split is fixed at 0.9 once saveList has
 * run.
 */
package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.fileimportexport.builder.SequenceListBuilder;
import com.nordedex.fileimportexport.ImportNotes;
import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Builds a sequence list from the sequences imported from one or more files.
 */
public class MultiFileSequenceListBuilder extends SequenceListBuilder {
    /**
     * Accumulates across importFiles calls and feeds the imported-files note; emptied only after
     * importSequences gets a non-null result.
     */
    private List<File> files = new ArrayList<File>();
    /**
     * Set by saveList; once true, getProgressShare returns a fixed 0.9 instead of the importer's
     * own estimate.
     */
    private boolean resultsSaving = false;
    private File sourceFile;
    private String listName;
    private int fileCount;

    public MultiFileSequenceListBuilder(CreateSequenceListAction action, int fileCount) {
        super(action);
        this.fileCount = fileCount;
    }

    protected DocumentNote createNote() {
        DocumentNote note = ImportNotes.createImportedFilesNote(null, files);
        return note;
    }

    public void importFiles(File file, List<File> files) {
        this.sourceFile = file;
        this.files.addAll(files);
        String name = baseName(file);
        prepareForImport();
        // Runs after prepareForImport because setListName reads getDocumentCount to decide whether
        // to keep the name.
        setListName(name);
    }


    public void setListName(String listName) {
        // When documents already exist the name is cleared, so the base builder receives a null
        // name instead of this file-derived one.
        if(getDocumentCount() > 0) {
            this.listName = null;
        } else {
            this.listName = listName;
        }
    }

    protected String createPrompt(int min) {
        boolean manySequences = min >= 500;
        String name;
        if(fileCount == 1){ 
            name = sourceFile.getName();
        } else{
            name = " these "+fileCount+" files";
        }
        String question = "<b>How do you want to store the sequences from " + name + " in " + AppBuild.getProductName() + "?</b><br><br>";
        if (manySequences) {
            question += "<b>" + (fileCount == 1 ? "This file" : sourceFile.getName()) + " contains a large number of sequences so creating a list is highly recommended</b>. " +
                    "Large numbers of separately stored sequences may cause Geneious to run slowly and use more memory." +
                    "<br><br>";
        }else{
            question += "Storing the sequences in a list is recommended when there are a large number or when you plan to work with the sequences as a group." +
                    "<br><br>";
        }

        return question;
    }

    /**
     * Strips a case-insensitive .gz suffix, then everything from the last dot: "reads.fasta.gz"
     * gives "reads.fasta" then "reads", "README" stays as is, and ".hidden" becomes an empty
     * string.
     */
    private static String baseName(File file) {
        String fileName = file.getName();
        if (fileName.toLowerCase().endsWith(".gz")) {
            fileName = fileName.substring(0, fileName.length() - 3);
        }
        if (fileName.contains(".")) {
            fileName = fileName.substring(0, fileName.lastIndexOf("."));
        }
        return fileName;
    }

    /**
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentImportException
     *          if the general builder fails to save the documents, or a Canceled one if the user cancels
     */
    public List<AnnotatedPluginDocument> importSequences(boolean defaultIsList,
                                                         final DocumentFileImporter importer, DocumentCreationUtilities documentCreationUtilities, DocumentNote note, ProgressListener progressListener) throws DocumentImportException {
        try {
            // Wraps the caller's listener so list creation fills the part of the bar left after
            // the per-file imports.
            ProgressListener reportingListener = createMultiFileListener(importer, progressListener);
            List<AnnotatedPluginDocument> docs = super.createSequenceList(defaultIsList, importer.getFileTypeDescription() + " sequences from multiple files", documentCreationUtilities, note, reportingListener, listName);
            // With a null result the recorded files stay in the list used by createNote.
            if(docs != null) {
                files.clear();
            }
            return docs;
        } catch (DocumentOperationException.Canceled e) {
            throw new DocumentImportException.Canceled();
        } catch (DocumentOperationException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    private ProgressListener createMultiFileListener(final DocumentFileImporter importer, final ProgressListener progressListener) {
        return new DelegatingProgressListener(progressListener) {
            @Override
            protected void _setProgress(double fractionComplete) {
                // Maps list-creation progress onto the remaining range: with a share of 0.8,
                // fraction 0.5 reports 0.8 + 0.2 * 0.5 = 0.9.
                double proportionLeft = getProgressShare(importer);
                progressListener.setProgress(proportionLeft + (1.0 - proportionLeft) * fractionComplete);
            }
        };
    }

    /**
     * Running count for progress messages: 1 gives "Imported 1 sequence", larger counts are
     * formatted by StringUtilities.commaFormat, and 0 gives null.
     */
    final String getImportedMessage() {
        int numDocuments = getDocumentCount();
        if (numDocuments > 0) {
            if (numDocuments == 1) {
                return "Imported 1 sequence";
            } else {
                return "Imported " + StringUtilities.commaFormat(numDocuments) + " sequences";
            }
        }
        return null;
    }

    public ProgressListener createProgressListener(final DocumentFileImporter importer, final ProgressListener progressListener) {
        return new DelegatingProgressListener(progressListener) {
            @Override
            protected void _setProgress(double fractionComplete) {
                // Per-file import progress fills only the first share, e.g. an importer save
                // fraction of 0.2 makes fraction 1.0 report 0.8.
                progressListener.setProgress(fractionComplete * getProgressShare(importer));
            }

            @Override
            protected void _setMessage(String progressMessage) {
                String message = getImportedMessage();
                // With no documents counted yet, the importer's own message passes through
                // unchanged.
                if (message != null) {
                    progressMessage = message;
                }
                progressListener.setMessage(progressMessage);
            }
        };
    }

    private double getProgressShare(DocumentFileImporter importer) {
        double proportionLeft = resultsSaving ? 0.9 : 1 - importer.getFractionOfTimeToSaveResults();
        return proportionLeft;
    }

    @Override
    public boolean saveList(String listName) throws DocumentOperationException {
        // Set before delegating so progress reported during the save already uses the fixed share.
        resultsSaving = true;
        return super.saveList(listName);
    }

    /**
     * Forwards progress, indeterminate mode, messages and cancellation to one delegate; the
     * anonymous subclasses override only the hooks they remap.
     */
    class DelegatingProgressListener extends ProgressListener{
        private final ProgressListener delegate;

        protected DelegatingProgressListener(ProgressListener delegate) {
            this.delegate = delegate;
        }

        protected void _setProgress(double fractionComplete) {
            delegate.setProgress(fractionComplete);
        }

        protected void _setIndeterminateProgress() {
            delegate.setIndeterminateProgress();
        }

        protected void _setMessage(String message) {
            delegate.setMessage(message);
        }

        @Override
        public boolean isCanceled() {
            return delegate.isCanceled();
        }
    }
}
