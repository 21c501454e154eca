package com.nordedex.iseek.plugin.fileimport;

/**
 * What to do with a file being imported, and with which importer. The action is one of 1 (import
 * this file), 2 (import this and the remaining files the same way), 3 (skip this file) or 4
 * (cancel the whole import).
 */
class ImportDecision {
    private final int action;
    private final int importerIndex;

    /**
     * @param importerIndex index of the importer to use, or {@link ImportController#NO_INDEX}
     */
    ImportDecision(int action, int importerIndex) {
        this.action = action;
        this.importerIndex = importerIndex;
    }

    int getAction() {
        return action;
    }

    int getImporterIndex() {
        return importerIndex;
    }
}
