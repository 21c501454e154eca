package com.nordedex.geneious.cli.jto;

import java.util.List;

/**
 * A command line batch file (JSON): tasks run one after another.
 */
public class CliTaskRequests {
    private boolean failBatchOnUncaughtException;
    private List<CliTaskRequest> requests;

    /**
     * @return true to stop the whole batch when a task fails, false to go on with the next task
     */
    public boolean getFailBatchOnUncaughtException() {
        return failBatchOnUncaughtException;
    }

    public List<CliTaskRequest> getRequests() {
        return requests;
    }
}
