/*
 * Runs MUSCLE on a list of sequences and returns them gapped to a common length. align checks that
 * the executable exists, writes the sequences as FASTA to the input file from the options, runs
 * the program through runMuscle, and reads the FASTA output back through a callback that collects
 * each sequence string. The options supply the executable path and the input and output files,
 * which share one temporary directory. Cancellation yields null, while I/O, import and
 * result-check failures become DocumentOperationException.
 */
package com.nordedex.plugins.muscle;

import com.nordedex.geneious.plugins.alignment.AlignmentUtilities;
import com.nordedex.geneious.privateApi.ExecutionForOperation;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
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

class MuscleAlignment {

    /**
     * Used both when an output sequence is empty and when the output holds no sequences at all.
     */
    private static final String noResultsMessage = "MUSCLE did not produce any results.  If you would like us to take a look at this issue, " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON + " and send the sequences you were trying to align";

    /**
     * Thrown from inside the import callback, carried out through importSequences, and then
     * converted by align into a DocumentOperationException with the same message.
     */
    private static class BuggyMuscleException extends RuntimeException {
        private BuggyMuscleException() {
            super(noResultsMessage);
        }
    }

    /**
     * Aligns all the given sequences
     *
     * @param alphabet               The type of sequences
     * @param sequences              the sequences to align
     * @param options                the options for the alignment
     * @param progressListener       listener to watch for progress
     * @return the aligned sequences with gaps inserted
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException
     *          if something goes wrong
     */
    static List<CharSequence> align(SequenceDocument.Alphabet alphabet, List<CharSequence> sequences, MuscleOptions options, ProgressListener progressListener) throws DocumentOperationException {
        try {
            // Two subtasks weighted 9 to 1: the MUSCLE run fills about 90% of the progress bar and
            // reading the results the last 10%.
            CompositeProgressListener progress = new CompositeProgressListener(progressListener, 9, 1);
            progress.beginSubtask();
            progress.setIndeterminateProgress();
            progress.setMessage("MUSCLE aligning sequences");
            // Ensure the executable exists

            String exe = options.getExecutablePath();
            // An empty path comes from a blank custom location, because getExecutablePath returns
            // the field value as it stands.
            if(exe.isEmpty()) {
                throw new DocumentOperationException("Failed to run Muscle. Blank exectuable was specified.");
            }
            File f = new File(exe);
            if (!f.exists()) {
                throw new DocumentOperationException("Failed to run Muscle. Executable does not exist at specified location: " + exe + ".");
            }

            //write the input file for MUSCLE
            try {
                // The sequences are written before MUSCLE starts, because the command line names
                // this file as its input.
                AlignmentUtilities.writeFastaFile(options.getInputFile(), sequences, alphabet);
            } catch (IOException e) {
                throw new DocumentOperationException("Failed to write input file for Muscle", e);
            }
            String output;

            try {
                output = runMuscle(options, progress);
                // A null result means the run was cancelled; align then returns null without
                // reading any output.
                if (output == null)
                    return null;

            } catch (IOException e) {
                throw new DocumentOperationException("Failed to execute muscle (executable was " + options.getExecutablePath() + "): " + e.getMessage(), e);
            } catch (InterruptedException e) {
                throw new DocumentOperationException("Operation interrupted with error: " + e.getMessage());
            }

            // Read in results file
            try {
                FastaImporter importer = new FastaImporter(options.getOutputFile(), SequenceUtilities.getSequenceType(alphabet));
                final List<CharSequence> aligned = new ArrayList<CharSequence>();
                ImmediateSequenceImporter.Callback callback = (Sequence sequence) -> {
                    String sequenceString = sequence.getString();
                    // An empty sequence in the output is treated as a failed MUSCLE run instead of
                    // a valid row.
                    if (sequenceString.length() == 0) {
                        throw new BuggyMuscleException();
                    }
                    aligned.add(sequenceString);

                };
                // Starts the second, lighter subtask so the import advances the final part of the
                // progress bar.
                progress.beginSubtask();
                try {
                    importer.importSequences(callback, progress);
                } catch (BuggyMuscleException e) {
                    throw new DocumentOperationException(e.getMessage(), e);
                }

                if (aligned.isEmpty()) {
                    throw new DocumentOperationException(noResultsMessage);
                }
                // Every row of an alignment must share one length; for example, rows of 120 and
                // 118 columns fail here with "120 vs 118".
                int length = aligned.get(0).length();
                for (CharSequence alignedSequence : aligned) {
                    if (alignedSequence.length() != length) {
                        throw new DocumentOperationException("MUSCLE alignment produced aligned sequences of differing lengths (" + length + " vs " + alignedSequence.length() + "). This is a known issue with MUSCLE.");
                    }
                }
                return aligned;
            } catch (IOException e) {
                throw new DocumentOperationException("Failed to import results: " + e.getMessage(), e);
            } catch (ImportException e) {
                throw new DocumentOperationException("Failed to import results: " + e.getMessage(), e);
            }
        } finally {
            // Runs on success, failure and cancellation alike, so the caller's progress bar always
            // ends full.
            progressListener.setProgress(1.0);
        }
    }

    private static String runMuscle(MuscleOptions options, ProgressListener listener) throws IOException, InterruptedException, DocumentOperationException {
        MuscleCommand run = new MuscleCommand(options);
        ExecutionForOperation.execute("Muscle " + MuscleOptions.VERSION, List.of(run.getArguments()), null, run.getDirectory(), listener);
        // Returns null when the listener reports cancellation, which align passes on to its own
        // caller.
        return listener.isCanceled() ? null : run.getCommandLine();
    }

}
