/*
 * Aligns sequences by passing them through an external MUSCLE process. The sequences are written
 * as FASTA to the options' input file. The executable then runs in the temp directory, and its
 * stderr goes to MuscleOutputListener for progress and diagnostics. The aligned FASTA in the
 * output file is read back as plain strings. Progress is split 9:1 between running the process and
 * importing the result. A cancelled run returns null rather than throwing, and the caller's
 * listener is set to complete on every exit path.
 */
package com.nordedex.plugins.muscle;

import com.nordedex.geneious.plugins.alignment.FastaWriter;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jebl.evolution.io.FastaImporter;
import jebl.evolution.io.ImmediateSequenceImporter;
import jebl.evolution.io.ImportException;
import jebl.evolution.sequences.Sequence;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class MuscleAligner {

    static List<CharSequence> align(SequenceDocument.Alphabet alphabet,
                                                    List<CharSequence> sequences,
                                                    MuscleOptions options,
                                                    ProgressListener progressListener) throws DocumentOperationException {
        try {
            // Weights 9 and 1 give the MUSCLE run nine tenths of the caller's bar and the import
            // the last tenth; each phase must be entered with beginSubtask before it reports
            // progress.
            final CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 9, 1);
            compositeProgressListener.beginSubtask();

            // The bar stays indeterminate until the output listener parses its first iteration
            // line and sets a real fraction.
            compositeProgressListener.setIndeterminateProgress();
            compositeProgressListener.setMessage("MUSCLE aligning sequences");
            try {
                FastaWriter.write(options.getInputFile(), sequences, alphabet);
            } catch (IOException e) {
                throw new DocumentOperationException("Failed to write input file for Muscle", e);
            }

            String optionsSummary = null;

            try {
                optionsSummary = runMuscle(options, compositeProgressListener, options.getMaxIterations());
                // runMuscle returns null only when the listener was cancelled during the run, so
                // the caller gets null instead of an empty list or an exception.
                if(optionsSummary == null) {
                    return null;
                }
            } catch (IOException e) {
                throw new DocumentOperationException("Failed to execute muscle, path to executable was: " + options.getExecutablePath() + " IOException error was: " + e.getMessage(), e);
            } catch (InterruptedException e) {
                throw new DocumentOperationException("Operation interrupted with error: " + e.getMessage());
            }

            try {
                // The sequence type is derived from the same alphabet used to write the input, and
                // each sequence the importer reads is appended to results in the order it is read.
                FastaImporter importer = new FastaImporter(options.getOutputFile(), SequenceUtilities.getSequenceType(alphabet));
                final List<CharSequence> results = new ArrayList<CharSequence>();
                ImmediateSequenceImporter.Callback callback = new ImmediateSequenceImporter.Callback() {
                    public void add(Sequence sequence) {
                        results.add(sequence.getString());
                    }
                };
                // Advances into the one-tenth import subtask so the importer's own progress
                // reports fill the remainder of the bar.
                compositeProgressListener.beginSubtask();
                importer.importSequences(callback, compositeProgressListener);
                return results;
            } catch (IOException e) {
                throw new DocumentOperationException("Failed to import results: " + e.getMessage(), e);
            } catch (ImportException e) {
                throw new DocumentOperationException("Failed to import results: " + e.getMessage(), e);
            }
        } finally {
            // Runs after success, cancellation and every exception, so the caller's bar is never
            // left partly filled.
            progressListener.setProgress(1);
        }
    }

    /**
     * Builds the command line, runs MUSCLE while the output listener tracks stderr, and returns
     * the options summary; it returns null if cancelled and throws if the output file came back
     * empty.
     */
    private static String runMuscle(MuscleOptions options, ProgressListener progressListener, int maxIterations) throws IOException, InterruptedException, DocumentOperationException {
        MuscleCommandLine commandLine = new MuscleCommandLine(options);

        MuscleOutputListener outputListener = new MuscleOutputListener(progressListener, maxIterations);

        Execution execution = new Execution(
                commandLine.getArguments(), progressListener, outputListener, null, false);
        execution.setWorkingDirectory(commandLine.getWorkingDirectory().getAbsolutePath());
        execution.execute();
        // Cancellation is checked before the output check, so a cancelled run that left an empty
        // output file is not reported as a MUSCLE failure.
        if(progressListener.isCanceled()) {
            return null;
        }
        checkOutput(options.getOutputFile(), outputListener);
        return commandLine.getOptionsSummary();
    }

    private static void checkOutput(File output, MuscleOutputListener outputListener) throws DocumentOperationException {
        // File.length() is 0 both for an empty file and for a missing one, so either counts as
        // failure.
        if(output.length() == 0) {
            String message;
            // The flag is set by the listener when a stderr chunk contained "MEMORY"; otherwise
            // the message carries everything else MUSCLE wrote to stderr.
            if(outputListener.isOutOfMemory()) {
                message = "MUSCLE did not have enough memory to complete this alignment.  Try one of the following:"
                        +"<ul>"
                            +"<li>Increase the maximum memory available to MUSCLE in the advanced MUSCLE options</li>"
                            +"<li>Use a different alignment algorithm such as Geneious's built in alignment</li>"
                        +"</ul>";
            } else {
                message = "MUSCLE failed. MUSCLE is a third-party application and we cannot guarantee it will work with all data sets.\n\n" +
                        "MUSCLE produced the following output on these documents:\n" + outputListener.getOutput();
            }

            throw new DocumentOperationException(message);
        }
    }
}
