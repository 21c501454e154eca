package com.nordedex.plugins.clustal;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.ae;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import unnamed.Log;

class ClustalRunner {

    private ClustalRunner() {
    }


    //error messages
    private static final String[] exitMessages = {"success","bad command line option","cannot open sequence file","wrong format in sequence file", "sequence file contains only one sequence"};

    public static final Preferences preferences = Preferences.userNodeForPackage(ClustalRunner.class);
    public static final String programName = "ClustalW";
    /**
     * Windows builds of the executable carry the .exe suffix; every other platform uses the bare
     * name.
     */
    public static final String executableName = ae.a().equals(Utils.Platform.Windows) ? "clustalw2.exe" : "clustalw2";
    public static final String pathPreferenceKey = "clustal_path";

    public static final String downloadUrl = getDownloadUrl();

    /**
     * Given a string command for the operating system, execute it and return whether the command succeeded
     *
     * @param program the path to the executable
     * @param outputDir the directory in which to run the program
     * @param alignmentCount the number of alignments being performed
     * @param arguments the list arguments for the program being executed
     * @param executeOutputDir passed on to the {@link Execution}
     * @param progress the progress listener which can be used to get progress info from and to cancel the progress
     * @return whether the command was successful
     */
    @SuppressWarnings({"SameParameterValue"})
    protected static boolean execute(String program, File outputDir, int alignmentCount, List<String> arguments,
                                  boolean executeOutputDir, CompositeProgressListener progress) throws ExecutionFailedException {
        // Slot 0 holds the program path, so the arguments are shifted by one; the pre-increment on
        // count fills slots 1 through arguments.size().
        String[] args = new String[arguments.size()+1];
        args[0] = program;
        int count = 0;
        // The joined command string is used only for logging and error messages; the process
        // itself receives the separate args array, so spaces inside an argument are not re-split.
        StringBuilder commandBuilder = new StringBuilder(program);
        for (String argument : arguments) {
            args[++count] = argument;
            commandBuilder.append(" ").append(argument);
        }
        String command = commandBuilder.toString();
        ClustalOutputListener output = new ClustalOutputListener(progress, alignmentCount);
        Execution execution = new Execution(args, progress, output, null, executeOutputDir);
        execution.setWorkingDirectory(outputDir.getAbsolutePath());
        // The output listener must know whether a terminal is being emulated, because that changes
        // how the program's output reaches it.
        output.setEmulatingTerminal(execution.isEmulatingTerminal());

        Log.info("Executing " + command);
        Log.detail("Directory was: " + outputDir.getAbsolutePath());

        try {
            int exitValue = execution.execute();
            // An exit value of -2 is treated as a failure to run the program at all, and is
            // reported before any exit message is built for it.
            if (exitValue == -2) {
                throw new ExecutionFailedException(programName,ExecutionFailedException.ErrorType.ErrorInvokingProgram,command,"There was an unknown error executing your clustal job");
            }
            // Exit codes 0 to 4 get a readable description from exitMessages; negative or larger
            // codes are reported as the bare number, so the bounds check avoids an out-of-range
            // index.
            String exitMessage = "exit code " + exitValue + (exitValue >= 0 && exitValue < exitMessages.length ? " (" + exitMessages[exitValue] + ")" : "");
            if (exitValue == 1) {
                exitMessage += "\nCommand line was: " + command;
            }

            Log.info("Finished executing clustalw; " + exitMessage);

            if (exitValue == 0) {
                return true;
            }
            // A non-zero exit after the process was killed by Geneious (for example on cancel) is
            // not an error: execution falls through and returns false instead of throwing.
            if (!execution.wasKilledByGeneious()) {
                throw new ExecutionFailedException(programName,ExecutionFailedException.ErrorType.ProgramReturnedAnError,command,exitMessage);
            }

        }
        catch (IOException ex) {
            throw new ExecutionFailedException(programName,ExecutionFailedException.ErrorType.ErrorInvokingProgram,command,ex.getMessage());
        } catch (InterruptedException ex) {
            throw new ExecutionFailedException(programName,ExecutionFailedException.ErrorType.ErrorWhileProgramWasRunning,command,ex.getMessage());
        }

        // Reached only for a non-zero exit from a process Geneious killed; every other outcome has
        // already returned true or thrown.
        return false;
    }

    private static String getDownloadUrl() {
        String url = "ftp://ftp.ebi.ac.uk/pub/software/clustalw2/2.0.11/";
        String file = getPlatformFileName();
        return url + file;
    }

    private static String getPlatformFileName() {

        switch (ae.a()) {
            case Linux:
                return "clustalw-2.0.11-linux-i386-libcppstatic.tar.gz";
            case MacOS:
                return "clustalw-2.0.11-macosx.dmg";
            case Windows:
                return "clustalw-2.0.11-win.msi";
            default:
                // Platforms other than Linux, MacOS and Windows get an empty file name, so the
                // download URL is then just the directory.
                return "";
        }
    }

    /**
     * Import the specified file as output from ClustalW.
     *
     * @param file The alignment output by Clustal W
     * @param progress A progress listener for import.
     * @param alphabet The alphabet of the imported sequences.
     * @return The documents imported from the ClustalW output.
     */
    public static List<AnnotatedPluginDocument> importAnnotatedDocuments(File file, ProgressListener progress,
                                                                         SequenceDocument.Alphabet alphabet) throws DocumentOperationException {
            ClustalImporter importer = new ClustalImporter(alphabet);
            final List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
            // Both addDocument overloads end in the same list: a plain PluginDocument is wrapped
            // into an AnnotatedPluginDocument first.
            DocumentFileImporter.ImportCallback annotatedCallback = new DocumentFileImporter.ImportCallback() {

                public AnnotatedPluginDocument addDocument(PluginDocument document) {
                    return addDocument(DocumentUtilities.createAnnotatedPluginDocument(document));
                }

                public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
                    documents.add(document);
                    return document;
                }
            };
            // Read failures and unparseable output are both rethrown as
            // DocumentOperationException, with different messages so the user can tell them apart.
            try {
                importer.importDocuments(file, annotatedCallback, progress);
            } catch (IOException e) {
                throw new DocumentOperationException("Couldn't read the ClustalW output file: " + e.getMessage(), e);
            } catch (DocumentImportException e) {
                throw new DocumentOperationException("ClustalW produced invalid output: " + e.getMessage(), e);
            }

            return documents;
        }

    /**
     * Deletes children before the directory itself, since a non-empty directory cannot be deleted.
     * Failures are ignored: File.delete only returns false.
     */
    public static void deleteRecursively(File file) {
        if(file.isDirectory()) {
            File[] children = file.listFiles();
            // listFiles returns null when the directory cannot be read
            if(children != null) {
                for(File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        file.delete();
    }

}
