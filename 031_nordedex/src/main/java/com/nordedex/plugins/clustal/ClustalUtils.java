/*
 * Launches the ClustalW command-line aligner as a child process, turns its exit status into a
 * boolean or an ExecutionFailedException, and reads the resulting alignment file back as
 * documents. runClustal builds an argument array and a space-joined command string from the
 * executable path and parameters. It hands the array to Execution together with a
 * ClustalOutputListener, which parses stdout to drive the progress listener, and runs it in the
 * given working directory. importAlignments feeds the output file through ClustalImporter and
 * collects each document it reports. Static fields pick the executable name and download file per
 * platform when the class loads.
 */
package com.nordedex.plugins.clustal;

import com.nordedex.geneious.common.logs.Logs;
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
import java.util.prefs.Preferences;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Helpers for running ClustalW and reading its output.
 */
class ClustalUtils {
    /**
     * Private constructor: every member is static, so the class is never instantiated.
     */
    private ClustalUtils() {
    }

    /**
     * Exit-code descriptions indexed by the code itself, from 0 (success) to 4; codes outside 0..4
     * get no description.
     */
    private static final String[] ERROR_MESSAGES = {
            "success",
            "bad command line option",
            "cannot open sequence file",
            "wrong format in sequence file",
            "sequence file contains only one sequence"
    };
    /**
     * Per-user preferences node keyed to this class's package, so stored values persist between
     * runs.
     */
    public static final Preferences PREFERENCES = Preferences.userNodeForPackage(ClustalUtils.class);
    /**
     * On Windows the executable carries the .exe suffix; elsewhere the bare name is used.
     */
    public static final String EXECUTABLE_NAME = Utils.getPlatform().equals(Utils.Platform.Windows) ? "clustalw2.exe" : "clustalw2";
    /**
     * Computed once at class load from the platform-specific package file name.
     */
    public static final String DOWNLOAD_URL = getDownloadUrl();

    /**
     * runs clustal with the specified arguments.
     * @param clustalExecutableAbsolutePath the path of the clustal executable
     * @param directory              the directory from which to run clustal
     * @param sequenceCount          the number of sequences being aligned
     * @param clustalParameters      the arguments to clustal.
     * @param emulateTerminal        whether to run clustal in an emulated terminal
     * @param progress               listener to report progress to
     * @return true if clustal terminates normally, false if it is cancelled by the user.
     */
    protected static boolean runClustal(String clustalExecutableAbsolutePath, File directory, int sequenceCount, List<String> clustalParameters, boolean emulateTerminal, CompositeProgressListener progress) throws ExecutionFailedException {
        // Slot 0 holds the executable and the parameters fill slots 1..n in list order, so the
        // array is one longer than the list.
        String[] commandArray = new String[clustalParameters.size() + 1];
        commandArray[0] = clustalExecutableAbsolutePath;


        // The pre-increment in the loop puts the first option at index 1, leaving index 0 for the
        // executable.
        int commandArrayIndex = 0;
        // The joined string is only used for logging and exception messages; the process receives
        // the array, so an option containing spaces stays one argument.
        StringBuilder fullCommandBuffer = new StringBuilder(clustalExecutableAbsolutePath);

        for (String option : clustalParameters) {
            commandArray[++commandArrayIndex] = option;
            fullCommandBuffer.append(" ").append(option);
        }

        String fullCommand = fullCommandBuffer.toString();

        // The listener parses stdout lines to advance progress; sequenceCount lets it work out the
        // fraction of pairwise alignments done.
        ClustalOutputListener outputListener = new ClustalOutputListener(progress, sequenceCount);
        Execution execution = new Execution(commandArray, progress, outputListener, null, emulateTerminal);
        execution.setWorkingDirectory(directory.getAbsolutePath());

        // Runs after Execution is built because only Execution knows whether terminal emulation is
        // actually in effect; when it is not, the listener switches progress to indeterminate.
        outputListener.setEmulatingTerminal(execution.isEmulatingTerminal());
        Logs.info("Executing " + fullCommand);
        Logs.temp("Directory was: " + directory.getAbsolutePath());

        try {
            int exitCode = execution.execute();
            // An exit code of -2 is reported as a failure to start the program, before any other
            // exit-code handling.
            if (exitCode == -2) {
                throw new ExecutionFailedException("ClustalW", ExecutionFailedException.ErrorType.ErrorInvokingProgram, fullCommand, "");
            }

            // Example: exit code 3 gives "exit code 3 (wrong format in sequence file)", while exit
            // code 7 gives just "exit code 7".
            String errorMessage = "exit code " + exitCode + (exitCode >= 0 && exitCode < ERROR_MESSAGES.length ? " (" + ERROR_MESSAGES[exitCode] + ")" : "");
            // Code 1 means a bad command-line option, so the full command is appended to show
            // which options were passed.
            if (exitCode == 1) {
                errorMessage += "\nCommand line was: " + fullCommand;
            }

            Logs.info("Finished executing clustalw; " + errorMessage);
            // Only a zero exit counts as success.
            if(exitCode == 0) {
                return true;
            }
            // If we are still here, then it means that clustalw quit with an error
            // We don't throw an error if we cancelled it purposely
            if(!execution.wasKilledByGeneious()) {
                throw new ExecutionFailedException("ClustalW", ExecutionFailedException.ErrorType.ProgramReturnedAnError, fullCommand, errorMessage);
            } else {
                // A non-zero exit after Execution itself killed the process is treated as
                // cancellation and reported by returning false.
                return false;
            }
        } catch (IOException e) {
            // An I/O failure while launching or talking to the process is reported as an
            // invocation error.
            throw new ExecutionFailedException("ClustalW", ExecutionFailedException.ErrorType.ErrorInvokingProgram, fullCommand, e.getMessage());
        } catch (InterruptedException e) {
            // Being interrupted while waiting for the process is reported as a failure during the
            // run.
            throw new ExecutionFailedException("ClustalW", ExecutionFailedException.ErrorType.ErrorWhileProgramWasRunning, fullCommand, e.getMessage());
        }
    }

    /**
     * Joins a fixed base location with the platform's package file name.
     */
    private static String getDownloadUrl() {
        String baseUrl = "ftp://ftp.ebi.ac.uk/pub/software/clustalw2/2.0.11/";
        String downloadFileName = getDownloadFileName();
        return baseUrl + downloadFileName;
    }

    private static String getDownloadFileName() {
        // Windows, MacOS and Linux each map to a release package name; any other platform value
        // falls through past the switch.
        switch (Utils.getPlatform()) {
            case Windows:
                return "clustalw-2.0.11-win.msi";
            case MacOS:
                return "clustalw-2.0.11-macosx.dmg";
            case Linux:
                return "clustalw-2.0.11-linux-i386-libcppstatic.tar.gz";
        }
        return "";
    }

    /**
     * Parses alignmentFile with a ClustalImporter for the given alphabet and returns the documents
     * in the order the importer reports them.
     */
    public static List<AnnotatedPluginDocument> importAlignments(File alignmentFile, ProgressListener progress, SequenceDocument.Alphabet alphabet) throws DocumentOperationException {
        ClustalImporter importer = new ClustalImporter(alphabet);
        final ArrayList<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
        // The callback collects documents into the list; plain PluginDocuments are first wrapped
        // as annotated documents, so the list holds a single type.
        DocumentFileImporter.ImportCallback importCallback = new DocumentFileImporter.ImportCallback() {
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                return addDocument(DocumentUtilities.createAnnotatedPluginDocument(document));
            }

            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
                documents.add(document);
                return document;
            }
        };
        try {
            importer.importDocuments(alignmentFile, importCallback, progress);
            // Documents reach the list only through the callback during importDocuments, so the
            // list is complete once that call returns.
            return documents;
        } catch (IOException e) {
            // Read failures and parse failures are both wrapped as DocumentOperationException with
            // the cause kept, but with distinct messages.
            throw new DocumentOperationException("Couldn't read the ClustalW output file: " + e.getMessage(), e);
        } catch (DocumentImportException e) {
            throw new DocumentOperationException("ClustalW produced invalid output: " + e.getMessage(), e);
        }
    }

    /**
     * Deletes the children before the parent, because File.delete only removes a directory once it
     * is empty; the delete results are not checked, so a failure leaves files behind without any
     * error.
     */
    public static void deleteRecursively(File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

}
