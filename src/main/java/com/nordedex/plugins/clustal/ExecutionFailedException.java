/*
 * Describes a failed run of an external program by kind, program name and command line. It builds
 * a display message from a heading chosen by kind, followed by a brief detail.
 */
package com.nordedex.plugins.clustal;

final class ExecutionFailedException extends Exception {
    protected final String programName;
    protected final ErrorType errorType;
    protected final String commandLine;
    protected final String errorMessage;

    enum ErrorType {
        ErrorInvokingProgram, ErrorWhileProgramWasRunning, ProgramReturnedAnError
    }

    ExecutionFailedException(String programName, ErrorType errorType, String commandLine, String errorBreif) {
        this.programName = programName;
        this.errorType = errorType;
        this.commandLine = commandLine;

        String heading;
        switch(errorType) {
            case ErrorInvokingProgram:
                heading = "Error invoking " + programName;
                break;
            case ErrorWhileProgramWasRunning:
                heading = "Error while " + programName + " was running";
                break;
            case ProgramReturnedAnError:
                heading = programName + " returned an error";
                break;
            default:
                // Reached only for an enum value not listed above; a null errorType fails earlier,
                // with a NullPointerException from the switch.
                throw new IllegalArgumentException("Error type " + errorType + " not recognised");
        }

        // For example, ProgramReturnedAnError for ClustalW with "exit code 3" gives "ClustalW
        // returned an error: exit code 3".
        errorMessage = heading + ": " + errorBreif;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    public String getCommandLine() {
        return commandLine;
    }

    public String getProgramName() {
        return programName;
    }

    /**
     * @return a human-readable error message that is ready to display to the user
     */
    @Override
    public String getMessage() {
        // Returns the message built in the constructor, since no message is passed to the
        // superclass.
        return errorMessage;
    }
}
