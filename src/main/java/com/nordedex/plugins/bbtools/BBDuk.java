/*
 * Defines the document operation that trims and filters reads by running BBDuk. The platform asks
 * it for menu placement, help, the accepted selection and a BBDukOptions panel. performOperation
 * passes the chosen documents and options to BBToolsRunner.runOperation, which drives the run. A
 * callback turns the tool's text output into a one-line result description.
 */
package com.nordedex.plugins.bbtools;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationInput;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.google.common.base.Splitter;

import jebl.util.ProgressListener;

public class BBDuk extends BBToolsDocumentOperation {

    

    @Override
    public String getUniqueId() {
        return "BBDuk";
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Trim using BBDuk...", "", IconUtilities.getIcons("trim16.png", "trim24.png"))
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict, 0.0101).setProOnly(true);
    }

    @Override
    public String getHelp() {
        return "<html>Adapter/Quality Trimming and Filtering using BBDuk from BBTools. See " +
                "<a href=\"" + BBDukOptions.SEQANSWERS_URL + "\">" + BBDukOptions.SEQANSWERS_URL + "</a>.<br>" +
                "<br>" +
                "Select one or more nucleotide sequence list documents containing paired reads to run BBDuk.</html>";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more sequence list documents, with no practical upper limit.
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(SequenceListDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        // Passing null means no input documents are known, so BBDukOptions leaves the
        // paired-overlap option enabled.
        return new BBDukOptions(null);
    }

    @Override
    public Options getOptions(DocumentOperationInput operationInput) throws DocumentOperationException {
        return new BBDukOptions(operationInput);
    }

    @Override
    public void performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options _options, SequenceSelection sequenceSelection, DocumentOperation.OperationCallback callback) throws DocumentOperationException {
        BBDukOptions options = (BBDukOptions)_options;
        // The runner gets the output name suffix (" (trimmed)") and the tool name, plus a callback
        // that summarises the tool's output.
        BBToolsRunner.runOperation(documents, progressListener, callback, options, options.getOperationSuffix(), "BBDuk", new BBToolsRunner.DescriptionProvider() {
            @Override
            public String describe(String output) {
                // Keeps the text from "Input:" through the end of the first "Result:" line after
                // it; if either marker is missing, the description is empty.
                int inputIdx = output.indexOf("Input:");
                if(inputIdx < 0) {
                    return "";
                }
                int linesEnd = output.indexOf("Result:", inputIdx);
                if(linesEnd < 0) {
                    return "";
                }
                // The "Result:" line must end with a newline; without one the summary is dropped
                // even though both markers were found.
                int endOfResult = output.indexOf("\n", linesEnd);
                if(endOfResult < 0) {
                    return "";
                }
                output = output.substring(inputIdx, endOfResult);
                output = output.replace("\n", " ").replace("\r", "").replace("\t", " ");
                // Collapses runs of spaces. For example, "Input:\t100 reads\nResult:\t90 reads\n"
                // becomes "Input: 100 reads Result: 90 reads", which is returned as "BBDuk Input:
                // 100 reads Result: 90 reads".
                output = StringUtilities.join(" ", Splitter.on(" ").trimResults().omitEmptyStrings().split(output));
                return "BBDuk "+output;
            }
        }, null);
    }
}
