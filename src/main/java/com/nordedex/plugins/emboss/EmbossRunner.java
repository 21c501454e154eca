package com.nordedex.plugins.emboss;

import com.nordedex.geneious.privateApi.emboss.EmbossApplicationRunner;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.Execution;

import java.util.List;

import jebl.util.ProgressListener;

/**
 * Runs an EMBOSS tool of this plugin on one sequence given on its standard input.
 */
public class EmbossRunner {

    private EmbossRunner() {
    }

    /**
     * @param toolName  the EMBOSS program, e.g. "antigenic"
     * @param arguments its arguments; with "-filter" it reads the sequence from standard input and
     *                  writes its report to standard output
     * @param sequence  the sequence text written to the program's standard input
     * @param options   the tool's options ({@link BaseEmbossOptions}), which may name a custom executable
     * @param listener  receives the program's output
     * @return the program's exit code
     * @throws DocumentOperationException if the program cannot be found or run
     */
    public static int run(String toolName, List<String> arguments, String sequence, Options options,
                          Execution.OutputListener listener, ProgressListener progressListener) throws DocumentOperationException {
        return EmbossApplicationRunner.execute(EmbossToolsPlugin.class, toolName, arguments, sequence, options, listener, progressListener, true);
    }
}
