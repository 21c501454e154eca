package com.nordedex.fileimportexport.annotationimporter;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import jebl.util.ProgressListener;

/**
 * Decides where missing sequences for imported annotations come from, by setting up the source
 * options (usually by showing them to the user).
 */
public abstract class SourceOptionsHandler {
    private final boolean isSelection;

    /**
     * @param isSelection whether the annotations are being applied to selected documents rather
     *                    than to imported files
     */
    protected SourceOptionsHandler(boolean isSelection) {
        this.isSelection = isSelection;
    }

    public boolean isSelection() {
        return isSelection;
    }

    /**
     * Sets the source of the missing sequences on the options.
     *
     * @throws DocumentImportException.Canceled if the user cancels
     */
    protected abstract void setSourceOptions(ProgressListener progress, SourceOptions options) throws DocumentImportException.Canceled;
}
