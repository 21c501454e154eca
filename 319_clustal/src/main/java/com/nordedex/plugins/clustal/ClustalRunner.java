/*
 * Runs the external Clustal executable, reports its progress and result, and reads its output back
 * as documents. runClustal builds the argument array, connects a ClustalOutputListener to the
 * given progress monitor and executes in the given working directory. It maps exit codes and
 * exceptions to ExecutionFailedException. importAlignment parses an output file through
 * ClustalImporter into a list, and deleteRecursively removes a file tree. All members are static,
 * and the private constructor prevents instances.
 */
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

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import unnamed.bO;

class ClustalRunner {
    private ClustalRunner() {
    }    

    /**
     * Indexed by exit code: codes 0 to 4 have a description, and any other code is reported as a
     * bare number.
     */
    private static final String[] ERROR_MESSAGES = new String[] {
            "success", "bad command line option", "cannot open sequence file", "wrong format in sequence file",
            "sequence file contains only one sequence"};
    public static final String PROGRAM_NAME = "ClustalW";
    /**
     * The executable name gets an ".exe" suffix when ae.a() is Windows.
     */
    public static final String EXECUTABLE_NAME = ae.a().equals(Utils.Platform.Windows) ? "clustalw2.exe" : "clustalw2";
    /**
     * Computed once at class load by appending the platform's installer name to a fixed base
     * location.
     */
    public static final String DOWNLOAD_URL = getDownloadUrl();

    /**
     * Invokes Clustal.
     *
     * @param args command line arguments for clustal (not including the name of the program)
     * @return true if execution was completed successfully, false if it was killed by Geneious
     * @throws ExecutionFailedException if there was an error invoking the program or while it ran
     */
    protected static boolean runClustal(String commandLine, File workingDirectory, int nSequences, List<String> args, boolean emulateTerminal, CompositeProgressListener monitor) throws ExecutionFailedException {
        // Slot 0 holds the executable path and the arguments follow in order. fullCmd joins the
        // same sequence with spaces and is used only in messages.
        String[] commandArray = new String[args.size()+1];
        commandArray[0] = commandLine;
        int i = 0;
        StringBuilder fullCmd = new StringBuilder(commandLine);
        for(String arg : args) {
            commandArray[++i] = arg;
            fullCmd.append(" ").append(arg);
        }
        String fullCmdStr = fullCmd.toString();

        final String finalCommandLine = fullCmdStr;
        // The listener scales pairwise progress by nSequences, so nSequences must match the number
        // of sequences Clustal aligns.
        ClustalOutputListener outputListener = new ClustalOutputListener(monitor, nSequences);
        bO.a("Command array: "+commandArray);
        Execution e = new Execution(commandArray, monitor, outputListener, (String) null, emulateTerminal);
        e.setWorkingDirectory(workingDirectory.getAbsolutePath());        
        // Passes the Execution's actual terminal mode, not the requested flag, to the listener.
        outputListener.onEmulatingTerminal(e.isEmulatingTerminal());
        bO.c("Executing " + fullCmdStr);
        bO.a("Directory was: " + workingDirectory.getAbsolutePath());
        try {
            int exitCode = e.execute();
            // execute returning -2 is treated as a failure to start the program, before any exit
            // code lookup.
            if (exitCode == -2) {
                throw new ExecutionFailedException(PROGRAM_NAME, ExecutionFailedException.ErrorType.ErrorInvokingProgram, finalCommandLine, "There was an unknown error executing your clustal job");
            }
            // For example, 3 gives "exit code 3 (wrong format in sequence file)", while 7 or -1
            // gives only "exit code 7" or "exit code -1".
            final String exitInfo = "exit code " + exitCode + (exitCode >= 0 && exitCode < ERROR_MESSAGES.length ? " (" + ERROR_MESSAGES[exitCode] + ")" : "");
            // Only exit code 1, a bad command line option, adds the full command to the message.
            final String commandLineInfo = exitCode == 1 ? "\nCommand line was: " + fullCmdStr: "";

            bO.c("Finished executing clustalw; " + exitInfo + commandLineInfo);
            if(exitCode == 0) {
                return true;
            }
            // A non-zero code when the run was killed from the host counts as a cancellation and
            // returns false rather than throwing.
            if(!e.wasKilledByGeneious()) {
                throw new ExecutionFailedException(PROGRAM_NAME, ExecutionFailedException.ErrorType.ProgramReturnedAnError, finalCommandLine, exitInfo + commandLineInfo);
            }
            return false;
        } catch (IOException e1) {
            // A failure to start or read the process maps to ErrorInvokingProgram; an interruption
            // maps to ErrorWhileProgramWasRunning.
            throw new ExecutionFailedException(PROGRAM_NAME, ExecutionFailedException.ErrorType.ErrorInvokingProgram, finalCommandLine, e1.getMessage());
        } catch(InterruptedException ex) {
            throw new ExecutionFailedException(PROGRAM_NAME, ExecutionFailedException.ErrorType.ErrorWhileProgramWasRunning, finalCommandLine, ex.getMessage());
        }
    }

    private static String getDownloadUrl() {
        String url = "ftp://ftp.ebi.ac.uk/pub/software/clustalw2/2.0.11/";
        String fileName = getInstallerName();
        return url + fileName;
    }

    private static String getInstallerName() {
        switch(ae.a()) {
            case Linux:
                return "clustalw-2.0.11-linux-i386-libcppstatic.tar.gz";
            case MacOS:
                return "clustalw-2.0.11-macosx.dmg";
            case Windows:
                return "clustalw-2.0.11-win.msi";
            default:
                // Other platforms get an empty name, which leaves the download location as the
                // base directory alone.
                return "";
        }
    }

    public static List<AnnotatedPluginDocument> importAlignment(File outputFile, ProgressListener progress, SequenceDocument.Alphabet alphabet) throws DocumentOperationException {
        DocumentFileImporter importer = new ClustalImporter(alphabet);
        final List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
        // The callback wraps plain documents through DocumentUtilities and forwards them to the
        // other overload, so every imported document lands in the list in import order.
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
            importer.importDocuments(outputFile, importCallback, progress);
        } catch (IOException e) {
            throw new DocumentOperationException("Couldn't read the ClustalW output file: "+e.getMessage(), e);
        } catch (DocumentImportException e) {
            throw new DocumentOperationException("ClustalW produced invalid output: "+e.getMessage(), e);
        }
        return documents;
    }

    public static void deleteRecursively(File file) {
        // Children are deleted first because File.delete does not remove a non-empty directory.
        if(file.isDirectory()) {
            File[] files = file.listFiles();
            for(File f : files) {
                deleteRecursively(f);
            }
        }
        file.delete();
    }
}
