package com.nordedex.utilities.Execution;

import java.io.File;

import jebl.util.ProgressListener;

/**
 * The WindowsPseudoTerminalExecution class is used to run a process in a pseudo terminal on Windows OS,
 * by launching it through resources/RTConsole.exe.
 */
public class WindowsPseudoTerminalExecution extends Execution {

    /**
     * Create a new Execution object running in pseudo terminal mode
     * @param command The command to run. The first element of the string array represents
     * the actual executable and the remaining values are the parameters passed.
     * @param progressListener A ProgressListener that can be used to cancel the execution
     * @param input An input string that will be piped into the input of the executed process
     * @param outputListener An OutputListener that can used to trap the output of the executed process
     */
    public WindowsPseudoTerminalExecution(String[] command, ProgressListener progressListener,OutputListener outputListener, String input) {
        super(progressListener, input, outputListener);

        String[] fullCommand = new String[command.length+1];
        fullCommand[0] = "resources" + File.separator + "RTConsole.exe";
        System.arraycopy(command, 0, fullCommand, 1, command.length);

        setCommand(fullCommand);
    }
}
