/*
 * Builds the command line for one MUSCLE run from MuscleOptions, fixing it at construction.
 * MuscleAligner.runMuscle then reads the arguments, the working directory and a printable summary
 * of the user's extra arguments.
 */
package com.nordedex.plugins.muscle;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class MuscleCommand {
    private final String[] arguments;
    private final String optionsSummary;
    private final File workingDirectory;

    MuscleCommand(MuscleOptions options) throws DocumentOperationException, IOException {
        List<String> optionsArguments = options.getExtraArguments();

        arguments = buildArguments(options).toArray(new String[0]);
        // Only the extra arguments appear in the summary, and it reads "[defaults]" when there are
        // none; for example, extras "-maxiters" and "2" give "-maxiters 2".
        optionsSummary = optionsArguments.isEmpty() ? "[defaults]" : StringUtilities.join(" ", optionsArguments);
        workingDirectory = options.getWorkingDirectory();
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

    /**
     * Order is the executable first, then the fixed input, output, verbose and sequence-type
     * flags, with the user's extra arguments appended last.
     */
    private List<String> buildArguments(MuscleOptions options) throws DocumentOperationException, IOException {
        List<String> arguments = new ArrayList<String>();

        arguments.add(options.getExecutablePath());
        arguments.addAll(Arrays.asList(
                "-in", options.getInputFile().getAbsolutePath(),
                "-out", options.getOutputFile().getAbsolutePath(),
                "-verbose",
                "-seqtype", options.getSequenceTypeArgument()
        ));
        arguments.addAll(options.getExtraArguments());

        return arguments;
    }
}
