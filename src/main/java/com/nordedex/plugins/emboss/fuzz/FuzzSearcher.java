/*
 * Runs the EMBOSS fuzz program over one sequence and returns the motif annotations it reports. The
 * constructor writes the motif pattern file once and picks the program name from the alphabet.
 * Each findMotifs call writes the sequence to a plain-format temp file, runs the program into a
 * new output file and hands that file to FuzzResultParser along with the same MotifFile.
 * Cancellation is checked before and after the external run, but not during it.
 */
package com.nordedex.plugins.emboss.fuzz;

import com.nordedex.geneious.privateApi.emboss.EmbossApplicationRunner;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.emboss.EmbossToolsPlugin;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

class FuzzSearcher {
    private final List<String> commandArgs;
    private final String programName;
    private final MotifFile patterns;
    static final String duplicateMarker = "_DU_DU_DUPLICATE!!!";

    private final FuzzOptions options;

    FuzzSearcher(SequenceDocument.Alphabet alphabet, FuzzOptions options) throws DocumentOperationException {
        this.options = options;
        patterns = options.getMotifIndex();
        // The pattern file is created once here and shared by every runFuzz call made through this
        // searcher.
        commandArgs = Arrays.asList("-pattern", "@" + patterns.createPatternFile().getPath());
        programName = FuzzUtilities.programName(alphabet);
    }

    private File runFuzz(SequenceDocument sequence, boolean reverse, FuzzOptions options)
            throws DocumentOperationException
    {
        List<String> arguments = new ArrayList<String>();
        FileWriter fileWriter = null;
        File inputSeqFile;
        try {
            // Write sequences to a file, and append the sequence a second time if circular.
            SequenceCharSequence sequenceData = sequence.getCharSequence();
            inputSeqFile = FileUtilities.createTempFile("fuzzInput", ".sequence", false);
            fileWriter = new FileWriter(inputSeqFile);
            BufferedWriter writer = new BufferedWriter(fileWriter);

            SequenceType sequenceType = SequenceUtilities.getSequenceType(sequence);
            writeSequence(sequenceType, sequenceData, writer);
            // Writing a circular sequence twice makes a motif that wraps past the end appear as
            // one contiguous stretch in the input.
            if(sequence.isCircular()) {
                writeSequence(sequenceType, sequenceData, writer);
            }
            // Closing the BufferedWriter flushes the buffered text. Setting fileWriter to null
            // afterwards stops the finally block from closing it again after a successful write.
            writer.close();
            fileWriter.close();
            fileWriter = null;
        } catch (IOException e) {
            throw new DocumentOperationException("Error writing temp input file", e);
        } finally {
            GeneralUtilities.attemptClose(fileWriter);
        }

        // The plain format matches writeSequence, which writes only residues with no header line.
        arguments.addAll(Arrays.asList("-sequence", inputSeqFile.getAbsolutePath(), "-sformat1", "plain"));
        arguments.addAll(commandArgs);
        File outputFile = FuzzUtilities.createTempFile("fuzzout", "." + programName);
        arguments.addAll(Arrays.asList("-outfile", outputFile.getPath()));

        // Only reverse runs add -sreverse1; forward runs search the sequence as written.
        if(reverse) {
            arguments.add("-sreverse1");
        }
        // Standard output is discarded, and ProgressListener.EMPTY means this run reports no
        // progress and cannot be cancelled from here.
        int exitCode = EmbossApplicationRunner.execute(EmbossToolsPlugin.class, programName, arguments,
                null, options, createOutputListener(), ProgressListener.EMPTY, true);
        // A nonzero exit throws before the output file is returned. On success the output file is
        // kept so the parser can read it.
        checkExitCode(programName, exitCode);
        inputSeqFile.delete();
        return outputFile;
    }

    /**
     * Writes the sequence in slices of at most 4096 characters, replacing '?' in each slice with
     * the type's maximal ambiguity symbol. The batch count is length/4096+1. For example, 10000
     * characters give 3 batches covering 0-4096, 4096-8192 and 8192-10000. A length that is an
     * exact multiple, such as 8192, ends with one empty slice. An empty sequence gives a single
     * empty slice.
     */
    private static void writeSequence(SequenceType type, CharSequence sequence, BufferedWriter writer) throws IOException {
        int maxLength = 4096;
        int batches = sequence.length()/ maxLength + 1;
        for(int length = 0; length < batches; length++) {
            writer.write(SequenceUtilities.replaceQuestionMarksWithMaximalAmbiguitySymbol(type,
                    sequence.subSequence(length* maxLength, Math.min((length+1)* maxLength, sequence.length())).toString()));
        }
    }

    private static void checkExitCode(String programName, int exitCode) throws DocumentOperationException {
        // Any nonzero exit code is treated the same way and reported with a generic message.
        if(exitCode != 0) {
            throw new DocumentOperationException("Operation failed; " + programName + " encountered an unknown error.");
        }
    }

    private static Execution.OutputListener createOutputListener() {
        return new EmbossApplicationRunner.OutputListener() {
            @Override
            public void stdoutWritten(String line) { }
        };
    }

    /**
     * A null reverse is allowed: the progress message then names no direction, and the search runs
     * forward.
     */
    List<SequenceAnnotation> findMotifs(
            SequenceDocument sequenceDocument,
            Boolean reverse,
            ProgressListener progressListener,
            String progressString)
            throws DocumentOperationException
    {
        if(progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }

        // Sequences longer than 500000 residues get an extra warning in the message, e.g. "Finding
        // forward motifs in seq1" followed by progressString and the warning.
        progressListener.setMessage("Finding " + directionName(reverse) + " motifs in " +
                sequenceDocument.getName() + progressString +
                (sequenceDocument.getSequenceLength() > 500000 ? ". This may take a while. " : ""));

        // Null is replaced only after the message is built, so the message leaves the direction
        // out.
        if(reverse == null) {
            reverse = false;
        }
        File out = runFuzz(sequenceDocument, reverse, options);
        // Because the run itself gets ProgressListener.EMPTY, a cancel made during it is noticed
        // only here, after it has finished.
        if(progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        return new FuzzResultParser(sequenceDocument, out, reverse, patterns).getAnnotations();
    }

    private static String directionName(Boolean reverse) {
        if(reverse == null) {
            return "";
        }
        return reverse ? "reverse" : "forward";
    }
}
