/*
 * Builds shuffled copies of nucleotide or protein sequences by running the external shuffleseq
 * tool on each sequence and turning every returned shuffle into a new sequence document.
 * getOptions supplies the shared EMBOSS path options plus a shuffle count. performOperation puts
 * that count into a fixed argument list, extracts sequence strings document by document through
 * EmbossUtilities, and passes each one to EmbossRunner with a ShuffleOutput collector. It then
 * hands the new documents back through addResultDocuments, grouped per source document. Progress
 * is split first by document and then by sequence within that document.
 */
package com.nordedex.plugins.emboss;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Generates shuffled copies of sequences using the EMBOSS tool shuffleseq.
 */
class ShuffleSequenceOperation extends DocumentOperation {

    private static final String TOOL_NAME = "shuffleseq";
    private static final String ACTION_DESCRIPTION = "<html>Uses the EMBOSS tool <b>shuffleseq</b> to randomly shuffle (reorder) a sequence.<br>" +
            "Only the ordering is changed, no bases or residues are added or removed.</html>";
    /**
     * Key shared by getOptions, which registers it as an integer option, and performOperation,
     * which passes its string value after -shuffle.
     */
    static final String NUMBER_OF_SHUFFLES = "numberOfShuffles";

    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Generate Shuffled Sequences...", ACTION_DESCRIPTION,
                null, null, GeneiousActionOptions.MainMenu.Sequence, false, false, null, true);
    }

    public String getHelp() {
        return "Select any number of nucleotide or protein sequences to shuffle the composition of.";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                DocumentSelectionSignature.forNucleotideAndProteinSequences(1, Integer.MAX_VALUE, 0, Integer.MAX_VALUE, false),
                DocumentSelectionSignature.forNucleotideAndProteinSequences(0, Integer.MAX_VALUE, 1, Integer.MAX_VALUE, false),
        };
    }

    /**
     * This method is called to perform the operation.
     * @param annotatedDocuments the selected sequence documents.
     * @param progressListener the ProgressListener (canceling).
     * @param options the user specified options.
     * @return the resulting documents
     */
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        List<AnnotatedPluginDocument> results = new ArrayList<AnnotatedPluginDocument>();
        // Built once and reused unchanged for every sequence; -filter makes the EMBOSS tool read
        // the sequence from standard input and write to standard output.
        List<String> args = new ArrayList<String>();
        args.add("-shuffle");
        args.add(options.getValueAsString(NUMBER_OF_SHUFFLES));
        args.add("-filter");

        List<Character> extraSymbolsToStrip = new ArrayList<Character>();
        // '?' is handed to extractSequences as an extra symbol to strip before the sequence
        // reaches the tool.
        extraSymbolsToStrip.add('?');

        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, annotatedDocuments.length);
        for (AnnotatedPluginDocument annotatedDocument : annotatedDocuments) {
            compositeProgressListener.beginSubtask();
            // Each document is extracted on its own, so the sequences it yields can be grouped
            // back under that document when results are added.
            AnnotatedPluginDocument[] singleton = new AnnotatedPluginDocument[]{annotatedDocument};
            Map<SequenceDocument, String> seqs = EmbossUtilities.extractSequences(singleton, extraSymbolsToStrip);
            int n = seqs.size();
            List<SequenceDocument> seqDocs = new ArrayList<SequenceDocument>();
            // Splits this document's share of progress into n parts, one per extracted sequence.
            CompositeProgressListener fractionProgressListener = EmbossUtilities.createProgressListener(n, compositeProgressListener);
            for (Map.Entry<SequenceDocument, String> entry : seqs.entrySet()) {
                SequenceDocument seqDoc = entry.getKey();
                fractionProgressListener.beginSubtask();
                fractionProgressListener.setMessage("Performing shuffle on " + seqDoc.getName());
                String seq = entry.getValue();
                if (seq.length() > 0) {
                    ShuffleOutput shuffleOutput = new ShuffleOutput();
                    EmbossRunner.run(TOOL_NAME, args, seq, options, shuffleOutput, fractionProgressListener);
                    // Cancellation returns null rather than partial results, which drops shuffles
                    // already made for earlier documents.
                    if (fractionProgressListener.isCanceled()) {
                        return null;
                    }
                    String errorString = shuffleOutput.getError();
                    // Any text on the error channel aborts the whole operation, even when earlier
                    // documents were already shuffled.
                    if (errorString.length() > 0) {
                        System.out.println(args);
                        throw new DocumentOperationException(errorString);
                    }
                    List<String> resultSeqStrs = shuffleOutput.getResults();
                    // One new document per shuffled string, each copying the source's sequence
                    // type and description and adding a " (shuffled)" suffix; with 3 shuffles, a
                    // sequence named A yields three documents all named "A (shuffled)".
                    for (String resultSeqStr : resultSeqStrs) {
                        String shuffledSeqName = seqDoc.getName() + " (shuffled)";
                        SequenceDocument result = SequenceUtilities.createSequenceDocument(
                                SequenceUtilities.getSequenceType(seqDoc), shuffledSeqName,
                                seqDoc.getDescription(), resultSeqStr, new Date());
                        seqDocs.add(result);
                    }
                } else {
                    // A string that is empty after stripping, such as a sequence made only of '?',
                    // stops the operation instead of being skipped.
                    throw new DocumentOperationException("Cannot shuffle zero length sequence: " + seqDoc.getName());
                }
            }
            // This document's results are added only after all of its sequences have been
            // processed.
            results.addAll(EmbossUtilities.addResultDocuments(annotatedDocument, seqDocs, null, false, false));
        }

        return results;
    }

    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        Options options = new BaseEmbossOptions(this.getClass(), TOOL_NAME);

        // Default 1, minimum 1 and maximum Integer.MAX_VALUE, so the tool is always asked for at
        // least one shuffle.
        options.addIntegerOption(NUMBER_OF_SHUFFLES, "Number of shuffled sequences to generate:", 1, 1, Integer.MAX_VALUE);
        return options;
    }
}
