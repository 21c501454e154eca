/*
 * Runs Dedupe on one or more nucleotide sequence lists, one document at a time, and adds the
 * deduplicated reads, and optionally the removed duplicates, as new documents. Each run writes the
 * document's reads to a temp directory, builds the command from BBDedupeOptions, runs it through
 * BBToolsRunner and imports the result. Paired information is not kept by the round trip, so when
 * the input carried a mate distance the imported lists are passed through the Set Paired Reads
 * operation with that distance. The input is checked up front so that mixtures of quality and
 * non-quality reads, or of paired and unpaired reads, are rejected before any tool is run.
 */
package com.nordedex.plugins.bbtools;

import com.nordedex.geneious.privateApi.ExecutionForOperation;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.PairedReads;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationInput;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Geneious operation for Dedupe.
*/
public class BBDedupe extends BBToolsDocumentOperation {

    @Override
    public String getUniqueId() {
        // Identifier under which this operation is registered.
        return "Dedupe";
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Remove Duplicate Reads...", "").
                setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.4101).
                setProOnly(true);
    }

    @Override
    public String getHelp() {
        return "<html>Removes duplicate reads using Dedupe from BBTools. See <a href=\"http://sourceforge.net/projects/bbmap/\">http://sourceforge.net/projects/bbmap/</a><br>" +
               "Select one or more nucleotide sequence list documents to run Dedupe.</html>";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more sequence list documents; the nucleotide and mixture rules are
        // enforced later in validateDocuments.
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(SequenceListDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        // With no input, the options have no location and no documents to check.
        return new BBDedupeOptions(null);
    }

    @Override
    public Options getOptions(DocumentOperationInput operationInput) throws DocumentOperationException {
        return new BBDedupeOptions(operationInput);
    }

    /**
     * All documents are validated before any is processed, so one bad document stops the run
     * before any output is added. Each document then gets an equal share of progress and its own
     * Dedupe run, with cancellation checked before each.
     */
    @Override
    public void performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener _progressListener, Options _options, SequenceSelection sequenceSelection, OperationCallback _callback) throws DocumentOperationException {
        validateDocuments(annotatedDocuments);
        CompositeProgressListener progressListener = new CompositeProgressListener(_progressListener, annotatedDocuments.length);
        for (AnnotatedPluginDocument doc : annotatedDocuments) {
            progressListener.beginSubtask();
            if(progressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            dedupeDocuments(new AnnotatedPluginDocument[]{doc}, progressListener, _options, _callback);
        }
    }

    private void dedupeDocuments(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener _progressListener, Options _options, OperationCallback _callback) throws DocumentOperationException {
        // Documents from different libraries must never be deduplicated against each other, so
        // exactly one document is allowed.
        if(annotatedDocuments.length != 1) {
            throw new IllegalArgumentException("It is wrong to filter duplicates from different libraries together. " +
                    "Therefore this method should only be called with an annotatedDocuments array of length 1");
        }
        BBDedupeOptions options = (BBDedupeOptions) _options;

        // Eight weighted subtasks, one for each beginSubtask call below: writing the input gets
        // 10, running Dedupe gets 70, and the rest cover importing, pairing and adding both
        // outputs.
        CompositeProgressListener progressListener = new CompositeProgressListener(_progressListener, 10, 70, 3, 5, 2, 3, 5, 2);
        File tempDir = null;
        try {
            tempDir = FileUtilities.createTempDir(false);
            progressListener.beginSubtask();
            // Used as an out-parameter so writeReadFiles can report whether the exported reads are
            // interleaved pairs.
            AtomicBoolean interleaved = new AtomicBoolean();
            String inputList = writeReadFiles(annotatedDocuments, tempDir, progressListener, interleaved);
            // Read before the run from the original document, because the imported output has lost
            // its pairing.
            int insertSize = getPairedReadInsertSize(annotatedDocuments);
            File outputFile = new File(tempDir, "out.fastq");
            File duplicatesFile = new File(tempDir, "outDuplicates.fastq");
            progressListener.beginSubtask();
            // The tool arguments come after the memory, classpath and user arguments placed by the
            // options.
            List<String> command = options.buildCommand(tempDir);
            
            // Output file for removed duplicates
            if (options.isSaveDuplicates()) {
                // Added only when the user asks to keep duplicates, so without it Dedupe writes no
                // duplicates file and none is imported.
                command.add("outd=" + duplicatesFile.getName());
            }

            // Command input, output and format
            command.add("in=" + inputList);
            // Files are named without their directory, matching the names written into tempDir.
            command.add("out=" + outputFile.getName());
            command.add("qin=33");
            // Tells Dedupe whether consecutive reads form pairs, as reported by the export.
            command.add("interleaved=" + (interleaved.get() ? "t" : "f"));
            final ExecutionForOperation.OutputListenerThatNotifiesProgressListener outputCapture = BBToolsRunner.runBBTool("Dedupe",command, tempDir, progressListener, true);
            if (progressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            // A missing output file means the tool failed, so its standard error is included in
            // the message.
            if (!outputFile.exists()) {
                throw new DocumentOperationException("Dedupe produced no output file: " + outputCapture.getStandardError());
            }

            progressListener.beginSubtask();
            // Passing the original document lets the import relate the new list to its source.
            AnnotatedPluginDocument doc = BBToolsRunner.importSequences(outputFile, progressListener, true, annotatedDocuments.length == 1 ? annotatedDocuments[0] : null);
            // A null import means the output file held no sequences.
            if (doc == null) {
                throw new DocumentOperationException("Dedupe produced an empty output file: " + outputCapture.getStandardError());
            }

            progressListener.beginSubtask();
            // Does nothing when no insert size was found.
            doc = setPairedReads(doc, insertSize, progressListener);

            BBToolsRunner.reportRun("Dedupe", command, doc, outputCapture);
            String documentName = annotatedDocuments.length > 1 ? StringUtilities.commaFormat(annotatedDocuments.length) + " documents" : annotatedDocuments[0].getName();
            doc.setName(documentName + " (without duplicates)");
            progressListener.beginSubtask();
            _callback.addDocument(doc, false, progressListener);

            // A duplicates file with no sequences imports as null and adds no document.
            if(options.isSaveDuplicates()) {
                progressListener.beginSubtask();
                AnnotatedPluginDocument duplicates = BBToolsRunner.importSequences(duplicatesFile, progressListener, true,
                        annotatedDocuments.length == 1 ? annotatedDocuments[0] : null);
                if(duplicates != null) {
                    progressListener.beginSubtask();
                    duplicates = setPairedReads(duplicates, insertSize, progressListener);
                    duplicates.setName(documentName + " (duplicates)");
                    progressListener.beginSubtask();
                    _callback.addDocument(duplicates, false, progressListener);
                }   
            }
            if (progressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        } finally {
            // The temp directory is removed only when running from a distribution; in other runs
            // it is left on disk.
            if (tempDir != null && PrivateApiUtilities.isRunningFromADistribution()) {
                FileUtilities.deleteDirectory(tempDir, ProgressListener.EMPTY);
            }
        }
    }

    /**
     * @return The expected distance from one pair to the other, or -1 if they do not specify a distance.
     */
    private int getPairedReadInsertSize(AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        // Returns the absolute value of the first non-zero mate distance: a distance of -300 gives
        // 300. Documents that are not paired reads, or whose distances are all 0, give -1.
        for (AnnotatedPluginDocument annotatedDocument : annotatedDocuments) {
            SequenceListDocument docs = (SequenceListDocument)annotatedDocument.getDocument();
            int length = docs.getNucleotideSequences().size();
            if (docs instanceof PairedReads) {
                PairedReads seqs = (PairedReads) docs;
                for (int i = 0; i < length; i++) {
                    int mateDist = seqs.getMateExpectedDistance(i);
                    if (mateDist != 0)
                        return Math.abs(mateDist);
                }
            }
        }
        return -1;
    }

    /**
     * Re-pairs an imported list by treating consecutive sequences as mates with the given expected
     * distance; an insert size of 0 or -1 returns the document unchanged. Each option must be
     * accepted, and the operation must return exactly one document, or an exception is thrown.
     */
    private AnnotatedPluginDocument setPairedReads(AnnotatedPluginDocument doc, int insertSize, ProgressListener progressListener) throws DocumentOperationException {
        if(insertSize <= 0) {
            return doc;
        }
        DocumentOperation op = PluginUtilities.getDocumentOperation("com.nordedex.plugins.groupSequences.SetPairedReadsOperation");
        if(op == null) {
            throw new DocumentOperationException("Set Paired Reads operation isn't installed");
        }
        Options options = op.getOptions(doc);
        if(!options.setValue("pairBy.pairBy", "interlaced")) {
            throw new IllegalStateException("Can't set paired reads by interlaced");
        }
        // Name checks are switched off so pairing relies only on the order of the sequences.
        if(!options.setValue("verifySequenceNames", "false")) {
            throw new IllegalStateException("Can't turn off name verification");
        }
        if(!options.setValue("expectedDistance.expectedDistance", insertSize + "")) {
            throw new IllegalStateException("Can't set paired reads insert size");
        }
        List<AnnotatedPluginDocument> results = op.performOperation(progressListener, options, doc);
        if(progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        if(results.size() != 1) {
            throw new IllegalStateException();
        }
        return results.get(0);
    }

    /**
     * Writes each document to reads0, reads1 and so on, as FASTQ when it has any quality reads and
     * FASTA otherwise, and returns the file names joined by commas, such as
     * "reads0.fastq,reads1.fasta". Every document must give the same interleaved result, which is
     * passed back through the interleaved flag.
     */
    private String writeReadFiles(AnnotatedPluginDocument[] docs, File outputDir, ProgressListener progressListener, AtomicBoolean interleaved) throws IOException, DocumentOperationException {
        int fileCount = 0;
        StringBuilder input = new StringBuilder();
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, docs.length);
        Boolean allInterleaved = null;
        for (AnnotatedPluginDocument doc : docs) {
            compositeProgressListener.beginSubtask();
            Integer qualCount = (Integer)doc.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_QUALITY_COUNT);
            boolean isFastQ = qualCount != null && qualCount > 0;
            File toWrite = new File(outputDir, "reads" + fileCount + (isFastQ ? ".fastq" : ".fasta"));
            boolean isInterleaved = BBToolsRunner.exportSequences(doc, compositeProgressListener, toWrite, isFastQ);
            // The first document sets the expected pairing; any later one that differs stops the
            // run.
            if(allInterleaved == null) {
                allInterleaved = isInterleaved;
            }
            else if(isInterleaved != allInterleaved) {
                throw new DocumentOperationException("Dedupe does not support a mixture of paired and unpaired sequences");
            }

            if (input.length() > 0) {
                input.append(",");
            }
            input.append(toWrite.getName());

            fileCount++;
        }
        interleaved.set(allInterleaved);
        return input.toString();
    }

    /**
     * A document is rejected when it has no nucleotide sequences, or when only some of its
     * sequences have quality or mates. For example, 100 reads with 40 quality reads is rejected,
     * while 0 or 100 is accepted. A null quality or mate count is treated as none.
     */
    private void validateDocuments(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        for (AnnotatedPluginDocument doc : documents) {
            Integer ntCount = (Integer)doc.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
            if (ntCount == null || ntCount < 1) {
                throw new DocumentOperationException("Only nucleotide sequences can be deduped.");
            }

            Integer qualCount = (Integer)doc.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_QUALITY_COUNT);
            if(qualCount != null && qualCount > 0 && qualCount < ntCount) {
                throw new DocumentOperationException("Dedupe doesn't support a mixture of sequences with and without quality within a single document");
            }
            Integer mateCount = (Integer)doc.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_MATES_COUNT);
            boolean hasMates = mateCount != null && mateCount > 0;
            if(hasMates && mateCount < ntCount) {
                throw new DocumentOperationException("Dedupe does not support a mixture of paired and unpaired sequences");
            }
        }
    }

}
