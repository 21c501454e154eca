/*
 * Merges overlapping read pairs with BBMerge. For each selected sequence list, it exports the
 * pairs to FASTQ files in a temporary directory, runs the tool with a command from BBMergeOptions,
 * and imports both the merged reads and the pairs that could not be merged as new documents. All
 * inputs are validated before any work starts. Progress is split evenly across inputs, and each
 * input is split into six weighted steps. An exception on one input ends the whole run. The
 * temporary directory is deleted after each input only when running from a distribution.
 */
package com.nordedex.plugins.bbtools;

import com.nordedex.geneious.privateApi.ExecutionForOperation;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationInput;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Merges overlapping paired reads using BBMerge.
 */
public class BBMerge extends BBToolsDocumentOperation {

    @Override
    public String getUniqueId() {
        return "BBMerge";
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Merge Paired Reads...", "", IconUtilities.getIcons("pairedReads.png", "pairedReads24.png", "pairedReads32.png", "pairedReads48.png", "pairedReads64.png"))
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.41001)
                .setProOnly(true);
    }

    @Override
    public String getHelp() {
        return "<html>Merges overlapping paired reads using BBMerge from BBTools. See <a href=\"http://seqanswers.com/forums/showthread.php?t=43906\">http://seqanswers.com/forums/showthread.php?t=43906</a>.<br><br>" +
                "Select one or more nucleotide sequence list documents containing paired reads to run BBMerge.</html>";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more sequence list documents in a selection.
        return new DocumentSelectionSignature[] {
              new DocumentSelectionSignature(SequenceListDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        // With a null input the options have no location and check no documents.
        return new BBMergeOptions(null);
    }

    @Override
    public Options getOptions(DocumentOperationInput input) throws DocumentOperationException {
        return new BBMergeOptions(input);
    }

    @Override
    public void performOperation(AnnotatedPluginDocument[] inputs, ProgressListener progressListener, Options _options, SequenceSelection sequenceSelection, DocumentOperation.OperationCallback operationCallback) throws DocumentOperationException {
        BBMergeOptions options = (BBMergeOptions)_options;
        // Validation runs over all inputs first, so one bad document stops the run before any file
        // is written.
        validateSequences(inputs); //check that these are nucleotide sequences with quality scores and mates

        CompositeProgressListener mergeProgress = new CompositeProgressListener(progressListener, inputs.length);
        for(AnnotatedPluginDocument input : inputs) {
            mergeProgress.beginSubtask();
            // Step weights in order: export 10, run BBMerge 80, import merged 4, add merged 1,
            // import unmerged 4, add unmerged 1. Each beginSubtask call below moves to the next
            // step.
            CompositeProgressListener subTaskProgress = new CompositeProgressListener(mergeProgress, 10, 80, 4, 1, 4, 1);
            File tempDir = null;
            try {
                tempDir = FileUtilities.createTempDir(false);
                File combinedFastq = new File(tempDir, "reads.fastq");
                File inputFile1 = new File(tempDir, "reads1.fastq");
                File inputFile2 = new File(tempDir, "reads2.fastq");

                File mergedFile = new File(tempDir, "merged.fastq");
                File unmerged1 = new File(tempDir, "unmerged1.fastq");
                File unmerged2 = new File(tempDir, "unmerged2.fastq");
                subTaskProgress.beginSubtask();
                // Writes the pairs into two mate files, which become in1 and in2 below.
                BBToolsUtilities.exportPairedReads(input, subTaskProgress, combinedFastq, inputFile1, inputFile2, true);
                subTaskProgress.beginSubtask();
                List<String> command = options.createCommand(tempDir);
                // The file arguments are bare names, resolved against tempDir, which is also
                // passed to execute.
                command.add("in1=" + inputFile1.getName());
                command.add("in2=" + inputFile2.getName());
                command.add("out=" + mergedFile.getName());
                command.add("outu1=" + unmerged1.getName());
                command.add("outu2=" + unmerged2.getName());
                // Tells BBMerge that quality scores use the ASCII offset 33 encoding.
                command.add("qin=33");
                ExecutionForOperation.OutputListenerThatNotifiesProgressListener outputListener = BBToolsUtilities.execute("BBMerge", command, tempDir, subTaskProgress, true);
                // A missing merged file is reported as a data problem rather than a tool failure.
                if(!mergedFile.exists()) {
                    throw new DocumentOperationException("No mergeable pairs were found. Maybe this data set doesn't consist of overlapping paired reads.");
                }
                subTaskProgress.beginSubtask();
                AnnotatedPluginDocument mergedReads = BBToolsUtilities.importReads(mergedFile, subTaskProgress, true, input);
                if(mergedReads == null) {
                    throw new DocumentOperationException("No mergeable pairs were found. Maybe this data set doesn't consist of overlapping paired reads.");
                }
                // The command line and tool output are attached to the merged document as a log.
                BBToolsUtilities.addCommandLineLog("BBMerge", command, mergedReads, outputListener);

                mergedReads.setName(input.getName() + " (merged)");
                subTaskProgress.beginSubtask();
                // The merged document is added before the unmerged pairs are imported, so a
                // cancellation after this point keeps the merged result.
                operationCallback.addDocument(mergedReads, false, subTaskProgress);

                if(subTaskProgress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                subTaskProgress.beginSubtask();
                AnnotatedPluginDocument unmergedReads = BBToolsUtilities.importPairedReads(input, unmerged1, unmerged2, subTaskProgress, true);
                if(subTaskProgress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                subTaskProgress.beginSubtask();
                // When the import returns null, no unmerged document is added.
                if(unmergedReads != null) {
                    unmergedReads.setName(input.getName() + " (couldn't be merged)");
                    operationCallback.addDocument(unmergedReads, false, subTaskProgress);
                }
            }
            catch (IOException e) {
                throw new DocumentOperationException(e);
            }
            finally {
                // Outside a distribution the directory is kept so its files can be inspected.
                if(tempDir != null && PrivateApiUtilities.isRunningFromADistribution()) {
                    FileUtilities.deleteDirectory(tempDir, ProgressListener.EMPTY);
                }
            }
        }
    }

    /**
     * Every input needs at least one nucleotide sequence, and both its quality count and its mate
     * count must reach the nucleotide count; missing counts fail. Example: 100 sequences with 98
     * having quality is rejected with the FASTQ message.
     */
    private void validateSequences(AnnotatedPluginDocument[] inputs) throws DocumentOperationException {
        for(AnnotatedPluginDocument input : inputs) {
            Integer nucleotides = (Integer)input.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
            if(nucleotides == null || nucleotides < 1) {
                throw new DocumentOperationException("Only nucleotide sequences can be merged.");
            }
            Integer nucleotidesWithQuality = (Integer)input.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_QUALITY_COUNT);
            if(nucleotidesWithQuality == null || nucleotidesWithQuality < nucleotides) {
                throw new DocumentOperationException("Only sequences with quality data can be merged. This means you need to import your data from fastq rather than fasta format.");
            }
            Integer nucleotidesWithMates = (Integer)input.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_MATES_COUNT);
            if(nucleotidesWithMates == null || nucleotidesWithMates < nucleotides) {
                throw new DocumentOperationException("Sequences must be already marked as paired using 'Set Paired Reads' from the Sequence menu.");
            }
        }
    }
}
