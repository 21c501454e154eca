package com.nordedex.geneious.privateApi.emboss;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.Execution;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Runs one EMBOSS program: the executable chosen in the tool's options, else the one found on the
 * PATH (Debian package emboss).
 */
public class EmbossApplicationRunner {
    /** Names of the options that {@code com.nordedex.plugins.emboss.BaseEmbossOptions} adds for a custom executable. */
    private static final String CUSTOM_LOCATION_OPTION = "useCustomEmbossLocation";
    private static final String PATH_OPTION = "usersEmbossApplicationPath";

    private EmbossApplicationRunner() {
    }

    /**
     * Output of an EMBOSS program. The first line EMBOSS writes to stderr is the program's one-line
     * description; every other stderr line (warnings and errors) is passed to {@link #a(String)}.
     */
    public static abstract class OutputListener extends Execution.OutputListener {
        private boolean descriptionSeen;

        @Override
        public void stderrWritten(String line) {
            if (!descriptionSeen) {
                descriptionSeen = true;
                if (!line.startsWith("Error") && !line.startsWith("Warning") && !line.startsWith("Died")) {
                    return;
                }
            }
            a(line);
        }

        /**
         * Receives a warning or error line the program wrote. Does nothing unless overridden.
         */
        public void a(String line) {
        }
    }

    /**
     * @param pluginClass the plugin running the program (named in messages)
     * @param arguments   the program's arguments
     * @param input       text written to the program's standard input, or null
     * @param options     the tool's options, which may name a custom executable; may be null
     * @param auto        whether to add -auto, so that the program never prompts
     * @return the program's exit code
     * @throws DocumentOperationException if the program cannot be found or run; when the running
     *                                    thread is interrupted its cause is the InterruptedException
     */
    public static int execute(Class<?> pluginClass, String programName, List<String> arguments, String input, Options options,
                              Execution.OutputListener listener, ProgressListener progressListener, boolean auto) throws DocumentOperationException {
        List<String> command = new ArrayList<String>();
        command.add(findExecutable(programName, options));
        command.addAll(arguments);
        if (auto && !command.contains("-auto")) {
            command.add("-auto");
        }
        Execution execution = new Execution(command.toArray(new String[0]), progressListener, listener, input, false);
        try {
            return execution.execute();
        } catch (InterruptedException e) {
            throw new DocumentOperationException(programName + " was interrupted", e);
        } catch (IOException e) {
            throw new DocumentOperationException("Could not run " + programName + " for " + pluginClass.getSimpleName() + ": " + e.getMessage(), e);
        }
    }

    private static String findExecutable(String programName, Options options) throws DocumentOperationException {
        if (options != null && options.getOption(CUSTOM_LOCATION_OPTION) != null && Boolean.TRUE.equals(options.getValue(CUSTOM_LOCATION_OPTION))) {
            String path = options.getValueAsString(PATH_OPTION);
            if (path != null && new File(path).canExecute()) {
                return path;
            }
            throw new DocumentOperationException("The EMBOSS program chosen in the options cannot be run: " + path);
        }
        String pathVariable = System.getenv("PATH");
        if (pathVariable != null) {
            for (String folder : pathVariable.split(File.pathSeparator)) {
                File candidate = new File(folder, programName);
                if (candidate.isFile() && candidate.canExecute()) {
                    return candidate.getAbsolutePath();
                }
            }
        }
        throw new DocumentOperationException("The EMBOSS program " + programName + " was not found. Install EMBOSS (Debian package emboss) or choose the program in the options.");
    }
}
