/*
 * Combines translation settings with a choice of protein alignment operation for the translation
 * alignment dialog. The constructor adds a TranslationOptions child and an alignment child built
 * by createAlignmentOptions. That method tests every registered Alignment-category operation
 * against a short list of amino-acid sequences and keeps the operations that accept it.
 * TranslationAlignmentOperation then reads the translation settings and asks getSelectedOperation
 * and getSelectedOperationOptions for the chosen aligner. Both resolve it from the page chooser's
 * current value, which holds an operation's unique id.
 */
package com.nordedex.plugins.translationalign;

import com.nordedex.geneious.common.TranslationOptions;
import com.nordedex.geneious.plugins.alignment.AlignmentUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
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
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;

import org.virion.jam.util.SimpleListener;

public class TranslationAlignmentOptions extends Options {
    private TranslationOptions translationOptions;
    private Options alignmentOptions;

    TranslationAlignmentOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {

        translationOptions = new TranslationOptions(null, TranslationOptions.FrameOptionValue.DEFAULT, false);
        addChildOptions("translationOptions", "", null, translationOptions);
        alignmentOptions = createAlignmentOptions(documents);
        addChildOptions("alignmentOptions", "", null, alignmentOptions);
    }

    TranslationOptions getTranslationOptions() {
        return translationOptions;
    }

    /**
     * Returns the child options page registered under the chosen unique id, the same key that
     * createAlignmentOptions passed to addChildOptions.
     */
    Options getSelectedOperationOptions() {
        final String chosenValue = alignmentOptions.getChildOptionsPageChooser().getValue().toString();
        assert chosenValue != null;
        DocumentOperation selectedOperation = null;
        for (DocumentOperation operation : PluginUtilities.getDocumentOperations()) {
            if (chosenValue.equals(operation.getUniqueId())) {
                selectedOperation = operation;
            }
        }
        assert selectedOperation != null;
        return alignmentOptions.getChildOptions().get(chosenValue);
    }

    /**
     * Scans all registered operations for the unique id held by the page chooser; if several share
     * that id, the last one found is returned.
     */
    DocumentOperation getSelectedOperation() {
        String chosenValue = alignmentOptions.getChildOptionsPageChooser().getValue().toString();
        assert chosenValue != null;
        DocumentOperation selectedOperation = null;
        for (DocumentOperation operation : PluginUtilities.getDocumentOperations()) {
            if (chosenValue.equals(operation.getUniqueId())) {
                selectedOperation = operation;
            }
        }
        assert selectedOperation != null;
        return selectedOperation;
    }

    /**
     * Finds the protein aligners that accept an amino-acid list sized like the selection, and
     * builds one child options page per aligner, keyed by unique id. It adds a combo-box page
     * chooser only when there are two or more aligners, and throws when there are none.
     */
    private Options createAlignmentOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        long numberOfSequences = SequenceUtilities.getNumberOfSequences(Arrays.asList(documents), SequenceDocument.Alphabet.NUCLEOTIDE);
        if(numberOfSequences < 1000000){ // it may really be aligment of DNA
            numberOfSequences = AlignmentUtilities.countSequences(documents, SequenceDocument.Alphabet.NUCLEOTIDE);
        }
        final Options options = new Options(TranslationAlignmentPlugin.class);

        List<AminoAcidSequenceDocument> dummy = new ArrayList<AminoAcidSequenceDocument>();
        // Builds min(3, count) amino-acid sequences 'A', 'AA' and 'AAA', so that each candidate's
        // selection signatures and getOptions see an amino-acid list of that size.
        for (int i = 0; i < Math.min(3, numberOfSequences); i++) {
            dummy.add(new DefaultAminoAcidSequence("", "dummy", CharSequenceUtilities.repeatedCharSequence("A", i+1), new Date()));
        }
        final AnnotatedPluginDocument translationAlignDoc = DocumentUtilities.createAnnotatedPluginDocument(DefaultSequenceListDocument.forAminoAcidSequences(dummy));
        final DocumentOperation categoryOperation = PluginUtilities.getCategoryOperation(GeneiousActionOptions.Category.Alignment);

        List<DocumentOperation> alignmentOperations = new ArrayList<DocumentOperation>();

        for (DocumentOperation operation : PluginUtilities.getDocumentOperations()) {
            // Skips the Alignment category's own operation and keeps only operations whose
            // selection signatures accept the amino-acid list.
            if (categoryOperation != operation && operation.getActionOptions().getCategory() == GeneiousActionOptions.Category.Alignment) {
                if (DocumentSelectionSignature.matches(operation.getSelectionSignatures(), Collections.singletonList(translationAlignDoc))) {
                    alignmentOperations.add(operation);
                }
            }
        }

        if (alignmentOperations.isEmpty()) {
            throw new DocumentOperationException("Could not find any protein alignment plugins for translation alignment");
        }

        // With a single aligner there is no chooser, so a divider heading names that aligner
        // instead.
        if(alignmentOperations.size() == 1) {
            options.addDivider(alignmentOperations.get(0).getActionOptions().getName() + " Protein Alignment Options");
        }

        List<String> operationNames = new ArrayList<String>();
        for (DocumentOperation operation : alignmentOperations) {
            GeneiousActionOptions actionOptions = operation.getActionOptions();
            String displayName = actionOptions.getName();
            Options childOptions = operation.getOptions(translationAlignDoc);
            if (childOptions == null) {
                childOptions = new Options(operation.getClass()); //This way we won't do lots of null checks
            }
            operationNames.add(operation.getUniqueId());
            options.addChildOptions(operation.getUniqueId(), displayName, actionOptions.getDescription(), childOptions);
        }

        if (alignmentOperations.size() >= 2) {
            options.addChildOptionsPageChooser("trans_operation", "Protein alignment options:", new ArrayList<Object>(), PageChooserType.COMBO_BOX, false);
            // Switching aligner shows a different options page. Once the panel has been created,
            // the enclosing dialog, if there is one, is re-packed to fit the new page.
            options.getChildOptionsPageChooser().addChangeListener(new SimpleListener() {
                @Override
                public void objectChanged() {
                    if(panelShown) {
                        final JRootPane rootPane = getPanel().getRootPane();
                        if(rootPane != null) {
                            final Container dialog = rootPane.getParent();
                            if(dialog instanceof JDialog) {
                                ((JDialog)dialog).pack();
                            }
                        }
                    }
                }
            });
        }
        return options;
    }

    /**
     * Set by createPanel, so that the chooser listener looks up the panel's dialog only after the
     * panel exists.
     */
    private boolean panelShown = false;

    @Override
    protected JPanel createPanel() {
        panelShown = true;
        return super.createPanel();
    }
}
