/*
 * Builds the argument array that launches MUSCLE and a short description of the user-chosen
 * arguments. The constructor computes both once from the options and the two file paths, and the
 * getters just return them.
 */
package com.nordedex.plugins.muscle;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class MuscleCommandLine {

    private final String[] commandLine;
    private final String argumentsDescription;

    MuscleCommandLine(MuscleOptions options, File inputFile, File outputFile) throws DocumentOperationException {
        List<String> arguments = options.getArguments();
        List<String> fullCommandLine = buildArguments(options, inputFile, outputFile);

        commandLine = fullCommandLine.toArray(new String[fullCommandLine.size()]);

        // Only the user arguments are described, not the paths, e.g. ["-maxiters", "2"] gives
        // "-maxiters 2" and an empty list gives "[defaults]".
        argumentsDescription = arguments.isEmpty() ? "[defaults]" : StringUtilities.join(" ", arguments);
    }

    String[] getCommandLine() {
        return commandLine;
    }

    String getArgumentsDescription() {
        return argumentsDescription;
    }

    private List<String> buildArguments(MuscleOptions options, File inputFile, File outputFile) throws DocumentOperationException {
        List<String> arguments = new ArrayList<String>();

        arguments.add(options.getExecutableLocation());

        // Fixed order: executable, -in with the input path, -out with the output path, -verbose,
        // then any user arguments.
        arguments.addAll(Arrays.asList("-in", inputFile.getAbsolutePath(), "-out", outputFile.getAbsolutePath(), "-verbose"));

        arguments.addAll(options.getArguments());

        return arguments;
    }
}
