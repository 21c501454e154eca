/*
 * Runs the pair-merging tool on each selected paired-read list and imports the results.
 * performOperation validates every document first. Then, for each document, it exports the pairs
 * to fastq files in a temporary directory, builds the command from BBMergeOptions plus file
 * arguments, runs it, and imports the merged reads and the leftover pairs as new documents. Each
 * new document gets a name suffix and a description counting its pairs against the original's.
 * Progress is split evenly across documents, then by fixed weights across each document's steps.
 */
package com.nordedex.plugins.bbtools;

import com.nordedex.geneious.privateApi.ExecutionForOperation;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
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
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.bd;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class BBMerge extends BBToolsDocumentOperation {
    @Override
    public String getUniqueId() {
        return "BBMerge";
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Placed in the Sequence main menu and marked pro-only.
        return new GeneiousActionOptions("Merge Paired Reads...", "", IconUtilities.getIconsFromPrefix("pairedReads")).setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.41001).setProOnly(true);
    }

    @Override
    public String getHelp() {
        return "<html>Merges overlapping paired reads using BBMerge from BBTools. See " +
                "<a href=\"http://seqanswers.com/forums/showthread.php?t=43906\">" +
                "http://seqanswers.com/forums/showthread.php?t=43906</a>.<br><br>Select one or " +
                "more nucleotide sequence list documents containing paired reads to run BBMerge.</html>";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more sequence lists; checkDocuments later enforces the nucleotide,
        // quality and pairing requirements.
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(SequenceListDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        // General options have no operation input, so null is passed.
        return new BBMergeOptions(null);
    }

    @Override
    public Options getOptions(DocumentOperationInput operationInput) throws DocumentOperationException {
        return new BBMergeOptions(operationInput);
    }

    @Override
    public void performOperation(AnnotatedPluginDocument[] docs, ProgressListener progressListener, Options _options, SequenceSelection selection, DocumentOperation.OperationCallback callback) throws DocumentOperationException {
        BBMergeOptions options = (BBMergeOptions)_options;
        // All documents are validated before any is processed, so one bad document stops the run
        // before any temp files are written.
        checkDocuments(docs);
        final CompositeProgressListener mainProgressListener = new CompositeProgressListener(progressListener, docs.length);
        for(AnnotatedPluginDocument d : docs) {
            mainProgressListener.beginSubtask();
            // Six steps per document with weights summing to 100: export 10, tool run 80, merged
            // import 4, adding it 1, unmerged import 4, adding it 1. Each beginSubtask below
            // advances to the next step.
            CompositeProgressListener compositeProgressListener = new CompositeProgressListener(mainProgressListener,
                    new double[] {10, 80, 4, 1, 4, 1});

            File tempDir = null;
            try {
                // Each document gets its own temp directory, so the fixed file names below cannot
                // collide.
                tempDir = FileUtilities.createTempDir(false);
                File paireds = new File(tempDir, "reads.fastq");
                File reads1 = new File(tempDir, "reads1.fastq");
                File reads2 = new File(tempDir, "reads2.fastq");
                File merged = new File(tempDir, "merged.fastq");
                File unmerged1 = new File(tempDir, "unmerged1.fastq");
                File unmerged2 = new File(tempDir, "unmerged2.fastq");
                compositeProgressListener.beginSubtask();
                // Writes the pairs into reads1 and reads2, which become in1 and in2.
                BBToolsRunner.exportPairedFiles(d, compositeProgressListener, paireds, reads1, reads2, true);

                compositeProgressListener.beginSubtask();
                List<String> command = options.buildCommand(tempDir);
                // Only bare file names are passed; tempDir is handed to runBBTool as well.
                command.add("in1=" + reads1.getName());
                command.add("in2=" + reads2.getName());
                command.add("out=" + merged.getName());
                command.add("outu1=" + unmerged1.getName());
                command.add("outu2=" + unmerged2.getName());
                // Declares the input quality scores as Phred+33 encoded.
                command.add("qin=33");
                ExecutionForOperation.OutputListenerThatNotifiesProgressListener listener = BBToolsRunner.runBBTool("BBMerge", command,
                        tempDir, compositeProgressListener, true);
                // The run can finish without writing merged output; that case is reported as
                // finding no mergeable pairs.
                if(!merged.exists()) {
                    throw new DocumentOperationException("No mergeable pairs were found. Maybe this data set doesn't consist of overlapping paired reads.");
                }
                compositeProgressListener.beginSubtask();
                AnnotatedPluginDocument mergedDocument = BBToolsRunner.importSequences(merged, compositeProgressListener, true, d);
                // An import that yields no document gets the same message.
                if(mergedDocument == null) {
                    throw new DocumentOperationException("No mergeable pairs were found. Maybe this data set doesn't consist of overlapping paired reads.");
                }
                // Passes the command and the run's output listener to reportRun along with the
                // merged document.
                BBToolsRunner.reportRun("BBMerge", command, mergedDocument, listener);
                mergedDocument.setName(d.getName() + " (merged)");
                setMergeDescription(mergedDocument, d, true);

                compositeProgressListener.beginSubtask();

                callback.addDocument(mergedDocument, false, compositeProgressListener);
                // Cancellation is checked after adding the merged document and again after the
                // unmerged import; either check throws Canceled.
                if(compositeProgressListener.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }

                compositeProgressListener.beginSubtask();
                AnnotatedPluginDocument unMerged = BBToolsRunner.importPairedReads(d, unmerged1, unmerged2, compositeProgressListener, true);
                if(compositeProgressListener.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                compositeProgressListener.beginSubtask();
                // When no leftover pairs are imported, only the merged document is added.
                if(unMerged != null) {
                    unMerged.setName(d.getName() + " (couldn't be merged)");
                    setMergeDescription(unMerged, d, false);
                    callback.addDocument(unMerged, false, compositeProgressListener);
                }
            }
            catch (IOException e) {
                // IO failures from export or import are rethrown as operation exceptions.
                throw new DocumentOperationException(e);
            }
            finally {
                // The temp directory is deleted only when running from a distribution; otherwise
                // the intermediate files stay on disk.
                if(tempDir != null && PrivateApiUtilities.isRunningFromADistribution()) {
                    FileUtilities.deleteDirectory(tempDir, ProgressListener.EMPTY);
                }
            }

        }
    }

    /**
     * If the source description starts with "Paired reads created from ", its remainder is used as
     * the source name instead of the document name. The merged count is the number of nucleotide
     * sequences in the new document, while the unmerged count and the total come from bd.a.
     * Example: "Merged 1,234 of 5,000 pairs from sample".
     */
    private void setMergeDescription(AnnotatedPluginDocument newDoc, AnnotatedPluginDocument originalDoc, boolean mergedSuccessfully) {
        String originalName = originalDoc.getName();
        Object o = originalDoc.getFieldValue(DocumentField.DESCRIPTION_FIELD);
        if(o instanceof String) {
            String s = (String) o;
            if(s.startsWith("Paired reads created from ")) {
                originalName = s.substring("Paired reads created from ".length());
            }
        }
        newDoc.setFieldValue(DocumentField.DESCRIPTION_FIELD, (mergedSuccessfully ? "Merged " : "Couldn't be merged ") +
                StringUtilities.commaFormat(mergedSuccessfully ? SequenceUtilities.getNumberOfSequences(newDoc, SequenceDocument.Alphabet.NUCLEOTIDE) : bd.a(newDoc)) +
                " of " + StringUtilities.commaFormat(bd.a(originalDoc)) + " pairs from " + originalName);
    }

    /**
     * Each document must report at least one nucleotide sequence, and at least as many sequences
     * with quality and with mates as nucleotide sequences. A missing field fails the check.
     * Example: 1,000 sequences of which 999 have quality fails the second check.
     */
    private void checkDocuments(AnnotatedPluginDocument[] docs) throws DocumentOperationException {
        for(AnnotatedPluginDocument d : docs) {
            Integer nucleotideCount = (Integer)d.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
            if(nucleotideCount == null || nucleotideCount < 1) {
                throw new DocumentOperationException("Only nucleotide sequences can be merged.");
            }
            Integer qualityCount = (Integer)d.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_QUALITY_COUNT);
            if(qualityCount == null || qualityCount < nucleotideCount) {
                throw new DocumentOperationException("Only sequences with quality data can be merged. This means you need to import your data from fastq rather than fasta format.");
            }
            Integer matesCount = (Integer)d.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_MATES_COUNT);
            if(matesCount == null || matesCount < nucleotideCount) {
                throw new DocumentOperationException("Sequences must be already marked as paired using 'Set Paired Reads' from the Sequence menu.");
            }
        }
    }
}
