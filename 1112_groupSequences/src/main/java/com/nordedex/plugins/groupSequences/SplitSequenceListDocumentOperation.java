/*
 * Turns each selected sequence list into standalone documents, one per nucleotide or amino acid
 * sequence. getOptions offers an optional subfolder with a default name taken from the selection,
 * and performOperation reads those values back by the same keys. Sequences are first collected in
 * memory. They are then either returned as results or copied into the chosen subfolder and
 * selected there, in which case nothing is returned. Progress is split into one subtask per
 * sequence per phase, and cancelling at any subtask ends the run by returning null.
 */
package com.nordedex.plugins.groupSequences;

import com.nordedex.geneious.common.l;
import com.nordedex.geneious.common.y;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class SplitSequenceListDocumentOperation extends DocumentOperation {
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Extract Sequences from List...",
                "Extracts all of the sequences from a sequence list, creating separate sequence documents for each").setMainMenuLocation(
                GeneiousActionOptions.MainMenu.Sequence, 0.43).setInPopupMenu(true);
    }

    public String getHelp() {
        return "Select one or more sequence list documents to extract all sequences from them";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // At least one list must be selected, which is what lets performOperation read
        // annotatedDocuments[0] without checking the array length.
        return new DocumentSelectionSignature[] { new DocumentSelectionSignature(SequenceListDocument.class, 1, Integer.MAX_VALUE)};
    }

    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        Options options = new Options(SplitSequenceListDocumentOperation.class);
        // The checkbox and the name field share one row, and endAlignHorizontally must close that
        // group before options is returned.
        options.beginAlignHorizontally(null, false);
        Options.BooleanOption extractToSubfolderOption = options.addBooleanOption("extractToSubfolder", "Extract to a new subfolder called", false);

        Options.StringOption subfolderNameOption = options.addStringOption("subfolderName", "", "Sequences");
        subfolderNameOption.setFillHorizontalSpace(true);
        // A single selection named "Reads" gets the default "Reads Sequences", while any larger
        // selection falls back to the generic "Sequences".
        if(documents.length == 1) {
            subfolderNameOption.setValue(documents[0].getName() + " Sequences");
        }else {
            subfolderNameOption.setValue("Sequences");
        }
        // Passing true keeps the name field enabled only while the checkbox is ticked.
        extractToSubfolderOption.addDependent(subfolderNameOption, true);
        options.endAlignHorizontally();
        return options;
    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        boolean extractToSubfolder = (Boolean)options.getValue("extractToSubfolder");
        List<AnnotatedPluginDocument> newDocuments = new ArrayList<AnnotatedPluginDocument>();

        // Every sequence is counted up front so the progress total is known before any extraction
        // starts.
        int numberOfSequences = 0;

        for(AnnotatedPluginDocument document : annotatedDocuments) {
            SequenceListDocument contigList = (SequenceListDocument) document.getDocument();
            numberOfSequences += contigList.getNucleotideSequences().size() + contigList.getAminoAcidSequences().size();
        }

        // With the subfolder option on, saving costs one more subtask per sequence. For example,
        // two lists holding 3 and 4 sequences give 7 × 2 = 14 subtasks, or 7 when the option is
        // off.
        int numberOfSteps = extractToSubfolder ? 2 : 1;
        CompositeProgressListener composite = new CompositeProgressListener(progressListener, numberOfSequences * numberOfSteps);


        for(AnnotatedPluginDocument document : annotatedDocuments) {
            SequenceListDocument contigList = (SequenceListDocument) document.getDocument();
            for(NucleotideSequenceDocument nucSeq : contigList.getNucleotideSequences()) {
                composite.beginSubtask();
                // Cancellation is checked before each sequence, so a cancelled run returns null
                // and discards everything extracted so far.
                if(composite.isCanceled()) {
                    return null;
                }
                // When the a.a check passes, the sequence is wrapped as it is; otherwise the value
                // returned by y.a is wrapped instead. All nucleotide sequences of a list are added
                // before its amino acid sequences.
                if(com.nordedex.geneious.common.privateapi.a.a(nucSeq)) {
                    newDocuments.add(DocumentUtilities.createAnnotatedPluginDocument(nucSeq));
                } else {
                    newDocuments.add(DocumentUtilities.createAnnotatedPluginDocument(y.a(nucSeq)));
                }
            }
            for(AminoAcidSequenceDocument aminoSeq : contigList.getAminoAcidSequences()) {
                composite.beginSubtask();
                if(composite.isCanceled()) {
                    return null;
                }
                if(com.nordedex.geneious.common.privateapi.a.a(aminoSeq)) {
                    newDocuments.add(DocumentUtilities.createAnnotatedPluginDocument(aminoSeq));
                }else {
                    newDocuments.add(DocumentUtilities.createAnnotatedPluginDocument(y.a(aminoSeq)));
                }
            }
        }
        // l.a receives only the first selected document and the typed name. When the option is
        // off, no service is looked up and the collected documents are returned directly.
        WritableDatabaseService writableDatabaseService = extractToSubfolder ? l.a(annotatedDocuments[0], (String)options.getValue("subfolderName")) : null;

        if(writableDatabaseService != null) {
            composite.setMessage("Saving results");
            List<URN> newURNs = new ArrayList<URN>();
            for(AnnotatedPluginDocument document : newDocuments) {

                // These subtasks use the second half of the progress total sized above, one per
                // extracted document.
                composite.beginSubtask();
                if(composite.isCanceled()) {
                    return null;
                }
                try {
                    // The URN of the saved copy, not the in-memory document, is kept so the new
                    // documents can be selected once saving finishes.
                    newURNs.add(writableDatabaseService.addDocumentCopy(document, composite).getURN());
                } catch (DatabaseServiceException e) {
                    // A failure stops the loop, and copies already added before it stay in the
                    // subfolder.
                    throw new DocumentOperationException("Failed to extract sequences.", e);
                }
            }

            // Selecting the saved copies takes the place of returning results, so this branch
            // returns null rather than the in-memory list.
            DocumentUtilities.selectDocuments(newURNs);
            return null;
        }else {
            // Without a subfolder, the unsaved documents are handed back as the operation's
            // results.
            return newDocuments;
        }
    }
}
