package com.nordedex.plugins.parentdescendantviewer.viewers.settings;

/**
 * What a parent or descendant viewer shows.
 */
public class ViewerSettings {
    private final boolean recursive;
    private final boolean showOperationRecords;

    /**
     * @param recursive            whether parents of parents (or descendants of descendants) are
     *                             shown too, rather than only the direct ones
     * @param showOperationRecords whether the operation records linking the documents are listed
     *                             as well
     */
    public ViewerSettings(boolean recursive, boolean showOperationRecords) {
        this.recursive = recursive;
        this.showOperationRecords = showOperationRecords;
    }

    public boolean isRecursive() {
        return recursive;
    }

    public boolean isShowOperationRecords() {
        return showOperationRecords;
    }
}
