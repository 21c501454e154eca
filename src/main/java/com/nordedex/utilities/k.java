package com.nordedex.utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for running command-line tools that have no native Windows build.
 */
public class k {

    /**
     * @param toolName         the tool's name
     * @param includeToolLinks whether the message is HTML for an options panel
     * @return a message saying the tool cannot run on Windows
     */
    public static String a(String toolName, boolean includeToolLinks) {
        String text = toolName + " is not available on Windows.";
        return includeToolLinks ? "<html>" + text + "</html>" : text;
    }

    /**
     * Wraps a command line so that it runs through the Windows command shell.
     *
     * @param arguments  the program followed by its arguments
     * @param redirect   whether standard output and error go to the given files
     * @param stdoutFile receives standard output when redirect is true
     * @param stderrFile receives standard error when redirect is true
     * @return the wrapped command line
     */
    public static List<String> a(List<String> arguments, boolean redirect, File stdoutFile, File stderrFile) {
        StringBuilder command = new StringBuilder(String.join(" ", arguments));
        if (redirect) {
            command.append(" > \"").append(stdoutFile.getAbsolutePath()).append("\" 2> \"").append(stderrFile.getAbsolutePath()).append('"');
        }
        List<String> wrapped = new ArrayList<String>();
        wrapped.add("cmd.exe");
        wrapped.add("/c");
        wrapped.add(command.toString());
        return wrapped;
    }
}
