/*
 * Runs one MUSCLE alignment end to end and returns the resulting documents, or null if the user
 * cancels. align writes the sequences to a temporary FASTA file, runMuscle builds the command line
 * and runs it while MuscleOutputListener turns MUSCLE's messages into progress, and checkOutput
 * rejects an empty result before AlignmentResultBuilder reads the output file. The same
 * ProgressListener is shared by every step, and its cancel flag is what stops the chain early.
 */
package com.nordedex.plugins.muscle;

import com.nordedex.geneious.plugins.alignment.ExternalAlignment;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Execution;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jebl.util.ProgressListener;

class MuscleAligner {

    static List<AnnotatedPluginDocument> align(ExternalAlignment externalAlignment,
                                               ProgressListener progressListener,
                                               MuscleOptions options, String sequenceSource) throws DocumentOperationException {
        try {
            progressListener.setIndeterminateProgress();
            progressListener.setMessage("MUSCLE aligning sequences");

            // Temporary files are removed only when the JVM exits, not when this method returns.
            File inputFile = createTempFile("musclein");
            File outputFile = createTempFile("muscleout");
            // The input FASTA must be written before MUSCLE starts, since the command line points
            // at this file.
            externalAlignment.writeToFastaFile(inputFile);
            String argumentsDescription = runMuscle(options, inputFile, outputFile, progressListener, options.getMaxNumberOfIterations());
            if(argumentsDescription == null) {
                return null; // Cancelled
            }

            return AlignmentResultBuilder.buildResult(outputFile, progressListener, options, externalAlignment, argumentsDescription, sequenceSource);
        } catch (Exception e) {
            e.printStackTrace();
            throw new DocumentOperationException("Error: " + e.getMessage());
        } finally {
            // Progress is set to complete on every exit path: success, cancel or failure.
            progressListener.setProgress(1.0);
        }

    }

    private static File createTempFile(String musclein) throws IOException {
        File temp = File.createTempFile(musclein, ".fasta");
        temp.deleteOnExit();
        return temp;
    }


    /**
     * Returns the user-argument description for the result, or null when the run was canceled.
     */
    private static String runMuscle(MuscleOptions options, File inputFile,
                                      File outputFile, ProgressListener progressListener, int maxIterations) throws IOException, InterruptedException, DocumentOperationException {

        MuscleCommandLine commandLine = new MuscleCommandLine(options, inputFile, outputFile);

        MuscleOutputListener outputListener = new MuscleOutputListener(progressListener, maxIterations);

        new Execution(commandLine.getCommandLine(), progressListener, outputListener, null, false).execute();

        // Cancel is checked before the output check, so a canceled run with an empty output file
        // returns null instead of raising a failure.
        if(progressListener.isCanceled()) {
            return null;
        }

        checkOutput(outputFile, outputListener);

       return commandLine.getArgumentsDescription();
    }

    /**
     * An empty output file counts as failure; File.length also returns 0 when the file does not
     * exist.
     */
    private static void checkOutput(File outputFile, MuscleOutputListener outputListener) throws DocumentOperationException {
        if (outputFile.length() == 0) {
            String message;
            // The memory message takes precedence, because stderr text flagged as out of memory is
            // never added to the captured output.
            if (outputListener.isOutOfMemory()) {
                message = "MUSCLE did not have enough memory to complete this alignment.  Try one of the following:"
                        + "<ul><li>Increase the maximum memory available to MUSCLE in the advanced MUSCLE options</li>"
                        + "<li>Use a different alignment algorithm such as Geneious's built in alignment</li></ul>";
            }else {
                message = "MUSCLE failed. MUSCLE is a third-party application and we cannot guarantee it will work with all data sets.\n\n"
                                + "MUSCLE produced the following output on these documents:\n"
                                + outputListener.getOutput();
            }
            throw new DocumentOperationException(message);
        }
    }

}
