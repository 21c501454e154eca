/*
 * Static helpers for driving the external ClustalW aligner. They build and run its command line
 * with progress reporting, turn its exit codes into log text or exceptions, and read its output
 * file back into documents. They also score two-sequence alignments, find the longest input
 * sequence and delete output directory trees. The executable name and download address depend on
 * the platform and are fixed once, when the class loads.
 */
package com.nordedex.plugins.clustal;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.plugins.alignment.ExternalAlignment;
import com.nordedex.geneious.plugins.alignment.ScoreCalculator;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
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

class ClustalWRunner {
    /**
     * Every member is static, so the private constructor keeps the class from being instantiated.
     */
    private ClustalWRunner() {}

    /*
    descriptions of the ClustalW exit codes, indexed by exit code
     */
    private static final String[] errorMessages = new String[] {
            "success",                  //success
            "bad command line option",  //error in command line parameters
            "cannot open sequence file",//cannot open sequence file
            "wrong format in sequence file",  //wrong format in sequence file
            "sequence file contains only one sequence" //sequence file contains only one sequence
    };

    //preferences
    public static  final Preferences preferences = Preferences.userNodeForPackage(ClustalWRunner.class);

    /**
     * Chosen once at class load from the detected platform, and reused for every run.
     */
    public static final String executableName = Utils.getPlatform().equals(Utils.Platform.Windows) ? "clustalw.exe" : "clustalw";
    /**
     * Computed once at class load, from both the platform and the "os.name" system property.
     */
    public static final String downloadUrl = getDownloadUrl();

    /**
     * The returned calculator captures the given settings and uses them for every alignment it is
     * asked to score.
     */
    static ScoreCalculator createScoreCalculator(final ScoreSettings settings) {
        return new ScoreCalculator() {
            public Double getScore(CharSequence[] alignedSequences) {
                Double score = null;
                // Only pairwise alignments are scored: three sequences, or null settings, leave
                // the score as null. The final false argument is passed unchanged to the library
                // scoring call.
                if(alignedSequences.length == 2 && settings != null) {
                    score = DefaultAlignmentDocument.calculateScore(settings.scores, alignedSequences, settings.gapOpenPenalty,
                            settings.gapExtensionPenalty, settings.freeEndGaps, false);
                }
                return score;
            }
        };
    }
    /**
     * Runs the ClustalW executable with the specified arguments.
     *
     * @param executableName the executable to run
     * @param workingDirectory the directory to run the executable in
     * @param sequenceCount the number of sequences being aligned, used to report progress
     * @param arguments the command line arguments to send to ClustalW
     * @param useTerminal whether the program should be run via a terminal
     * @param progressListener
     * @return true if ClustalW finished successfully, false if it was killed
     * @throws ExecutionFailedException if ClustalW fails for some reason.
     */
    protected static boolean executeClustalW(String executableName, File workingDirectory, int sequenceCount, List<String> arguments, boolean useTerminal,
                                             CompositeProgressListener progressListener) throws ExecutionFailedException {
        // Index 0 holds the executable, and the pre-increment puts the first argument at index 1.
        // For example, arguments [-a, -b] give [exe, -a, -b].
        String[] commandLineArray = new String[arguments.size() + 1];
        commandLineArray[0] = executableName;
        int i = 0;
        // The space-joined string is used only in the log and in exception messages. The process
        // itself receives the array, so no quoting is needed here.
        StringBuilder commandLineBuilder = new StringBuilder(executableName);
        for (String argument : arguments) {
            commandLineArray[++i] = argument;
            commandLineBuilder.append(" " + argument);
        }
        final String commandLine = commandLineBuilder.toString();
        // The sequence count lets the listener scale its progress reports to the size of the job.
        ClustalOutputListener outputListener = new ClustalOutputListener(progressListener, sequenceCount);
        Execution execution = new Execution(commandLineArray, progressListener, outputListener, null, useTerminal);
        execution.setWorkingDirectory(workingDirectory.getAbsolutePath());
        // Whether the run emulates a terminal is only known once the Execution exists, so the
        // listener is told after construction and before execute.
        outputListener.handleTerminalEmulation(execution.isEmulatingTerminal());
        boolean executedSuccessfully;

        Logs.info("Executing " + commandLine);

        try {
            final int exitCode = execution.execute();
            // An exit code of -2 is reported as a failure to invoke the program, before any
            // description is built or logged.
            if (exitCode == -2) {
                throw new ExecutionFailedException("ClustalW", ExecutionFailedException.ErrorType.ErrorInvokingProgram, commandLine, "");
            }
            // Exit code 3 gives "exit code 3 (wrong format in sequence file)". Codes outside 0 to
            // 4, such as 7 or -1, give only "exit code 7" or "exit code -1".
            String exitCodeDescription = "exit code " + exitCode + (exitCode >= 0 && exitCode < errorMessages.length ? " (" + errorMessages[exitCode] + ")" : "");
            Logs.info("Finished executing clustalw; " + exitCodeDescription);
            executedSuccessfully = exitCode == 0;
            // A non-zero exit is not an error if the run was killed from within the application.
            // In that case the method returns false; any other non-zero exit throws.
            if (!executedSuccessfully) {
                if (execution.wasKilledByGeneious()) {
                    return false;
                } else {
                    throw new ExecutionFailedException("ClustalW", ExecutionFailedException.ErrorType.ProgramReturnedAnError, commandLine, exitCodeDescription);
                }
            }
        } catch (IOException e) {
            // An I/O failure is classed as an error invoking the program, while an interruption is
            // classed as an error during the run.
            throw new ExecutionFailedException("ClustalW", ExecutionFailedException.ErrorType.ErrorInvokingProgram, commandLine, e.getMessage());
        } catch (InterruptedException e) {
            throw new ExecutionFailedException("ClustalW", ExecutionFailedException.ErrorType.ErrorWhileProgramWasRunning, commandLine, e.getMessage());
        }

        // Only reached when the exit code was 0, so the method returns true here.
        return executedSuccessfully;
    }

    /**
     * Appends a platform-specific path to the base directory. A platform outside the three cases
     * leaves the suffix empty, so the base directory alone is returned.
     */
    private static String getDownloadUrl() {
        final String BASE_URL = "ftp://ftp.ebi.ac.uk/pub/software/";
        String downloadUrl = "";
        String osName = System.getProperty("os.name");
        switch(Utils.getPlatform()) {
            case Unix:
                downloadUrl = "unix/clustalw/clustalw1.83.linux.tar.gz";
                break;
            case Mac:
                // The comparison is lowercased here. The Windows checks below compare
                // case-sensitively.
                if(osName.toLowerCase().startsWith("mac os x")) {
                    downloadUrl = "unix/clustalw/clustalw1.82.mac-osx.tar.gz";
                } else {
                    downloadUrl = "mac/clustalw/clustalw1.83.MAC.sea.Hqx";
                }
                break;
            case Windows:
                // Names starting with "Windows 9", or exactly "Windows Me", select the DOS build.
                // Every other Windows name selects the XP build.
                if(osName.startsWith("Windows 9") || osName.equals("Windows Me")) {
                    downloadUrl = "dos/clustalw/clustalw1.83.DOS.zip";
                } else {
                    downloadUrl = "dos/clustalw/clustalw1.83.XP.zip";
                }
        }
        return BASE_URL + downloadUrl;
    }

    /**
     * Returns 0 when the alignment has no sequences.
     */
    public static int getMaxSequenceLength(ExternalAlignment alignment) {
        int max = 0;
        for(CharSequence sequence : alignment.getSequences()) {
            int length = sequence.length();
            if(length > max) {
                max = length;
            }
        }
        return max;
    }

    /**
     * Each document the importer reports through the callback is appended to the list, in the
     * order the callback receives it.
     */
    public static List<AnnotatedPluginDocument> importAlignments(File alignmentFile, ProgressListener progressListener) throws DocumentOperationException {
        ClustalImporter importer = new ClustalImporter();
        final List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
        DocumentFileImporter.ImportCallback callback = new DocumentFileImporter.ImportCallback() {

            public AnnotatedPluginDocument addDocument(PluginDocument newDocument) {
                // A plain document is wrapped as an annotated one and then passed to the other
                // overload, so both paths end in the same list.
                return addDocument(DocumentUtilities.createAnnotatedPluginDocument(newDocument));
            }

            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
                documents.add(document);
                return document;
            }
        };
        try {
            importer.importDocuments(alignmentFile, callback, progressListener);
        } catch (IOException e) {
            throw new DocumentOperationException("Couldn't read the ClustalW output file: " + e.getMessage(), e);
        } catch (DocumentImportException e) {
            throw new DocumentOperationException("ClustalW produced invalud output: " + e.getMessage(), e);
        }
        return documents;
    }

    /**
     * Deletes depth-first, removing children before their parent, because File.delete cannot
     * remove a directory that still has entries.
     */
    public static void deleteRecursively(File outputPathFile) {
        if(outputPathFile.isDirectory()) {
            File[] children = outputPathFile.listFiles();
            for(File child : children) {
                deleteRecursively(child);
            }
        }
        outputPathFile.delete();
    }
}
