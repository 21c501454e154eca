/*
 * Builds the concatenation dialog: an ordering of the input documents and, for nucleotide inputs,
 * a circularize checkbox plus a choice of which document's origin starts the numbering. Nucleotide
 * mode is decided from the first document alone, and nucleotide inputs that include any circular
 * sequence are rejected. The checkbox starts checked only when some document has an origin. A
 * listener copies the checkbox value into the ordering option, both once at construction and on
 * every change. Callers then read the chosen order, the circular flag and the origin document.
 */
package com.nordedex.geneious.common.sequenceconcatenation;

import com.nordedex.geneious.common.sequenceconcatenation.documentorderingoption.DocumentOrderingOption;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.List;

import org.virion.jam.util.SimpleListener;

public class ConcatenationOptions extends Options {

    private final DocumentOrderingOption documentOrderingOption;
    /**
     * Null when the inputs are not nucleotides.
     */
    private final BooleanOption circularOption;
    /**
     * Null for non-nucleotide inputs, and also when no input has an origin. originValues follows
     * the same rule.
     */
    private final ComboBoxOption<OriginValue> originOption;
    private final List<OriginValue> originValues;

    public ConcatenationOptions(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        super(ConcatenationOptions.class);
        // documents.get(0) throws on an empty list. Only the first document's type is checked
        // here.
        boolean isNucleotide = documents.get(0).getDocument() instanceof NucleotideSequenceDocument;
        if (isNucleotide && atLeastOneIsCircular(documents)) {
            throw new DocumentOperationException("Cannot concatenate these sequences; at least one is circular");
        }

        addLabel("Choose order:").setSpanningComponent(true);
        documentOrderingOption = new DocumentOrderingOption("order", "", documents, false);
        documentOrderingOption.setSpanningComponent(true);
        addCustomOption(documentOrderingOption);
        addLabel(" ");

        if(isNucleotide) {
            final List<AnnotatedPluginDocument> documentsContainingOrigin = getDocumentsContainingOrigin(documents);

            // Defaults to true exactly when at least one document has an origin.
            circularOption = addBooleanOption("circular", "Circularize sequences", !documentsContainingOrigin.isEmpty());

            SimpleListener resetCircularity = new SimpleListener() {
                @Override
                public void objectChanged() {
                    documentOrderingOption.setCircular((Boolean)circularOption.getValue());
                }
            };

            // Called directly once so the ordering option matches the initial checkbox value
            // before any change event fires.
            resetCircularity.objectChanged(); //set the circular sequences in documentOrderingOption to be correct
            circularOption.addChangeListener(resetCircularity);

            //add the options to choose which document of the documents should contain the origin
            if(documentsContainingOrigin.isEmpty()) {
                originOption = null;
                originValues = null;
            } else {
                // Values are named by their position in documentsContainingOrigin, with
                // START_VALUE last. Two documents with origins give "0", "1" and "start", and "0"
                // is preselected.
                originValues = new ArrayList<OriginValue>();
                for (int i = 0; i < documentsContainingOrigin.size(); i++) {
                    final AnnotatedPluginDocument apd = documentsContainingOrigin.get(i);
                    originValues.add(new OriginValue("" + i, apd));
                }
                originValues.add(OriginValue.START_VALUE);

                originOption = addComboBoxOption("origin", "Start numbering from:", originValues, originValues.get(0));
                // The origin combo box is registered as a dependent of the circular checkbox for
                // the value true.
                circularOption.addDependent(originOption, true);
            }
        } else {
            circularOption = null;
            originOption = null;
            originValues = null;
        }
    }

    /**
     * Only valid for nucleotide inputs. Otherwise circularOption is null and this throws
     * NullPointerException.
     */
    public void setCircular(boolean circular) {
        circularOption.setValue(circular);
    }

    public boolean isCircular() {
        // Returns false for non-nucleotide inputs, because there is no checkbox.
        return circularOption != null && circularOption.getValue();
    }

    /**
     * Matches documents by identity. Nothing changes if there is no match or no origin choice.
     * Passing null selects START_VALUE, because its document is null.
     */
    public void setDocumentToUseForOrigin(AnnotatedPluginDocument documentToUseForOrigin) {
        if(originOption != null) {
            for (OriginValue originValue : originValues) {
                if(originValue.getDocument() == documentToUseForOrigin) {
                    originOption.setValue(originValue);
                }
            }
        }
    }

    public AnnotatedPluginDocument getDocumentToUseForOrigin() {
        // Also null when "Start of first sequence" is chosen, because START_VALUE carries no
        // document.
        return originOption == null ? null : originOption.getValue().getDocument();
    }


    /**
     * A combo-box entry that carries the document whose origin it stands for. Only START_VALUE has
     * a null document.
     */
    private static class OriginValue extends OptionValue {

        private final AnnotatedPluginDocument document;

        public OriginValue(String name, AnnotatedPluginDocument document) {
            super(name, "Origin of " + document.getName());
            this.document = document;
        }

        /**
         * One shared instance. It is appended after the per-document values, so it always appears
         * last in the list.
         */
        static final OriginValue START_VALUE = new OriginValue("start", "Start of first sequence");

        private OriginValue(String name, String originOfSequence) {
            super(name, originOfSequence);
            document = null;
        }

        AnnotatedPluginDocument getDocument() {
            return document;
        }
    }

    /**
     * This assumes that either none or all the documents are nucleotides; only the first document's type is checked.
     *
     * @param documents the documents to check
     * @return true if any of the specified documents are circular.
     */
    private boolean atLeastOneIsCircular(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        if (!(documents.get(0).getDocument() instanceof NucleotideSequenceDocument)) {
            throw new IllegalArgumentException("Tried to check for circular documents when they weren't nucelotide documents");
        }
        // Returns on the first circular document. Every document is cast to
        // NucleotideSequenceDocument, so a non-nucleotide document after the first would throw
        // ClassCastException.
        for (AnnotatedPluginDocument document : documents) {
            NucleotideSequenceDocument nucleotideSequenceDocument = (NucleotideSequenceDocument) document.getDocument();
            if (nucleotideSequenceDocument.isCircular()) return true;
        }

        return false;
    }

    /**
     * Refuses to return an order while the ordering option reports incompatible overhangs.
     * Otherwise it returns the current order as an array.
     */
    public AnnotatedPluginDocument[] getDocumentsInOrder() throws DocumentOperationException {
        if(!documentOrderingOption.overhangsAreCompatible()) {
            throw new DocumentOperationException("Sequences have incompatible overhangs");
        }
        return documentOrderingOption.getValue().toArray(new AnnotatedPluginDocument[0]);
    }



    /**
     * Keeps input order and applies the same first-document type check as atLeastOneIsCircular.
     */
    private List<AnnotatedPluginDocument> getDocumentsContainingOrigin(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        if (!(documents.get(0).getDocument() instanceof NucleotideSequenceDocument)) {
            throw new IllegalArgumentException("Tried to check for circular documents when they weren't nucelotide documents");
        }
        List<AnnotatedPluginDocument> documentsContainingOrigin = new ArrayList<AnnotatedPluginDocument>();
        for (AnnotatedPluginDocument apd : documents) {
            NucleotideSequenceDocument document = (NucleotideSequenceDocument)apd.getDocument();
            if(documentContainsOrigin(document)) {
                documentsContainingOrigin.add(apd);
            }
        }
        return documentsContainingOrigin;
    }

    private boolean documentContainsOrigin(NucleotideSequenceDocument nucleotideSequenceDocument) {
        int origin = SequenceConcatenationUtilities.getOrigin(nucleotideSequenceDocument);
        // getOrigin returns 1 when it finds no valid origin annotation, so an origin annotated at
        // position 1 is also treated as no origin.
        return origin != 1;
    }
}
