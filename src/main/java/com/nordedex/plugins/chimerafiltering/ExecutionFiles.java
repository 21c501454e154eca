package com.nordedex.plugins.chimerafiltering;

import java.io.File;

/**
 * The state of one chimera filtering run: the folder holding its files, how many query records were written, whether
 * chimeric reads are kept, and whether the user was already warned about internal trims.
 */
class ExecutionFiles {
    final File directory;
    private final boolean saveChimeras;
    private int queryCount;
    private boolean trimWarningShown;

    ExecutionFiles(boolean saveChimeras, File directory) {
        this.saveChimeras = saveChimeras;
        this.directory = directory;
    }

    boolean isSaveChimeras() {
        return saveChimeras;
    }

    int getQueryCount() {
        return queryCount;
    }

    void setQueryCount(int queryCount) {
        this.queryCount = queryCount;
    }

    boolean isTrimWarningShown() {
        return trimWarningShown;
    }

    void setTrimWarningShown(boolean trimWarningShown) {
        this.trimWarningShown = trimWarningShown;
    }
}
