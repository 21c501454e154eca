/*
 * Launches the external ClustalW aligner with a given argument list in a working directory,
 * turning its exit status into true, false or an ExecutionFailedException, and reads the resulting
 * alignment file back as documents. A ClustalProgressListener created for each run parses the
 * program's standard output into staged progress. Platform-dependent constants give the executable
 * name and an installer download address, and a recursive helper deletes a file or directory tree.
 */
package com.nordedex.plugins.clustal;

import com.nordedex.geneious.common.b.b;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class ClustalRunner {
    private ClustalRunner() { }

    /**
     * Indexed by exit code: code 0 maps to the first entry and code 4 to the last, while codes
     * outside 0..4 get no text in the exit description.
     */
    private static final String[] exitMessages = {
        "success",
        "bad command line option",
        "cannot open sequence file",
        "wrong format in sequence file",
        "sequence file contains only one sequence" };

    public static final String PROGRAM_NAME = "ClustalW";
    /**
     * The .exe suffix is used only when Utils.c() equals Platform.Windows; every other result gets
     * the bare name.
     */
    public static final String executableName = Utils.c().equals(Utils.Platform.Windows) ? "clustalw2.exe" : "clustalw2";
    /**
     * Static initializers run in declaration order, so this is computed once at class load as a
     * fixed version folder plus the platform's installer name.
     */
    public static final String downloadUrl = buildDownloadUrl();

    /**
     * Runs clustal.
     *
     * @param clustalPath the path to the clustal executable
     * @param workingDirectory the existing directory the program is to be run in.
     * @param numberOfSequences the number of sequences being aligned, used to track progress
     * @param arguments the arguments to be passed to clustal, not including the program itself.
     * @param emulateTerminal if true, the program will be run in a terminal.
     *                        If false, it will be run as a normal external process without a terminal
     * @param progressListener a progress listener that can be used to stop the program, and allows the progress
     *                 of the program to be monitored
     * @throws ExecutionFailedException if the program could not be run or returned an error
     * @return true if clustal finished successfully, false if it was killed
     */
    protected static boolean runClustal(String clustalPath, File workingDirectory, int numberOfSequences, List<String> arguments,
                                        boolean emulateTerminal, CompositeProgressListener progressListener) throws ExecutionFailedException {
        // Slot 0 holds the executable path and the arguments follow, so the array is one longer
        // than the list; arguments [a, b] give [path, a, b].
        String[] args = new String[arguments.size() + 1];
        args[0] = clustalPath;
        int i = 0;
        StringBuilder fullCommand = new StringBuilder(clustalPath);
        for(String arg : arguments) {
            // i is incremented before each store, so the first argument lands at index 1 and never
            // overwrites the path.
            i++;
            args[i] = arg;
            fullCommand.append(" ").append(arg);
        }
        // The space-joined string is only used in log lines and error messages; the array, not
        // this string, is what gets executed.
        String commandLine = fullCommand.toString();
        // A fresh instance is needed per run because it tracks the current stage and group count;
        // numberOfSequences lets it turn pairwise progress lines into a fraction of n(n-1)/2
        // alignments.
        ClustalProgressListener listener = new ClustalProgressListener(progressListener, numberOfSequences);

        b.a("Command array: " + args);

        // The progress listener is handed over as well, which per the contract above lets the run
        // be stopped, while the output listener receives the program's output lines.
        Execution execution = new Execution(args, progressListener, listener, (String) null, emulateTerminal);
        execution.setWorkingDirectory(workingDirectory.getAbsolutePath());
        // The execution, not the emulateTerminal flag, is asked whether a terminal is emulated, so
        // this call must follow its construction.
        listener.setProgressIndeterminate(execution.isEmulatingTerminal());

        b.c("Executing " + commandLine);
        b.a("Directory was: " + workingDirectory.getAbsolutePath());
        try {
            int exitCode = execution.execute();
            // -2 is treated as a failure to launch rather than as the program's own exit code, so
            // it is reported before any exit-code text is built.
            if (exitCode == -2) {
                throw new ExecutionFailedException(PROGRAM_NAME, ExecutionFailedException.ErrorType.ErrorInvokingProgram,
                        commandLine, "There was an unknown error executing your clustal job");
            }
            // Exit code 2 gives "exit code 2 (cannot open sequence file)", while 9 gives just
            // "exit code 9"; the bounds check keeps the array lookup in range.
            String exitDescription = "exit code " + exitCode + (exitCode >= 0 && exitCode < exitMessages.length ? " (" + exitMessages[exitCode] + ")" : "");
            // Code 1 means a bad command line option, so the full command is appended to help
            // diagnose it.
            if (exitCode == 1) {
                exitDescription += "\nCommand line was: " + commandLine;
            }
            b.c("Finished executing clustalw; " + exitDescription);

            if (exitCode != 0) {
                // A nonzero code from a run that was stopped deliberately is not an error; the
                // caller gets false instead of an exception.
                if (!execution.wasKilledByGeneious()) {
                    throw new ExecutionFailedException(PROGRAM_NAME,
                            ExecutionFailedException.ErrorType.ProgramReturnedAnError, commandLine, exitDescription);
                } else {
                    return false;
                }
            } else {
                return true;
            }
        } catch (IOException e) {
            // An I/O failure is reported as an invocation error, whereas an interruption happens
            // while the program runs, hence the different error types.
            throw new ExecutionFailedException(PROGRAM_NAME, ExecutionFailedException.ErrorType.ErrorInvokingProgram,
                    commandLine, e.getMessage());
        } catch (InterruptedException e) {
            throw new ExecutionFailedException(PROGRAM_NAME, ExecutionFailedException.ErrorType.ErrorWhileProgramWasRunning,
                    commandLine, e.getMessage());
        }
    }

    private static String buildDownloadUrl() {
        String base = "http://ftp.ebi.ac.uk/pub/software/clustalw2/2.0.11/";
        String fileName = getInstallerFileName();
        return base + fileName;
    }
    
    private static String getInstallerFileName() {
        switch (Utils.c()) {
            case Linux:
                return "clustalw-2.0.11-linux-i386-libcppstatic.tar.gz";
            case MacOS:
                return "clustalw-2.0.11-macosx.dmg";
            case Windows:
                return "clustalw-2.0.11-win.msi";
            // Platforms other than the three listed get no installer name, leaving just the base
            // folder as the address.
            default:
                return "";
        }
    }

    /**
     * Runs ClustalImporter on the output file with a callback that collects every document it
     * reports, wrapping plain PluginDocuments into annotated ones first, and returns them in
     * report order. Read failures and malformed output become DocumentOperationExceptions with
     * distinct messages.
     */
    public static List<AnnotatedPluginDocument> importAlignment(File alignmentFile, ProgressListener listener, SequenceDocument.Alphabet alphabet)
            throws DocumentOperationException
    {
        final ClustalImporter importer = new ClustalImporter(alphabet);
        final List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
        DocumentFileImporter.ImportCallback callback = new DocumentFileImporter.ImportCallback() {
            public AnnotatedPluginDocument addDocument(final PluginDocument document) {
                return addDocument(DocumentUtilities.createAnnotatedPluginDocument(document));
            }

            public AnnotatedPluginDocument addDocument(final AnnotatedPluginDocument document) {
                documents.add(document);
                return document;
            }
        };
        try {
            importer.importDocuments(alignmentFile, callback, listener);
        } catch (IOException e) {
            throw new DocumentOperationException("Couldn't read the " + PROGRAM_NAME + " output file: " + e.getMessage(), e);
        } catch (DocumentImportException e) {
            throw new DocumentOperationException(PROGRAM_NAME + " produced invalid output: " + e.getMessage(), e);
        }
        return documents;
    }

    /**
     * Children are deleted before the entry itself because File.delete fails on a non-empty
     * directory. listFiles returns null on an I/O error; the contents are then left in place, but
     * deleting the directory is still attempted.
     */
    public static void deleteRecursively(File toDelete) {
        if(toDelete.isDirectory()) {
            File[] list = toDelete.listFiles();
            if(list != null) {
                for (File child : list) {
                    deleteRecursively(child);
                }
            } else {
                b.e("Can't list contents of " + toDelete + " for deleting");
            }
        }
        toDelete.delete();
    }

}
