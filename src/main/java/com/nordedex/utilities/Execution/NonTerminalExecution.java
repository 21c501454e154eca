package com.nordedex.utilities.Execution;

import jebl.util.ProgressListener;

/**
 * Creates an instance of Execution that does not create a new terminal.
 */
public class NonTerminalExecution extends Execution {

    /**
     * Create a new Execution object running in non-terminal mode
     * @param command The command to run. The first element of the string array represents
     * the actual executable and the remaining values are the parameters passed.
     *
     * @param progressListener A ProgressListener that can be used to cancel the execution
     * @param input An input string that will be piped into the input of the executed process
     * @param outputListener An OutputListener that can used to trap the output of the executed process
     */
    public NonTerminalExecution(String[] command, ProgressListener progressListener,OutputListener outputListener, String input) {
        super(progressListener, input, outputListener);
        setCommand(command);
    }
}
