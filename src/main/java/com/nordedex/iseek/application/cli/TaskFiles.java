/*
 * Pairs a task's output file with an optional exception file; CliTaskHandler.createTaskFiles fills
 * both from a request.
 */
package com.nordedex.iseek.application.cli;

import java.io.File;

import javax.annotation.Nullable;

public class TaskFiles
{
    public final File outputFile;
    @Nullable
    public final File exceptionFile;

    public TaskFiles(File outputFile, @Nullable File exceptionFile)
    {
        this.outputFile = outputFile;
        this.exceptionFile = exceptionFile;
    }
}
