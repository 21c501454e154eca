package com.nordedex.plugins.bbtools;

import com.nordedex.geneious.common.privateapi.p;
import com.nordedex.geneious.privateApi.ExecutionForOperation;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationInput;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.bc;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * A Geneious document operation for merging overlapping paired reads using BBMerge.
 */
public class BBMerge extends BBToolsDocumentOperation {

    @Override
    public String getUniqueId() {
        // Identifier string returned for this operation.
        return "BBMerge";
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Places the action in the Sequence main menu at position 0.41001 and marks it as
        // Pro-only.
        return new GeneiousActionOptions("Merge Paired Reads...", "", IconUtilities.getIconsFromPrefix("pairedReads")).setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.41001).setProOnly(true);
    }

    @Override
    public String getHelp() {
        return "<html>" +
                "Merges overlapping paired reads using BBMerge from BBTools. See <a href=\"http://seqanswers.com/forums/showthread.php?t=43906\">http://seqanswers.com/forums/showthread.php?t=43906</a>." +
                "<br><br>" +
                "Select one or more nucleotide sequence list documents containing paired reads to run BBMerge." +
                "</html>";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more sequence list documents, with no upper limit.
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(SequenceListDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        // Built with a null input, since the general settings have no documents to describe.
        return new BBMergeOptions(null);
    }

    @Override
    public Options getOptions(DocumentOperationInput input) throws DocumentOperationException {
        return new BBMergeOptions(input);
    }

    @Override
    public void performOperation(AnnotatedPluginDocument[] annotatedPluginDocuments, ProgressListener progressListener, Options _options, SequenceSelection selection, DocumentOperation.OperationCallback callback) throws DocumentOperationException {
        BBMergeOptions options = (BBMergeOptions)_options;
        // Checks every document before any export, so one bad input stops the whole run before
        // temporary files are made.
        validateDocuments(annotatedPluginDocuments);
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, annotatedPluginDocuments.length);
        List<String> failedDocuments = new ArrayList<String>();
        for(AnnotatedPluginDocument document : annotatedPluginDocuments) {
            progress.beginSubtask();
            // Splits each document's share across the six beginSubtask calls below, with weights
            // 10, 80, 4, 1, 4 and 1. Out of a total of 100, the export is 10% and the tool run is
            // 80%.
            CompositeProgressListener singleDocumentProgress = new CompositeProgressListener(progress, 10, 80, 4, 1, 4, 1);
            File tempDir = null;
            try {
                tempDir = FileUtilities.createTempDir(false);
                File fastqFile = new File(tempDir, "reads.fastq");
                File fastqFile1 = new File(tempDir, "reads1.fastq");
                File fastqFile2 = new File(tempDir, "reads2.fastq");
                File mergedFastqFile = new File(tempDir, "merged.fastq");
                File unmerged1Fastq = new File(tempDir, "unmerged1.fastq");
                File unmerged2Fastq = new File(tempDir, "unmerged2.fastq");

                singleDocumentProgress.beginSubtask();
                BBToolsUtilities.exportPairedReadsToFastq(document, singleDocumentProgress, fastqFile, fastqFile1, fastqFile2, true);

                singleDocumentProgress.beginSubtask();
                // The arguments get only file names, not full paths, and tempDir is handed to
                // runTool together with them.
                List<String> arguments = options.getCommandLineArguments(tempDir);
                arguments.add("in1=" + fastqFile1.getName());
                arguments.add("in2=" + fastqFile2.getName());
                arguments.add("out=" + mergedFastqFile.getName());
                arguments.add("outu1=" + unmerged1Fastq.getName());
                arguments.add("outu2=" + unmerged2Fastq.getName());
                // Tells the tool that input qualities use the offset-33 FASTQ encoding.
                arguments.add("qin=33");

                ExecutionForOperation.OutputListenerThatNotifiesProgressListener outputProgressListener = BBToolsUtilities.runTool("BBMerge", arguments, tempDir, singleDocumentProgress, true);

                // When the merged file is absent, the document counts as failed; continue still
                // runs the finally block, so its temporary directory is handled the same way.
                if(!mergedFastqFile.exists()) {
                    failedDocuments.add(document.getName());
                    continue;
                }

                singleDocumentProgress.beginSubtask();
                AnnotatedPluginDocument newDocument = BBToolsUtilities.importFastq(mergedFastqFile, singleDocumentProgress, true, document);
                if(newDocument == null) {
                    failedDocuments.add(document.getName());
                    continue;
                }
                BBToolsUtilities.addRunDetails("BBMerge", arguments, newDocument, outputProgressListener);

                newDocument.setName(document.getName() + " (merged)");
                setMergeDescription(newDocument, document, true);

                singleDocumentProgress.beginSubtask();
                callback.addDocument(newDocument, false, singleDocumentProgress);
                // Checked after the merged document is added, so cancelling keeps it but skips the
                // unmerged pairs.
                if(singleDocumentProgress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }

                singleDocumentProgress.beginSubtask();
                // The leftover pairs are imported from the two unmerged files. The result can be
                // null, and then no second document is added.
                newDocument = BBToolsUtilities.importPairedFastq(document, unmerged1Fastq, unmerged2Fastq, singleDocumentProgress, true);
                if(singleDocumentProgress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }

                singleDocumentProgress.beginSubtask();
                if(newDocument != null) {
                    newDocument.setName(document.getName() + " (couldn't be merged)");
                    setMergeDescription(newDocument, document, false);
                    callback.addDocument(newDocument, false, singleDocumentProgress);
                }
            }catch(IOException e) {
                throw new DocumentOperationException(e);
            } finally{
                // The temporary directory is deleted only when running from a distribution;
                // otherwise it is left on disk.
                if(tempDir != null && PrivateApiUtilities.isRunningFromADistribution()) {
                    FileUtilities.deleteDirectory(tempDir, ProgressListener.EMPTY);
                }
            }
        }

        // Example: with three inputs of which one failed, one warning naming that document is
        // added and a dialog lists it, unless headless or p.m() holds. With a single input, the
        // same text is thrown instead.
        if(!failedDocuments.isEmpty()) {
            String warningMessage = "No mergeable pairs were found. Maybe this data set doesn't consist of overlapping paired reads.";
            if(annotatedPluginDocuments.length == 1) {
                throw new DocumentOperationException(warningMessage);
            }else {
                for(String name : failedDocuments) {
                    progressListener.addWarning(name + ": " + warningMessage);
                }
                if(!p.m() && !Geneious.isHeadless()) {
                    Dialogs.showMessageDialog("For " + failedDocuments.size() + " data sets: " + warningMessage + " Failed data set names:\n" + StringUtilities.join("\n", failedDocuments));
                }
            }
        }
    }

    /**
     * Uses the source name recorded in the old description when that description starts with the
     * paired-reads prefix, and the document name otherwise. Example: a description of "Paired
     * reads created from run1.fastq" with 1,200 merged out of 5,000 gives "Merged 1,200 of 5,000
     * pairs from run1.fastq".
     */
    private void setMergeDescription(AnnotatedPluginDocument newDoc, AnnotatedPluginDocument oldDoc, boolean merged) {
        String name = oldDoc.getName();
        Object description = oldDoc.getFieldValue(DocumentField.DESCRIPTION_FIELD);
        if(description instanceof String && ((String) description).startsWith("Paired reads created from ")) {
            name = ((String) description).substring("Paired reads created from ".length());
        }
        String newDescription = (merged ? "Merged " : "Couldn't be merged ") + StringUtilities.commaFormat(merged ?
                SequenceUtilities.getNumberOfSequences(newDoc,SequenceDocument.Alphabet.NUCLEOTIDE) :
                bc.a(newDoc)) + " of " +
                StringUtilities.commaFormat(bc.a(oldDoc))
                + " pairs from " + name;
        newDoc.setFieldValue(DocumentField.DESCRIPTION_FIELD, newDescription);
    }

    /**
     * Every check uses the document's nucleotide count as its baseline. Example: 100 nucleotide
     * sequences with 99 that have quality fail the second check; all 100 must also have mates. A
     * missing field value fails the same way as a too-low count.
     */
    private void validateDocuments(AnnotatedPluginDocument[] annotatedPluginDocuments) throws DocumentOperationException {
        for(AnnotatedPluginDocument pluginDocument : annotatedPluginDocuments) {
            Integer nucCount = (Integer)pluginDocument.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
            if(nucCount == null || nucCount < 1) {
                throw new DocumentOperationException("Only nucleotide sequences can be merged.");
            }
            Integer qualityCount = (Integer)pluginDocument.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_QUALITY_COUNT);
            if(qualityCount == null || qualityCount < nucCount) {
                throw new DocumentOperationException("Only sequences with quality data can be merged. " +
                        "This means you need to import your data from fastq rather than fasta format.");
            }
            Integer matesCount = (Integer)pluginDocument.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_MATES_COUNT);
            if(matesCount == null || matesCount < nucCount) {
                throw new DocumentOperationException("Sequences must be already marked as paired using 'Set Paired Reads' from the Sequence menu.");
            }
        }
    }

}
