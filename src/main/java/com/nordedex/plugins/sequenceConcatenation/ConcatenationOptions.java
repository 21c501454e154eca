/*
 * Dialog options for concatenation. They hold the document-ordering control and, for nucleotide
 * selections, a circularise checkbox and an origin chooser. The constructor rejects nucleotide
 * selections that contain a circular sequence. It enables circularisation by default when any
 * document carries an origin and keeps the ordering control's circular mode in sync through a
 * listener. ConcatenationOperation later reads the order, the circular flag and the origin
 * document through the package-private getters. getDocumentsInOrder throws if the chosen order has
 * incompatible overhangs.
 */
package com.nordedex.plugins.sequenceConcatenation;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.common.sequenceconcatenation.SequenceConcatenationUtilities;
import com.nordedex.geneious.common.sequenceconcatenation.documentorderingoption.DocumentOrderingOption;

import java.util.ArrayList;
import java.util.List;

import org.virion.jam.util.SimpleListener;

/**
 * The circular and origin fields are null for non-nucleotide selections; originOption and
 * originValues are also null when no document carries an origin.
 */
class ConcatenationOptions extends Options {
    private final DocumentOrderingOption documentOrderingOption;
    private final Options.BooleanOption circularOption;
    private final Options.ComboBoxOption<OriginValue> originOption;
    private final List<OriginValue> originValues;

    ConcatenationOptions(List<AnnotatedPluginDocument> selectedDocuments) throws DocumentOperationException {
        super(ConcatenationOperation.class);

        // Only the first document decides whether the selection is treated as nucleotide.
        boolean isNucleotide = selectedDocuments.get(0).getDocument() instanceof NucleotideSequenceDocument;

        if (isNucleotide && atLeastOneIsCircular(selectedDocuments)) {
            throw new DocumentOperationException("Cannot concatenate these sequences; at least one is circular");
        }

        addLabel("Choose order:").setSpanningComponent(true);
        documentOrderingOption = new DocumentOrderingOption("order", "", selectedDocuments, false);
        documentOrderingOption.setSpanningComponent(true);
        addCustomOption(documentOrderingOption);
        addLabel(" ");

        if(isNucleotide) {
            List<AnnotatedPluginDocument> documentsContainingOrigin = getDocumentsContainingOrigin(selectedDocuments);
            circularOption = addBooleanOption("circular", "Circularize sequences", !documentsContainingOrigin.isEmpty());
            // Pushes the checkbox value into the ordering control; it is called once directly so
            // the control starts in the checkbox's initial state, and then registered for later
            // changes.
            SimpleListener isCircularListener = new SimpleListener() {
                            public void objectChanged() {
                                documentOrderingOption.setCircular((Boolean)circularOption.getValue());
                            }
            };

            isCircularListener.objectChanged();
            circularOption.addChangeListener(isCircularListener);
            if(documentsContainingOrigin.isEmpty()) {
                originOption = null;
                originValues = null;
            } else {
                originValues = new ArrayList<OriginValue>();
                // Each origin-bearing document gets an option named by its position in this list
                // ("0", "1", …); the start option is appended last, so the first origin document
                // is the default.
                for(int i = 0; i < documentsContainingOrigin.size(); i++) {
                    AnnotatedPluginDocument doc = documentsContainingOrigin.get(i);
                    originValues.add(new OriginValue("" + i, doc));
                }
                originValues.add(OriginValue.START_VALUE);
                originOption = addComboBoxOption("origin", "Start numbering from:", originValues, originValues.get(0));
                circularOption.addDependent(originOption, true);
            }
        } else {
            circularOption = null;
            originOption = null;
            originValues = null;
        }

    }

    /**
     * circularOption is null unless the first selected document was nucleotide, so this is only
     * usable for nucleotide selections.
     */
    public void setCircular(boolean isCircular) {
        circularOption.setValue(isCircular);
    }

    boolean isCircular() {
        return circularOption != null && (Boolean)circularOption.getValue();
    }

    /**
     * Matches by reference; passing null selects the start option, whose document is null, and a
     * document with no entry leaves the selection unchanged.
     */
    void setDocumentToUseForOrigin(AnnotatedPluginDocument doc) {
        if(originOption != null) {
            for(OriginValue value : originValues) {
                if(value.getDocument() == doc) {
                    originOption.setValue(value);
                }
            }
        }
    }

    /**
     * Returns null both when there is no origin chooser and when the start option is chosen.
     */
    AnnotatedPluginDocument getDocumentToUseForOrigin() {
        if(originOption == null) {
            return null;
        } else {
            return ((OriginValue)originOption.getValue()).getDocument();
        }
    }

    private static class OriginValue extends OptionValue {
        private final AnnotatedPluginDocument document;

        public OriginValue(String name, AnnotatedPluginDocument document) {
            super(name, "Origin of " + document.getName());
            this.document = document;
        }

        /**
         * Sentinel option with no document, meaning numbering starts at the first sequence.
         */
        static final OriginValue START_VALUE = new OriginValue("start", "Start of first sequence");

        private OriginValue(String name, String label) {
            super(name, label);
            this.document = null;
        }

        AnnotatedPluginDocument getDocument() {
            return document;
        }
    }

    private boolean atLeastOneIsCircular(List<AnnotatedPluginDocument> selectedDocuments) throws DocumentOperationException {
        if(!(selectedDocuments.get(0).getDocument() instanceof NucleotideSequenceDocument)) {
            throw new IllegalArgumentException("Tried to check for circular documents when they weren't nucelotide documents");
        }

        for(AnnotatedPluginDocument selectedDocument : selectedDocuments) {
            NucleotideSequenceDocument doc = (NucleotideSequenceDocument)selectedDocument.getDocument();
            if(doc.isCircular()) {
                return true;
            }
        }
        return false;
    }

   AnnotatedPluginDocument[] getDocumentsInOrder() throws DocumentOperationException {
       // Checked here so an incompatible order fails the operation before any concatenation
       // starts.
       if(!documentOrderingOption.overhangsAreCompatible()) {
           throw new DocumentOperationException("Sequences have incompatible overhangs");
       }
       return (documentOrderingOption.getValue()).toArray(new AnnotatedPluginDocument[0]);
   }

    private List<AnnotatedPluginDocument> getDocumentsContainingOrigin(List<AnnotatedPluginDocument> selectedDocuments) throws DocumentOperationException {
        if(!(selectedDocuments.get(0).getDocument() instanceof NucleotideSequenceDocument)) {
            throw new IllegalArgumentException("Tried to check for circular documents when they weren't nucelotide documents");
        }

        List<AnnotatedPluginDocument> originsDocuments = new ArrayList<AnnotatedPluginDocument>();

        for(AnnotatedPluginDocument selectedDocument : selectedDocuments) {
            NucleotideSequenceDocument doc = (NucleotideSequenceDocument)selectedDocument.getDocument();

            if(documentContainsOrigin(doc)) {
                originsDocuments.add(selectedDocument);
            }
        }

        return originsDocuments;
    }

    /**
     * Any origin value from the shared utility other than 1 counts as the document carrying an
     * origin.
     */
    private boolean documentContainsOrigin(NucleotideSequenceDocument selectedDocument) {
        return SequenceConcatenationUtilities.getOrigin(selectedDocument) != 1;
    }

}
