/*
 * Turns a failure of an external program into an exception whose message combines a fixed phrase
 * for its error type with the caller's error text. The three values of ErrorType pick the phrase.
 * The command line is kept in a public field but is not part of the message.
 */
package com.nordedex.plugins.clustal;

public final class ExecutionFailedException extends Exception {
    public static enum ErrorType { ErrorInvokingProgram, ErrorWhileProgramWasRunning, ProgramReturnedAnError};

    public ExecutionFailedException(String programName, ErrorType errorType, String command, String errorText) {
         this.programName = programName;
         this.errorType = errorType;
         this.commandLine = command;

        String errorMessage;
        // A null errorType makes this switch throw NullPointerException. The default branch is
        // reached only if ErrorType gains a value not handled here.
        switch(errorType) {
            case ErrorInvokingProgram:
                 errorMessage = "Error invoking " + programName;
                 break;
            case ErrorWhileProgramWasRunning:
                 errorMessage = "Error while " + programName + " was running";
                 break;
            case ProgramReturnedAnError: errorMessage = programName + " returned an error"; break;
            default: throw new IllegalArgumentException("Error type " + errorType + " not recognised");
        }

        // For example, ProgramReturnedAnError with program name "ClustalW" and text "bad input"
        // gives "ClustalW returned an error: bad input".
        this.errorMessage = errorMessage + ": " + errorText;
    }

    public ErrorType getErrorType() {
        return this.errorType;
    }
    public String getProgramName() {
        return this.programName;
    }

    /**
     * Overrides Throwable.getMessage because no message is passed to the superclass constructor,
     * so this field is the only source of the text.
     */
    public String getMessage() {
        return this.errorMessage;
    }

    public final ErrorType errorType;
    public final String programName;
    public final String commandLine;
    public final String errorMessage;
}
