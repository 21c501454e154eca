package com.nordedex.utilities;

import com.nordedex.geneious.privateApi.ExecutionForOperation;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.utilities.Logs;

import java.util.List;

/**
 * Formatting and logging of the command lines of outside programs.
 */
public final class u {

    private u() {
    }

    /**
     * @return the command line as one would type it: arguments separated by spaces, those holding spaces or
     * quotes put in double quotes
     */
    public static String a(List<String> commandLine) {
        StringBuilder result = new StringBuilder();
        for (String argument : commandLine) {
            if (result.length() > 0) {
                result.append(' ');
            }
            if (argument.isEmpty() || argument.matches(".*[\\s\"'].*")) {
                result.append('"').append(argument.replace("\"", "\\\"")).append('"');
            } else {
                result.append(argument);
            }
        }
        return result.toString();
    }

    /**
     * Records in the log that a program was run to make a document: its command line and its output.
     *
     * @param output the document made from the run; may be null
     */
    public static void a(String programName, List<String> commandLine, AnnotatedPluginDocument output,
                         ExecutionForOperation.OutputListenerThatNotifiesProgressListener programOutput) {
        Logs.info(programName + " ran" + (output == null ? "" : " to make " + output.getName()) + ": " + a(commandLine));
        if (programOutput != null) {
            Logs.fine(programName + " output:\n" + programOutput.getStandardError() + programOutput.getStandardOut());
        }
    }
}
