/*
 * Offers error correction and depth normalization of read lists as a menu action. performOperation
 * checks the Java version, then passes the documents, options, tool name and a failure hint to
 * BBToolsRunner.runOperation, which carries out the run. The options come from BBNormOptions,
 * built with or without the operation input.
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
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import jebl.util.ProgressListener;

public class BBNorm extends BBToolsDocumentOperation {
    @Override
    public String getUniqueId() {
        return "BBNorm";
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        //noinspection ConstantConditions
        return new GeneiousActionOptions("Error Correct & Normalize Reads...",
                "Error correct and normalize sequencing reads using BBNorm"
        ).setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.4103).setProOnly(true);
    }

    @Override
    public String getHelp() {
        return "<html>Error correct and normalize sequencing reads using BBNorm from BBTools. See " +
        "<a href=\"http://seqanswers.com/forums/showthread.php?t=49763\">" +
        "http://seqanswers.com/forums/showthread.php?t=49763</a>.<br><br>Select one or " +
        "more nucleotide sequence list documents to run BBNorm.</html>";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more sequence list documents.
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(SequenceListDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        // General options have no operation input, so null is passed.
        return new BBNormOptions(null);
    }

    @Override
    public Options getOptions(DocumentOperationInput documentOperationInput) throws DocumentOperationException {
        return new BBNormOptions(documentOperationInput);
    }

    @Override
    public void performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener,
                                 Options _options, SequenceSelection sequenceSelection, DocumentOperation.OperationCallback callback)
            throws DocumentOperationException
    {
        // Fails before any work starts when the runtime is older than Java 7.
        if(!SystemUtilities.isJava7OrLater()) {
            throw new DocumentOperationException("BBNorm requires Java 7 or later");
        }
        BBNormOptions options = (BBNormOptions)_options;
        // Besides the options' description suffix and tool name, passes null and a hint that
        // points to the 'Minimum Depth' setting as a likely cause when the run fails.
        BBToolsRunner.runOperation(documents, progressListener, callback, options, options.getDescriptionSuffix(), "BBNorm", null, "This may be because no reads have the required depth. Try reducing the 'Minimum Depth' setting.");
    }

    @Override
    public boolean canRunOnGeneiousServer() {
        return false;
    }
}
