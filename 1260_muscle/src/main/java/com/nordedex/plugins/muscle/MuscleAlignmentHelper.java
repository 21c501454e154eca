/*
 * Runs MUSCLE on a list of sequence strings and returns the aligned strings read back from its
 * FASTA output. alignSequences writes the input file named by the options, calls runMuscle to
 * launch the external process through Execution, then imports the output file with a
 * FastaImporter. runMuscle returns null on cancellation. checkOutputFile turns an empty output
 * file into an error whose text depends on whether the execution monitor saw memory run out.
 * Progress is split between running and importing, and is set to complete on exit.
 */
package com.nordedex.plugins.muscle;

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

class MuscleAlignmentHelper {

    static List<CharSequence> alignSequences(SequenceDocument.Alphabet alphabet,
                                             List<CharSequence> sequenceStrings,
                                             MuscleOptions options,
                                             ProgressListener progressListener) throws DocumentOperationException {
        try {
            // Weights 9 and 1 give the MUSCLE run 90% of the progress bar and reading its output
            // the remaining 10%; each beginSubtask call moves on to the next share.
            final CompositeProgressListener composite = new CompositeProgressListener(progressListener, new double[] { 9, 1 });

            composite.beginSubtask();
            // How long the external run takes can't be predicted, so its share shows indeterminate
            // progress.
            composite.setIndeterminateProgress();
            composite.setMessage("MUSCLE aligning sequences");
            try {
                // Write the sequences to MUSCLE's input file
                com.nordedex.geneious.plugins.alignment.b.a(options.getInputFile(), sequenceStrings, alphabet);
            } catch (IOException e) {
                throw new DocumentOperationException("Failed to write input file for Muscle", e);
            }
            try {
                final String result = runMuscle(options, composite, options.getMaxMemory());
                // A null result means the user cancelled during the run, so the caller gets null
                // instead of a list.
                if (result == null) {
                    return null;
                }
            } catch (IOException e) {
                throw new DocumentOperationException(
                        "Failed to execute muscle, path to executable was: " +
                                options.getExecutablePath() + " IOException error was: " + e.getMessage()
                        , e);
            } catch (InterruptedException e) {
                throw new DocumentOperationException("Operation interrupted with error: " + e.getMessage());
            }


            final List<CharSequence> uggedSequences;
            try {
                final File outputFile = options.getOutputFile();
                final FastaImporter importer = new FastaImporter(outputFile, SequenceUtilities.getSequenceType(alphabet));
                uggedSequences = new ArrayList<CharSequence>();
                // Each parsed sequence is appended as its plain string, so the returned list
                // follows the order of the FASTA output file.
                ImmediateSequenceImporter.Callback c = new ImmediateSequenceImporter.Callback() {

                    public void add(Sequence sequence) {
                        uggedSequences.add(sequence.getString());
                    }
                };
                composite.beginSubtask();
                importer.importSequences(c, composite);
                // An output file that parses to no sequences is reported as a failure rather than
                // returned as an empty alignment.
                if (uggedSequences.isEmpty()) {
                    throw new DocumentOperationException("MUSCLE did not produce any results." +
                            "  If you would like us to take a look at this issue, please " +
                            "send the sequences you were trying to align to " + 
                            "bugs@plugin-support.example");
                }
            } catch (IOException e) {
                throw new DocumentOperationException("Failed to import results: " + e.getMessage(), e);
            } catch (ImportException e) {
                throw new DocumentOperationException("Failed to import results: " + e.getMessage(), e);
            }

            return uggedSequences;
        } finally {
            // Runs on every exit path, including cancellation and thrown exceptions, so the
            // caller's progress always ends at 100%.
            progressListener.setProgress(1.0);
        }
    }

    private static String runMuscle(MuscleOptions options, ProgressListener progressListener, int maxMemory) throws IOException, InterruptedException, DocumentOperationException {
        MuscleCommandBuilder builder = new MuscleCommandBuilder(options);
        final MuscleExecutionMonitor monitor = new MuscleExecutionMonitor(progressListener, maxMemory);
        // The monitor gets the progress listener and memory limit; checkOutputFile later asks it
        // whether memory ran out and for the output MUSCLE printed.
        Execution e = new Execution(builder.getCommand(), progressListener, monitor, (String) null, false);
        e.setWorkingDirectory(builder.getWorkingDirectory().getAbsolutePath());
        e.execute();
        // Cancellation is checked before the output file, so a cancelled run with an empty output
        // returns null instead of raising a failure.
        if (progressListener.isCanceled()) return null;
        checkOutputFile(options.getOutputFile(), monitor);
        return builder.getOutput();
    }

    private static void checkOutputFile(File outputFile, MuscleExecutionMonitor monitor) throws DocumentOperationException {
        // File.length also returns 0 for a file that does not exist, so a missing output file is
        // handled like an empty one.
        if (outputFile.length() == 0) {
            final String error;
            if (monitor.isOutOfMemory()) {
                error = "MUSCLE did not have enough memory to complete this alignment.  Try one of the following:" +
                        "<ul><li>Increase the maximum memory available to MUSCLE in the advanced MUSCLE options</li>" +
                        "<li>Use a different alignment algorithm such as Geneious's built in alignment</li></ul>";
            } else {
                error = "MUSCLE failed. MUSCLE is a third-party application and we cannot guarantee it will " +
                     "work with all data sets.\n\nMUSCLE produced the following output on these documents:\n" +
                        monitor.getOutput();
            }
            throw new DocumentOperationException(error);
        }
    }

}
