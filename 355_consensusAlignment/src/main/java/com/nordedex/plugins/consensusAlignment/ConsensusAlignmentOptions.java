/*
 * Builds the settings for ConsensusAlignmentOperation. A radio choice selects consensus-only or
 * full alignment, and a consensus-settings button is attached to the consensus-only choice. The
 * constructor also finds the installed alignment operations and adds one child options page for
 * each, keyed by the operation's unique id. A combo box chooses between pages when there are two
 * or more. performOperation reads the choice back through getAlignmentOperation and
 * getSelectedOptions, which both key on the page chooser's current value.
 */
package com.nordedex.plugins.consensusAlignment;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.privateapi.p;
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
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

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

/** Options for {@link ConsensusAlignmentOperation}
 *
 */
class ConsensusAlignmentOptions extends Options {
    /**
     * Built from the selected documents and read by performOperation only in consensus-only mode.
     */
    private ConsensusOptions consensusOptions;
    static final OptionValue consensusOnlyValue = new OptionValue("consensusOnly", "Create alignment of consensus sequences only", "Align just the consensus sequence for each alignment");
    private static final OptionValue fullAlignmentsValue = new OptionValue("fullAlignments", "Create alignment of all sequences (keeps existing gaps)", "<html>Align all of the selected alignments/sequences in to one big alignment by aligning their consensus sequences.<br>Doesn't modify the existing alignments except by introducing gaps across all sequences.");
    /**
     * Full alignment is the default choice.
     */
    private RadioOption<OptionValue> alignmentScopeOption = addRadioOption("whatToIncludeInTheAlignment", " ", new OptionValue[]{consensusOnlyValue, fullAlignmentsValue}, fullAlignmentsValue, Alignment.VERTICAL_ALIGN);

    public ConsensusAlignmentOptions(AnnotatedPluginDocument[] annotatedDocuments) throws DocumentOperationException {
        super(ConsensusAlignmentOptions.class);
        consensusOptions = new ConsensusOptions(false, annotatedDocuments);
        ButtonOption consensusSettingsButton = addButtonOption("consensusOptions", "", "Consensus Options...", null, 1);
        consensusSettingsButton.setSpanningComponent(true);
        // The consensus settings are registered as child options and then opened through the
        // button.
        addChildOptions("consensusOptions", "Consensus Options", "", consensusOptions);
        consensusSettingsButton.addDependentChildOptions(consensusOptions, "Consensus");


        // With a non-empty selection, a single sequence list of one test sequence per selected
        // document, in the selection's alphabet, is used to query operations. For three documents
        // the list is test0 "A", test1 "AA", test2 "AAA".
        AnnotatedPluginDocument[] forTestingPageChooser = null;
        if(annotatedDocuments.length > 0) {
            SequenceDocument.Alphabet alphabet = ConsensusAlignmentOperation.findAlphabet(annotatedDocuments);
            forTestingPageChooser = new AnnotatedPluginDocument[1];
            forTestingPageChooser[0] = DocumentUtilities.createAnnotatedPluginDocument(createTestDocuments(annotatedDocuments.length, alphabet));
        }

        DocumentOperation alignCategoryOp = PluginUtilities.getCategoryOperation(GeneiousActionOptions.Category.Alignment);
        List<DocumentOperation> allOperations = new ArrayList<DocumentOperation>();
        Map<DocumentOperation, Options> operationsToOptions = new LinkedHashMap<DocumentOperation, Options>();
        for (DocumentOperation operation : PluginUtilities.getDocumentOperations()) {

            // The first route runs without test input or when p.m() is true. It admits operations
            // whose parent is the Alignment category and that are available to workflows. A null
            // result or DocumentOperationException from their options skips the operation.
            if (forTestingPageChooser == null || p.m()) {

                GeneiousActionOptions actionOptions = operation.getActionOptions();
                GeneiousActionOptions parentOptions = actionOptions.getParentOptions();
                if (parentOptions != null && parentOptions.getName().equals(GeneiousActionOptions.Category.Alignment.name())) {
                    if (actionOptions.isAvailableToWorkflows()) {
                        try {
                            Options operationOptions = forTestingPageChooser == null?operation.getGeneralOptions():operation.getOptions(forTestingPageChooser);
                            if (operationOptions == null) {
                                continue;
                            }
                            // Operations whose name contains "Geneious" are put first, so they
                            // become the first page.
                            if(actionOptions.getName().contains("Geneious")) {
                                allOperations.add(0, operation);
                            }
                            else {
                                allOperations.add(operation);
                            }
                            operationsToOptions.put(operation, operationOptions);
                        } catch (DocumentOperationException e) {
                            // Operation will not be included
                        }
                    }
                }
            }
            // The second route needs test input. It admits Alignment-category operations other
            // than the category operation itself, whose selection signatures accept the test list.
            if(forTestingPageChooser != null && alignCategoryOp != operation && operation.getActionOptions().getCategory() == GeneiousActionOptions.Category.Alignment) {
                if(DocumentSelectionSignature.matches(operation.getSelectionSignatures(), Arrays.asList(forTestingPageChooser))) {
                    if(operation.getActionOptions().getName().contains("Geneious")) {
                        allOperations.add(0, operation);
                    }
                    else {
                        allOperations.add(operation);
                    }
                    // Unlike the first route, an exception here leaves the constructor, and null
                    // options become an empty Options.
                    Options operationOptions = operation.getOptions(forTestingPageChooser);
                    if(operationOptions == null) {
                        operationOptions = new Options(operation.getClass());
                    }
                    operationsToOptions.put(operation, operationOptions);
                }
            }
        }
        // The consensus-settings button is tied to the consensus-only value and placed to its
        // right.
        alignmentScopeOption.addDependent(consensusOnlyValue, consensusSettingsButton, true);
        alignmentScopeOption.setDependentPosition(RadioOption.DependentPosition.RIGHT);

        if (allOperations.isEmpty()) {
            throw new DocumentOperationException("Could not find any sequence alignment plugins for consensus alignment");
        }

        // If there is only one possible operation don't show a combo box, just show its options
        if (allOperations.size() == 1) {
            // With one operation, a divider names it above its options page.
            addDivider(allOperations.get(0).getActionOptions().getName() + " Sequence Alignment Options");
        }

        for (DocumentOperation operation : allOperations) {
            GeneiousActionOptions actionOptions = operation.getActionOptions();

            String name = actionOptions.getName();
            Options operationOptions = operationsToOptions.get(operation);
            hideRotateOptions(operationOptions);
            // Each page is keyed by the operation's unique id, which is the value the page chooser
            // reports.
            addChildOptions(operation.getUniqueId(), name, actionOptions.getDescription(), operationOptions);
        }

        // The chooser is added only for two or more operations. Each time the selection changes,
        // an enclosing dialog is repacked to fit the new page.
        if (allOperations.size() >= 2) {
            List<String> documentOperationNames = new ArrayList<String>();
            addChildOptionsPageChooser("sequence_operation", "Sequence alignment options:", documentOperationNames, Options.PageChooserType.COMBO_BOX, false);
            getChildOptionsPageChooser().addChangeListener(() -> ThreadUtilities.invokeNowOrLater(() -> {
                //if consensus alignment options is in a dialog, re-pack the dialog so it fits
                //the newly selected child options
                JRootPane rootPane = getPanel().getRootPane();
                if(rootPane != null && rootPane.getParent() instanceof JDialog) {
                    ((JDialog)rootPane.getParent()).pack();
                }
            }));
        }


    }

    /**
     * Matches the option name ignoring case, then hides it and whichever option comes next by
     * position.
     */
    private static void hideRotateOptions(Options options) {
        // Hides the 'rotate origin for circular alignment' option and the option after it
        List<Option> allOptions = options.getOptions();
        for(int i = 0; i < allOptions.size(); i++) {
            Option option = allOptions.get(i);
            if(option.getName().equalsIgnoreCase("rotateOriginForCircularAlignment")) {
                option.setVisible(false);
                allOptions.get(i+1).setVisible(false);
            }
        }
    }

    /**
     * Sequence i is i+1 copies of "A". The list accepts either sequence type.
     */
    private static DefaultSequenceListDocument createTestDocuments(int numSeqs, SequenceDocument.Alphabet alphabet) {
        List<SequenceDocument> seqDocs = new ArrayList<SequenceDocument>();
        SequenceType seqAlphabet = SequenceUtilities.getSequenceType(alphabet);
        for(int i=0;i<numSeqs;i++) {
            seqDocs.add(SequenceUtilities.createSequenceDocument(seqAlphabet, "test" + i, "", CharSequenceUtilities.repeatedCharSequence("A", i+1), new Date()));
        }
        return DefaultSequenceListDocument.forBothSequenceTypes(seqDocs, ProgressListener.EMPTY);
    }

    /**
     * Looks up the installed operation whose unique id equals the chosen page, or returns null
     * when none matches.
     */
    public DocumentOperation getAlignmentOperation() {
        String selectedDocumentOperationId = getChildOptionsPageChooser().getValue().toString();
        for(DocumentOperation op : PluginUtilities.getDocumentOperations()) {
            if(selectedDocumentOperationId.equals(op.getUniqueId())) {
                return op;
            }
        }
        return null;
    }

    /**
     * Returns the child options page the user edited for the chosen operation.
     */
    public Options getSelectedOptions() {
        String selectedDocumentOperationId = getChildOptionsPageChooser().getValue().toString();
        return getChildOptions().get(selectedDocumentOperationId);
    }

    public boolean isConsensusOnly() {
        return alignmentScopeOption.getValue().equals(consensusOnlyValue);
    }

    public ConsensusOptions getConsensusOptions() {
        return consensusOptions;
    }

    public void setConsensusOnly(boolean consensusOnly) {
        alignmentScopeOption.setValue(consensusOnly ? consensusOnlyValue : fullAlignmentsValue);
    }
}
