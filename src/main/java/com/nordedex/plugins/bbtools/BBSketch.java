/*
 * Runs the BBTools sketch tool once for each selected document and turns its tab-separated text
 * output into a result document. For each document, performOperation exports the sequences to
 * FASTA in a new temporary directory. It then appends input, output and alphabet arguments to the
 * command built by BBSketchOptions, runs it through BBToolsRunner, and passes the document built
 * by parseResults to the operation callback. When parsing yields nothing, it throws either the
 * runner's insufficient-memory exception or an HTML error showing the command line and standard
 * error. Cancellation is checked between stages, and the finally block removes the temporary
 * directory only when running from a distribution.
 */
package com.nordedex.plugins.bbtools;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.privateApi.ExecutionForOperation;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationInput;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class BBSketch extends BBToolsDocumentOperation {

    public static final String SUMMARY = "Creates a hash of all kmers, sends to BBTools server for comparison to hashes of genbank genomes";

    @Override
    public String getUniqueId() {
        return "BBSketch";
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Classify Sequences using BBTools Sketch...", SUMMARY, StandardIcons.search.getIcons())
                .setToolbarName("BBTools Sketch")
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.2601)
                .setProOnly(true);
    }

    @Override
    public String getHelp() {
        return SUMMARY;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts from one to Integer.MAX_VALUE nucleotide sequence documents, so in practice
        // there is no upper limit.
        return new DocumentSelectionSignature[] {DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE)};
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        // Passes a null input because general options are built without any selected documents.
        return new BBSketchOptions(null);
    }

    @Override
    public Options getOptions(DocumentOperationInput input) throws DocumentOperationException {
        return new BBSketchOptions(input);
    }

    @Override
    public void performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options, SequenceSelection selection, DocumentOperation.OperationCallback callback) throws DocumentOperationException {
        BBSketchOptions bbSketchOptions = (BBSketchOptions)options;
        String toolName = "BBTools Sketch";
        // One subtask per document, so the overall progress is split evenly across documents.
        CompositeProgressListener mainProgress = new CompositeProgressListener(progressListener, documents.length);

        for(int i = 0; i < documents.length; i++) {
            AnnotatedPluginDocument apd = documents[i];
            // A single document gets an empty label, since there is nothing to count.
            mainProgress.beginSubtask(documents.length > 1 ? "Document " + (i+1) + " of " + documents.length + " (" + apd.getName() + ")" : "");

            // Three weighted subtasks (export 2, run 7, import 1), matching the three beginSubtask
            // calls below; the tool run gets 7 of the 10 parts.
            CompositeProgressListener progress = new CompositeProgressListener(mainProgress, 2, 7, 1);
            if(progress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            File tempDir = null;
            try {
                tempDir = FileUtilities.createTempDir(false);
                File input = new File(tempDir, "input.fasta");
                File output = new File(tempDir, "output.txt");

                long nucleotideCount = SequenceUtilities.getNumberOfSequences(apd, SequenceDocument.Alphabet.NUCLEOTIDE);
                long proteinCount = SequenceUtilities.getNumberOfSequences(apd, SequenceDocument.Alphabet.PROTEIN);
                // Protein mode is used only when there are no nucleotide sequences and at least
                // one protein; mixed or empty input is treated as nucleotide.
                boolean isProtein = nucleotideCount == 0 && proteinCount > 0;
                final int HARDCODED_THRESHOLD = 10000;
                long maxCount = Math.max(nucleotideCount, proteinCount);
                // The warning appears only in per-sequence mode and uses the larger of the two
                // counts: 10,001 sequences prompt, 10,000 do not. Declining cancels the whole
                // operation.
                if(bbSketchOptions.isClassifyIndependently() && maxCount > HARDCODED_THRESHOLD) {
                    if(!Dialogs.showContinueCancelDialogWithDontShowAgain("<html>Using '" + BBSketchOptions.classifyIndependentlyLabel + "' on " + StringUtilities.commaFormat(maxCount) +
                            " sequences will create a very large result document which will possibly cause " + Geneious.getName() + " to run out of memory or become unresponsive.<br><br>" +
                            "Are you sure you want to continue?</html>", "Too many sequences", null, Dialogs.DialogIcon.WARNING, "bbSketchTooManyIndependentSequences")) {
                        throw new DocumentOperationException.Canceled();
                    }
                }
                progress.beginSubtask("Exporting to fasta format");
                BBToolsRunner.writeSequences(apd, progress, input, false, isProtein);
                if(progress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                progress.beginSubtask("Running BBTools Sketch");
                // Only bare file names are appended, so they resolve only if the tool runs with
                // tempDir as its working directory.
                List<String> cmd = bbSketchOptions.buildCommand(tempDir);
                cmd.add("in=" + input.getName());
                cmd.add("out=" + output.getName());
                if(isProtein) {
                    // Switches the tool to amino-acid sketching for protein-only input.
                    cmd.add("amino=t");
                }

                ExecutionForOperation.OutputListenerThatNotifiesProgressListener outputLister = BBToolsRunner.runBBTool(toolName, cmd, tempDir, progress, true);
                if(progress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                // Null here means the output file was missing, empty or a single byte long.
                AnnotatedPluginDocument result = parseResults(output, bbSketchOptions.isClassifyIndependently());

                if(result == null) {
                    String stdErr = outputLister.getStandardError();


                    // Memory exhaustion is checked first so it gets its own exception instead of
                    // the generic error.
                    if (ErrorUtilities.isOutOfMemoryMessage(stdErr)) {
                        throw BBToolsRunner.insufficientMemoryException(toolName);
                    }

                    String toHtml = "<html><b>" + toolName + " produced no results.</b>";
                    toHtml += "\n\nCommand Run: " + StringUtilities.join(" ", cmd);
                    toHtml += "\n\n<b>" + toolName + " produced the following output:</b>\n\n" + stdErr;
                    toHtml += "</html>";
                    // Newlines are converted after the message is assembled, so standard error
                    // keeps its line breaks in the HTML dialog.
                    toHtml = toHtml.replace("\n", "<br>");
                    throw new DocumentOperationException(toHtml);
                }
                result.setName("BBTools Sketch of " + apd.getName());
                BBToolsRunner.reportRun(toolName, cmd, result, outputLister);
                if(progress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                outputLister.addProgressMessage("Saving Results");
                progress.beginSubtask("Importing Results");
                callback.addDocument(result, false, progress);

            } catch (IOException e) {
                // Export and parsing I/O failures are rethrown as operation errors so the finally
                // block still runs.
                throw new DocumentOperationException(e);
            } finally {
                // The temporary directory is left in place unless running from a distribution.
                if(tempDir != null && PrivateApiUtilities.isRunningFromADistribution()) {
                    FileUtilities.deleteDirectory(tempDir, ProgressListener.EMPTY);
                }
            }
        }
    }

    /**
     * Reads the tool's text output line by line. A line starting "Results for " sets the current
     * sequence name, with any trailing colon removed. A line starting "WKID" becomes the header,
     * and other non-empty lines become rows. From the first line starting "ERROR:", that line and
     * every later one are collected and thrown as one exception. For example, "Results for seq1:"
     * sets the name to seq1. Returns null for a file of 0 or 1 bytes, which includes a file that
     * does not exist.
     */
    private static AnnotatedPluginDocument parseResults(File resultFile, boolean oneResultPerSequence) throws IOException, DocumentOperationException {
        if(resultFile.length() <= 1) {
            return null;
        }

        try(BufferedReader reader = new BufferedReader(new FileReader(resultFile))) {
            String line = reader.readLine();
            String sequenceName = "";
            String header = "";
            List<String> resultRows = new ArrayList<String>();
            StringBuilder errors = new StringBuilder();
            while(line != null) {
                final String SEQUENCE_LABEL = "Results for ";
                // Once any error text is collected, every later line, including blank ones, joins
                // the error message.
                if(line.startsWith("ERROR:") || errors.length() > 0) {
                    errors.append(line).append("\n");
                } else if(line.startsWith(SEQUENCE_LABEL)) {
                    sequenceName = line.substring(SEQUENCE_LABEL.length());
                    if(sequenceName.endsWith(":")) {
                        sequenceName = sequenceName.substring(0, sequenceName.length()-1);
                    }
                } else if(line.startsWith("WKID")) {
                    header = line;
                    if(oneResultPerSequence) {
                        // Adds a leading Sequence column so the header lines up with the name
                        // prefixed to each row.
                        header = "Sequence\t" + header;
                    }
                } else if(!line.isEmpty()) {
                    if(oneResultPerSequence) {
                        // Tabs in the name become spaces so it stays a single column; for example,
                        // "a\tb" becomes "a b".
                        line =  sequenceName.replace('\t', ' ') + "\t" + line;
                    }
                    resultRows.add(line);
                }
                line = reader.readLine();
            }

            if(errors.length() > 0) {
                throw new DocumentOperationException(errors.toString());
            }
            // The document name is the last sequence name seen, or empty, and performOperation
            // overwrites it. The header is empty if no WKID line appeared.
            return DocumentUtilities.createAnnotatedPluginDocument(new BBSketchResult(sequenceName, header, resultRows));
        }
    }
}
