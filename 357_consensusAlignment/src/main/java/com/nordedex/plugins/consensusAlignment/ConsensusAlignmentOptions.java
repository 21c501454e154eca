/*
 * Builds the settings panel for the consensus alignment. It offers a radio choice between aligning
 * consensus sequences only and building a full alignment, and shows a consensus settings button
 * beside the consensus-only choice. It adds one child options page for each installed alignment
 * operation it accepts, with a combo-box chooser when there are two or more. With a selection,
 * those operations are tested and configured against a sample sequence list holding as many
 * sequences as there are selected documents, in the selection's alphabet. The getters read the
 * radio button and chooser for ConsensusAlignmentOperation.
 */
package com.nordedex.plugins.consensusAlignment;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.privateapi.a;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JRootPane;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

class ConsensusAlignmentOptions extends Options {

    /**
     * Package-visible so that isConsensusOnly and setConsensusOnly can compare against this one
     * shared instance.
     */
    static final OptionValue consensusOnly = new OptionValue("consensusOnly", "Create alignment of consensus sequences only", "Align just the consensus sequence for each alignment");
    private static final OptionValue fullAlignments = new OptionValue("fullAlignments", "Create alignment of all sequences (keeps existing gaps)", "<html>Align all of the selected alignments/sequences in to one big alignment by aligning their consensus sequences.<br>Doesn't modify the existing alignments except by introducing gaps across all sequences.");
    private RadioOption<OptionValue> whatToInclude;
    /**
     * Read by the operation only in consensus-only mode; in full mode it builds consensus
     * sequences from fixed settings.
     */
    private ConsensusOptions consensusOptions;

    public ConsensusAlignmentOptions(AnnotatedPluginDocument[] annotatedDocuments) throws DocumentOperationException {
        super(ConsensusAlignmentOptions.class);

        // Full alignment is the default choice.
        whatToInclude = addRadioOption("whatToIncludeInTheAlignment", " ", new OptionValue[] {consensusOnly, fullAlignments}, fullAlignments, Alignment.VERTICAL_ALIGN);
        consensusOptions = new ConsensusOptions(false, annotatedDocuments);
        ButtonOption consensusOptionsButton = addButtonOption("consensusOptions", "", "Consensus Options...", null, 1);
        consensusOptionsButton.setSpanningComponent(true);
        addChildOptions("consensusOptions", "Consensus Options", "", consensusOptions);
        consensusOptionsButton.addDependentChildOptions(consensusOptions, "Consensus");

        // Create a fake document list for finding the available alignment operations
        AnnotatedPluginDocument[] fakeDocs = null;
        // An empty selection, as from getGeneralOptions, leaves fakeDocs null, so only the first
        // block in the loop below runs.
        if(annotatedDocuments.length > 0) {
            SequenceDocument.Alphabet alphabet = ConsensusAlignmentOperation.findAlphabet(annotatedDocuments);
            fakeDocs = new AnnotatedPluginDocument[] {DocumentUtilities.createAnnotatedPluginDocument(createSampleDocuments(annotatedDocuments.length, alphabet))};
        }

        // Find all applicable operations
        DocumentOperation thisOperation = PluginUtilities.getCategoryOperation(GeneiousActionOptions.Category.Alignment);
        List<DocumentOperation> operations = new ArrayList<DocumentOperation>();
        Map<DocumentOperation, Options> optionsMap = new LinkedHashMap<DocumentOperation, Options>();
        for(DocumentOperation current : PluginUtilities.getDocumentOperations()) {
            // The first block runs with no selection, or when a.c() is true. It keeps operations
            // under the Alignment parent action that are available to workflows, and skips any
            // whose options are null or throw.
            if(fakeDocs == null || a.c()) {
                // Offer the alignment operations available to workflows
                GeneiousActionOptions actionOptions = current.getActionOptions().getParentOptions();
                if(actionOptions != null && actionOptions.getName().equals(GeneiousActionOptions.Category.Alignment.name()) && current.getActionOptions().isAvailableToWorkflows()) {
                    try {
                        Options options = fakeDocs == null ? current.getGeneralOptions() : current.getOptions(fakeDocs);
                        if(options == null) {
                            continue;
                        }
                        // Operations whose name contains Geneious are inserted at the front, so
                        // among themselves they end up in reverse discovery order.
                        if(current.getActionOptions().getName().contains("Geneious")) {
                            // Put the Geneious operations first
                            operations.add(0, current);
                        }
                        else {
                            operations.add(current);
                        }
                        optionsMap.put(current, options);
                    }
                    catch(DocumentOperationException e) {
                        // Operation has no usable options; skip it
                    }
                }
            }
            // The second block keeps Alignment-category operations whose selection signatures
            // accept the sample list. An exception from their getOptions is not caught and ends
            // the constructor.
            if(fakeDocs != null && thisOperation != current && current.getActionOptions().getCategory() == GeneiousActionOptions.Category.Alignment) {
                if(DocumentSelectionSignature.matches(current.getSelectionSignatures(), Arrays.asList(fakeDocs))) {
                    if(current.getActionOptions().getName().contains("Geneious")) {
                        // Put the Geneious operations first
                        operations.add(0, current);
                    }
                    else {
                        operations.add(current);
                    }
                    Options ops = current.getOptions(fakeDocs);
                    if(ops == null) {
                        // An accepted operation with no options still gets an empty Options page,
                        // so optionsMap has an entry for it.
                        ops = new Options(current.getClass());
                    }
                    optionsMap.put(current, ops);
                }
            }
        }
        // The consensus options button is shown only while consensusOnly is selected, to the right
        // of the radio buttons.
        whatToInclude.addDependent(consensusOnly, consensusOptionsButton, true);
        whatToInclude.setDependentPosition(RadioOption.DependentPosition.RIGHT);
        if(operations.isEmpty()) {
            throw new DocumentOperationException("Could not find any sequence alignment plugins for consensus alignment");
        }

        // Add all the operations to the options
        if (operations.size() == 1) {
            addDivider(operations.get(0).getActionOptions().getName() + " Sequence Alignment Options");
        }
        for(DocumentOperation op : operations) {
            GeneiousActionOptions actionOptions = op.getActionOptions();
            String label = actionOptions.getName();
            Options opt = optionsMap.get(op);

            // Pages are keyed by each operation's unique id, which getSelectedOperation and
            // getSelectedOptions match against the chooser value.
            addChildOptions(op.getUniqueId(), label, actionOptions.getDescription(), opt);
        }
        // The page chooser is added only when there are two or more operations, and its listener
        // repacks the dialog because pages differ in size.
        if (operations.size() >= 2) {
            // Only add page chooser if there is more than 1 option
            addChildOptionsPageChooser("sequence_operation", "Sequence alignment options:", new ArrayList<>(), PageChooserType.COMBO_BOX, false);

            // Resize the dialog when the chosen page changes
            getChildOptionsPageChooser().addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    JRootPane rootPane = getPanel().getRootPane();
                    // The root pane is null while the panel is not shown in a window, so there is
                    // nothing to resize.
                    if (rootPane == null) {
                        return;
                    }
                    Container optionsDialog = rootPane.getParent();
                    if (optionsDialog instanceof JDialog) {
                        ((JDialog) optionsDialog).pack();
                    }
                }
            });
        }
    }

    /**
     * Builds sequences test0 to test(n-1) from repeated A characters, for example A, AA and AAA
     * when n is 3. A is valid in both nucleotide and protein alphabets, and the sequence type
     * follows the given alphabet.
     */
    private static DefaultSequenceListDocument createSampleDocuments(int nSequences, SequenceDocument.Alphabet alphabet) {
        List<SequenceDocument> sequences = new ArrayList<SequenceDocument>();
        SequenceType type = SequenceUtilities.getSequenceType(alphabet);
        for(int i = 0; i < nSequences; i++) {
            sequences.add(SequenceUtilities.createSequenceDocument(type, "test" + i, "", CharSequenceUtilities.repeatedCharSequence("A", i+1), new Date()));
        }
        return DefaultSequenceListDocument.forBothSequenceTypes(sequences, ProgressListener.EMPTY);
    }

    /**
     * Looks up the chooser's value among all installed operations by unique id, and returns null
     * when none matches.
     */
    public DocumentOperation getSelectedOperation() {
        String selected = getChildOptionsPageChooser().getValue().toString();
        for (DocumentOperation doc : PluginUtilities.getDocumentOperations()) {
            if (selected.equals(doc.getUniqueId())) {
                return doc;
            }
        }
        return null;
    }

    /**
     * Returns the child options registered in the constructor under the chosen operation's id.
     */
    public Options getSelectedOptions() {
        String selected = getChildOptionsPageChooser().getValue().toString();
        return getChildOptions().get(selected);
    }

    public boolean isConsensusOnly() {
        return whatToInclude.getValue().equals(consensusOnly);
    }

    public ConsensusOptions getConsensusOptions() {
        return consensusOptions;
    }

    public void setConsensusOnly(boolean consensusOnly) {
        whatToInclude.setValue(consensusOnly ? ConsensusAlignmentOptions.consensusOnly : ConsensusAlignmentOptions.fullAlignments);
    }
}
