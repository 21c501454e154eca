/*
 * Presents several source sequences as one read-only sequence document whose residues, length and
 * annotations are derived from its parts. Each part is a ConcatenatedSequence that records where
 * its source starts in the combined sequence. Residues and length are recomputed on every call by
 * walking, in order, the documents returned by getSequences. Annotations are served by a
 * ConcatenatedAnnotations object that is rebuilt whenever the parts are set: by either constructor
 * and by fromXML. That object is given the circular flag and the origin name, plus the total
 * length when the join ran over the origin or -1 otherwise, so the parts and those flags must be
 * set before it is built.
 */
package com.nordedex.geneious.common.sequenceconcatenation;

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

/**
 * This class queries concatenations on the fly
 */
public abstract class ConcatenationSequence extends DocumentCollection implements SequenceDocument{
    private static final String KEY_NAME = "name";
    private static final String KEY_DESCRIPTION = "description";
    /**
     * Parts in concatenation order. Usually one per source document, but one more when a circular
     * join ran over the origin.
     */
    private ConcatenatedSequence[] concatenatedSequences;

    private boolean isCircular;
    private boolean wasOverOrigin;

    private String nameOfSequenceOverOrigin;


    /**
     * Lays the sequences end to end with no overhangs. Each offset is the running sum of the
     * earlier lengths, so lengths 5 and 3 give offsets 0 and 5. The result is never circular, so
     * ConcatenatedAnnotations receives -1 and no origin name.
     */
    protected ConcatenationSequence(SequenceDocument[] sequenceDocuments, String name, String description) {
        int start = 0;
        concatenatedSequences = new ConcatenatedSequence[sequenceDocuments.length];
        for (int i = 0; i < sequenceDocuments.length; i++) {
            concatenatedSequences[i] = new ConcatenatedSequence(start, sequenceDocuments[i], 0, 0, Collections.<SequenceAnnotation>emptyList());
            start += sequenceDocuments[i].getSequenceLength();
        }
        isCircular = false;
        wasOverOrigin = false;
        nameOfSequenceOverOrigin = null;
        annotations = new ConcatenatedAnnotations(concatenatedSequences, wasOverOrigin ? getSequenceLength() : -1, null, isCircular);

        setFieldValue(KEY_NAME, name);
        setFieldValue(KEY_DESCRIPTION, description);
    }

    /**
     * Registers every input as a referenced document, then leaves the layout to
     * ConcatenatedSequenceBuilder. An indexOfOriginDocument of -1 means that no input holds the
     * origin.
     */
    protected ConcatenationSequence(final AnnotatedPluginDocument[] sequenceDocuments, boolean isCircular, int indexOfOriginDocument) throws DocumentOperationException {

        for (AnnotatedPluginDocument sequenceDocument : sequenceDocuments) {
            addReferencedDocument(sequenceDocument);
        }

        concatenatedSequences = ConcatenatedSequenceBuilder.concatenateAnnotated(sequenceDocuments, indexOfOriginDocument, isCircular);
        this.isCircular = isCircular;
        //there is an elegant test for 'was over origin': it's the case when there is one more element in the concatenatedSequences array than there are sequence documents
        wasOverOrigin = concatenatedSequences.length == sequenceDocuments.length + 1;

        //set name and description
        String name = DocumentUtilities.getUniqueNameForDocument("Concatenated sequences");
        // For example, three inputs give "Concatenation of 3 sequences".
        String description = "Concatenation of " + sequenceDocuments.length + " sequences";

        setFieldValue(KEY_NAME, name);
        setFieldValue(KEY_DESCRIPTION, description);

        //I am using indexOfOriginDocument and not wasOverOrigin for nameOfSequenceOverOrigin, because that way
        //it doesn't get set for documents that are circular but can't be concatenated over the origin
        nameOfSequenceOverOrigin = indexOfOriginDocument == -1 ? null : sequenceDocuments[indexOfOriginDocument].getName();

        // Built last because getSequenceLength reads concatenatedSequences, which must already be
        // assigned.
        annotations = new ConcatenatedAnnotations(concatenatedSequences, wasOverOrigin ? getSequenceLength() : -1 , nameOfSequenceOverOrigin, isCircular);

    }

    /**
     * Returns a new empty list on each call, so no fields are offered for display.
     */
    public List<DocumentField> getDisplayableFields() {
        return new ArrayList<DocumentField>();
    }

    public String toHTML() {
        return SequenceUtilities.toHTMLFragment(this, null);
    }

    /**
     * Leaves every field unset, and annotations null, until fromXML fills them.
     * getSequenceAnnotations must not be called before then.
     */
    public ConcatenationSequence() {
    }

    /**
     * Each part's XML is nested under one concatenatedSequences element. The wasOverOrigin element
     * is written only for circular documents, and fromXML uses its presence to restore
     * circularity. The origin name is written only when the join also ran over the origin.
     */
    @Override
    public Element toXML() {
        Element element = super.toXML();
        Element sequencesElement = new Element("concatenatedSequences");
        for (ConcatenatedSequence concatenatedSequence : concatenatedSequences) {
            sequencesElement.addContent(concatenatedSequence.toXML());
        }
        element.addContent(sequencesElement);
        if(isCircular) {
            Utils.addTextElement(element, "wasOverOrigin", "" + wasOverOrigin);
            if (wasOverOrigin) {
                Utils.addTextElement(element, "nameOfSequenceOverOrigin", nameOfSequenceOverOrigin);
            }
        }
        return element;
    }

    /**
     * Reads two layouts. If a concatenatedSequences element is present, every part is restored
     * from it. Otherwise the parts are rebuilt end to end from the referenced documents, as the
     * first constructor does.
     */
    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        super.fromXML(element);
        Element sequencesElement = element.getChild("concatenatedSequences");
        if(sequencesElement != null) {
            List<Element> children = sequencesElement.getChildren();
            concatenatedSequences = new ConcatenatedSequence[children.size()];
            for (int i = 0; i < concatenatedSequences.length; i++) {
                concatenatedSequences[i] = new ConcatenatedSequence();
                concatenatedSequences[i].fromXML(children.get(i));
            }
        }
        else {
            // Referenced documents that load as null, or that are not sequences, are skipped, so
            // the array can be shorter than the reference list.
            List<SequenceDocument> sequences = new ArrayList<SequenceDocument>();
            for (AnnotatedPluginDocument d : getReferencedDocuments()) {
                PluginDocument doc;
                doc = d.getDocumentOrNull();
                if (doc instanceof SequenceDocument)
                    sequences.add((SequenceDocument) doc);
            }
            concatenatedSequences = new ConcatenatedSequence[sequences.size()];
            int offset = 0;
            for (int i = 0; i < sequences.size(); i++) {
                concatenatedSequences[i] = new ConcatenatedSequence(offset, sequences.get(i), 0, 0, Collections.<SequenceAnnotation>emptyList());
                offset += sequences.get(i).getSequenceLength();
            }
        }

        String savedVersionWasOverOrigin = element.getChildText("wasOverOrigin");
        // Only the presence of the element matters. When it is absent, isCircular and
        // wasOverOrigin keep their current values, which are false on a freshly built instance.
        if(savedVersionWasOverOrigin != null) {  // if we are loading a "circular" concatenation
            isCircular = true;
            wasOverOrigin = "true".equals(savedVersionWasOverOrigin);
        }

        // JDOM returns null when the child is absent, so the name stays null unless it was saved.
        nameOfSequenceOverOrigin = element.getChildText("nameOfSequenceOverOrigin");
        // Needs the parts restored above, because the total length is read from them.
        annotations = new ConcatenatedAnnotations(concatenatedSequences, wasOverOrigin ? getSequenceLength() : -1, nameOfSequenceOverOrigin, isCircular);
    }

    private SequenceDocument[] getSequencesFromConcatenatedSequences() {
        SequenceDocument[] returnValue = new SequenceDocument[concatenatedSequences.length];
        for(int i = 0; i< returnValue.length; i++) {
            returnValue[i] = concatenatedSequences[i].getSequenceDocument();
        }
        return returnValue;
    }

    /**
     * Every residue and length computation goes through this method, so an override changes what
     * getSequenceString and getSequenceLength see.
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

    /**
     * Appends each part's residues in array order. For example, "ACG" and "TT" give "ACGTT". The
     * string is rebuilt on every call.
     */
    public final String getSequenceString() {
        StringBuilder b = new StringBuilder();
        SequenceDocument[] seqDocuments = getSequences();
        for (SequenceDocument seqDocument : seqDocuments) {
            b.append(seqDocument.getSequenceString());
        }
        return b.toString();
    }

    /**
     * Sums the part lengths on each call, so parts of length 5 and 3 give 8.
     */
    public final int getSequenceLength() {
        int l = 0;
        SequenceDocument[] seqDocuments = getSequences();
        for (SequenceDocument seqDocument : seqDocuments) {
            l = l + seqDocument.getSequenceLength();
        }
        return l;
    }

    public final SequenceCharSequence getCharSequence() {
        return SequenceCharSequence.valueOf(getSequenceString());
    }

    /**
     * Assigned by each constructor and by fromXML. It stays null on an instance made by the
     * no-argument constructor until fromXML runs.
     */
    private ConcatenatedAnnotations annotations = null;

    public List<SequenceAnnotation> getSequenceAnnotations() {
        // Throws NullPointerException if annotations has not been built yet.
        return annotations.getAnnotations();
    }

    public boolean isCircular() {
        return isCircular;
    }
}
