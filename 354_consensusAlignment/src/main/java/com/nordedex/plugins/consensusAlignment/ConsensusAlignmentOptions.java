/*
 * Builds the options panel for consensus alignment and resolves which installed alignment
 * operation, with which settings, performs the inner alignment. The constructor rejects mixed
 * protein and nucleotide input, then tests each registered Alignment-category operation against
 * generated sequences of the selection's type and count. The settings of every matching operation
 * are added as child options keyed by its class name. getAlignmentOperation and
 * getSequenceAlignmentOperationOptions both read the chooser's current value, so they return the
 * operation and the settings of the same selected page.
 */
package com.nordedex.plugins.consensusAlignment;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JRootPane;

import jebl.evolution.sequences.SequenceType;

import org.virion.jam.util.SimpleListener;

class ConsensusAlignmentOptions extends Options {
    public ConsensusAlignmentOptions(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        super(ConsensusAlignmentOptions.class);
        SequenceType lastType = null;
        // This repeats the type check done in performOperation, so mixed protein and nucleotide
        // input already fails while the options are built.
        for (AnnotatedPluginDocument doc : documents) {
            PluginDocument document = doc.getDocument();
            SequenceType type;
            if(document instanceof SequenceAlignmentDocument) {
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)document;
                type = SequenceUtilities.getSequenceType(alignment.getSequence(0));
                if(lastType != null && type != lastType) {
                    throw new DocumentOperationException("All sequences must be the same type: either protein or nucleotide");
                }
                lastType = type;
            }
            else if(document instanceof SequenceDocument) {
                SequenceDocument sequenceDocument = (SequenceDocument)document;
                type = SequenceUtilities.getSequenceType(sequenceDocument);

            }
            else {
                throw new DocumentOperationException("Documents must be alignments or sequences");
            }
            if(lastType != null && type != lastType) {
                throw new DocumentOperationException("All sequences must be the same type: either protein or nucleotide");
            }
            lastType = type;
        }

        //create a bunch of dummy sequences so we can determine what operations to add to the options panel
        AnnotatedPluginDocument[] dummyDocuments = new AnnotatedPluginDocument[(documents.length)];
        // One generated sequence per selected document, with residues "AAA" that are valid for
        // both types, so each aligner's selection signature sees the same count and type as the
        // real input.
        for(int i=0;i<(documents.length);i++) {
            PluginDocument d;
            // Any type other than amino acid, including a null type from an empty selection, falls
            // back to nucleotide.
            if(lastType == SequenceType.AMINO_ACID) {
                d = new DefaultAminoAcidSequence("test"+i,"","AAA", new Date());
            }
            else {
                d = new DefaultNucleotideSequence("test"+i,"","AAA", new Date());
            }
            dummyDocuments[i] = DocumentUtilities.createAnnotatedPluginDocument(d);
        }


        // The operation registered for the Alignment category itself is left out of the
        // candidates.
        DocumentOperation thisOperation = PluginUtilities.getCategoryOperation(GeneiousActionOptions.Category.Alignment);
        List<DocumentOperation> possibleOps = new ArrayList<DocumentOperation>();
        for(DocumentOperation op : PluginUtilities.getDocumentOperations()) {
            if(thisOperation != op && op.getActionOptions().getCategory() == GeneiousActionOptions.Category.Alignment
                    && DocumentSelectionSignature.matches(op.getSelectionSignatures(), Arrays.asList(dummyDocuments)))
            {
                // Operations whose name contains "Geneious" are put at the front of the list,
                // ahead of the others.
                if(op.getActionOptions().getName().contains("Geneious")) {
                    possibleOps.add(0, op);
                }
                else {
                    possibleOps.add(op);
                }
            }
        }
        if(possibleOps.size() == 0) {
            throw new DocumentOperationException("Could not find any sequence alignment plugins for consensus alignment");
        }
        // With a single candidate no chooser is added; a divider names that aligner instead.
        if(possibleOps.size()==1) {
            addDivider(possibleOps.get(0).getActionOptions().getName()+" Sequence Alignment Options");
        }
        for(DocumentOperation op : possibleOps) {
            GeneiousActionOptions actionOptions = op.getActionOptions();
            String name = actionOptions.getName();
            Options operationOptions = op.getOptions(dummyDocuments);
            // An operation without options still gets an empty Options page, so each candidate has
            // a child entry under its class name.
            if(operationOptions == null) {
                operationOptions = new Options(op.getClass());
            }
            addChildOptions(op.getClass().getName(), name, actionOptions.getDescription(), operationOptions);
        }

        // With two or more candidates a combo box picks the page; the listener repacks the
        // enclosing dialog so it resizes to the newly chosen page.
        if(possibleOps.size()>=2) {
            addChildOptionsPageChooser("sequence_operation", "Sequence alignment options:", new ArrayList<String>(), Options.PageChooserType.COMBO_BOX, false);

            getChildOptionsPageChooser().addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    JRootPane rootPane = getPanel().getRootPane();
                    if(rootPane != null && rootPane.getParent() instanceof JDialog) {
                        ((JDialog)rootPane.getParent()).pack();
                    }
                }
            });
        }
    }

    /**
     * Matches the chooser value, a class name, against the registered operations; returns null
     * when none has that class.
     */
    public DocumentOperation getAlignmentOperation() {
        String operationName = getChildOptionsPageChooser().getValue().toString();
        for(DocumentOperation op : PluginUtilities.getDocumentOperations()) {
            if(operationName.equals(op.getClass().getName())) {
                return op;
            }
        }
        return null;
    }

    /**
     * Returns the child options stored under the same class-name key as the chosen operation.
     */
    public Options getSequenceAlignmentOperationOptions() {
        String operationName = getChildOptionsPageChooser().getValue().toString();
        return getChildOptions().get(operationName);
    }
}
