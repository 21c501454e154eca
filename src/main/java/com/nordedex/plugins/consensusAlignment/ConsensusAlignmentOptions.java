/*
 * Builds the dialog options for consensus alignment: a choice between consensus-only and full
 * output, plus one child options page for each alignment operation that accepts a selection like
 * the current one. Suitable operations are found by matching their selection signatures against
 * placeholder sequences in the selection's alphabet. Each page is keyed by the operation's class
 * name, and ConsensusAlignmentOperation reads the chosen operation and its options back through
 * that key. The chosen output mode is read through isConsensusOnly.
 */
package com.nordedex.plugins.consensusAlignment;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument.Alphabet;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JRootPane;

import org.virion.jam.util.SimpleListener;

class ConsensusAlignmentOptions extends Options {


    static final Options.OptionValue CONSENSUS_ONLY = new Options.OptionValue("consensusOnly", "Create alignment of consensus sequences only");
    private static final Options.OptionValue FULL_ALIGNMENTS = new Options.OptionValue("fullAlignments", "Create alignment of all sequences");
    private Options.RadioOption<Options.OptionValue> whatToIncludeOption;

    @SuppressWarnings({"unchecked"})
    public ConsensusAlignmentOptions(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        super(ConsensusAlignmentOptions.class);

        Alphabet alphabet = ConsensusAlignmentOperation.findAlphabet(documents);
        // Placeholder sequences used to find alignment operations that accept this alphabet
        AnnotatedPluginDocument[] dummyData = new AnnotatedPluginDocument[documents.length];
        // One placeholder is made per selected document, each a three-residue sequence in the
        // selection's alphabet, so signatures are tested against the same number of documents.
        for (int i = 0; i < documents.length; i++) {
            SequenceDocument s;
            if(alphabet == Alphabet.PROTEIN) {
                s = new DefaultAminoAcidSequence("test" + i, "", "AAA", new Date());
            }
            else {
                s = new DefaultNucleotideSequence("test" + i, "", "AAA", new Date());
            }
            dummyData[i] = DocumentUtilities.createAnnotatedPluginDocument((PluginDocument) s);
        }

        // The operation registered for the whole alignment category is left out of the candidates.
        DocumentOperation operation = PluginUtilities.getCategoryOperation(GeneiousActionOptions.Category.Alignment);
        List<DocumentOperation> alignmentOperations = new ArrayList<DocumentOperation>();
        for (DocumentOperation op : PluginUtilities.getDocumentOperations()) {
                if (operation != op && op.getActionOptions().getCategory() == GeneiousActionOptions.Category.Alignment &&
                    DocumentSelectionSignature.matches(op.getSelectionSignatures(), Arrays.asList(dummyData))) {

                    // Operations whose name contains the checked word go to the front of the list,
                    // so their pages are added first.
                    if(op.getActionOptions().getName().contains("Geneious")) {
                        alignmentOperations.add(0, op);
                    }
                    else {
                        alignmentOperations.add(op);
                    }
                }
            }

        // Full alignments are preselected.
        whatToIncludeOption = addRadioOption("whatToIncludeInTheAlignment", "", new OptionValue[]{CONSENSUS_ONLY, FULL_ALIGNMENTS}, FULL_ALIGNMENTS, Alignment.VERTICAL_ALIGN);

        // An empty candidate list ends construction with an error, so the operation never runs
        // without an aligner.
        if (alignmentOperations.isEmpty()) {
            throw new DocumentOperationException("Could not find any sequence alignment plugins for consensus alignment");
        }
        // With exactly one aligner, a divider titles its options and no chooser is added.
        if (alignmentOperations.size() == 1) {
            addDivider(alignmentOperations.get(0).getActionOptions().getName() + " Sequence Alignment Options");
        }
        for (DocumentOperation op : alignmentOperations) {
            GeneiousActionOptions geneiousActionOptions = op.getActionOptions();
            String name = geneiousActionOptions.getName();
            Options ops = op.getOptions(dummyData);
            // An operation without options still gets an empty page, so every candidate has a page
            // under its class name.
            if(ops == null) {
                ops = new Options(op.getClass());
            }
            addChildOptions(op.getClass().getName(), name, geneiousActionOptions.getDescription(), ops);
        }

        // A combo box chooses among the pages when there are two or more. On each change, the
        // enclosing dialog, if there is one, is packed so it resizes to fit the new page.
        if (alignmentOperations.size() >= 2) {
            addChildOptionsPageChooser("sequence_operation", "Sequence alignment options:", new ArrayList<String>(), Options.PageChooserType.COMBO_BOX, false);
            getChildOptionsPageChooser().addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    JRootPane rootPane = getPanel().getRootPane();
                    if(rootPane != null) {
                        if(rootPane.getParent() instanceof JDialog) {
                            JDialog dialog = (JDialog)rootPane.getParent();
                            dialog.pack();
                        }
                    }

                }
            });
        }
    }

    /**
     * Returns the registered operation whose class name equals the chosen page key, or null when
     * none matches.
     */
    public DocumentOperation getAlignmentOperation() {
        String alignmentOpKey = getChildOptionsPageChooser().getValue().toString();
        List<DocumentOperation> allOperations = PluginUtilities.getDocumentOperations();
        for (DocumentOperation operation : allOperations) {
            String className = operation.getClass().getName();
            if (alignmentOpKey.equals(className)) {
                return operation;
            }
        }
        return null;
    }

    /**
     * Returns the child options stored under the chosen page key, the same key that
     * getAlignmentOperation matches.
     */
    public Options getSequenceAlignmentOperationOptions() {
        String value = getChildOptionsPageChooser().getValue().toString();
        return getChildOptions().get(value);
    }

    public boolean isConsensusOnly() {
        return whatToIncludeOption.getValue().equals(CONSENSUS_ONLY);
    }
}
