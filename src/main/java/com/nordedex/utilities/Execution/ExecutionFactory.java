package com.nordedex.utilities.Execution;

import com.nordedex.utilities.Utils;

import jebl.util.ProgressListener;

/**
 * A Factory class for returning the best implementation of Execution for the runtime environment
 */
public class ExecutionFactory {

    /**
     * Creates and returns an instance of Execution suited to the platform
     * @param command the command to be run
     * @param progressListener The ProgressListener that can be used to cancel progress
     * @param outputListener OutputListener that can be used to capture the output of the command
     * @param input An input string that will be piped into the input of the executed process
     * @param createConsole whether to attempt to run the command in a new terminal window
     * @return an instance of Execution
     *
     */
    public static Execution create(String[] command, ProgressListener progressListener, Execution.OutputListener outputListener,  String input, boolean createConsole){

        String osVersion = System.getProperty("os.version");

        if (createConsole && Utils.getPlatform().equals(Utils.Platform.Windows) && !osVersion.equals("5.0")) {
            //no console support when os.version is 5.0
            if(outputListener != null) {
                outputListener.onTerminalMode(true);
            }
            return new WindowsPseudoTerminalExecution(command,progressListener, outputListener, input);
        } else {
            if(outputListener != null) {
                outputListener.onTerminalMode(false);
            }
            return new NonTerminalExecution(command,progressListener, outputListener, input);
        }
    }

    /**
     * Creates and returns an instance of Execution suited to the platform
     * @param command the command to be run
     * @param progressListener The ProgressListener that can be used to cancel progress
     * @param outputListener OutputListener that can be used to capture the output of the command
     * @param createConsole whether to attempt to run the command in a new terminal window
     * @return an instance of Execution
     */
    public static Execution create(String[] command, ProgressListener progressListener, Execution.OutputListener outputListener, boolean createConsole) {
        return create(command, progressListener, outputListener, null, createConsole);
    }
}
