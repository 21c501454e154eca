/*
 * Builds the dialog for consensus alignment: a radio choice between consensus-only and full
 * alignment, a consensus-settings button shown only for consensus-only, and one child options page
 * per usable aligner. Usable aligners are found by matching each Alignment-category operation's
 * selection signature against a synthetic sequence list the size of the selection, in the
 * selection's alphabet. The operation later reads the user's choices back through isConsensusOnly,
 * getConsensusOptions, getSelectedOperation and getSelectedOptions. Construction throws if no
 * alignment is selected or if no aligner matches.
 */
package com.nordedex.plugins.consensusAlignment;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.awt.Container;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JRootPane;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

class ConsensusAlignmentOptions extends Options {
    static final Options.OptionValue CONSENSUS_ONLY = new OptionValue("consensusOnly", "Create alignment of consensus sequences only", "Align just the consensus sequence for each alignment");
    private ConsensusOptions consensusOptions;
    private static final Options.OptionValue FULL_ALIGNMENTS = new OptionValue("fullAlignments", "Create alignment of all sequences (keeps existing gaps)", "<html>Align all of the selected alignments/sequences in to one big alignment by aligning their consensus sequences.<br>Doesn't modify the existing alignments except by introducing gaps across all sequences.");
    private Options.RadioOption<Options.OptionValue> whatToInclude;

    public ConsensusAlignmentOptions(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        super(ConsensusAlignmentOptions.class);
        // Defaults to full alignment.
        whatToInclude = addRadioOption("whatToIncludeInTheAlignment", " ", new Options.OptionValue[]{CONSENSUS_ONLY, FULL_ALIGNMENTS}, FULL_ALIGNMENTS, Options.Alignment.VERTICAL_ALIGN);
        consensusOptions = new ConsensusOptions(false, documents);
        Options.ButtonOption consensusOptionChooserOption = addButtonOption("consensusOptions", "", "Consensus Options...", null, 1);
        consensusOptionChooserOption.setSpanningComponent(true);
        addChildOptions("consensusOptions", "Consensus Options", "", consensusOptions);
        consensusOptionChooserOption.addDependentChildOptions(consensusOptions, "Consensus");

        SequenceDocument.Alphabet alphabet = ConsensusAlignmentOperation.findAlphabet(documents);
        // The test list holds one sequence per selected document, not one per sequence that will
        // actually be aligned, so a list document counts only once.
        final AnnotatedPluginDocument[] testSequenceDocuments = {
                DocumentUtilities.createAnnotatedPluginDocument(createTestSequenceList(documents.length, alphabet)),
        };
        // The operation that getCategoryOperation returns for the Alignment category is left out
        // of the candidates.
        DocumentOperation selfExcluded = PluginUtilities.getCategoryOperation(GeneiousActionOptions.Category.Alignment);
        List<DocumentOperation> operations = new ArrayList<DocumentOperation>();
        List<DocumentOperation> documentOperations = (List<DocumentOperation>)PluginUtilities.getDocumentOperations();
        for (DocumentOperation operation : documentOperations) {
            if(selfExcluded != operation && 
                    operation.getActionOptions().getCategory() == GeneiousActionOptions.Category.Alignment &&
                    DocumentSelectionSignature.matches(operation.getSelectionSignatures(), Arrays.asList(testSequenceDocuments))) {
                // Each name containing "Geneious" is inserted at index 0, so these go to the
                // front, the most recently found first. All others keep their discovery order.
                if(operation.getActionOptions().getName().contains("Geneious")) {
                    operations.add(0, operation);
                }else {
                    operations.add(operation);
                }
            }
        }
        // The consensus-settings button is enabled only while consensus-only is chosen.
        whatToInclude.addDependent(CONSENSUS_ONLY, consensusOptionChooserOption, true);
        whatToInclude.setDependentPosition(Options.RadioOption.DependentPosition.RIGHT);
        // With no aligner, the constructor fails. With exactly one, a heading names it and no
        // chooser is added.
        if(operations.isEmpty()) {
            throw new DocumentOperationException("Could not find any sequence alignment plugins for consensus alignment");
        }
        else if(operations.size() == 1) {
            addDivider(operations.get(0).getActionOptions().getName() + " Sequence Alignment Options");
        }
        
        for (DocumentOperation operation : operations) {
            GeneiousActionOptions actionOptions = operation.getActionOptions();
            String uniqueId = operation.getUniqueId();
            String operationName = actionOptions.getName();
            String description = actionOptions.getDescription();
            // Options are requested for the test list rather than the real selection. A null
            // result becomes an empty Options, so every aligner gets a page keyed by its unique
            // id.
            Options operationOptions = operation.getOptions(testSequenceDocuments);
            if(operationOptions == null) {
                operationOptions = new Options(operation.getClass());
            }
            
            addChildOptions(uniqueId, operationName, description, operationOptions);
        }
        // With two or more aligners, a combo box switches between their pages, and the listener
        // repacks the enclosing dialog so it fits the page just chosen.
        if(operations.size() >= 2) {
            List<Options.OptionValue> optionsForAlignerChooser = new ArrayList<Options.OptionValue>();
            addChildOptionsPageChooser("sequence_operation", "Sequence alignment options:",optionsForAlignerChooser, Options.PageChooserType.COMBO_BOX, false);
            getChildOptionsPageChooser().addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    //resize the enclosing dialog to fit the newly chosen options page
                    JRootPane rootPane = getPanel().getRootPane();
                    if(rootPane != null) {
                        Container rootPaneParent = rootPane.getParent();
                        if(rootPaneParent instanceof JDialog) {
                            ((JDialog)rootPaneParent).pack();
                        }
                    }
                }
            });
        }



    }

    
    /**
     * Sequence i is named "test" + i and consists of "A" repeated i + 1 times, so the test
     * sequences all differ in length.
     */
    private static DefaultSequenceListDocument createTestSequenceList(int numSequences, SequenceDocument.Alphabet alphType) {
        List<SequenceDocument> documentList = new ArrayList<SequenceDocument>();
        SequenceType sequenceType = SequenceUtilities.getSequenceType(alphType);
        for(int i=0; i<numSequences; i++) {
            documentList.add(SequenceUtilities.createSequenceDocument(sequenceType, "test" + i, "", CharSequenceUtilities.repeatedCharSequence("A", i + 1), new Date()));
        }
        return DefaultSequenceListDocument.forBothSequenceTypes(documentList, ProgressListener.EMPTY);
    }

    /**
     * Matches the chooser's value against each operation's unique id, which is also the key of its
     * child page. Returns null if nothing matches.
     */
    public DocumentOperation getSelectedOperation() {
        String selectedValue = getChildOptionsPageChooser().getValue().toString();
        for (DocumentOperation operation : (List<DocumentOperation>)PluginUtilities.getDocumentOperations()) {
            if(selectedValue.equals(operation.getUniqueId())) {
                return operation;
            }
        }
        return null;
    }

    /**
     * Looks up the chosen page's options under the same unique-id key.
     */
    public Options getSelectedOptions() {
        String selectedValue = getChildOptionsPageChooser().getValue().toString();
        return (Options) getChildOptions().get(selectedValue);
    }

    public boolean isConsensusOnly() {
        return whatToInclude.getValue().equals(CONSENSUS_ONLY);
    }

    public ConsensusOptions getConsensusOptions() {
        return consensusOptions;
    }
}
