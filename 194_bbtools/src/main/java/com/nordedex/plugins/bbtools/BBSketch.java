/*
 * Classifies nucleotide or protein sequences with the BBTools Sketch tool, one selected document
 * at a time. For each document it counts sequences and may ask the user to confirm a very large
 * job. It then writes the sequences to a FASTA file in a new temporary directory, builds the
 * tool's argument list and runs the tool. The tab-separated text output is parsed into a
 * BBSketchResult document and handed to the callback. Cancellation is checked between the steps,
 * and the finally block removes the temporary directory only when running from a distribution.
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

    /**
     * The same text serves as the action's description and as the help text returned by getHelp.
     */
    public static final String DESCRIPTION = "Creates a hash of all kmers, sends to BBTools server for comparison to hashes of genbank genomes";

    @Override
    public String getUniqueId() {
        return "BBSketch";
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Classify Sequences using BBTools Sketch...", DESCRIPTION, StandardIcons.search.getIcons())
                .setToolbarName("BBTools Sketch")
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.2601)
                .setProOnly(true);
    }

    @Override
    public String getHelp() {
        return DESCRIPTION;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts any selection of at least one nucleotide sequence document, with no upper bound.
        return new DocumentSelectionSignature[] {
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE)
        };
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        // Passes a null input, whereas getOptions below builds the same options class from the
        // current selection.
        return new BBSketchOptions(null);
    }

    @Override
    public Options getOptions(DocumentOperationInput operationInput) throws DocumentOperationException {
        return new BBSketchOptions(operationInput);
    }

    @Override
    public void performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options o, SequenceSelection selection, DocumentOperation.OperationCallback callback) throws DocumentOperationException {
        BBSketchOptions options = (BBSketchOptions) o;

        String opName = "BBTools Sketch";
        // Progress is split evenly across documents, and each document gets one subtask.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, annotatedDocuments.length);
        for(int i = 0; i < annotatedDocuments.length; i++) {
            AnnotatedPluginDocument annotatedDocument = annotatedDocuments[i];
            // A label is shown only for multi-document runs, e.g. "Document 2 of 3 (reads)"; a
            // single document gets an empty label.
            progress.beginSubtask(annotatedDocuments.length > 1 ? "Document " + (i + 1) + " of " + annotatedDocuments.length + " (" + annotatedDocument.getName() + ")" : "");
            // The weights 2, 7 and 1 cover the three later subtasks (export, run, import), giving
            // them 20%, 70% and 10% of this document's share.
            CompositeProgressListener subProgress = new CompositeProgressListener(progress, 2, 7, 1);

            if(subProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            // Declared outside the try so the finally block can still delete the directory after a
            // cancel or failure.
            File tempDir = null;
            try {
                tempDir = FileUtilities.createTempDir(false);
                File inFile = new File(tempDir, "input.fasta");
                File outFile = new File(tempDir, "output.txt");

                long nucleotideCount = SequenceUtilities.getNumberOfSequences(annotatedDocument, SequenceDocument.Alphabet.NUCLEOTIDE);
                long proteinCount = SequenceUtilities.getNumberOfSequences(annotatedDocument, SequenceDocument.Alphabet.PROTEIN);
                // This is true only for protein-only input. For example, 0 nucleotide and 5
                // protein sequences gives true, while any nucleotide sequence at all gives false.
                // The flag drives both the export call and the amino=t argument.
                boolean notNucleotideSequences = nucleotideCount == 0 && proteinCount > 0;

                // Classifying many sequences independently produces a very large result, so ask first
                int independentSequencesConfirmationThreshold = 10_000;
                // The threshold is applied to the larger of the two counts, e.g. 12,000 sequences
                // triggers the dialog when the flag is set. Choosing cancel throws Canceled, and
                // the finally block still runs.
                if(options.c_2() && Math.max(nucleotideCount, proteinCount) > independentSequencesConfirmationThreshold) {
                    String message = "<html>Using 'Classify each sequence independently' on " + StringUtilities.commaFormat(Math.max(nucleotideCount, proteinCount)) + " sequences will create a very large result document which will possibly cause Geneious to run out of memory or become unresponsive.<br><br>Are you sure you want to continue?</html>";
                    String preferenceKey = "bbSketchTooManyIndependentSequences";
                    if(!Dialogs.showContinueCancelDialogWithDontShowAgain(message, "Too many sequences", null, Dialogs.DialogIcon.WARNING, preferenceKey)) {
                        throw new DocumentOperationException.Canceled();
                    }
                }


                subProgress.beginSubtask("Exporting to fasta format");
                d.a(annotatedDocument, subProgress, inFile, false, notNucleotideSequences);
                if(subProgress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }

                subProgress.beginSubtask("Running BBTools Sketch");
                // Only bare file names are added, not full paths; both files live in tempDir,
                // which is also passed to options.a and to the run call below.
                List<String> arguments = options.a(tempDir);
                arguments.add("in=" + inFile.getName());
                arguments.add("out=" + outFile.getName());
                if(notNucleotideSequences) {
                    arguments.add("amino=t");
                }

                // The returned listener is kept for its captured standard error, which feeds the
                // error message, and for the progress message added before import.
                ExecutionForOperation.OutputListenerThatNotifiesProgressListener outputListener = d.a(opName, arguments, tempDir, subProgress, true);

                if(subProgress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }

                // The same c_2 flag that gates the confirmation dialog decides whether each result
                // row is prefixed with its query name.
                AnnotatedPluginDocument resultDocument = createResultDocument(outFile, options.c_2());
                // Null means the output file was empty or at most one byte long. Unless the check
                // on standard error throws first, the user sees the full command line and the
                // tool's output.
                if(resultDocument == null) {
                    String stdErr = outputListener.getStandardError();
                    if(ErrorUtilities.a(stdErr)) {
                        throw d.a(opName);
                    }

                    String message = "<html><b>" + opName + " produced no results.</b>";
                    message += "\n\nCommand Run: " + StringUtilities.join(" ", arguments);
                    message += "\n\n<b>" + opName + " produced the following output:</b>\n\n" + stdErr + "</html>";
                    // The message is HTML, so plain newlines would be collapsed; they are turned
                    // into <br> tags.
                    message = message.replace("\n", "<br>");
                    throw new DocumentOperationException(message);
                }

                resultDocument.setName("BBTools Sketch of " + annotatedDocument.getName());
                d.a(opName, arguments, resultDocument, outputListener);

                if(subProgress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                outputListener.addProgressMessage("Saving Results");
                subProgress.beginSubtask("Importing Results");
                callback.addDocument(resultDocument, false, subProgress);

            }
            catch (IOException e) {
                // Any I/O failure in export, run or parsing is wrapped so the caller sees a
                // DocumentOperationException.
                throw new DocumentOperationException(e);
            }
            finally {
                // Outside a distribution the directory, with its input.fasta and output.txt, is
                // left on disk.
                if(tempDir != null && PrivateApiUtilities.isRunningFromADistribution()) {
                    FileUtilities.deleteDirectory(tempDir, ProgressListener.EMPTY);
                }
            }
        }
    }

    /**
     * Scans the tool's text output line by line. A "Results for X:" line sets the current query
     * name with the trailing colon dropped. The line starting with WKID becomes the header row.
     * Every other non-empty line becomes a result row. Only the last query name and the last
     * header seen are stored in the result.
     */
    private static AnnotatedPluginDocument createResultDocument(File outFile, boolean independentlyQueriedFasta) throws IOException {
        // A file of zero or one byte, such as a lone newline, is treated as no results.
        if(outFile.length() <= 1) {
            return null;
        }
        try(BufferedReader reader = new BufferedReader(new FileReader(outFile))) {
            String line = reader.readLine();
            String queryName = "";
            String headerRow = "";
            List<String> resultRows = new ArrayList<>();
            while (line != null) {
                if(line.startsWith("Results for ")) {
                    queryName = line.substring("Results for ".length());
                    if(queryName.endsWith(":")) {
                        queryName = queryName.substring(0, queryName.length() - 1);
                    }
                }
                else if(line.startsWith("WKID")) {
                    headerRow = line;
                    if(independentlyQueriedFasta) {
                        // The added Sequence column lines up with the name prefixed to each row
                        // below.
                        headerRow = "Sequence\t" + headerRow;
                    }
                }
                else if(!line.isEmpty()) {
                    if(independentlyQueriedFasta) {
                        // Tabs in the name become spaces so each row keeps the header's column
                        // count, e.g. "seq 1" + "\t" + "98.5\t…" under "Sequence\tWKID\t…".
                        line = queryName.replace('\t', ' ') + "\t" + line;
                    }
                    resultRows.add(line);
                }
                line = reader.readLine();
            }

            return DocumentUtilities.createAnnotatedPluginDocument(new BBSketchResult(queryName, headerRow, resultRows));
        }
    }

}
