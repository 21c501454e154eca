/*
 * Adds one operation that builds a consensus sequence for each selected alignment and saves the
 * results as new documents. performOperation casts the options to ConsensusOptions and builds a
 * consensus per alignment with c.a. When o.j() is set, each consensus is first expanded into a
 * list. Every resulting sequence goes to a single yUNoOb collector, which creates all output
 * documents in one final step. The source alignment's notes are then copied onto the matching
 * output, except in CreateSequenceList mode.
 */
package com.nordedex.plugins.consensus;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.consensusSequence.c;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import unnamed.yUNoOb;

/**
 * getDescription reuses the help text of the one operation held in the operation field.
 */
public class ConsensusPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "Generate consensus sequence";
    }

    @Override
    public String getDescription() {
        return operation.getHelp();
    }

    @Override
    public String getVersion() {
        return "9.1.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.912";
    }

    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {operation};
    }

    /**
     * Created once per plugin instance, so getDocumentOperations and getDescription both work with
     * this same object.
     */
    DocumentOperation operation = new ConsensusOperation();

    public static class ConsensusOperation extends DocumentOperation {

        public String getUniqueId() {
            return "Generate_Consensus";
        }

        @SuppressWarnings( { "ConstantConditions" })
        public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListenerArg, Options options) throws DocumentOperationException {
            // The cast requires options built by getOptions or getGeneralOptions below.
            final ConsensusOptions o = (ConsensusOptions)options;
            List<AnnotatedPluginDocument.DocumentNotes> notesList = new ArrayList<AnnotatedPluginDocument.DocumentNotes>();
            // The o.a() value given to the collector is the same value that later decides whether
            // notes are copied.
            yUNoOb createSequenceDocs = new yUNoOb(o.a());

            createSequenceDocs.a();

            // There is one subtask per alignment plus one more for the final creation step, so
            // three alignments give four subtasks.
            CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListenerArg,annotatedDocuments.length+1);
            for (AnnotatedPluginDocument annotatedDocument : annotatedDocuments) {
                compositeProgressListener.beginSubtask();
                // Documents are not preloaded, so each alignment is loaded here when getDocument
                // is called.
                SequenceAlignmentDocument sequenceAligmentDocumentImpl = (SequenceAlignmentDocument) (Object) annotatedDocument.getDocument();
                DefaultSequenceDocument consensus = c.a(sequenceAligmentDocumentImpl,o,compositeProgressListener);
                List<DefaultSequenceDocument> consensusList;
                // Wrapping a single consensus in a singleton list lets the inner loop handle both
                // cases the same way.
                if(o.j()) {
                    consensusList = c.a(consensus);
                }
                else {
                    consensusList = Collections.singletonList(consensus);
                }
                for (DefaultSequenceDocument consensusDoc : consensusList) {
                    c.a(consensusDoc, annotatedDocument);
                    // In CreateSequenceList mode the list is dropped and stays null, because o.a()
                    // gives the same answer on every pass. Otherwise each consensus adds one notes
                    // entry, so entries follow the order in which documents reach the collector.
                    if(o.a() == yUNoOb.CreateSequenceListAction.CreateSequenceList) {
                        notesList = null;
                    }
                    else {
                        notesList.add(annotatedDocument.getDocumentNotes(false));
                    }
                    createSequenceDocs.a(consensusDoc);

                    // Cancelling returns null straight away, so the final creation step never
                    // runs.
                    if(compositeProgressListener.isCanceled()) {
                        return null;
                    }
                }

            }
            compositeProgressListener.beginSubtask();

            // With several alignments the name is "Consensus sequences". With one alignment named
            // X it is "X consensus sequences". Index 0 exists because the selection signature
            // requires at least one document.
            List<AnnotatedPluginDocument> addedDocs = createSequenceDocs.a(false, "Consensus sequences", yUNoOb.b.a(), null, compositeProgressListener,
                annotatedDocuments.length > 1 ? "Consensus sequences" : annotatedDocuments[0].getName() + " consensus sequences");
            if (notesList != null) {
                // Index i pairs the i-th created document with the notes of the alignment whose
                // consensus was passed in i-th.
                for (int i = 0; i < addedDocs.size(); i++) {
                    AnnotatedPluginDocument addedDoc = addedDocs.get(i);
                    AnnotatedPluginDocument.DocumentNotes notes = notesList.get(i);
                    DocumentNoteUtilities.addNotesTo(addedDoc, notes.getAllNotes());
                }
            }
            return addedDocs;
        }

        public Options getOptions(AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
            ConsensusOptions consensusOptions = new ConsensusOptions(true,true,annotatedDocuments);
            // getOptions and getGeneralOptions both call b(true) on the options before returning
            // them.
            consensusOptions.b(true);
            return consensusOptions;
        }

        public Options getGeneralOptions() throws DocumentOperationException {
            ConsensusOptions consensusOptions = new ConsensusOptions(true, true, true, Boolean.valueOf(true), true, ConsensusOptions.VisibilityAndEnabledness.VisibleAndEnabled, null, null, true);
            consensusOptions.b(true);
            return consensusOptions;
        }

        public GeneiousActionOptions getActionOptions() {
            return new GeneiousActionOptions("Generate Consensus Sequence...", "Generates the consensus sequences for selected alignments", null,
                GeneiousActionOptions.Category.None, GeneiousActionOptions.MainMenu.Tools, true, false, null, false);
        }

        @Override
        public String getHelp() {
            return "Select an alignment document to generate a single sequence representing the most common symbol at each position.";
        }

        /**
         * Returning false defers loading to the getDocument call inside performOperation.
         */
        public boolean loadDocumentsBeforeRunningOperation() {
            return false;
        }

        public DocumentSelectionSignature[] getSelectionSignatures() {
            // Accepts from one to Integer.MAX_VALUE alignment documents.
            return new DocumentSelectionSignature[] {new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, Integer.MAX_VALUE)};
        }
    }


}
