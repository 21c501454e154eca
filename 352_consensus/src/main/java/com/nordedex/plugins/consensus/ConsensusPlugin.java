/*
 * Generates consensus sequences from one or more selected alignment documents and turns them into
 * result documents. The plugin exposes a single shared ConsensusOperation, and its options come
 * from getOptions or getGeneralOptions. performOperation walks each alignment and gets a consensus
 * from f.a. When options.y() is set, that consensus is expanded into a list. Each resulting
 * sequence goes through f.a with its source document and is then handed to one c instance, whose a
 * call builds the returned documents. The source notes are copied onto those documents only when
 * the list action is not CreateSequenceList.
 */
package com.nordedex.plugins.consensus;

import com.nordedex.fileimportexport.a.c;
import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.consensusSequence.f;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class ConsensusPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Generate consensus sequence";
    }

    public String getDescription() {
        return operation.getHelp();
    }

    public String getVersion() {
        return "2027.0.1";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202701";
    }

    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] { operation };
    }


    /**
     * The same instance is wrapped by getDocumentOperations and supplies the help text returned by
     * getDescription.
     */
    DocumentOperation operation = new ConsensusOperation();


    public static class ConsensusOperation extends DocumentOperation {
        public String getUniqueId() {
            return "Generate_Consensus";
        }

        public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options inputOptions) throws DocumentOperationException {
            // The cast throws ClassCastException unless the caller passes a ConsensusOptions, such
            // as those built by getOptions.
            ConsensusOptions options = (ConsensusOptions) inputOptions;
            List<AnnotatedPluginDocument.DocumentNotes> documentNotes = new ArrayList<AnnotatedPluginDocument.DocumentNotes>();
            c sequenceListCreator = new c(options.e());

            sequenceListCreator.d();

            CompositeProgressListener compositeListener = new CompositeProgressListener(progressListener, annotatedDocuments.length + 1);
            for(AnnotatedPluginDocument document : annotatedDocuments) {
                compositeListener.beginSubtask();
                DefaultSequenceDocument consensusSequence = f.a((SequenceAlignmentDocument)document.getDocument(), options, compositeListener);
                List<DefaultSequenceDocument> consensusSequences;
                if(options.y()) {
                    consensusSequences = f.a(consensusSequence);
                } else {
                    // Wrapping the single consensus in a one-element list lets the loop below
                    // treat both branches the same way.
                    consensusSequences = Collections.singletonList(consensusSequence);
                }
                for (DefaultSequenceDocument sequence : consensusSequences) {
                    f.a(sequence, document);
                    if(options.e() == ImportUtilities.CreateSequenceListAction.CreateSequenceList) {
                        documentNotes = null;
                    } else {
                        documentNotes.add(document.getDocumentNotes(false));
                    }
                    sequenceListCreator.b(sequence);

                    // Cancellation is checked after each sequence, and null is returned instead of
                    // a partial result.
                    if(compositeListener.isCanceled()) {
                        return null;
                    }
                }
            }

            compositeListener.beginSubtask();
            // The selection signature requires at least one document, so index 0 exists. One
            // alignment named Gag yields "Gag consensus sequences", while several yield "Consensus
            // sequences".
            List<AnnotatedPluginDocument> importedDocuments = sequenceListCreator.a(
                    false,
                    "Consensus sequences",
                    c.b.a(),
                    null,
                    compositeListener,
                    annotatedDocuments.length > 1 ? "Consensus sequences" : annotatedDocuments[0].getName()+" consensus sequences"
            );

            if(documentNotes != null) { // one result document per consensus sequence, in the same order as the notes
                for(int i = 0; i < importedDocuments.size(); i++) {
                    DocumentNoteUtilities.addNotesTo(
                            importedDocuments.get(i),
                            documentNotes.get(i).getAllNotes()
                    );
                }
            }

            return importedDocuments;
        }


        public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
            // The options are built for the given documents and then c(true) is applied, the same
            // way as in getGeneralOptions.
            ConsensusOptions options = new ConsensusOptions(true, true, documents);
            options.c(true);
            return options;
        }

        public Options getGeneralOptions() throws DocumentOperationException {
            ConsensusOptions options = new ConsensusOptions(true, true, true, true, true, ConsensusOptions.VisibilityAndEnabledness.VisibleAndEnabled, null, null, true);
            options.c(true);
            return options;
        }



        public GeneiousActionOptions getActionOptions() {
            return new GeneiousActionOptions("Generate Consensus Sequence...", "Generates the consensus sequences for selected alignments", null, GeneiousActionOptions.Category.None, GeneiousActionOptions.MainMenu.Tools, true, false, null, false);
        }

        @Override
        public String getHelp() {
            return "Select an alignment document to generate a single sequence representing the most common symbol at each position.";
        }

        /**
         * performOperation reads each alignment's content itself through getDocument.
         */
        public boolean loadDocumentsBeforeRunningOperation() {
            return false;
        }

        public DocumentSelectionSignature[] getSelectionSignatures() {
            // The selection accepts between one and Integer.MAX_VALUE alignment documents.
            return new DocumentSelectionSignature[]{new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, Integer.MAX_VALUE)};
        }
    }
}
