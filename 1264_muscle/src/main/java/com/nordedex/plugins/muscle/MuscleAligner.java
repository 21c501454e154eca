/*
 * Runs the external MUSCLE program on a list of sequences and returns the aligned rows. align
 * first checks the configured executable path, then writes the sequences to the input FASTA file
 * named by the options. runMuscle then builds a MuscleCommand and executes it while a
 * MuscleOutputListener watches its output, and checkResults inspects that listener and the output
 * file. align then reads the output FASTA back and requires every row to have the same length. The
 * shared MuscleOptions supply the input, output and working paths that link these steps.
 */
package com.nordedex.plugins.muscle;

import com.nordedex.geneious.plugins.alignment.FastaUtilities;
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
    /**
     * Shared by BuggyMuscleException and the empty-result check, so both failures show the user
     * the same text.
     */
    private static final String NO_RESULTS_MESSAGE = "MUSCLE did not produce any results.  If you would like us to take a look at this issue, please use the Support button in the Geneious toolbar to contact us and send the sequences you were trying to align";

    /**
     * Unchecked so it can be thrown from the importer callback, whose add method declares no
     * checked exceptions, and abort the import; align catches it and rethrows it as a
     * DocumentOperationException.
     */
    private static class BuggyMuscleException extends RuntimeException {
        private BuggyMuscleException() {
            super(NO_RESULTS_MESSAGE);
        }
    }
    /**
     * Returns the aligned rows in the order they appear in MUSCLE's output file, or null if the
     * listener was cancelled during the run; every other failure surfaces as a
     * DocumentOperationException.
     */
    static List<CharSequence> align(SequenceDocument.Alphabet alphabet, List<CharSequence> sequences, MuscleOptions options, ProgressListener listener) throws DocumentOperationException {
        try {
            // Two weighted subtasks: the MUSCLE run, weighted 9, and reading its output, weighted
            // 1.
            CompositeProgressListener progress = new CompositeProgressListener(listener, 9, 1);
            {
                progress.beginSubtask();
                progress.setIndeterminateProgress();
                progress.setMessage("MUSCLE aligning sequences");
                final String executablePath = options.getExecutablePath();
                // Both path checks run before the input file is written, so a bad executable
                // setting fails without writing anything.
                if (executablePath.isEmpty()) {
                    throw new DocumentOperationException("Failed to run Muscle. Blank exectuable was specified.");
                }
                if(!new File(executablePath).exists()) {
                    throw new DocumentOperationException("Failed to run Muscle. Executable does not exist at specified location: " + executablePath + ".");
                }
                try {
                    // MUSCLE reads this file through the -in argument that MuscleCommand builds
                    // from the same options.
                    FastaUtilities.writeFasta(options.getInputFile(), sequences, alphabet);
                } catch (IOException e) {
                    throw new DocumentOperationException("Failed to write input file for Muscle", e);
                }
                try {
                    String optionsSummary = runMuscle(options, progress, options.getMaxIterations());
                    // Null comes back only when the listener was cancelled after execution, and it
                    // is passed straight to the caller.
                    if(optionsSummary == null) {
                        return null;
                    }
                } catch (IOException e) {
                    throw new DocumentOperationException("Failed to execute muscle (executable was " + options.getExecutablePath() + "): " + e.getMessage(), e);
                }catch (InterruptedException e) {
                    throw new DocumentOperationException("Operation interrupted with error: " + e.getMessage());
                }

                try {
                    // Parses the file MUSCLE wrote through -out, using the sequence type that
                    // matches the input alphabet.
                    jebl.evolution.io.FastaImporter importer = new FastaImporter(options.getOutputFile(), SequenceUtilities.getSequenceType(alphabet));
                    final List<CharSequence> results = new ArrayList<CharSequence>();
                    ImmediateSequenceImporter.Callback callback = new ImmediateSequenceImporter.Callback() {
                        public void add(Sequence sequence) {
                            String string = sequence.getString();
                            // A record with no residues stops the import at that point, before any
                            // later records are read.
                            if (string.length() == 0) {
                                throw new BuggyMuscleException();
                            }
                            results.add(string);
                        }
                    };
                    // Starts the second, lighter subtask so import progress fills the last part of
                    // the bar.
                    progress.beginSubtask();
                    try {
                        importer.importSequences(callback, progress);
                    }catch(BuggyMuscleException e) {
                      throw new DocumentOperationException(e.getMessage(), e);
                    }
                    // Catches an output file with no records at all, which the callback never
                    // sees.
                    if(results.isEmpty()) {
                        throw new DocumentOperationException(NO_RESULTS_MESSAGE);
                    }

                    // Every row must match the first row's length; for example, rows of 120 and
                    // 118 columns fail with "(120 vs 118)".
                    int alignmentLength = results.get(0).length();
                    for(int i = 0; i < results.size(); i++) {
                        if(results.get(i).length() != alignmentLength) {
                            throw new DocumentOperationException("MUSCLE alignment produced aligned sequences of differing lengths (" +
                                    alignmentLength + " vs " + results.get(i).length() + "). This is a known issue with MUSCLE.");
                        }
                    }

                    return results;
                }catch (IOException e) {
                    throw new DocumentOperationException("Failed to import results: " + e.getMessage(), e);
                } catch (ImportException e) {
                    throw new DocumentOperationException("Failed to import results: " + e.getMessage(), e);
                }
            }
        } finally {
            // Runs on success, cancellation and failure alike, so the caller's progress always
            // ends full.
            listener.setProgress(1);
        }
    }

    /**
     * Runs MUSCLE in the working directory that MuscleCommand supplies and passes its output to a
     * MuscleOutputListener that maps iteration lines onto listener. Returns null if cancelled;
     * otherwise it returns the extra-argument summary once checkResults passes.
     */
    private static String runMuscle(final MuscleOptions options, final ProgressListener listener, int maxIterations) throws IOException, InterruptedException, DocumentOperationException {
        MuscleCommand command = new MuscleCommand(options);

        MuscleOutputListener outputListener = new MuscleOutputListener(listener, maxIterations);
        Execution execution = new Execution(
                command.getArguments(), listener, outputListener, (String) null, false);
        
        execution.setWorkingDirectory(command.getWorkingDirectory().getAbsolutePath());
        execution.execute();
        // Cancellation is checked before the results, so a partial or missing output file is not
        // reported as a MUSCLE failure.
        if (listener.isCanceled()) return null;
        checkResults(options.getOutputFile(), outputListener);
        return command.getOptionsSummary();
    }

    /**
     * The memory flag is checked first because it gives a more specific message than the generic
     * failure below.
     */
    private static void checkResults(File outFile, MuscleOutputListener progress) throws DocumentOperationException {
        if(progress.hasMemoryError()) {
            throw new DocumentOperationException(
                    "MUSCLE did not have enough memory to complete this alignment.  Try one of the following:<ul>" +
                    "<li>Increase the maximum memory available to MUSCLE in the advanced MUSCLE options</li>" +
                    "<li>Use a different alignment algorithm such as Geneious's built in alignment</li>" +
                    "</ul>");
        }
        // File.length is 0 both for an empty file and for one that does not exist, so either case
        // fails with MUSCLE's captured stderr appended.
        long outFileLength = outFile.length();
        if (outFileLength == 0)
            throw new DocumentOperationException(
                    "<html><b>MUSCLE failed.</b><br><br> " +
                    "MUSCLE is a third-party application and we cannot guarantee it will work with all data sets. " +
                    progress.getOutputHtml());
    }
}
