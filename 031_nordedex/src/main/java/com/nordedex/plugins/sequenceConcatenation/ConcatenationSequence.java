/*
 * Joins several sequence documents end to end and presents the result as one sequence document
 * that is also a document collection. One constructor lays the given sequences out with running
 * start offsets. The other records the annotated inputs as referenced documents, hands the layout
 * to d.a and keeps circular and origin details. toXML and fromXML save and restore that layout,
 * and fromXML rebuilds it from the referenced documents when the saved element is absent. The
 * combined string and length are recomputed on every call through getSequences. Annotations come
 * from a g object built at the end of each argument constructor and of fromXML.
 */
package com.nordedex.plugins.sequenceConcatenation;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentCollection;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;

abstract class ConcatenationSequence extends DocumentCollection implements SequenceDocument {

    /**
     * Field codes for the name and description values that getName and getDescription read back;
     * the second constructor writes the same keys as literals.
     */
    private static final String KEY_NAME = "name";
    private static final String KEY_DESCRIPTION = "description";
    /**
     * One entry per piece, in order; after the second constructor it may hold one more entry than
     * the input documents.
     */
    private ConcatenatedSequence[] concatenatedSequences;
    private boolean isCircular;
    /**
     * True when d.a returned one more entry than there were inputs; g then receives the total
     * length instead of -1.
     */
    private boolean wasOverOrigin;
    /**
     * Null when no sequence was chosen to sit over the origin.
     */
    private String nameOfSequenceOverOrigin;

    /**
     * Each piece starts where the previous one ended: inputs of length 100, 50 and 30 get starts
     * 0, 100 and 150. The circular state is cleared, so g gets -1 and a null name.
     */
    protected ConcatenationSequence(SequenceDocument[] sequences, String name, String description) {

        int start = 0;
        concatenatedSequences = new ConcatenatedSequence[sequences.length];
        for (int i=0; i<sequences.length; i++) {
            concatenatedSequences[i] = new ConcatenatedSequence(start, sequences[i], 0, 0, Collections.<SequenceAnnotation>emptyList());
            start += sequences[i].getSequenceLength();
        }

        isCircular = false;
        wasOverOrigin = false;
        nameOfSequenceOverOrigin = null;

        annotations = new g(concatenatedSequences, wasOverOrigin ? getSequenceLength() : -1, null, isCircular);

        setFieldValue(KEY_NAME, name);
        setFieldValue(KEY_DESCRIPTION, description);
    }

    /**
     * The inputs are added as referenced documents before d.a runs, so the collection's references
     * follow the input order.
     */
    protected ConcatenationSequence(AnnotatedPluginDocument[] sequences,
                                    boolean sequencesAreCircularGenome, int sequenceToPlaceOverOrigin) throws DocumentOperationException {
        for (AnnotatedPluginDocument sequence : sequences) {
            addReferencedDocument(sequence);
        }

        concatenatedSequences = d.a(sequences, sequenceToPlaceOverOrigin, sequencesAreCircularGenome);
        isCircular = sequencesAreCircularGenome;
        // With 3 inputs, a result of 4 entries sets this to true and 3 entries leaves it false.
        wasOverOrigin = concatenatedSequences.length == sequences.length + 1;

        String name = DocumentUtilities.getUniqueNameForDocument("Concatenated sequences");
        String description = "Concatenation of " + sequences.length + " sequences";

        setFieldValue("name", name);
        setFieldValue("description", description);
        // -1 means no sequence over the origin; any other value indexes the inputs and must be in
        // range.
        nameOfSequenceOverOrigin = sequenceToPlaceOverOrigin == -1 ? null : sequences[sequenceToPlaceOverOrigin].getName();
        // Built last because getSequenceLength walks concatenatedSequences, which must already be
        // assigned.
        annotations = new g(concatenatedSequences, wasOverOrigin ? getSequenceLength() : -1, nameOfSequenceOverOrigin, sequencesAreCircularGenome);
    }

    public List<DocumentField> getDisplayableFields() {
        return new ArrayList<DocumentField>();
    }

    public String toHTML() {
        return SequenceUtilities.toHTMLFragment(this, null);
    }

    /**
     * Leaves concatenatedSequences and annotations null until fromXML fills them.
     */
    public ConcatenationSequence() {}

    public Element toXML() {
        Element rootElement = super.toXML();
        Element sequencesTags = new Element("concatenatedSequences");
        for (ConcatenatedSequence concatenatedSequences : this.concatenatedSequences) {
            sequencesTags.addContent(concatenatedSequences.toXML());
        }
        rootElement.addContent(sequencesTags);

        // The origin details are written only for circular documents; fromXML treats the presence
        // of wasOverOrigin as the circular flag.
        if(isCircular) {
            Utils.addTextElement(rootElement, "wasOverOrigin", wasOverOrigin + "");
            if(wasOverOrigin) {
                Utils.addTextElement(rootElement, "nameOfSequenceOverOrigin", nameOfSequenceOverOrigin);
            }
        }

        return rootElement;
    }

    @Override
    public void fromXML(Element rootElement) throws XMLSerializationException {
        super.fromXML(rootElement);
        Element sequencesTags = rootElement.getChild("concatenatedSequences");
        // Without the saved element, pieces are rebuilt from referenced documents using the same
        // running offsets as the first constructor. References that are not loaded or are not
        // sequences are skipped.
        if (sequencesTags != null) {
            List children = sequencesTags.getChildren();
            concatenatedSequences = new ConcatenatedSequence[children.size()];
            for (int i=0; i<concatenatedSequences.length; i++) {
                concatenatedSequences[i] = new ConcatenatedSequence();
                concatenatedSequences[i].fromXML((Element)children.get(i));
            }
        } else {
            List<SequenceDocument> sequences = new ArrayList<SequenceDocument>();
            for (AnnotatedPluginDocument doc : getReferencedDocuments()) {
                PluginDocument docSeq = doc.getDocumentOrNull();
                if (docSeq instanceof SequenceDocument) {
                    sequences.add((SequenceDocument) docSeq);
                }
            }
            concatenatedSequences = new ConcatenatedSequence[sequences.size()];
            int start = 0;
            for (int i=0; i<sequences.size(); i++) {
                concatenatedSequences[i] = new ConcatenatedSequence(start, sequences.get(i), 0, 0, Collections.<SequenceAnnotation>emptyList());
                start += sequences.get(i).getSequenceLength();
            }
        }

        String wasOverOriginText = rootElement.getChildText("wasOverOrigin");
        // If the element is absent, isCircular and wasOverOrigin keep their current values, which
        // are false on an instance made by the no-arg constructor.
        if(wasOverOriginText != null) {
            isCircular = true;
            wasOverOrigin = "true".equals(wasOverOriginText);
        }
        nameOfSequenceOverOrigin = rootElement.getChildText("nameOfSequenceOverOrigin");
        // Needs the pieces rebuilt above, since getSequenceLength sums them.
        annotations = new g(concatenatedSequences, wasOverOrigin ? getSequenceLength() : -1, nameOfSequenceOverOrigin, isCircular);
    }

    private SequenceDocument[] getSequencesFromConcatenatedSequences() {
        SequenceDocument[] sequences = new SequenceDocument[concatenatedSequences.length];
        for (int i=0; i<sequences.length; i++) {
            sequences[i] = concatenatedSequences[i].getSequenceDocument();
        }
        return sequences;
    }

    /**
     * getSequenceString and getSequenceLength both go through this method, so a subclass override
     * changes both.
     */
    protected SequenceDocument[] getSequences() {
        return getSequencesFromConcatenatedSequences();
    }

    public String getName() {
        return (String)getFieldValue(KEY_NAME);
    }

    public String getDescription() {
        return (String)getFieldValue(KEY_DESCRIPTION);
    }

    public final String getSequenceString() {
        StringBuilder buff = new StringBuilder();
        for(SequenceDocument sequence : getSequences()) {
            buff.append(sequence.getSequenceString());
        }
        return buff.toString();
    }

    /**
     * Sums the piece lengths on every call, for example 100 + 50 + 30 = 180.
     */
    public final int getSequenceLength() {
        int sum = 0;
        for(SequenceDocument sequence : getSequences()) {
            sum += sequence.getSequenceLength();
        }
        return sum;
    }

    public final SequenceCharSequence getCharSequence() {
        return SequenceCharSequence.valueOf(getSequenceString());
    }

    /**
     * This initializer runs before every constructor body, so the values the constructors assign
     * are not overwritten.
     */
    private g annotations = null;

    /**
     * Requires an argument constructor or fromXML to have run, because annotations starts out
     * null.
     */
    public List<SequenceAnnotation> getSequenceAnnotations() {
        return annotations.a();
    }

    public boolean isCircular() {
        return isCircular;
    }
}
