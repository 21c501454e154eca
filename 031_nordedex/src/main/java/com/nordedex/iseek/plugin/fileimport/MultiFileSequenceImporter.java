/*
 * Extends the sequence list builder to combine sequences from several files into one list and to
 * split one progress bar across two passes. addFiles records the files and a default list name.
 * While the importer reads, the listener from createImportListener fills the first share of the
 * bar, and importSequences then builds the list on the remaining share. The first share is half
 * the bar until addSequenceNameOnFirstPass runs, and nine tenths after that.
 */
package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.fileimportexport.ImportNotes;
import com.nordedex.fileimportexport.builder.SequenceListBuilder;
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

public class MultiFileSequenceImporter extends SequenceListBuilder {
    private List<File> files = new ArrayList<File>();
    private boolean firstPassDone = false;
    private String sequenceName;

    public MultiFileSequenceImporter(CreateSequenceListAction action) {
        super(action);
    }

    /**
     * Assumes addFiles has added at least one file; on an empty list get(0) throws.
     */
    protected DocumentNote createNote() {
        return ImportNotes.createImportedFilesNote(files.get(0), files);
    }

    /**
     * Only the listed files are kept; the single file only supplies the base name used as the list
     * name.
     */
    public void addFiles(File file, List<File> files) {
        this.files.addAll(files);
        String name = getBaseName(file);
        getImportedSequenceCount();
        setSequenceName(name);
    }

    /**
     * The name applies only while nothing has been imported yet; after that it is cleared to null.
     */
    public void setSequenceName(String destination) {
        if(getImportedSequenceCount() > 0) {
            sequenceName = null;
        }
        else {
            sequenceName = destination;
        }
    }

    /**
     * Drops a .gz suffix in any letter case, then the last extension: reads.fasta.gz becomes
     * reads, a.b.c becomes a.b, and a name with no dot stays as is.
     */
    private static String getBaseName(File file) {
        String name = file.getName();
        if (name.toLowerCase().endsWith(".gz")) {
            name = name.substring(0, name.length() - 3);
        }
        if (name.contains(".")) {
            name = name.substring(0, name.lastIndexOf("."));
        }
        return name;
    }


    /**
     * Builds the list with progress offset past the first pass, described as the importer's file
     * type followed by "sequences from multiple files". A non-null result clears the file list so
     * the next batch starts empty. Builder cancellation becomes an import cancellation, and other
     * builder errors are rewrapped.
     */
    public List<AnnotatedPluginDocument> importSequences(boolean showMessage, DocumentFileImporter importer, DocumentCreator documentCreator, DocumentNote note, ProgressListener progressListener) throws DocumentImportException {
        List<AnnotatedPluginDocument> docs = null;
        try {
            progressListener = createOffsetListener(progressListener);
            String what;
            if (importer == null) {
                what = "";
            }
            else {
                what = importer.getFileTypeDescription() + " ";
            }
            what += "sequences from multiple files";
            docs = super.createSequenceList(showMessage, what, documentCreator, note, progressListener, sequenceName);
            if (docs != null) {
                files.clear();
            }
            return docs;
        } catch (DocumentOperationException.Canceled ignored) {
            throw new DocumentImportException.Canceled();
        } catch (DocumentOperationException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    // Maps progress onto the part of the bar left over after the first pass
    private ProgressListener createOffsetListener(final ProgressListener progressListener) {
        return new DelegatingProgressListener(progressListener) {
            @Override
            protected void _setProgress(double fractionComplete) {
                // With the first share at 0.9, a builder fraction of 0.5 reports 0.9 + 0.1 × 0.5 =
                // 0.95.
                double initialProgress = getFirstPassFraction();
                progressListener.setProgress(initialProgress + (1 - initialProgress) * fractionComplete);

            }
        };
    }

    /**
     * Null when nothing has been imported, so the importer's own message is kept.
     */
    final String describeImported() {
        int count = getImportedSequenceCount();
        if (count > 0) {
            if (count == 1) {
                return "Imported 1 sequence";
            }
            else {
                return "Imported " + StringUtilities.commaFormat(count) + " sequences";
            }
        }
        return null;
    }

    /**
     * Scales importer progress into the first share, so 0.5 becomes 0.45 once the first pass has
     * run, and replaces messages with the imported count when there is one.
     */
    public ProgressListener createImportListener(final ProgressListener progressListener) {
        return new DelegatingProgressListener(progressListener) {
            @Override
            protected void _setProgress(double fractionComplete) {
                double firstPass = getFirstPassFraction();
                progressListener.setProgress(firstPass * fractionComplete);
            }

            @Override
            protected void _setMessage(String message) {
                String count = describeImported();
                if (count != null) {
                    message = count;
                }
                progressListener.setMessage(message);
            }
        };
    }

    /**
     * Forwards progress, messages and cancellation to the wrapped listener; subclasses override
     * only the parts they remap.
     */
    class DelegatingProgressListener extends ProgressListener {
        private final ProgressListener listener;

        protected DelegatingProgressListener(ProgressListener listener) {
            this.listener = listener;
        }

        protected void _setProgress(double fractionComplete) {
            listener.setProgress(fractionComplete);
        }

        protected void _setIndeterminateProgress() {
            listener.setIndeterminateProgress();
        }

        protected void _setMessage(String message) {
            listener.setMessage(message);
        }

        @Override
        public boolean isCanceled() {
            return listener.isCanceled();
        }
    }

    // Share of the progress bar given to the first pass
    final double getFirstPassFraction() {
        // Read on each progress update, so the split changes as soon as the first pass starts.
        return firstPassDone ? 0.9 : 0.5;
    }

    @Override
    public boolean addSequenceNameOnFirstPass(String name) throws DocumentOperationException {
        // Once set this stays true, moving the split from 0.5 to 0.9.
        firstPassDone = true;
        return super.addSequenceNameOnFirstPass(name);
    }
}
