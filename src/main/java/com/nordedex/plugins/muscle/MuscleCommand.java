/*
 * Captures one MUSCLE run from a MuscleOptions. The argument array starts with the executable
 * path, followed by the tool arguments. The command-line string holds only those arguments, joined
 * by spaces. The working directory is the options' temp directory; the arguments name the input
 * and output files without a path, so the process must run there.
 */
package com.nordedex.plugins.muscle;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Command for running MUSCLE
  */
class MuscleCommand {
    private final String[] arguments;
    private final String commandLine;
    private final File directory;
        
    MuscleCommand(MuscleOptions options) throws IOException, DocumentOperationException {
        // getCommandLineArguments is called twice, here and for commandLine. Both calls reuse the
        // options' cached files, so the two lists name the same files.
        List<String> args = buildArguments(options);
        arguments = args.toArray(new String[0]);
        commandLine = StringUtilities.join(" ", options.getCommandLineArguments());
        directory = options.getTempDirectory();
    }
    
    String[] getArguments() {
        return arguments;
    }

    String getCommandLine() {
        return commandLine;
    }
    
    File getDirectory() {
        return directory;
    }

    private List<String> buildArguments(MuscleOptions options) throws IOException, DocumentOperationException {
        List<String> command = new ArrayList<String>();
        command.add(options.getExecutablePath());
        command.addAll(options.getCommandLineArguments());
        return command;
    }
}
