/*
 * Pulls the reference sequence out of each selected alignment or contig and removes its gaps. With
 * one input the result is that sequence alone; with several it is one list holding all of them, in
 * selection order. The result is added only after every input has been processed, so a document
 * without a reference fails the whole run and adds nothing.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

public class ExtractReferenceSequenceOperation extends DocumentOperation {
    private final String description = "Extracts the reference sequence from a contig or alignment";

    public String getUniqueId() {
        return "ExtractReferenceSequenceOperation";
    }

    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Extract Reference Sequence", description,
                IconUtilities.getIcons("extract16.png", "extract24.png", "extract32.png", "extract48.png", "extract64.png")).setMainMenuLocation(GeneiousActionOptions.MainMenu.NotPresent).setAvailableToWorkflows(true);
    }

    public String getHelp() {
        return description;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
          new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, Integer.MAX_VALUE),
        };
    }

    public void performOperation(AnnotatedPluginDocument[] docs, ProgressListener progress, Options options, SequenceSelection selection, OperationCallback callback) throws DocumentOperationException {
        List<SequenceDocument> resultDocs = new ArrayList<SequenceDocument>();
        for(AnnotatedPluginDocument doc : docs) {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)doc.getDocument();
            int referenceSeq = alignment.getContigReferenceSequenceIndex();
            // A negative index means the alignment has no reference. Throwing here aborts before
            // the callback is reached.
            if(referenceSeq < 0) throw new DocumentOperationException("Document '"+doc.getName()+"' does not have a reference sequence");
            resultDocs.add(SequenceExtractionUtilities.removeGaps(alignment.getSequence(referenceSeq)));
        }
        PluginDocument resultDoc;
        // One input gives a plain sequence document; three inputs give one list of three
        // sequences.
        if(resultDocs.size() == 1) resultDoc = resultDocs.get(0);
        else resultDoc = DefaultSequenceListDocument.forBothSequenceTypes(resultDocs, ProgressListener.EMPTY);
        // The result is wrapped as a new annotated document, and no progress is reported.
        callback.addDocument(DocumentUtilities.createAnnotatedPluginDocument(resultDoc), false, ProgressListener.EMPTY);
    }


}
