/*
 * Turns each selected sequence alignment into one or more sequences and gathers them through a
 * SequenceListBuilder into the returned documents. The plugin hands the host one shared
 * ConsensusOperation, whose help text also serves as the plugin description. performOperation runs
 * each alignment through f.a with the cast ConsensusOptions, optionally splits the result, tags
 * each piece against its source alignment and adds it to the builder. When the options do not
 * request a sequence list, the source alignment's notes are collected in the same order and copied
 * onto the output documents by index.
 */
package com.nordedex.plugins.consensus;

import com.nordedex.fileimportexport.builder.SequenceListBuilder;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class ConsensusPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Generate consensus sequence";
    }

    @Override
    public String getDescription() {
        return operation.getHelp();
    }

    public String getVersion() {
        return "2021.0.3";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202103";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] { operation };
    }

    /**
     * A single instance per plugin, so getDescription and getDocumentOperations report the same
     * operation.
     */
    DocumentOperation operation = new ConsensusOperation();

    public static class ConsensusOperation extends DocumentOperation {

        @Override
        public String getUniqueId() {
            return "Generate_Consensus";
        }

        public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] aligns, ProgressListener progress, Options baseOptions) throws DocumentOperationException {
            ConsensusOptions options = (ConsensusOptions)baseOptions;
            List<AnnotatedPluginDocument.DocumentNotes> notes = new ArrayList<AnnotatedPluginDocument.DocumentNotes>();

            SequenceListBuilder builder = new SequenceListBuilder(options.e());
            builder.d();

            // One subtask per alignment plus one for building the output, so three alignments give
            // four subtasks.
            CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, aligns.length+1);

            for (AnnotatedPluginDocument align : aligns) {
                compositeProgress.beginSubtask();

                DefaultSequenceDocument consensusSequence = f.a((SequenceAlignmentDocument)align.getDocument(), options, compositeProgress);
                List<DefaultSequenceDocument> singletons;
                // When options.y() is false, the result of f.a is kept whole as a one-element
                // list, so the loop below works the same in both cases.
                if(options.y()) {
                    singletons = f.a(consensusSequence);
                } else {
                    singletons = Collections.singletonList(consensusSequence);
                }
                for(DefaultSequenceDocument singleton : singletons) {
                    f.a(singleton, align);
                    // With CreateSequenceList chosen, notes becomes null and stays null, so the
                    // note copying after the builder runs is skipped entirely.
                    if (options.e() == SequenceListBuilder.CreateSequenceListAction.CreateSequenceList) {
                        notes = null;
                    } else {
                        // One notes entry is added per piece passed to the builder, so entry i
                        // lines up with the i-th builder output used below.
                        notes.add(align.getDocumentNotes(false));
                    }
                    builder.b(singleton);
                    // Cancellation is checked after each piece and abandons the whole run with
                    // null rather than a partial list.
                    if (compositeProgress.isCanceled()) return null;
                }
            }

            compositeProgress.beginSubtask();

            // The selection signature guarantees at least one alignment, so aligns[0] exists; a
            // single alignment gives a name like "X consensus sequences" for input "X".
            List<AnnotatedPluginDocument> listDocuments = builder.a(false, "Consensus sequences", SequenceListBuilder.b.a(), null, compositeProgress, 
                    aligns.length > 1 ? "Consensus sequences" : aligns[0].getName() + " consensus sequences");

            if(notes != null) {
                for (int i = 0; i < listDocuments.size(); i++) {
                    // Relies on the builder returning documents in the order the pieces were
                    // added, matching the notes list index.
                    DocumentNoteUtilities.addNotesTo(listDocuments.get(i), notes.get(i).getAllNotes());
                }
            }

            return listDocuments;
        }

        public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
            ConsensusOptions options = new ConsensusOptions(true, true, documents);
            // Both option factories make the same c(true) call before returning.
            options.c(true);
            return options;
        }


        public Options getGeneralOptions() throws DocumentOperationException {
            ConsensusOptions options = new ConsensusOptions(true, true, true, true, true, ConsensusOptions.VisibilityAndEnabledness.VisibleAndEnabled, null, null, true);
            options.c(true);
            return options;
        }

        public GeneiousActionOptions getActionOptions() {
            return new GeneiousActionOptions("Generate Consensus Sequence...",
                    "Generates the consensus sequences for selected alignments",
                    null, GeneiousActionOptions.Category.None, GeneiousActionOptions.MainMenu.Tools, true, false,  null, false);
        }
        @Override
        public String getHelp() {
            return "Select an alignment document to generate a single sequence representing the most common symbol at each position.";
        }

        @Override
        public boolean loadDocumentsBeforeRunningOperation() {
            // Returning false stops the host from loading documents up front; performOperation
            // obtains each alignment itself through getDocument.
            return false;
        }

        @Override
        public DocumentSelectionSignature[] getSelectionSignatures() {
            // Accepts from one up to Integer.MAX_VALUE alignment documents.
            return new DocumentSelectionSignature[] { new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, Integer.MAX_VALUE) };
        }
    }
}
