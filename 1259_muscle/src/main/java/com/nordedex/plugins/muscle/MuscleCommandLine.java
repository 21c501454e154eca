/*
 * Turns MuscleOptions into the argument array for the MUSCLE process, a readable summary of the
 * user-chosen flags, and the working directory, all fixed once at construction.
 */
package com.nordedex.plugins.muscle;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class MuscleCommandLine {
    private final String[] arguments;
    private final String optionsSummary;
    private final File workingDirectory;

    MuscleCommandLine(MuscleOptions options) throws DocumentOperationException, IOException {
        List<String> commandLineOptions = options.buildCommandLine();

        arguments = buildArguments(options).toArray(new String[0]);
        // The summary covers only the option-specific flags, not the fixed input, output and
        // sequence-type arguments; for example ["-maxiters", "2"] gives "-maxiters 2", and an
        // empty list gives "[defaults]".
        optionsSummary = commandLineOptions.isEmpty() ? "[defaults]" : StringUtilities.join(" ", commandLineOptions);
        workingDirectory = options.getTempDir();
    }

    String[] getArguments() {
        return arguments;
    }

    String getOptionsSummary() {
        return optionsSummary;
    }

    File getWorkingDirectory() {
        return workingDirectory;
    }

    private List<String> buildArguments(MuscleOptions options) throws DocumentOperationException, IOException {
        List<String> arguments = new ArrayList<String>();

        // The executable comes first, followed by input and output given as absolute paths so they
        // resolve regardless of the working directory set at execution, then -verbose and the
        // sequence type, with option-specific flags last.
        arguments.add(options.getExecutablePath());
        arguments.addAll(Arrays.asList(
                "-in", options.getInputFile().getAbsolutePath(),
                "-out", options.getOutputFile().getAbsolutePath(),
                "-verbose",
                "-seqtype", options.getAlphabetName()));

        arguments.addAll(options.buildCommandLine());
        return arguments;
    }
}
