package com.nordedex.fileimportexport.annotationimporter;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Finds the sequences that imported annotations refer to: first in the other files imported with
 * them, then, unless disabled, from a source the user chooses in {@link SourceOptions}.
 */
public class SequenceFinder {
    private final boolean disabled;
    private final SourceOptionsHandler sourceOptionsHandler;

    /**
     * @param disabled true to look only in the files imported with the annotations
     */
    public SequenceFinder(boolean disabled) {
        this(disabled, new SourceOptionsHandler(false) {
            @Override
            protected void setSourceOptions(ProgressListener progress, SourceOptions options) throws DocumentImportException.Canceled {
                options.confirmSelection(progress);
            }
        });
    }

    public SequenceFinder(boolean disabled, SourceOptionsHandler sourceOptionsHandler) {
        this.disabled = disabled;
        this.sourceOptionsHandler = sourceOptionsHandler;
    }

    /**
     * Finds the sequences the saver needs and gives them to it.
     *
     * @param filesToRead       the annotation files
     * @param filesForSequences other files that may contain the sequences
     */
    public void findSequences(List<File> filesToRead, List<File> filesForSequences, DocumentSaver saver, ProgressListener progressListener) throws IOException, DocumentImportException {
        ImportContext context = new ImportContext(saver.getSequenceNames());
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, 2);
        progress.beginSubtask();
        if (!filesForSequences.isEmpty()) {
            CompositeProgressListener fileProgress = new CompositeProgressListener(progress, filesForSequences.size());
            for (File file : filesForSequences) {
                fileProgress.beginSubtask();
                ImportUtilities.importDocuments(file, context.createImportCallback(false, false), ImportUtilities.ActionWhenInvalid.ReplaceInvalidBases, fileProgress);
            }
        }
        progress.beginSubtask();
        List<String> missing = context.getMissingNames();
        if (!disabled && !missing.isEmpty()) {
            SourceOptions options = new SourceOptions(filesToRead, missing, sourceOptionsHandler.isSelection());
            sourceOptionsHandler.setSourceOptions(progress, options);
            options.getSelectedOption().importSequences(context, progress);
        }
        saver.setSequences(context);
    }
}
