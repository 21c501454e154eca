/*
 * Builds the settings for joining sequence documents: the order, plus a circularize checkbox and a
 * choice of origin for nucleotide input. The constructor picks the ordering option from the
 * sequence ends, then wires the checkbox so the ordering option always holds the checkbox's
 * current value. createDocument checks overhangs, turns the origin choice into an index within the
 * current order and hands the ordered array to ConcatenationRunner. The list must be non-empty,
 * because its first element decides whether the circular options exist at all.
 */
package com.nordedex.geneious.common.sequenceconcatenation;

import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

public class SequenceConcatenationOptions extends ConcatenationOptions<SequenceOrderingOption> {

    /**
     * This is null when the first document is not a nucleotide sequence; createDocument then
     * treats the result as linear.
     */
    private final Options.BooleanOption circularOption;
    /**
     * This is null, together with originValues, when no document is circularizable.
     */
    private final Options.ComboBoxOption<OriginValue> originOption;
    private final List<OriginValue> originValues;

    /**
     * Constructs Options for the Concatenation task
     *
     * @param documents The documents that have been selected
     * @throws DocumentOperationException if the ordering option cannot be created
     */
    public SequenceConcatenationOptions(List<SequenceDocument> documents) throws DocumentOperationException {
        // The ordering option starts linear; for nucleotide input the listener below sets its real
        // circular state.
        super(createOrderingOption("order", "", new ArrayList<SequenceDocument>(documents), false));

        List<SequenceDocument> circularDocs;
        if (documents.get(0) instanceof NucleotideSequenceDocument) {
            circularDocs = findCircularDocuments(documents);
            // Checked by default whenever at least one document is circularizable.
            circularOption = addBooleanOption("circular", "Circularize sequences", !circularDocs.isEmpty());
            SimpleListener listener = new SimpleListener() {
                public void objectChanged() {
                    orderingOption.setCircular(circularOption.getValue());
                }
            };
            // Run once by hand so the ordering option matches the checkbox's initial value before
            // any change event.
            listener.objectChanged();
            circularOption.addChangeListener(listener);
        } else {
            circularDocs = Collections.emptyList();
            circularOption = null;
        }

        if(circularDocs.isEmpty()) {
            originOption = null;
            originValues = null;
        } else {
            originValues = new ArrayList<OriginValue>();
            // Values are named by position among the circular documents, as "0", "1" and so on,
            // with startOrigin last; the first circular document is the default.
            for (int i = 0; i < circularDocs.size(); i++) {
                SequenceDocument circularDoc = circularDocs.get(i);
                originValues.add(new OriginValue(""+i, circularDoc));
            }
            originValues.add(OriginValue.startOrigin);
            // This branch is reached only when circularDocs is non-empty, which only the
            // nucleotide path makes, so circularOption is non-null for the dependency set up next.
            originOption = addComboBoxOption("origin", "Start numbering from:", originValues, originValues.get(0));
            //noinspection unchecked
            circularOption.addDependent(originOption, true);
        }
    }

    public void setCircular(boolean circular){
        // Needs nucleotide input, because circularOption is null otherwise.
        circularOption.setValue(circular);
    }

    private static class OriginValue extends OptionValue {
        /**
         * Null only for startOrigin, the choice of numbering from the start of the first sequence.
         */
        private final SequenceDocument sequence;
        OriginValue(String name, SequenceDocument doc) {
            super(name, "Origin of " + doc.getName());
            this.sequence = doc;
        }
        static final OriginValue startOrigin = new OriginValue("start", "Start of first sequence");

        private OriginValue(String name, String description) {
            super(name, description);
            this.sequence = null;
        }

        SequenceDocument getSequence() {
            return sequence;
        }
    }

    @Override
    public PluginDocument createDocument(ProgressListener progressListener) throws DocumentOperationException {
        boolean circular = circularOption != null && circularOption.getValue();

        if(!orderingOption.hasCompatibleOverhangs()) {
            // Checked before anything is built; the message uses the singular form for one
            // document.
            throw new DocumentOperationException((orderingOption.documents.size() == 1 ? "Sequence has" : "Sequences have") + " incompatible overhangs");
        }

        int indexOfOrigin = -1;

        if(circular && originOption != null) {
            // Gives the position of the chosen origin's sequence in the current order, or -1 when
            // it is not there, as for startOrigin whose sequence is null; if the chosen sequence
            // is now third in the list, the index is 2.
            indexOfOrigin = orderingOption.documents.indexOf(originOption.getValue().getSequence());
        }

        SequenceDocument[] sequenceDocuments = new SequenceDocument[orderingOption.documents.size()];
        for (int i = 0; i < sequenceDocuments.length; i++) {
            // Copied in the order currently shown, so the user's reordering decides the join
            // order.
            sequenceDocuments[i] = (SequenceDocument) orderingOption.documents.get(i);
        }

        return ConcatenationRunner.concatenate(sequenceDocuments, circular, indexOfOrigin, progressListener);
    }

    private static List<SequenceDocument> findCircularDocuments(List<SequenceDocument> documents) throws DocumentOperationException {
        if(!(documents.get(0) instanceof NucleotideSequenceDocument)) {
            throw new IllegalArgumentException("Tried to check for circular documents when they weren't nucelotide documents");
        }
        List<SequenceDocument> toReturn = new ArrayList<SequenceDocument>();
        for (SequenceDocument document : documents) {
            NucleotideSequenceDocument doc = (NucleotideSequenceDocument) document;
            if (isCircularizable(doc)) {
                toReturn.add(document);
            }
        }
        return toReturn;
    }

    private static boolean isCircularizable(NucleotideSequenceDocument document) {
        int circularizationStatus = ConcatenationRunner.getCircularizationStatus(document);
        // Any status other than 1 counts as circularizable.
        if (circularizationStatus == 1) {
            return false;
        }
        return true;
    }

    /**
     * @return A new ordering option, the type of which is dependant on some characteristics of the documents in the
     *         list - for example if they are nucleotide or amino acid sequences
     * @see #hasIncompatibleEnds(java.util.List)
     */
    static SequenceOrderingOption createOrderingOption(String name, String description, List<SequenceDocument> documents, boolean circular) throws DocumentOperationException {
        // Documents with an end that is not compatible get the nucleotide ordering option; all
        // others get the plain list.
        boolean hasIncompatibleEnds = hasIncompatibleEnds(documents);
        if (hasIncompatibleEnds) {
            return new NucleotideSequenceOrderingOption(name, description, toNucleotideDocuments(documents), circular);
        }
        return new GeneralSequenceOrderingOption(name, description, documents, circular);
    }

    /**
     * @return true if any of the documents are nucleotide sequences which have incompatible ends, such that connecting
     *         the end of one to the start of another (i.e. concatenating) would create a new overhangs not present on
     *         that document originally
     */
    private static boolean hasIncompatibleEnds(List<? extends SequenceDocument> documents) throws DocumentOperationException {
        for (SequenceDocument document : documents) {
            // Checks in list order: the first non-nucleotide document ends the scan with false,
            // and the first nucleotide document with an incompatible left or right end gives true.
            if (!(document instanceof NucleotideSequenceDocument)) {
                return false;
            }
            SequenceEndAnalysis analysis = new SequenceEndAnalysis((NucleotideSequenceDocument) document);
            if (!(analysis.leftEnd.isCompatible() && analysis.rightEnd.isCompatible())) {
                return true;
            }
        }
        return false;
    }

    private static List<NucleotideSequenceDocument> toNucleotideDocuments(List<? extends SequenceDocument> documents) {
        List<NucleotideSequenceDocument> nucleotideDocuments = new ArrayList<NucleotideSequenceDocument>();
        for(SequenceDocument doc : documents) {
            // Each element is cast, so every document must be a nucleotide sequence.
            nucleotideDocuments.add((NucleotideSequenceDocument)doc);
        }
        return nucleotideDocuments;
    }

}
